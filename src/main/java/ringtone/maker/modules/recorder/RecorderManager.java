/*
 * Runs one recording session at a time as a process-wide singleton. Each start opens a new segment
 * file with a fresh MediaRecorderWrapper, and pause ends that segment. Stop either ends the only
 * segment or drops the current wrapper and joins all segments into one AMR file on a background
 * task. The class learns what happened only through EventBus events, and its main-thread handlers
 * use them to mirror the recording flag, the state and the error flag. A stop event leads to a
 * media scan and a database insert; the resulting RecordCompleteEvent opens the result screen or
 * reports failure to the listener, and then reset clears the session.
 */
package ringtone.maker.modules.recorder;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ringtone.maker.dao.audio.AudioDao;
import ringtone.maker.dao.audio.MediaStoreQuery;
import ringtone.maker.dao.entity.Audio;
import ringtone.maker.modules.main.ResultActivity;
import ringtone.maker.modules.main.ResultNativeAdLoader;
import ringtone.maker.modules.recorder.event.RecordBeingRecorded;
import ringtone.maker.modules.recorder.event.RecordCompleteEvent;
import ringtone.maker.modules.recorder.event.RecordErrorEvent;
import ringtone.maker.modules.recorder.event.RecordPauseEvent;
import ringtone.maker.modules.recorder.event.RecordPrepareEvent;
import ringtone.maker.modules.recorder.event.RecordReleaseMediaEvent;
import ringtone.maker.modules.recorder.event.RecordStartEvent;
import ringtone.maker.modules.recorder.event.RecordStopEvent;
import ringtone.maker.third.task.CustomAsyncTask;
import ringtone.maker.third.task.TaskManager;
import ringtone.maker.util.AdRemovalUtil;
import ringtone.maker.util.AnalyticsUtil;
import ringtone.maker.util.FileUtil;

public class RecorderManager {

    private Context context;
    private MediaRecorderWrapper recorder;
    private boolean recording = false;
    private boolean hasError = false;
    /**
     * Set from outside through setDuration, and used by saveRecording only when the media store
     * reports zero duration for the file.
     */
    private int duration = 0;
    private String dirPath;
    /**
     * Path of the segment being recorded. mergeFiles overwrites it with the merged file's path,
     * and saveRecording scans whatever it holds when the stop event arrives.
     */
    private String filePath;
    /**
     * Segment paths of the current session in recording order, cleared only by reset. More than
     * one entry makes stop merge them.
     */
    private ArrayList<String> filePaths = new ArrayList<>();
    /**
     * Mirror of the recording state, set only by the event handlers and reset; the wrapper's own
     * public state field is not read here.
     */
    private MediaRecorderWrapper.RecordState state = MediaRecorderWrapper.RecordState.IDLE_STATE;

    /**
     * Package-visible and may be null; every call on it is guarded.
     */
    RecorderListener listener;

    /**
     * A new TaskManager replaces it on each merge, and it is kept so that onRecordError and
     * release can cancel a merge in progress.
     */
    public TaskManager executor;

    /**
     * volatile so that a thread passing the unsynchronized null check in getInstance sees a fully
     * built instance.
     */
    private static volatile RecorderManager instance;

    private RecorderManager(Context context) {
        this.context = context;
        registerBus();
    }

    /**
     * Double-checked locking: the first call builds the instance from the application context.
     * Later calls with any context return that instance until release clears it.
     */
    public static RecorderManager getInstance(Context context) {
        if (instance == null)
            synchronized (RecorderManager.class) {
                if (instance == null) {
                    instance = new RecorderManager(context.getApplicationContext());
                }
            }
        return instance;
    }


    /**
     * Called from the main-thread event handlers. onFailure can come from an error event or from a
     * failed save.
     */
    public interface RecorderListener {
        void onStart();

        void onPause();

        void onSuccess();

        void onFailure();
    }


    /**
     * Each start adds a new segment. For example, start, pause, start gives two entries in
     * filePaths. The timestamp has millisecond resolution, so a resume or a merge within the same
     * second still gets a name of its own.
     */
    private void createFilePath() {
        dirPath = FileUtil.getRecordDirectory(context);
        // simple date format
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
        String timeStamp = format.format(new Date());
        filePath = dirPath + "RTM_" + timeStamp + "_Record.amr";

        //record
        filePaths.add(filePath);
    }

    private void registerBus() {
        EventBus.getDefault().register(this);
    }

    private void unregisterBus() {
        EventBus.getDefault().unregister(this);
    }

