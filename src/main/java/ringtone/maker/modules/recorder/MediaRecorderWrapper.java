/*
 * Records microphone audio as AMR-NB into one output file through an Android MediaRecorder, and
 * reports each step by posting events to the default EventBus instead of returning results. The
 * caller sets the output path and then calls start, which builds, prepares and starts a fresh
 * native recorder. Stop, cancel and destroy all end in release, which frees the native recorder,
 * resets the flags and clears the path. Pause also stops and frees the native recorder, so the
 * file written so far is finished and any further audio needs another output file.
 */
package ringtone.maker.modules.recorder;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

import ringtone.maker.modules.recorder.event.RecordBeingRecorded;
import ringtone.maker.modules.recorder.event.RecordErrorEvent;
import ringtone.maker.modules.recorder.event.RecordPauseEvent;
import ringtone.maker.modules.recorder.event.RecordPrepareEvent;
import ringtone.maker.modules.recorder.event.RecordReleaseMediaEvent;
import ringtone.maker.modules.recorder.event.RecordStartEvent;
import ringtone.maker.modules.recorder.event.RecordStopEvent;
import ringtone.maker.util.FileUtil;
import ringtone.maker.util.SharedPrefs;

public class MediaRecorderWrapper {


    private MediaRecorder mediaRecorder = null;

    /**
     * Public and changed only in this class: RECORDING_STATE after a successful native start,
     * PAUSE_STATE after pause (even a failed one), and IDLE_STATE whenever release clears a native
     * recorder. ERROR_STATE is never assigned here.
     */
    public RecordState state = RecordState.IDLE_STATE;


    /**
     * True only between a successful native start and release; start does nothing while it is
     * true.
     */
    private boolean recording = false;
    private boolean paused = false;
    /**
     * Set by any failed step and cleared at the start of each prepare; release stores its value in
     * preferences.
     */
    private boolean error = false;
    private String outputPath;
    private Context context;

    // 录音状态
    public enum RecordState {
        IDLE_STATE,
        RECORDING_STATE,
        PAUSE_STATE,
        ERROR_STATE
    }

    public MediaRecorderWrapper(Context context) {
        this.context = context;

    }

    /**
     * An error from the native recorder sets the error flag and goes through release(), so fields
     * are reset and the flag is written to preferences. RecordErrorEvent then reports it.
     */
    private void bindErrorListener(MediaRecorder mMediaRecorder) {
        Log.d("MediaRecorder", "media setMediaOnErrorListener()");
        if (mMediaRecorder != null) {
            mMediaRecorder
                    .setOnErrorListener(new MediaRecorder.OnErrorListener() {
                        @Override
                        public void onError(MediaRecorder mr, int what, int extra) {
                            Log.d("MediaRecorder", "setMediaOnErrorListener()  onError : " + what);
                            error = true;
                            release();
                            EventBus.getDefault().post(new RecordErrorEvent());
                        }
                    });
        }
    }


    /**
     * startRecording runs even after prepare has reported an error. Starting a recorder that was
     * never prepared throws, so that case posts a second RecordErrorEvent, and a null recorder
     * posts one directly.
     */
    private void prepareAndStart() {
        prepare();
        startRecording();

    }

    private void prepare() {
        if (recording) {
            EventBus.getDefault().post(new RecordBeingRecorded());
            return;
        }

        if (!FileUtil.isExternalStorageMounted()) {
            EventBus.getDefault().post(new RecordErrorEvent());
            return;
        }
        error = false;
        // A recorder left from an earlier attempt is reset and freed first. The field is nulled in
        // finally, so a failure there still leads to a new instance.
        if (mediaRecorder != null) {
            try {
                mediaRecorder.reset();
                mediaRecorder.release();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mediaRecorder = null;
            }
        }

        mediaRecorder = new MediaRecorder();
        bindErrorListener(mediaRecorder);

        try {
            // MediaRecorder needs this order: audio source before output format, format before
            // encoder and output file, and all of them before prepare. Any setter moved out of
            // order throws, and the catch below handles it.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            mediaRecorder.setOutputFile(outputPath);
            mediaRecorder.prepare();

            EventBus.getDefault().post(new RecordPrepareEvent());
        } catch (Exception e) {
            // The unprepared recorder stays in the field, so startRecording still sees a non-null
            // recorder.
            error = true;
            EventBus.getDefault().post(new RecordErrorEvent());
        }
    }

    private void startRecording() {

        if (mediaRecorder != null) {
            if (!recording) {
                try {
                    mediaRecorder.start();
                    recording = true;
                    state = RecordState.RECORDING_STATE;
                    EventBus.getDefault().post(new RecordStartEvent());

                } catch (Exception e) {
                    error = true;
                    EventBus.getDefault().post(new RecordErrorEvent());
                }

            }
        } else {
            EventBus.getDefault().post(new RecordErrorEvent());
        }
    }

    private void release() {

        Log.d("MediaRecorder", "media releaseMediaRecorder() ---> Enter");
        // Does nothing when no native recorder is held, for example after pause, so flags, state
        // and path are then left as they were.
        if (mediaRecorder != null) {
            try {
                mediaRecorder.release();
                EventBus.getDefault().post(new RecordReleaseMediaEvent());
            } catch (Exception e) {
                Log.d("MediaRecorder", "releaseMediaRecorder()  :" + e.getMessage());
                // 异常后删掉当前录的作废的音频
                File file = new File(outputPath);
                if (file.exists()) {
                    file.delete();
                }
                error = true;
                EventBus.getDefault().post(new RecordErrorEvent());
            } finally {
                // Runs on success and failure alike. outputPath becomes empty, so setOutputPath
                // must be called again before the next start. The preference key receives the
                // error flag, which is true after any failed step since the last prepare.
                state = RecordState.IDLE_STATE;
                mediaRecorder = null;
                recording = false;
                paused = false;
                outputPath = "";
                SharedPrefs.putPref(context, "is_show_dialog_after_record_fail", error);
            }
        }


    }

    public void start() {
        if (!recording) {
            try {

                // Preparing and starting catch their own exceptions, so the outcome is known only
                // through the posted events.
                prepareAndStart();


            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }


    /**
     * 录音 stop 操作.
     */
    public void stop() {
        release();
        // Posted even when release found no recorder, as after pause, so stop listeners still
        // learn that the recording ended.
        EventBus.getDefault().post(new RecordStopEvent());

    }



    /**
     * 录音接口－取消.
     */
    public void cancel() {
        // Frees the recorder like stop but posts no RecordStopEvent.
        release();
    }

    public void destroy() {
        release();
    }

    /**
     * 录音接口－暂停.
     */
    public void pause() {
        try {
            if (mediaRecorder == null) {
                return;
            }
            // stop finishes the file before the native object is freed. A freed recorder cannot be
            // restarted, so more audio needs a new prepare on another file.
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;

            EventBus.getDefault().post(new RecordPauseEvent());

        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new RecordErrorEvent());
            error = true;
        } finally {
            // The finally block marks the wrapper paused even when stop threw, and leaves
            // recording unchanged.
            state = RecordState.PAUSE_STATE;
            paused = true;
            mediaRecorder = null;
        }
    }

    public boolean isRecording() {
        return recording;
    }


}