    private void startRecorder() {
        // A new wrapper is built for every segment, and the old reference is dropped without a
        // release call. After pause, the old wrapper already holds no native recorder.
        if (recorder != null) {
            recorder = null;
        }
        recorder = new MediaRecorderWrapper(context);
        recorder.setOutputPath(filePath);
        try {
            recorder.start();
            // When ads are not removed, the result-screen ad loader is asked to load unless its
            // state is 2.
            if (!AdRemovalUtil.unlockAds(context)) {
                ResultNativeAdLoader loader = ResultNativeAdLoader.getInstance(context);
                if (loader.getState() != 2) {
                    loader.load(context);
                }
            }
        } catch (Exception e) {
            // recorder.start catches its own failures, so only exceptions from the ad code reach
            // here.
            e.printStackTrace();
        }


    }

    private void stopRecorder() {
        if (recorder != null) {
            // With two or more segments the current wrapper is cancelled, which posts no stop
            // event, and the merge task posts RecordStopEvent once the joined file is written. The
            // list is copied so that reset clearing filePaths cannot change what the task reads.
            // With one segment, the wrapper's stop posts the event directly.
            if (filePaths.size() > 1) {
                recorder.cancel();
                mergeFiles(new ArrayList<>(filePaths));
            } else {
                recorder.stop();
            }
            // When no wrapper exists, for example before the first start, stop does nothing.
            recorder = null;
        }
    }

    private void pauseRecorder() {
        if (recorder != null) {
            recorder.pause();
        }

        AnalyticsUtil.logEvent(context, "record_pause");

    }


    /**
     * Relies on dirPath from createFilePath. The merged path gets a fresh timestamp and replaces
     * filePath before the task runs, so the later save scans the merged file rather than the last
     * segment.
     */
    public void mergeFiles(final List filePaths) {

        executor = new TaskManager(1, 2, 10);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
        filePath = dirPath + "RTM_" + simpleDateFormat.format(new Date())
                + "_Record.amr";

        CustomAsyncTask<Void, Void, Void> task = new CustomAsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                /* 新建一个存放整合内容的文件 */
                File file = new File(filePath);
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                } catch (IOException e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new RecordErrorEvent());
                    return null;
                }
                // Each segment is copied, flushed, closed and deleted in turn. A failure on one
                // segment is logged and the loop moves on, so that segment may be missing from the
                // output while the others are still joined.
                for (int i = 0; i < filePaths.size(); i++) {
                    File mFile = new File((String) filePaths.get(i));
                    try {
                        FileInputStream fis = new FileInputStream(mFile);


                        // For a FileInputStream, available() reports the bytes left, so the buffer
                        // normally takes a whole segment. An empty segment gives a zero-length
                        // buffer, read returns 0 and nothing is written; if it comes first, the
                        // output stays empty and the next segment keeps its header.
                        int size = fis.available();
                        byte[] buffer = new byte[size];

                        int length;
                        // The first segment with data keeps its header, so the output starts as one
                        // AMR file followed by raw frames from the rest.
                        if (file.length() == 0) {
                            while ((length = fis.read(buffer)) > 0) {
                                fos.write(buffer, 0, length);
                            }

                        } else {
                            // later files skip their 6-byte AMR header
                            // The skipped bytes are the "#!AMR\n" magic that every AMR-NB file
                            // starts with.
                            fis.skip(6);
                            while ((length = fis.read(buffer)) > 0) {
                                fos.write(buffer, 0, length);
                            }
                        }

                        fos.flush();
                        fis.close();

                        FileUtil.deleteFile(mFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Posted from the background thread; the MAIN thread mode of onRecordStop moves
                // the save onto the main thread. A failure to open the output stream returns
                // earlier and posts RecordErrorEvent instead.
                EventBus.getDefault().post(new RecordStopEvent());

                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        };
        executor.execute(task);
    }


    /**
     * Saves only when no error was seen and a path exists. Otherwise it posts a failed
     * RecordCompleteEvent so the listener still gets onFailure, as it does when the scan gives no
     * uri or the scanned file cannot be found as an Audio.
     */
    private void saveRecording() {
        if (!hasError && !TextUtils.isEmpty(filePath)) {
            // The scan callback is not guaranteed to run on the main thread, so
            // RecordCompleteEvent may be posted from another thread; its handler's thread mode
            // delivers it on main.
            MediaScannerConnection.scanFile(context, new String[]{filePath}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Audio audio = uri == null ? null
                                    : MediaStoreQuery.getInstance(context).findAudioByUri(uri);
                            if (audio != null) {
                                Log.d("RecorderManager", "saveFile  audio = " + audio.toString());
                                audio.type = "Record";
                                // Keeps a duration the store already read. Only a zero value
                                // is replaced by the recorded time set here.
                                if (audio.duration == 0) {
                                    audio.duration = duration;
                                }

                                // Success follows the insert result, so a failed insert still
                                // carries the found audio but leads the listener to onFailure.
                                boolean result = AudioDao.insertAudio(context, audio);
                                RecordCompleteEvent event = new RecordCompleteEvent();
                                event.setSuccess(result);
                                event.setAudio(audio);
                                EventBus.getDefault().post(event);

                            } else {
                                RecordCompleteEvent event = new RecordCompleteEvent();
                                event.setSuccess(false);
                                event.setAudio(null);
                                EventBus.getDefault().post(event);
                            }
                        }
                    });
        } else {
            RecordCompleteEvent event = new RecordCompleteEvent();
            event.setSuccess(false);
            event.setAudio(null);
            EventBus.getDefault().post(event);

        }


    }


    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }

    /**
     * 开始录音
     */
    public void start() {
        AnalyticsUtil.logEvent(context, "RTMaker_record_page_start_record");
        // The segment path must exist before startRecorder hands it to the new wrapper. Resuming
        // after a pause also comes here and adds another entry to filePaths.
        createFilePath();
        startRecorder();
    }

    /**
     * 停止录音
     */
    public void stop() {
        stopRecorder();
    }

    /**
     * 暂停录音
     */
    public void pause() {
        pauseRecorder();
    }

    /**
     * 重置录音服务
     */
    public void reset() {
        Log.d("RecorderManager", "destroy()");
        // The wrapper is only dereferenced here, not released.
        if (recorder != null) {
            recorder = null;
        }

        hasError = false;
        recording = false;
        duration = 0;
        filePath = "";
        filePaths.clear();
        state = MediaRecorderWrapper.RecordState.IDLE_STATE;

    }

    /**
     * 释放录音服务
     */
    public void release() {
        if (executor != null) {
            // Cancels a running merge and unregisters from the bus. Clearing instance makes the
            // next getInstance build and register a new manager, and the current wrapper is left
            // untouched.
            executor.cancelAll(true);
            executor = null;
        }

        unregisterBus();
        instance = null;
    }

    public boolean isRecording() {
        // While a wrapper is held, its own flag is returned; otherwise the flag mirrored from
        // events is used.
        return (recorder != null) ? recorder.isRecording() : recording;
    }

    public MediaRecorderWrapper.RecordState getState() {
        return state;
    }

    public void setDuration(long duration) {
        // The long is cast to int, so a value beyond the int range wraps.
        this.duration = (int) duration;
    }


    /**
     * Event bus
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordBeingRecorded(RecordBeingRecorded event) {
        // Posted by the wrapper when prepare finds it already recording; here only the mirrored
        // flags are synced.
        recording = true;
        state = MediaRecorderWrapper.RecordState.RECORDING_STATE;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordError(RecordErrorEvent event) {

        // The order is: reset the pending ad when ads are not removed, cancel the merge, tell the
        // listener, destroy the wrapper, then reset the session.
        if (!AdRemovalUtil.unlockAds(context)) {
            ResultNativeAdLoader.getInstance(context).reset();
        }


        hasError = true;
        recording = false;
        if (executor != null) {
            executor.cancelAll(true);
            executor = null;
        }
        if (listener != null) {
            listener.onFailure();
        }
        if (recorder != null) {
            recorder.destroy();
        }

        reset();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordPrepare(RecordPrepareEvent event) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordReleaseMedia(RecordReleaseMediaEvent event) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordStart(RecordStartEvent event) {

        // The guard makes onStart fire once per segment. A pause clears recording through
        // onRecordPause, so calling start again to resume fires onStart again.
        if (!recording) {
            recording = true;
            hasError = false;
            state = MediaRecorderWrapper.RecordState.RECORDING_STATE;
            if (listener != null) {
                listener.onStart();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordStop(RecordStopEvent event) {
        // Comes from the wrapper's stop for a single segment, or from the merge task for several.
        recording = false;
        saveRecording();
        AnalyticsUtil.logEvent(context, "record_save");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordComplete(RecordCompleteEvent event) {
        if (event != null) {
            if (event.isSuccess()) {

                Audio audio = event.getAudio();

                Intent intentDetail = new Intent(context, ResultActivity.class);
                // The context is the application context, not an Activity, so starting an activity
                // from it needs FLAG_ACTIVITY_NEW_TASK.
                intentDetail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentDetail.putExtra("key_from_page", 2);
                intentDetail.putExtra("key_audio_object", audio);
                context.startActivity(intentDetail);

                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    listener.onFailure();
                }
            }

            // Runs after success and failure alike, so every save result ends the session.
            reset();

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordPause(RecordPauseEvent event) {
        // Only the mirror and the listener change; filePaths keeps the paused segment for a later
        // merge.
        state = MediaRecorderWrapper.RecordState.PAUSE_STATE;
        recording = false;
        if (listener != null) {
            listener.onPause();
        }

    }


}
