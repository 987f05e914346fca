/*
 * Runs an audio editor screen. It decodes a file on a background thread with one of two decoders,
 * draws it as a waveform with start and end markers, plays the selected range, and writes edits or
 * a saved clip to disk. The selection is held as waveform pixel positions (startPos, endPos,
 * maxPos, offset); touch, key, text and button handlers change them and then push them to the
 * views through updateDisplay. Loading starts in openFromIntent and ends in finishLoading on the
 * main thread; when the cheap decoder fails, message 0 on EditHandler switches to the full
 * decoder. Trim, cut, paste and remove-middle write a temp file and reopen this activity on it,
 * while saving writes the clip, reads it back, registers it in the media store and opens the
 * result page. onDestroy stops loading, joins the worker threads and releases the players and
 * listeners.
 */
package ringtone.maker.modules.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mp3.cutter.ringtone.maker.mp3.R;
import ringtone.maker.dao.audio.AudioDao;
import ringtone.maker.dao.audio.MediaStoreQuery;
import ringtone.maker.dao.entity.Audio;
import ringtone.maker.firebase.remoteconfig.RemoteConfigManager;
import ringtone.maker.modules.BasePermissionActivity;
import ringtone.maker.modules.event.RefreshEditedPageEvent;
import ringtone.maker.modules.event.RefreshMainPageEvent;
import ringtone.maker.modules.c.PcmPlayer;
import ringtone.maker.modules.soundfile.AudioFormats;
import ringtone.maker.modules.soundfile.CheapSoundFile;
import ringtone.maker.modules.b.a.EditAudioFileManager;
import ringtone.maker.third.task.CustomAsyncTask;
import ringtone.maker.third.task.TaskManager;
import ringtone.maker.third.toast.ToastHelper;
import ringtone.maker.third.waveformview.MarkerView;
import ringtone.maker.third.waveformview.WaveformView;
import ringtone.maker.util.AdRemovalUtil;
import ringtone.maker.util.AnalyticsUtil;
import ringtone.maker.util.AppUtil;
import ringtone.maker.util.FileUtil;
import ringtone.maker.util.SharedPrefs;
import ringtone.maker.util.VersionChecker;

public class RingtoneEditActivity extends BasePermissionActivity implements
        View.OnClickListener, MarkerView.MarkerListener, WaveformView.WaveformListener {

    private Audio audio;
    private Toolbar toolbar;
    /**
     * Extension of the source path, dot included, such as ".mp3". It is attached to every
     * analytics event as audio_format.
     */
    private String audioFormat;
    /**
     * True while a decode runs. Both progress listeners return this value, so clearing it (through
     * the cancel listener or onDestroy) tells the decoder to stop and keeps the load thread from
     * posting finishLoading.
     */
    private boolean loadingActive;
    /**
     * Set when the user cancels the loading dialog. While it is true, the refresh loop, the text
     * watcher, the adjust buttons and the zoom buttons return early, and a finished load thread
     * closes the screen.
     */
    private boolean loadCancelled;
    /**
     * Decoder used when editModeBySoundFile is false. It is paired with mediaPlayer for playback
     * and does the edit operations in that mode.
     */
    private CheapSoundFile cheapSoundFile;
    /**
     * Decoder used when editModeBySoundFile is true. It is paired with streamPlayer, a PcmPlayer
     * built from it.
     */
    private AudioFormats soundFile;
    /**
     * Set in onDestroy. It is passed by value to AudioFormats.create, so each create call sees
     * only the value it had when that call began.
     */
    public volatile boolean destroyed;
    /**
     * Picks the decoder and player pair for this screen. openFromIntent overwrites the default
     * from the edit_mode_by_soundfile extra, which defaults to false, and EditHandler sets it back
     * to true when falling back.
     */
    private boolean editModeBySoundFile = true;
    /**
     * True when this screen was reopened on a temp file produced by an edit. It always counts as
     * an unsaved change, and it controls whether finishLoading records a new source path.
     */
    private boolean wasEditContent;
    private File audioFile;
    private String filePath;
    /**
     * Clip length in seconds plus 0.5, set in saveRingtone and stored in the media store as
     * milliseconds.
     */
    private double duration;
    private String audioTitle;
    private String outputName;
    /**
     * Extension for saved clips: ".wav" for the full decoder, the source extension for the cheap
     * one. A failed first write in the full-decoder mode switches it to ".m4a", and that switch
     * stays for later saves in this instance.
     */
    private String outputExtension = ".wav";
    /**
     * Save category taken from the save dialog's arg1. Values 0 to 3 map to Ringtone,
     * Notification, Alarm and Music in getSaveTypeName and in the media store flags.
     */
    private int saveType;

    private WaveformView waveformView;
    private MarkerView startMarker;
    private MarkerView endMarker;
    private TextView startText;
    private TextView endText;
    private TextView timeText;
    private TextView infoText;
    /**
     * Text for the info line: format, sample rate, bitrate and length, built in finishLoading.
     */
    private String infoString = "";
    private String errorMessage;
    private ImageButton playButton;
    private ImageButton rewButton;
    private ImageButton ffwdButton;
    private ImageButton startPlusButton;
    private ImageButton startReduceButton;
    private ImageButton endPlusButton;
    private ImageButton endReduceButton;
    private TextView startMarkView, endMarkView;
    private ImageView zoomInView, zoomOutView;
    /**
     * Set by keyboard marker moves and cleared when a drag or scroll ends. While it is set,
     * onWaveformUpdate does not redraw just because offset differs from targetOffset.
     */
    private boolean markerMoving;
    /**
     * Measured width of the waveform, refreshed in onWaveformUpdate. Half of it is used to centre
     * scroll targets on a marker or the playhead.
     */
    private int viewWidth;
    /**
     * Last pixel of the waveform at the current zoom. It stays 0 until a sound file is attached
     * and is reread after each zoom.
     */
    private int maxPos;
    /**
     * Selection edges, in waveform pixels at the current zoom. Edits and saves convert them to
     * seconds and then to frames through waveformView.
     */
    private int startPos;
    private int endPos;
    /**
     * Track each marker's current alpha, so the alpha is changed only when a marker crosses the
     * left edge.
     */
    private boolean startMarkerVisible, endMarkerVisible;
    /**
     * The fingerprint at the last time we redrew the display.
     */
    private int lastStartPos, lastEndPos;
    /**
     * Waveform pixel shown at the left edge of the view. updateDisplay moves it toward
     * targetOffset, or along a fling, one step per call.
     */
    private int offset;
    private int targetOffset;
    /**
     * Fling speed from onWaveformFling. updateDisplay moves by a thirtieth of it per call and
     * reduces it by 80 each time until it reaches zero.
     */
    private int flingVelocity;
    /**
     * Playback window in milliseconds. The rewind and forward buttons and tap-seeking stay inside
     * it, and updateDisplay pauses once the player passes playEnd.
     */
    private int playStart;
    private int playEnd;
    private boolean isPlaying;
    private MediaPlayer mediaPlayer;
    private PcmPlayer streamPlayer;
    private boolean isScrolling;
    /**
     * X coordinate where the current touch began. Scrolls, drags and taps measure from it.
     */
    private float touchX;
    /**
     * Offset when the waveform touch began; onWaveformScroll adds the finger's travel to it.
     */
    private int scrollStartOffset;
    private int startPosAtDrag;
    private int endPosAtDrag;
    /**
     * Time the waveform touch began, taken from nowMillis. A release within 300 ms counts as a
     * tap.
     */
    private long dragStartTime;
    private ProgressDialog progressDialog;
    private float density;
    /**
     * Pixel offsets for the marker views, scaled by screen density in initViews.
     */
    private int startMarkerMargin;
    private int endMarkerMargin;
    private int startMarkerTop;
    private int endMarkerTop;
    /**
     * Worker threads for loading and saving. onDestroy joins both before releasing the players.
     */
    private Thread loadThread;
    private Thread saveThread;
    /**
     * Main-thread handler. The worker threads post UI work through it, and it drives the refresh
     * loop. onDestroy sets it to null, and the edit tasks check for that before posting.
     */
    private EditHandler handler;
    private InterstitialListener interstitialListener;
    private MoPubView bannerView;
    private MoPubInterstitial interstitialAd;
    /**
     * Last time a progress update reached the loading dialog; it limits updates to about one per
     * 100 ms.
     */
    private long lastUpdateTime;
    /**
     * Single executor shared by the edit operations, created on first use.
     */
    private TaskManager taskExecutor;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows the interstitial as soon as it finishes loading. Failures are only logged, and the
     * other callbacks do nothing.
     */
    private class InterstitialListener implements MoPubInterstitial.InterstitialAdListener {

        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            // showInterstitialAd checks isReady, so a load callback that arrives while the ad is
            // not ready shows nothing.
            showInterstitialAd();
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            Log.w("RingtoneEditActivity", " full failed: " + errorCode);
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {

        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {

        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {

        }
    }

    /**
     * Falls back to the full decoder when the cheap decoder could not load the file.
     */
    private class EditHandler extends Handler {
        /**
         * The context argument is ignored. The implicit Handler() super call binds to the looper
         * of the thread that builds the activity, which is the main thread, so handleMessage runs
         * there.
         */
        public EditHandler(Context context) {
        }

        @Override
        public void handleMessage(Message message) {
            // Only message 0 is handled. loadCheapSoundFile sends it when the cheap decoder
            // returns null or throws.
            switch (message.what) {
                case 0:
                    // The flag is set before the new load so that loadSoundFile, finishLoading and
                    // playback all use soundFile and PcmPlayer. Dropping cheapSoundFile discards
                    // the failed decoder.
                    editModeBySoundFile = true;
                    loadingActive = false;
                    loadThread = null;
                    cheapSoundFile = null;
                    loadSoundFile();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_reset:
                try {
                    // resetRange needs a loaded waveform and the text fields. Any exception it
                    // throws is swallowed, so reset still scrolls, redraws and shows the toast.
                    resetRange();
                } catch (Exception e) {
                }
                // A target of 0 makes updateDisplay ease the view back to the start of the audio
                // instead of jumping there.
                targetOffset = 0;
                updateDisplay();
                ToastHelper.getInstance(getApplicationContext()).show(getString(R.string.edit_reset_audio_success));
                AnalyticsUtil.logEvent(RingtoneEditActivity.this, "edit_reset");
                return true;
            case R.id.action_save:
                saveAsRingtone();
                return true;
            default:
                return false;
        }
    }

    public RingtoneEditActivity() {
        // Both helpers are created once per instance. openFromIntent replaces the handler again
        // before any loading begins.
        interstitialListener = new InterstitialListener();
        handler = new EditHandler(this);
    }

    private void postRefreshEvents() {
        // Tells other screens that a new audio record exists so they reload their lists.
        EventBus.getDefault().post(new RefreshEditedPageEvent());
        EventBus.getDefault().post(new RefreshMainPageEvent());
    }

    private void showExitConfirmDialog() {
        // Reuses the delete-confirmation layout. OK leaves without saving, and the cancel slot is
        // relabelled as Save.
        View dialogView = View.inflate(getApplicationContext(), R.layout.delete_confirm_dialog, null);
        if (dialogView == null) {
            return;
        }
        final Dialog dialog = AppUtil.showCenteredDialog(RingtoneEditActivity.this, dialogView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        TextView cancelTv = dialogView.findViewById(R.id.cancel);
        TextView descTv = dialogView.findViewById(R.id.tv_desc);
        TextView okTv = dialogView.findViewById(R.id.ok);
        descTv.setText(R.string.exit_with_no_save);
        okTv.setText(R.string.ok);
        okTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                RingtoneEditActivity.this.finish();
            }
        });
        // The cancel slot becomes a save action. saveAsRingtone opens its own dialog before this
        // one is dismissed.
        cancelTv.setText(R.string.menu_save);
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAsRingtone();
                dialog.dismiss();
            }
        });
    }

    private void showNoChangesDialog() {
        // Same layout with the cancel slot hidden, so OK only closes the notice.
        View dialogView = View.inflate(getApplicationContext(), R.layout.delete_confirm_dialog, null);
        if (dialogView == null) {
            return;
        }
        final Dialog dialog = AppUtil.showCenteredDialog(RingtoneEditActivity.this, dialogView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialogView.findViewById(R.id.cancel).setVisibility(View.GONE);
        TextView descTv = dialogView.findViewById(R.id.tv_desc);
        TextView okTv = dialogView.findViewById(R.id.ok);
        descTv.setText(R.string.save_with_no_edited);
        okTv.setText(R.string.ok);
        okTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * load banner ad
     */
    private void loadBannerAd() {
        // Loads a banner into the editor_banner view. Load failures are logged and nothing else
        // happens.
        bannerView = findViewById(R.id.editor_banner);
        bannerView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        bannerView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView banner) {
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                Log.v("RingtoneEditActivity", " onBannerFailed " + errorCode);
            }

            @Override
            public void onBannerClicked(MoPubView banner) {

            }

            @Override
            public void onBannerExpanded(MoPubView banner) {

            }

            @Override
            public void onBannerCollapsed(MoPubView banner) {

            }
        });
        bannerView.loadAd();
    }

    private boolean shouldShowInterstitial() {
        // The remote value is in hours and is converted to milliseconds. For example, 24 hours
        // gives 86,400,000 ms, and the result turns true once that much time has passed since the
        // first launch.
        long delayMillis = getInterstitialDelay() * 60 * 60 * 1000;
        long firstLaunchTime = VersionChecker.getFirstLaunchTime(this);
        long leftTime = System.currentTimeMillis() - (delayMillis + firstLaunchTime);
        return (leftTime > 0);
    }

    private long getInterstitialDelay() {
        return RemoteConfigManager.getInstance().getRemoteConfig().getLong("long_delay_to_show_editor_interstitial");
    }


    private int getFullAdInterval() {
        return (int) RemoteConfigManager.getInstance().getRemoteConfig().getLong("long_full_ad_interval_open_editor");
    }

    private boolean isInterstitialDue() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RingtoneEditActivity.this);
        // openFromIntent calls this before recordOpenCount, so the check sees the count from
        // earlier openings, not including this one.
        int openCount = pref.getInt("pref_open_editor_count", 0);
        int interval = getFullAdInterval();

        // A zero count or a non-positive interval never qualifies. With an interval of 3, counts
        // 3, 6 and 9 qualify and 4 does not.
        return openCount != 0 && interval > 0 && (openCount % interval == 0);
    }

    private void loadInterstitialAd() {
        // Any previous interstitial is destroyed before a new one is created, so only one is
        // loaded at a time.
        if (this.interstitialAd != null) {
            try {
                this.interstitialAd.destroy();
            } catch (Exception e) {
                Log.w("RingtoneEditActivity", "destroy Interstitial ad failed.");
            }
        }

        this.interstitialAd = new MoPubInterstitial(RingtoneEditActivity.this, "YOUR_INTERSTITIAL_AD_UNIT_ID");
        this.interstitialAd.setInterstitialAdListener(interstitialListener);
        if(this.interstitialAd != null) {
            try {
                this.interstitialAd.load();
            } catch (Exception e) {
                Log.w("RingtoneEditActivity", "Load Interstitial ad failed.");
            }
        }
    }

    private boolean showInterstitialAd() {
        boolean result = false;

        // Shows only an ad that has finished loading. The return value reports whether show was
        // called.
        if (this.interstitialAd != null && this.interstitialAd.isReady()) {
            this.interstitialAd.show();
            result = true;
        }

        return result;
    }

    private void loadNativeAdIfNeeded() {
        // Preloads a native ad unless ads have been removed; it is called after save failures.
        if(!AdRemovalUtil.unlockAds(RingtoneEditActivity.this)) {
            NativeAdManager.getInstance(RingtoneEditActivity.this).load();
        }
    }

    private double parseSeconds(final String text) {
        // Empty text and text that does not parse, such as "abc" or a lone "-", both give 0
        // seconds.
        if (TextUtils.isEmpty(text)) return 0;

        try {
            return Double.parseDouble(text);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Keeps a pixel position within 0 to maxPos. For example, with maxPos 800, -5 becomes 0 and
     * 900 becomes 800.
     */
    private int clampPosition(int position) {
        if (position < 0) {
            position = 0;
        } else if (position > maxPos) {
            position = maxPos;
        }
        return position;
    }

    /**
     * Format a time in seconds
     */
    private String formatSeconds(final double time) {
        // Rounds to hundredths. For 2.345, seconds is 2 and decimal is (int)(34.5 + 0.5) = 35,
        // giving "2.35". For 3.996, decimal rounds to 100, which carries to "4.00".
        int seconds = (int) time;
        int decimal = (int) (100 * (time - seconds) + 0.5);
        // After the carry, decimal is 0 here, so the multiplication leaves it at 0 and the padding
        // below prints ".00".
        if (decimal >= 100) {
            seconds++;
            decimal -= 100;
            if (decimal < 10) decimal *= 10;
        }
        // Values below 10 get a leading zero, so 1.05 prints as "1.05" and not "1.5".
        return decimal < 10 ? seconds + ".0" + decimal : seconds + "." + decimal;
    }

    private String makeUniqueOutputPath(CharSequence originName, String outputExtension) {
        String uniqueOutputName = null;

        // Files go to the app audio directory when it exists, and to the external storage root
        // otherwise. The name is appended directly to the directory string, with no separator
        // added.
        String baseOutputDir = FileUtil.getExternalStoragePath();
        String preferOutputDir = FileUtil.getAudioDirectory(RingtoneEditActivity.this.getApplicationContext());
        File preferDir = new File(preferOutputDir);
        if (preferDir.isDirectory()) {
            baseOutputDir = preferOutputDir;
        }

        // Tries the plain name first, then the name with a number from 1 to 99 before the
        // extension. For example, RTM_x.wav, then RTM_x1.wav and RTM_x2.wav.
        for (int i = 0; i < 100; i++) {
            String path;
            if (i > 0) // Try file name with a number before the extension
                path = baseOutputDir + originName + i + outputExtension;
            else
                path = baseOutputDir + originName + outputExtension;

            try {
                // Opening for reading is the existence test. Any failure to open, not only a
                // missing file, makes the path count as free.
                RandomAccessFile file = new RandomAccessFile(new File(path), "r");
                file.close();
            } catch (Exception e) {
                // this indicates the file doesn't exist
                uniqueOutputName = path;
                break;
            }
        }

        // Returns null when all 100 candidate names could be opened, that is, when they all exist.
        return uniqueOutputName;
    }

    private String stackTraceToString(Exception exception) {
        // Renders the full stack trace into a string so it can go to the log.
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        exception.printStackTrace(printWriter);

        return writer.toString();
    }

    private void openResultPage(Uri uri) {
        if (uri != null) {
            Intent intent = new Intent(RingtoneEditActivity.this, ResultActivity.class);
            // The result page receives the new media URI as a string and a key_from_page value of
            // 1.
            intent.putExtra("uri", uri.toString());
            intent.putExtra("key_from_page", 1);
            startActivity(intent);
        }
    }

    /**
     * showResultDialog is not involved here. The adjust buttons call this so that the edited field
     * holds focus, which the time watcher needs before it applies a value.
     */
    private void setViewFocusable(View view, boolean focusable) {
        if (view != null) {
            view.setFocusable(focusable);
            view.setFocusableInTouchMode(focusable);
            view.requestFocus();
        }
    }

    private void saveRingtone(final CharSequence title) {
        // Starts loading the result page's native ad during the save unless ads are removed or its
        // loader already reports state 2.
        if(!AdRemovalUtil.unlockAds(RingtoneEditActivity.this)) {
            ResultNativeAdLoader adManager = ResultNativeAdLoader.getInstance(RingtoneEditActivity.this);
            if(adManager.getState() != 2) {
                adManager.load(RingtoneEditActivity.this);
            }
        }

        // The selection is converted from pixels to seconds and then to frames, because the
        // decoders write by frame. The frame count written is endFrame - startFrame.
        double startTimeSeconds = waveformView.pixelsToSeconds(startPos);
        double endTimeSeconds = waveformView.pixelsToSeconds(endPos);
        final int startFrame = waveformView.secondsToFrames(startTimeSeconds);
        final int endFrame = waveformView.secondsToFrames(endTimeSeconds);
        duration = endTimeSeconds - startTimeSeconds + 0.5;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

        // The file name is the RTM_ prefix, a yyyyMMdd_HHmmss timestamp and the save type name,
        // such as RTM_<timestamp>_Alarm.
        outputName = "RTM_" + simpleDateFormat.format(new Date()) + "_" + getSaveTypeName(saveType);

        // An indeterminate dialog that cannot be cancelled covers the whole write, verify and
        // register sequence. Each exit path dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.progress_dialog_saving);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        saveThread = new Thread() {
            public void run() {
                // Runs on the save thread, so the path search and file writes stay off the main
                // thread.
                String outputPath = makeUniqueOutputPath(outputName, outputExtension);
                Log.d("RingtoneEditActivity", "save() path = " + outputPath);
                if (outputPath == null) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            showErrorDialogRes(new Exception(), R.string.no_unique_filename);
                            Bundle eventValue = new Bundle();
                            eventValue.putString("audio_format", audioFormat);
                            AnalyticsUtil.logEventWithParams(RingtoneEditActivity.this.getApplicationContext(),
                                    "cut_save_play_fail", eventValue);
                        }
                    };
                    // Dialogs and analytics are posted to the main-thread handler because this
                    // code runs on the save thread.
                    handler.post(runnable);
                    loadNativeAdIfNeeded();
                    return;
                }
                File outputFile = new File(outputPath);

                // Tracks a failed first write, which leads to a single retry under a new path.
                boolean firstWriteFailed = false;
                try {
                    if (editModeBySoundFile) {
                        // The full decoder writes WAV data from startFrame for endFrame -
                        // startFrame frames. The cheap decoder copies that segment in the source
                        // format.
                        soundFile.writeWavFile(outputFile, startFrame, endFrame - startFrame);
                    } else {
                        cheapSoundFile.writeSegment(outputFile, startFrame, endFrame - startFrame);
                    }
                } catch (Exception e) {
                    // The partial file is deleted, so the retry and later saves do not see its
                    // name as taken.
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    Log.e("RingtoneMaker", "Error: Failed to create " + outputPath);
                    Log.e("RingtoneMaker", sw.toString());

                    firstWriteFailed = true;
                    // On retry the full decoder changes format and writes .m4a through writeM4aFile.
                    // The cheap decoder repeats the same segment write with the same extension.
                    if (editModeBySoundFile) {
                        outputExtension = ".m4a";
                    }
                }

                if (firstWriteFailed) {
                    // The path is searched again because the extension may have changed to ".m4a"
                    // above.
                    outputPath = makeUniqueOutputPath(outputName, outputExtension);
                    Log.d("RingtoneEditActivity", "save() 2 path = " + outputPath);
                    if (outputPath == null) {
                        Runnable runnable = new Runnable() {
                            public void run() {
                                showErrorDialogRes(new Exception(), R.string.no_unique_filename);
                                Bundle eventValue = new Bundle();
                                eventValue.putString("audio_format", audioFormat);
                                AnalyticsUtil.logEventWithParams(RingtoneEditActivity.this.getApplicationContext(),
                                        "cut_save_play_fail", eventValue);
                            }
                        };
                        loadNativeAdIfNeeded();
                        handler.post(runnable);
                        return;
                    }
                    outputFile = new File(outputPath);
                    try {
                        if (editModeBySoundFile) {
                            soundFile.writeM4aFile(outputFile, startFrame, endFrame - startFrame);
                        } else {
                            cheapSoundFile.writeSegment(outputFile, startFrame, endFrame - startFrame);
                        }
                    } catch (final Exception e) {
                        // After a second failure, the dialog is dismissed directly from this
                        // thread before the error dialog is posted.
                        progressDialog.dismiss();
                        if (outputFile.exists()) {
                            outputFile.delete();
                        }
                        errorMessage = e.toString();
                        final CharSequence finalErrorMessage;
                        final Exception finalException;
                        // The message "No space left on device" is matched exactly. In that case
                        // the exception is dropped, so showResultDialog logs no stack trace and
                        // leaves the result code as it was.
                        if (e.getMessage() != null && e.getMessage().equals("No space left on device")) {
                            finalErrorMessage = getResources().getText(R.string.no_space_error);
                            finalException = null;
                        } else {
                            finalException = e;
                            finalErrorMessage = getResources().getText(R.string.write_error);
                        }

                        Runnable runnable = new Runnable() {
                            public void run() {
                                showResultDialog(finalException, finalErrorMessage);
                                Bundle eventValue = new Bundle();
                                eventValue.putString("audio_format", audioFormat);
                                AnalyticsUtil.logEventWithParams(RingtoneEditActivity.this.getApplicationContext(),
                                        "cut_save_play_fail", eventValue);
                            }
                        };
                        handler.post(runnable);
                        loadNativeAdIfNeeded();
                        return;
                    }
                }

                // Load the new file to make sure it worked, falling back to the other decoder
                try {
                    // Reads the written file back. A cheap-decoder failure falls through to the
                    // full decoder, and only when both fail is a write error shown.
                    CheapSoundFile.create(outputPath, new CheapSoundFile.ProgressListener() {

                        @Override
                        public boolean onProgress(double fractionComplete) {
                            return true;
                        }
                    });
                } catch (Exception e) {
                    try {
                        Log.d("RingtoneEditActivity",
                                "First try to load the new file to make sure it worked exception = " + e.toString());
                        // destroyed is passed by value, so a screen closed during the check does
                        // not affect this call after it starts.
                        AudioFormats.create(outputPath, new AudioFormats.ProgressListener() {
                            public boolean onProgress(double fractionComplete) {
                                return true;
                            }
                        }, destroyed);
                    } catch (Exception e2) {
                        loadNativeAdIfNeeded();

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        e2.printStackTrace();
                        errorMessage = e2.toString();

                        final Exception finalException = e2;
                        Runnable runnable = new Runnable() {
                            public void run() {
                                showErrorDialogRes(finalException, R.string.write_error);
                                Bundle eventValue = new Bundle();
                                eventValue.putString("audio_format", audioFormat);
                                AnalyticsUtil.logEventWithParams(RingtoneEditActivity.this.getApplicationContext(),
                                        "cut_save_play_fail", eventValue);
                            }
                        };
                        handler.post(runnable);
                        return;
                    }
                }

                // A final copy is needed because outputPath is reassigned above and the runnable
                // must capture a fixed value.
                final String finalOutputPath = outputPath;
                Runnable runnable = new Runnable() {
                    public void run() {
                        try {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // Registration runs on the main thread. Any exception it throws closes
                            // the screen instead of showing a dialog.
                            registerRingtone(title, finalOutputPath, duration);
                        } catch (Exception e) {
                            e.printStackTrace();
                            finish();
                        }
                    }
                };
                handler.post(runnable);
            }
        };
        saveThread.start();
    }

    /**
     * Registers the written clip with the media store, records it in the app's own audio table,
     * and then opens the result page. Every path ends by closing this screen, either at once or
     * through an alert's OK button.
     */
    private void registerRingtone(final CharSequence title, final String outPath,
                                  final double duration) {
        File outputFile = new File(outPath);
        long fileSize = outputFile.length();
        // A file of 512 bytes or less is treated as a failed write. It is deleted and an alert is
        // shown whose OK button closes the screen.
        if (fileSize <= 512) {
            outputFile.delete();
            new AlertDialog.Builder(RingtoneEditActivity.this)
                    .setTitle(R.string.alert_title_failure)
                    .setMessage(R.string.too_small_error)
                    .setPositiveButton(R.string.alert_ok_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            }).setCancelable(false).show();
            loadNativeAdIfNeeded();
            return;
        }

        // Picks the MIME type from the extension: ".m4a" gives audio/mp4a-latm, ".wav" gives
        // audio/wav, and anything else gives audio/mpeg.
        String mimeType = outPath.endsWith(".m4a") ? "audio/mp4a-latm"
                : outPath.endsWith(".wav") ? "audio/wav" : "audio/mpeg";

        // Concatenating with "" turns the CharSequence resource into a String for the
        // ContentValues.
        String artist = "" + getResources().getText(R.string.artist_name);

        // Create the database record, pointing to the existing file path
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, outPath);
        values.put(MediaStore.MediaColumns.TITLE, title.toString());
        values.put(MediaStore.MediaColumns.SIZE, fileSize);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
        // Duration is stored in milliseconds. For example, a 5.0-second selection plus the 0.5
        // added in saveRingtone gives 5500.0.
        values.put(MediaStore.Audio.AudioColumns.DURATION, 1000.0 * duration);
        // Exactly one category flag is true for save types 0 to 3, and none is true for any other
        // value.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, saveType == 0);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, saveType == 1);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, saveType == 2);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, saveType == 3);

        // Insert it into the database
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(outPath);
        // The insert points a new media row at the existing file. A null URI means the insert
        // failed.
        Uri newUri = RingtoneEditActivity.this.getContentResolver().insert(contentUri, values);
        if (newUri == null) {
            // Delete a stale entry for this path and try again
            RingtoneEditActivity.this.getContentResolver().delete(contentUri,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{outPath});
            // Deleting any row that already holds this DATA path clears a conflicting row before
            // the single retry.
            newUri = RingtoneEditActivity.this.getContentResolver().insert(contentUri, values);
            if (newUri == null) {
                // If the retry also fails, the row and the file are removed so that no
                // half-registered clip is left, and then an alert closes the screen.
                RingtoneEditActivity.this.getContentResolver().delete(contentUri,
                        MediaStore.MediaColumns.DATA + "=?", new String[]{outPath});
                outputFile.delete();
                new AlertDialog.Builder(RingtoneEditActivity.this)
                        .setTitle(R.string.alert_title_failure)
                        .setMessage(R.string.write_error)
                        .setPositiveButton(R.string.alert_ok_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();
                                    }
                                }).setCancelable(false).show();
                return;
            }
        }

        // The new media URI is returned to any caller that started this screen for a result.
        setResult(RESULT_OK, new Intent().setData(newUri));

        // Save the data to database
        Audio savedAudio = MediaStoreQuery.getInstance(getApplicationContext()).findAudioByUri(newUri);
        // The app's own table gets the media-store record, stamped with the current time and the
        // save type name. Refresh events and the daily counter change only when that insert
        // succeeds.
        if (savedAudio != null) {
            savedAudio.dateAdded = System.currentTimeMillis();
            savedAudio.type = getSaveTypeName(saveType);
            if (AudioDao.insertAudio(getApplicationContext(), savedAudio)) {
                postRefreshEvents();

                // Adds one to the number of edits saved today, kept in shared preferences.
                int editNumToday = (Integer) SharedPrefs.getPref(getApplicationContext(),
                        "pref_edit_num_today", 0) + 1;
                SharedPrefs.putPref(getApplicationContext(), "pref_edit_num_today", editNumToday);
            }
        }

        Bundle eventValue = new Bundle();
        eventValue.putString("audio_format", audioFormat);
        AnalyticsUtil.logEventWithParams(getApplicationContext(), "cut_save_play_success", eventValue);

        // Both branches open the result page and finish; Music and Alarm saves also show a success
        // toast first.
        if (saveType == 3 || saveType == 2) {
            ToastHelper.getInstance(getApplicationContext()).show(getString(R.string.save_success_message));
            openResultPage(newUri);
            finish();
        } else {
            openResultPage(newUri);
            finish();
        }
    }

    private void showErrorDialogRes(final Exception e, final int errorResId) {
        // Looks up the message resource and forwards it, so this behaves exactly like
        // showResultDialog.
        showResultDialog(e, getResources().getText(errorResId));
    }

    private void showResultDialog(final Exception e, final CharSequence message) {
        CharSequence title;
        // A non-null exception selects the failure title, logs the stack trace and sets
        // RESULT_CANCELED. Callers that pass new Exception() get the failure title even without a
        // real error.
        if (e != null) {
            Log.e("RingtoneMaker", "Error: " + message);
            Log.e("RingtoneMaker", stackTraceToString(e));
            title = getResources().getText(R.string.alert_title_failure);
            setResult(RESULT_CANCELED, new Intent());
        } else {
            Log.v("RingtoneMaker", "Success: " + message);
            title = getResources().getText(R.string.alert_title_success);
        }
        // The dialog cannot be cancelled, so the only way out is OK, which always finishes the
        // activity.
        new AlertDialog.Builder(RingtoneEditActivity.this).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setCancelable(false).show();
    }

    private void joinThread(Thread thread) {
        // Blocks the calling thread until the given thread ends. onDestroy calls it on the main
        // thread, so it waits for any running load or save. An interruption is logged and the wait
        // ends.
        if (thread != null && thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Log.d("RingtoneEditActivity", "InterruptedException : " + e.toString());
            }
        }
    }

    private boolean hasUnsavedChanges(int startPos, int endPos, int maxPos) {
        // Unedited means a fresh file with the full range selected. For example, start 0 and end
        // maxPos on a file that was not reopened from an edit returns false.
        return wasEditContent || startPos != 0 || endPos != maxPos;
    }

    private String getFileExtension(String url) {
        // Returns the text from the last dot, dot included, so "/x/song.mp3" gives ".mp3". A path
        // with no dot makes substring(-1) throw, and a null path throws too; both return ".m4a".
        String outputExtension = ".m4a";
        try {
            int startIndex = url.lastIndexOf('.');
            outputExtension = url.substring(startIndex, url.length());
        } catch (Exception e) {
        }
        return outputExtension;
    }

    public void recordOpenCount() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RingtoneEditActivity.this);
        int count = pref.getInt("pref_open_editor_count", 0);
        // The count wraps before it can overflow: at Integer.MAX_VALUE it is reset and then
        // incremented to 1.
        if (count >= Integer.MAX_VALUE)
            count = 0;

        count++;

        pref.edit().putInt("pref_open_editor_count", count).apply();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // Returning from request code 1 closes this editor; other codes are ignored.
        switch (requestCode) {
            case 1:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Unsaved work asks for confirmation; otherwise back behaves normally.
        if (hasUnsavedChanges(startPos, endPos, maxPos)) {
            showExitConfirmDialog();
        } else {
            super.onBackPressed();
        }
    }

    private Runnable updateRunnable = new Runnable() {
        public void run() {
            // Once loading is cancelled, the loop stops for good because it does not reschedule
            // itself.
            if (loadCancelled) {
                return;
            }

            // A field that has focus is skipped, so the refresh does not overwrite what the user
            // is typing. The last written value is kept so each field is written only when its
            // position changes.
            if (startPos != lastStartPos && !startText.hasFocus()) {
                startText.setText(formatPosition(startPos));
                lastStartPos = startPos;
            }
            if (endPos != lastEndPos && !endText.hasFocus()) {
                endText.setText(formatPosition(endPos));
                lastEndPos = endPos;
            }
            // Shows the selection length, such as "4.25s" for a span that converts to 4.25
            // seconds.
            timeText.setText(formatPosition(endPos - startPos) + "s");

            // Reschedules itself every 100 ms until onDestroy removes it from the handler.
            handler.postDelayed(updateRunnable, 100);
        }
    };

    private View.OnClickListener playClickListener = new View.OnClickListener() {
        public void onClick(View sender) {
            // Toggles playback starting at the start marker. A second press pauses.
            playFromPosition(startPos);
        }
    };

    private View.OnClickListener rewindClickListener = new View.OnClickListener() {
        public void onClick(View sender) {
            // While playing, jumps back 5000 ms but not before playStart. For example, at 7000 ms
            // with playStart 4000, it seeks to 4000.
            if (isPlaying) {
                int newPos = editModeBySoundFile ? (streamPlayer.getPosition() - 5000) : (mediaPlayer
                        .getCurrentPosition() - 5000);
                if (newPos < playStart) {
                    newPos = playStart;
                }
                if (editModeBySoundFile) {
                    streamPlayer.seekTo(newPos);
                } else {
                    mediaPlayer.seekTo(newPos);
                }
            } else {
                // When stopped, focuses the start marker and runs the drag-end path, which scrolls
                // the view to centre that marker.
                startMarker.requestFocus();
                onMarkerDragEnd(startMarker);
            }
        }
    };

    private View.OnClickListener forwardClickListener = new View.OnClickListener() {
        public void onClick(View sender) {
            if (isPlaying) {
                // Jumps ahead 5000 ms but not past playEnd; when stopped, it centres the end
                // marker instead.
                int newPos = editModeBySoundFile ? (streamPlayer.getPosition() + 5000) : (mediaPlayer
                        .getCurrentPosition() + 5000);
                if (newPos > playEnd) {
                    newPos = playEnd;
                }
                if (editModeBySoundFile) {
                    streamPlayer.seekTo(newPos);
                } else {
                    mediaPlayer.seekTo(newPos);
                }
            } else {
                endMarker.requestFocus();
                onMarkerDragEnd(endMarker);
            }
        }
    };

    private String formatPosition(int pos) {
        // Returns "" until the waveform has a sound file. Callers that parse the result throw in
        // that case and catch it.
        if (waveformView != null && waveformView.isInitialized()) {
            return formatSeconds(waveformView.pixelsToSeconds(pos));
        }
        return "";
    }

    private View.OnClickListener startMarkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isPlaying) {
                // Moves the start edge to the current playhead, converting the player's
                // milliseconds to pixels.
                startPos = editModeBySoundFile ? waveformView.millisecsToPixels(streamPlayer.getPosition()) : waveformView
                        .millisecsToPixels(mediaPlayer.getCurrentPosition());
                updateDisplay();
            } else {
                ToastHelper.getInstance(getApplicationContext())
                        .show(getString(R.string.edit_reset_position_tip));
            }
        }
    };

    private View.OnClickListener endMarkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isPlaying) {
                endPos = editModeBySoundFile ? waveformView.millisecsToPixels(streamPlayer.getPosition()) : waveformView
                        .millisecsToPixels(mediaPlayer.getCurrentPosition());
                updateDisplay();
                // Setting the end edge also pauses playback; setting the start edge does not.
                pausePlayback();
            } else {
                ToastHelper.getInstance(getApplicationContext())
                        .show(getString(R.string.edit_reset_position_tip));
            }
        }
    };

    private TextWatcher timeTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Clearing or editing either field runs this watcher. It acts only on the field that
            // has focus, so text set by the refresh loop and resetRange on unfocused fields is
            // ignored.
            if (loadCancelled) {
                return;
            }

            String strStartSecond = startText.getText().toString();
            String strEndSecond = endText.getText().toString();
            double startSecond = parseSeconds(strStartSecond);
            double endSecond = parseSeconds(strEndSecond);

            // Start must stay at or above 0 and stay 0.05 s below end, unless it is already at 0.
            // For example, typing 10 when end is 8 rewrites the field to 7.95.
            if (startText.hasFocus()) {
                if (startSecond < 0) {
                    startSecond = 0;
                    try {
                        startText.setText(String.format(Locale.US, "%.2f", startSecond));
                        // setText runs this watcher again with the corrected text, so returning
                        // here lets that second pass update the position.
                        return;
                    } catch (Exception e) {
                    }
                } else if (startSecond >= endSecond && startSecond > 0) {
                    startSecond = endSecond - 0.05;
                    try {
                        startText.setText(String.format(Locale.US, "%.2f", startSecond));
                        return;
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        // lastStartPos is updated along with startPos, so the refresh loop does
                        // not write the same value back into the field.
                        startPos = waveformView.secondsToPixels(startSecond);
                        lastStartPos = startPos;
                        updateDisplay();
                    } catch (Exception e) {
                    }
                }
            }

            if (endText.hasFocus()) {
                try {
                    // Caps the end at the audio length, such as 30.00 for a 30-second file.
                    // formatPosition returns "" before the waveform loads, so parseDouble throws
                    // and the catch ignores the input.
                    if (endSecond > Double.parseDouble(formatPosition(maxPos))) {
                        endSecond = Double.parseDouble(formatPosition(maxPos));
                        endText.setText(formatPosition(maxPos));
                        return;
                    }
                    // End must stay 0.05 s above start, unless it is already at the audio length.
                    // For example, start 3.00 with end typed as 2 becomes 3.05.
                    if (endSecond <= startSecond && endSecond < Double.parseDouble(formatPosition(maxPos))) {
                        endSecond = startSecond + 0.05;
                        endText.setText(String.format(Locale.US, "%.2f", endSecond));
                        return;
                    }

                    // The typed seconds become a pixel position at the current zoom.
                    endPos = waveformView.secondsToPixels(endSecond);
                    lastEndPos = endPos;
                    updateDisplay();
                } catch (Exception e) {
                }
            }
        }
    };

    private View.OnClickListener adjustClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The adjust buttons do nothing while the load is cancelled.
            if (loadCancelled) {
                return;
            }

            CharSequence cStart = startText.getText();
            CharSequence cEnd = endText.getText();
            String strStart = cStart != null ? cStart.toString() : "";
            String strEnd = cEnd != null ? cEnd.toString() : "";
            double startSecond = parseSeconds(strStart);
            double endSecond = parseSeconds(strEnd);
            // Each button moves one field by 0.05 s. The result is clamped and written back as
            // text, and the time watcher then converts it into a position.
            switch (v.getId()) {
                case R.id.start_plus:
                    startSecond += 0.05;
                    // Start is capped at end. The watcher then rewrites a start equal to the end
                    // as the end minus 0.05, for example end 8.00 gives start 7.95.
                    if (startSecond > endSecond) {
                        startSecond = endSecond;
                    }
                    // Focus must be on the field before setText, because the watcher only applies
                    // changes to the focused field.
                    setViewFocusable(startText, true);
                    startText.setText(String.format(Locale.US, "%.2f", startSecond));
                    break;
                case R.id.start_reduce:
                    startSecond -= 0.05;
                    // Start never goes below 0, for example 0.03 minus 0.05 becomes 0.00.
                    if (startSecond <= 0) {
                        startSecond = 0;
                    }
                    setViewFocusable(startText, true);
                    startText.setText(String.format(Locale.US, "%.2f", startSecond));
                    break;
                case R.id.end_plus:
                    endSecond += 0.05;

                    // End is capped at the audio length shown by formatPosition(maxPos).
                    if (endSecond > Double.parseDouble(formatPosition(maxPos))) {
                        endSecond = Double.parseDouble(formatPosition(maxPos));
                    }
                    setViewFocusable(endText, true);
                    endText.setText(String.format(Locale.US, "%.2f", endSecond));
                    break;

                case R.id.end_reduce:
                    endSecond -= 0.05;
                    // End is floored at start. The watcher then moves an end equal to start to
                    // start plus 0.05, unless start is already at the audio length.
                    if (endSecond < startSecond) {
                        endSecond = startSecond;
                    }
                    setViewFocusable(endText, true);
                    endText.setText(String.format(Locale.US, "%.2f", endSecond));
                    break;

                default:
                    break;
            }
        }
    };

    private void openFromIntent(Intent intent) {
        // Clears the player, thread and dialog references before any new loading begins.
        streamPlayer = null;
        mediaPlayer = null;
        isPlaying = false;
        progressDialog = null;
        loadThread = null;
        saveThread = null;

        if (intent != null) {
            Uri originAudioUri = intent.getData();
            if (originAudioUri != null) {
                Log.d("RingtoneEditActivity", "edit uri = " + originAudioUri.toString());
            }
            // The decoder choice and the edited-content flag come from extras. Reopens after an
            // edit set only was_edit_content, so they start with the cheap decoder.
            editModeBySoundFile = intent.getBooleanExtra("edit_mode_by_soundfile", false);
            wasEditContent = intent.getBooleanExtra("was_edit_content", false);
            audio = intent.getParcelableExtra("audio_file");
            if (audio == null && originAudioUri != null) {
                audio = AudioDao.findAudioByUri(getApplicationContext(), originAudioUri);
                if (audio == null) {
                    audio = AudioDao.findAudioByPath(getApplicationContext(),
                            originAudioUri.toString().replaceFirst("file://", "").replaceAll("%20", " "));
                }

                if (wasEditContent && audio == null) {
                    // content has been modified, audio may not be in the media store
                    audio = new Audio();
                    audio.url = originAudioUri.toString();
                    audio.name = new File(audio.url).getName();
                } else if (!wasEditContent && audio == null) {
                    audio = new Audio();
                    audio.url = originAudioUri.toString().replaceFirst("file://", "").replaceAll("%20", " ");
                    audio.name = new File(audio.url).getName();
                }
            }
        }
        if (audio != null) {
            filePath = audio.url.replaceFirst("file://", "").replaceAll("%20", " ");
        }
        Log.d("RingtoneEditActivity", "edit mFilename = " + filePath);
        // With no intent, no Audio or an empty path, there is nothing to edit, so the screen
        // closes before any view is built.
        if (intent == null || audio == null || TextUtils.isEmpty(filePath)) {
            finish();
            return;
        }

        cheapSoundFile = null;
        soundFile = null;
        markerMoving = false;

        // A fresh handler replaces the one from the constructor before the refresh loop and any
        // loader use it.
        handler = new EditHandler(this);

        // load ad
        if (!AdRemovalUtil.unlockAds(this) && shouldShowInterstitial() && isInterstitialDue()) {
            // An interstitial is loaded only when ads are not removed, the remote delay since
            // first launch has passed, and the open count falls on the remote interval.
            loadInterstitialAd();
        }

        // count for interstitial
        recordOpenCount();

        // Views must exist before the refresh loop starts and before a load can post
        // finishLoading, which touches them.
        initViews();

        handler.postDelayed(updateRunnable, 100);
        if (editModeBySoundFile) {
            loadSoundFile();
        } else {
            loadCheapSoundFile();
        }
    }

    private void setScrollTarget(final int pos) {
        // While the user is scrolling, this does nothing. Otherwise the target is clamped so half
        // a view still fits before maxPos. For example, with maxPos 1000, viewWidth 400 and pos
        // 900, the target becomes 800.
        if (!isScrolling) {
            targetOffset = pos;
            if (targetOffset + viewWidth / 2 > maxPos) {
                targetOffset = maxPos - viewWidth / 2;
            }
            if (targetOffset < 0) {
                targetOffset = 0;
            }
        }
    }

    private synchronized void playFromPosition(final int from) {
        // This method is a toggle: a call while playing only pauses.
        if (isPlaying) {
            pausePlayback();
        } else {
            // A missing player for the current mode, for example after a failed prepare or
            // PcmPlayer construction, makes the call do nothing.
            if ((editModeBySoundFile && streamPlayer == null)
                    || (!editModeBySoundFile && mediaPlayer == null)) {
                return;
            }
            try {
                // playEnd depends on where playback starts. Starting before the start marker plays
                // up to it, starting past the end marker plays to the end of the audio, and
                // starting inside the range plays to the end marker.
                playStart = waveformView.pixelsToMillisecs(from);
                if (from < startPos) {
                    playEnd = waveformView.pixelsToMillisecs(startPos);
                } else if (from > endPos) {
                    playEnd = waveformView.pixelsToMillisecs(maxPos);
                } else {
                    playEnd = waveformView.pixelsToMillisecs(endPos);
                }

                if (editModeBySoundFile) {
                    // Natural end of playback goes through pausePlayback, so the button icon and
                    // playhead reset.
                    streamPlayer.setEndListener(new PcmPlayer.PlaybackEndListener() {

                        @Override
                        public void onPlaybackEnd() {
                            pausePlayback();

                        }
                    });
                    // isPlaying is set before playback starts, so updateDisplay begins tracking
                    // the position at once.
                    isPlaying = true;
                    streamPlayer.seekTo(playStart);
                    streamPlayer.play();
                } else {
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public synchronized void onCompletion(MediaPlayer player) {
                            Log.d("sss", "------ onCompletion()");
                            pausePlayback();
                        }
                    });

                    isPlaying = true;

                    mediaPlayer.seekTo(playStart);
                    mediaPlayer.start();
                }
                updateDisplay();
                updatePlayButton();

                AnalyticsUtil.logEvent(RingtoneEditActivity.this, "edit_play");
                Bundle eventValue = new Bundle();
                eventValue.putString("audio_format", audioFormat);
                AnalyticsUtil.logEventWithParams(getApplicationContext(), "play_success", eventValue);
            } catch (Exception e) {
                // Any failure while seeking or starting shows the play error dialog, which
                // finishes the screen when dismissed.
                showErrorDialogRes(e, R.string.play_error);
                Bundle eventValue = new Bundle();
                eventValue.putString("audio_format", audioFormat);
                AnalyticsUtil.logEventWithParams(getApplicationContext(), "play_fail", eventValue);
            }
        }
    }

    private String getSaveTypeName(int saveType) {
        // Maps the save type to the label used in file names and in the stored record. Values
        // outside 0 to 3 give "Unknown".
        String saveTypeName;
        switch (saveType) {
            case 0:
                saveTypeName = "Ringtone";
                break;

            case 1:
                saveTypeName = "Notification";
                break;

            case 2:
                saveTypeName = "Alarm";
                break;

            case 3:
                saveTypeName = "Music";
                break;

            default:
                saveTypeName = "Unknown";
                break;
        }
        return saveTypeName;
    }

    private void setupToolbar() {
        // The toolbar background is made fully transparent and its title cleared; the audio name
        // goes in a separate TextView.
        toolbar = findViewById(R.id.toolbar);
        setTitle("");
        TextView title = findViewById(R.id.tv_edit_title);
        title.setText(audio.name);
        ImageView backImg = findViewById(R.id.iv_edit_back);
        setSupportActionBar(toolbar);
        toolbar.getBackground().setAlpha(0);
        backImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsUtil.logEvent(getApplicationContext(), "main_set_ac");
                // The back icon follows the same unsaved-changes rule as the system back key.
                if (hasUnsavedChanges(startPos, endPos, maxPos)) {
                    showExitConfirmDialog();
                } else {
                    RingtoneEditActivity.this.finish();
                }
            }
        });
    }

    private void initViews() {
        // Inflating the layout must come first, because every findViewById below relies on it.
        setContentView(R.layout.editor);

        if(!AdRemovalUtil.unlockAds(RingtoneEditActivity.this)) {
            // load top banner ad
            loadBannerAd();
        }

        setupToolbar();

        ImageView tutorialImg = findViewById(R.id.tutor);
        tutorialImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent tutorialIntent = new Intent(RingtoneEditActivity.this, TutorActivity.class);
                startActivity(tutorialIntent);
            }

        });

        // On KitKat and later the status bar is made translucent by adding a window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
            localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;

        // Marker offsets of 46 and 48 dp and a top inset of 10 dp, converted to pixels with the
        // screen density.
        startMarkerMargin = (int) (46 * density);
        endMarkerMargin = (int) (48 * density);

        startMarkerTop = (int) (density * 10);
        endMarkerTop = (int) (density * 10);

        startText = findViewById(R.id.starttext);
        // Both fields share one watcher, which tells them apart by focus.
        startText.addTextChangedListener(timeTextWatcher);
        endText = findViewById(R.id.endtext);
        endText.addTextChangedListener(timeTextWatcher);

        timeText = findViewById(R.id.tv_edit_time);
        playButton = findViewById(R.id.play);
        playButton.setOnClickListener(playClickListener);
        rewButton = findViewById(R.id.rew);
        rewButton.setOnClickListener(rewindClickListener);
        ffwdButton = findViewById(R.id.ffwd);
        ffwdButton.setOnClickListener(forwardClickListener);

        startPlusButton = findViewById(R.id.start_plus);
        startPlusButton.setOnClickListener(adjustClickListener);
        startReduceButton = findViewById(R.id.start_reduce);
        startReduceButton.setOnClickListener(adjustClickListener);
        endPlusButton = findViewById(R.id.end_plus);
        endPlusButton.setOnClickListener(adjustClickListener);
        endReduceButton = findViewById(R.id.end_reduce);
        endReduceButton.setOnClickListener(adjustClickListener);

        startMarkView = findViewById(R.id.mark_start);
        startMarkView.setOnClickListener(startMarkClickListener);
        endMarkView = findViewById(R.id.mark_end);
        endMarkView.setOnClickListener(endMarkClickListener);

        updatePlayButton();

        waveformView = findViewById(R.id.waveform);
        waveformView.setListener(this);

        infoText = findViewById(R.id.info);
        infoText.setText(infoString);
        // maxPos stays 0 until a sound file is attached. lastStartPos and lastEndPos of -1 force
        // the refresh loop to fill both fields on its first pass.
        maxPos = 0;
        lastStartPos = -1;
        lastEndPos = -1;

        audioFormat = getFileExtension(filePath);
        if (editModeBySoundFile) {
            // A decoded file is attached here only if one already exists and the view has none;
            // normally finishLoading attaches it.
            if (soundFile != null && !waveformView.hasSoundFile()) {
                waveformView.setSoundFile(soundFile);
                waveformView.setDensity(density);
                maxPos = waveformView.getMaxPos();
            }
        } else {
            if (cheapSoundFile != null && !waveformView.hasSoundFile()) {
                waveformView.setSoundFile(cheapSoundFile);
                waveformView.setDensity(density);
                maxPos = waveformView.getMaxPos();
            }
        }

        startMarker = findViewById(R.id.startmarker);
        startMarker.setListener(this);
        startMarker.setAlpha(1f);
        // Markers are focusable in touch mode so key events reach them and the rewind and forward
        // buttons can focus them.
        startMarker.setFocusable(true);
        startMarker.setFocusableInTouchMode(true);
        startMarkerVisible = true;

        endMarker = findViewById(R.id.endmarker);
        endMarker.setListener(this);
        endMarker.setAlpha(1f);
        endMarker.setFocusable(true);
        endMarker.setFocusableInTouchMode(true);
        endMarkerVisible = true;

        zoomInView = findViewById(R.id.zoom_in_iv);
        zoomInView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (waveformView == null || loadCancelled) {
                    return;
                }

                onZoomIn();
            }
        });

        zoomOutView = findViewById(R.id.zoom_out_iv);
        zoomOutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (waveformView == null || loadCancelled) {
                    return;
                }

                onZoomOut();
            }
        });

        View trimView = findViewById(R.id.trim);
        // The five edit buttons share a row layout and this activity's onClick, which dispatches
        // on the view id.
        trimView.setOnClickListener(this);
        ((ImageView) trimView.findViewById(R.id.edit_item_icon))
                .setImageResource(R.drawable.ic_trim_white);
        ((TextView) trimView.findViewById(R.id.edit_item_tv)).setText(getString(R.string.edit_item_trim));

        View reMidView = findViewById(R.id.re_mid);
        reMidView.setOnClickListener(this);
        ((ImageView) reMidView.findViewById(R.id.edit_item_icon))
                .setImageResource(R.drawable.ic_removemiddle_white);
        TextView reMidTv = reMidView.findViewById(R.id.edit_item_tv);
        // The remove-middle label uses a smaller text size than the other edit buttons.
        reMidTv.setTextSize(8);
        reMidTv.setText(getString(R.string.edit_item_remove_middle));

        View copyView = findViewById(R.id.copy);
        copyView.setOnClickListener(this);
        ((ImageView) copyView.findViewById(R.id.edit_item_icon))
                .setImageResource(R.drawable.ic_copy_white);
        ((TextView) copyView.findViewById(R.id.edit_item_tv)).setText(getString(R.string.edit_item_copy));

        View cutView = findViewById(R.id.cut);
        cutView.setOnClickListener(this);
        ((ImageView) cutView.findViewById(R.id.edit_item_icon))
                .setImageResource(R.drawable.ic_cut_white);
        ((TextView) cutView.findViewById(R.id.edit_item_tv)).setText(getString(R.string.edit_item_cut));

        View pasteView = findViewById(R.id.paste);
        pasteView.setOnClickListener(this);
        ((ImageView) pasteView.findViewById(R.id.edit_item_icon))
                .setImageResource(R.drawable.ic_paste_white);
        ((TextView) pasteView.findViewById(R.id.edit_item_tv)).setText(getString(R.string.edit_item_paste));

        updateDisplay();
    }

    private void loadCheapSoundFile() {
        // Loads with the cheap decoder. A null result or an exception hands over to the full
        // decoder through message 0.
        audioFile = new File(filePath);
        audioTitle = audio.name;
        lastUpdateTime = nowMillis();
        loadingActive = true;
        loadCancelled = false;

        final CheapSoundFile.ProgressListener listener = new CheapSoundFile.ProgressListener() {
            public boolean onProgress(double fractionComplete) {
                long now = nowMillis();
                // Progress reaches the dialog at most once per 100 ms. The returned flag lets a
                // cancel stop the decoder.
                if (now - lastUpdateTime > 100) {
                    progressDialog.setProgress((int) (progressDialog.getMax() * fractionComplete));
                    lastUpdateTime = now;
                }
                return loadingActive;
            }
        };

        progressDialog = new ProgressDialog(RingtoneEditActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.progress_dialog_loading);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Cancelling only sets flags. The running decode sees them through the listener, and the
        // thread then finishes the activity.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                loadingActive = false;
                loadCancelled = true;

            }
        });
        progressDialog.show();

        loadThread = new Thread() {
            public void run() {
                try {
                    // Decoding runs on this worker thread, and the listener above reports
                    // progress.
                    cheapSoundFile = CheapSoundFile.create(audioFile.getAbsolutePath(), listener);
                    Log.d("RingtoneEditActivity", "mCheapSoundFile = " + cheapSoundFile);
                    // A null decoder means the cheap path cannot read this file, so message 0
                    // retries with the full decoder.
                    if (cheapSoundFile == null) {
                        progressDialog.dismiss();
                        handler.sendEmptyMessage(0);
                        return;
                    }
                    // The MediaPlayer is prepared synchronously on this thread. It is assigned to
                    // the field only after prepare succeeds.
                    MediaPlayer mp = new MediaPlayer();
                    try {
                        mp.setDataSource(audioFile.getAbsolutePath());
                        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mp.prepare();
                        mediaPlayer = mp;
                    } catch (IOException e) {
                        // On an IOException the player is released and mediaPlayer stays null, so
                        // later play requests return without doing anything.
                        mp.release();
                        Bundle eventValue = new Bundle();
                        eventValue.putString("audio_format", audioFormat);
                        AnalyticsUtil.logEventWithParams(RingtoneEditActivity.this.getApplicationContext(),
                                "play_fail", eventValue);
                    }
                } catch (Exception e) {
                    Log.d("RingtoneEditActivity", "cheap ---> e : " + e.toString());
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    handler.sendEmptyMessage(0);
                    return;
                }
                progressDialog.dismiss();

                // The result is posted to the main thread only while loading is still active. A
                // cancelled load finishes the activity instead.
                if (loadingActive) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            finishLoading();
                        }
                    };
                    handler.post(runnable);
                } else if (loadCancelled) {
                    finish();
                }
            }
        };
        loadThread.start();
    }

    private void loadSoundFile() {
        // Loads with the full decoder, which is used from the start or as the fallback from
        // EditHandler. Its failures end in a dialog instead of a further fallback.
        audioFile = new File(filePath);
        audioTitle = audio.name;
        lastUpdateTime = nowMillis();
        loadingActive = true;
        loadCancelled = false;

        final AudioFormats.ProgressListener listener = new AudioFormats.ProgressListener() {
            public boolean onProgress(double fractionComplete) {
                long now = nowMillis();
                if (now - lastUpdateTime > 100) {
                    progressDialog.setProgress((int) (progressDialog.getMax() * fractionComplete));
                    lastUpdateTime = now;
                }
                return loadingActive;
            }
        };

        progressDialog = new ProgressDialog(RingtoneEditActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.progress_dialog_loading);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                loadingActive = false;
                loadCancelled = true;
            }
        });

        progressDialog.show();
        loadThread = new Thread() {
            public void run() {

                try {
                    soundFile = AudioFormats.create(audioFile.getAbsolutePath(), listener, destroyed);
                    Log.d("RingtoneEditActivity", "mSoundFile = " + soundFile);
                    if (soundFile == null) {
                        progressDialog.dismiss();
                        // A null decoder is reported by extension. "song" gives the no-extension
                        // message, and "song.xyz" gives the bad-extension message followed by
                        // "xyz".
                        String name = audioFile.getName().toLowerCase();
                        String[] components = name.split("\\.");
                        final CharSequence finalResultMessage;
                        if (components.length < 2) {
                            finalResultMessage = getResources().getString(R.string.no_extension_error);
                        } else {
                            finalResultMessage = getResources().getString(R.string.bad_extension_error)
                                    + " " + components[components.length - 1];
                        }
                        Runnable runnable = new Runnable() {
                            public void run() {
                                showResultDialog(new Exception(), finalResultMessage);
                                Bundle eventValue = new Bundle();
                                eventValue.putString("audio_format", audioFormat);
                                AnalyticsUtil.logEventWithParams(RingtoneEditActivity.this.getApplicationContext(),
                                        "resolve_fail", eventValue);
                            }
                        };
                        handler.post(runnable);
                        return;
                    }
                    try {
                        // A PcmPlayer failure is only logged. The editor still opens, but
                        // streamPlayer is null and play does nothing.
                        streamPlayer = new PcmPlayer(soundFile);
                    } catch (final Exception e) {
                        Bundle eventValue = new Bundle();
                        eventValue.putString("audio_format", audioFormat);
                        AnalyticsUtil.logEventWithParams(RingtoneEditActivity.this.getApplicationContext(),
                                "play_fail", eventValue);
                    }
                } catch (final Exception e) {
                    Log.d("RingtoneEditActivity", "soundFile e = " + e.toString());
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    e.printStackTrace();
                    errorMessage = e.toString();
                    Runnable runnable = new Runnable() {
                        public void run() {
                            // A decode exception shows the read error dialog, whose OK button
                            // closes the screen.
                            showErrorDialogRes(e, R.string.read_error);
                            Bundle eventValue = new Bundle();
                            eventValue.putString("audio_format", audioFormat);
                            AnalyticsUtil.logEventWithParams(RingtoneEditActivity.this.getApplicationContext(),
                                    "resolve_fail", eventValue);
                        }
                    };
                    handler.post(runnable);
                    return;
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (loadingActive) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            finishLoading();
                        }
                    };
                    handler.post(runnable);
                } else if (loadCancelled) {
                    finish();
                }
            }
        };
        loadThread.start();
    }


    private void finishLoading() {
        // The current file is recorded as the edit source on a first open, or when no edit type is
        // pending; a reopen after an edit keeps the earlier source.
        if (!wasEditContent
                || EditAudioFileManager.getInstance().getEditType() == -1) {
            Log.d("RingtoneEditActivity", "finishOpeningSoundFile()... " + audio.url);
            EditAudioFileManager.getInstance().setSourcePath(audio.url);
        }
        Log.d("RingtoneEditActivity", "getCurrentEditType() = " + EditAudioFileManager.getInstance().getEditType());
        Log.d("RingtoneEditActivity", "getInitialFile() = " + EditAudioFileManager.getInstance().getSourcePath());
        if (editModeBySoundFile) {
            // Attaches whichever decoder this mode loaded and takes the pixel range from the
            // waveform at its default zoom.
            waveformView.setSoundFile(soundFile);
        } else {
            waveformView.setSoundFile(cheapSoundFile);
        }
        waveformView.setDensity(density);
        maxPos = waveformView.getMaxPos();
        // Resetting the last positions makes the refresh loop rewrite both fields for the new
        // range.
        lastStartPos = -1;
        lastEndPos = -1;

        // Scroll state is reset so the view starts at the beginning, with no easing or fling in
        // progress.
        isScrolling = false;
        offset = 0;
        targetOffset = 0;
        flingVelocity = 0;
        resetRange();

        // Keeps the end within the measured range after the reset.
        if (endPos > maxPos) {
            endPos = maxPos;
        }

        // Builds text such as "<format>, 44100 Hz, 128 kbps, 30.00" followed by the seconds label.
        if (editModeBySoundFile) {
            infoString = soundFile.getFormatName() + ", " + soundFile.getSampleRate() + " Hz, "
                    + soundFile.getBitrate() + " kbps, " + formatPosition(maxPos) + " "
                    + getResources().getString(R.string.time_seconds);
        } else {
            infoString = cheapSoundFile.getFormatName() + ", " + cheapSoundFile.getSampleRate()
                    + " Hz, " + cheapSoundFile.getBitrate() + " kbps, " + formatPosition(maxPos) + " "
                    + getResources().getString(R.string.time_seconds);
        }

        infoText.setText(infoString);
        // The full decoder saves decoded audio as WAV, while the cheap decoder keeps the source
        // container, such as ".mp3".
        if (editModeBySoundFile) {
            outputExtension = ".wav";
        } else {
            outputExtension = getFileExtension(filePath);
        }

        updateDisplay();

        Bundle eventValue = new Bundle();
        eventValue.putString("audio_format", audioFormat);
        AnalyticsUtil.logEventWithParams(getApplicationContext(), "resolve_success", eventValue);

    }

    /**
     * Synchronized with playFromPosition and pausePlayback, so that playback state does not change
     * while the frame is being computed.
     */
    synchronized private void updateDisplay() {
        if (isPlaying) {
            // While playing, the playhead is drawn and used as the scroll target, half a view to
            // its left, so the view follows it.
            int now = editModeBySoundFile ? streamPlayer.getPosition() : mediaPlayer.getCurrentPosition();
            int playbackPos = waveformView.millisecsToPixels(now);
            waveformView.setPlayback(playbackPos);
            setScrollTarget(playbackPos - viewWidth / 2);
            // Reaching playEnd pauses playback. This is how a selection-only play stops in both
            // modes.
            if (now >= playEnd) {
                pausePlayback();
            }
        }

        if (!isScrolling) {
            if (flingVelocity != 0) {
                // A fling moves by a thirtieth of its speed per call and loses 80 each time. For
                // example, 800 moves 26 pixels and leaves 720; speeds within 80 of zero stop.
                int deltaPerUpdate = flingVelocity / 30;
                if (flingVelocity > 80) {
                    flingVelocity -= 80;
                } else if (flingVelocity < -80) {
                    flingVelocity += 80;
                } else {
                    flingVelocity = 0;
                }
                offset += deltaPerUpdate;
                // A fling stops at either edge, where offset is clamped to 0 or to maxPos minus
                // half a view.
                if ((offset + (viewWidth / 2)) > maxPos) {
                    offset = maxPos - (viewWidth / 2);
                    flingVelocity = 0;
                }
                if (offset < 0) {
                    offset = 0;
                    flingVelocity = 0;
                }
                targetOffset = offset;
            } else {
                // Without a fling, offset eases toward the target by a tenth of the gap, but at
                // least one pixel. For example, a gap of 100 moves 10 and a gap of 7 moves 1.
                int offsetDelta = targetOffset - offset;

                if (offsetDelta > 10) {
                    offsetDelta = offsetDelta / 10;
                } else if (offsetDelta > 0) {
                    offsetDelta = 1;
                } else if (offsetDelta < -10) {
                    offsetDelta = offsetDelta / 10;
                } else if (offsetDelta < 0) {
                    offsetDelta = -1;
                } else {
                    offsetDelta = 0;
                }

                offset += offsetDelta;
            }
        }

        // The waveform receives the selection and scroll offset and is then redrawn.
        waveformView.setSelection(startPos, endPos, offset);
        waveformView.invalidate();

        startMarker.setContentDescription(getResources().getText(R.string.start_marker) + " "
                + formatPosition(startPos));
        endMarker.setContentDescription(getResources().getText(R.string.end_marker) + " "
                + formatPosition(endPos));

        // The start marker sits startMarkerMargin pixels to the left of its edge. When it would be
        // fully off the left side, it is hidden and pinned at x 0.
        int startX = startPos - offset - startMarkerMargin;
        if (startX + startMarker.getWidth() >= 0) {
            if (!startMarkerVisible) {
                // Restoring alpha is posted instead of done here, so the marker reappears on a
                // later main-thread pass.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        startMarkerVisible = true;
                        startMarker.setAlpha(1f);
                    }
                }, 0);
            }
        } else {
            if (startMarkerVisible) {
                startMarker.setAlpha(0f);
                startMarkerVisible = false;
            }
            startX = 0;
        }

        // The end marker's right side sits endMarkerMargin pixels past its edge, and it follows
        // the same hide-and-pin rule as the start marker.
        int endX = endPos - offset - endMarker.getWidth() + endMarkerMargin;
        if (endX + endMarker.getWidth() >= 0) {
            if (!endMarkerVisible) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        endMarkerVisible = true;
                        endMarker.setAlpha(1f);
                    }
                }, 0);
            }
        } else {
            if (endMarkerVisible) {
                endMarker.setAlpha(0f);
                endMarkerVisible = false;
            }
            endX = 0;
        }

        // Zoom icons turn gray when the waveform cannot zoom further in that direction.
        if (waveformView.canZoomIn()) {
            zoomInView.setImageResource(R.drawable.ic_big_white);
        } else {
            zoomInView.setImageResource(R.drawable.ic_big_gray);
        }

        if (waveformView.canZoomOut()) {
            zoomOutView.setImageResource(R.drawable.ic_small_white);
        } else {
            zoomOutView.setImageResource(R.drawable.ic_small_gray);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Negative right and bottom margins let the marker keep its size even when placed near the
        // layout's far edges.
        params.setMargins(startX, startMarkerTop, -startMarker.getWidth(), -startMarker.getHeight());
        startMarker.setLayoutParams(params);

        RelativeLayout.LayoutParams paramsEnd = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The end marker is placed at the bottom of the waveform, endMarkerTop pixels above its
        // measured bottom edge.
        paramsEnd.setMargins(endX, waveformView.getMeasuredHeight() - endMarker.getHeight() - endMarkerTop,
                -startMarker.getWidth(), -startMarker.getHeight());
        endMarker.setLayoutParams(paramsEnd);
    }

    private void updatePlayButton() {
        if (isPlaying) {
            playButton.setImageResource(R.drawable.ic_edit_suspend);
            playButton.setContentDescription(getResources().getText(R.string.stop));
        } else {
            playButton.setImageResource(R.drawable.ic_edit_play);
            playButton.setContentDescription(getResources().getText(R.string.play));
        }
    }

    private void resetRange() {
        // Selects the whole file. Writing the texts runs the watcher, which ignores them unless a
        // field has focus.
        startPos = waveformView.secondsToPixels(0.0);
        endPos = waveformView.getMaxPos();
        endText.setText(formatPosition(endPos));
        startText.setText(formatPosition(0));
    }

    private void scrollToStartMarker() {
        // The scrollTo helpers set the target and redraw at once; the jumpTo helpers only set the
        // target for the next redraw.
        scrollToPosition(startPos - viewWidth / 2);
    }

    private void jumpToStartMarker() {
        setScrollTarget(startPos - viewWidth / 2);
    }

    private void scrollToEndMarker() {
        scrollToPosition(endPos - viewWidth / 2);
    }

    private void jumpToEndMarker() {
        setScrollTarget(endPos - viewWidth / 2);
    }

    private void scrollToPosition(int pos) {
        setScrollTarget(pos);
        updateDisplay();
    }

    private synchronized void pausePlayback() {
        // In full-decoder mode the PcmPlayer is paused; otherwise the MediaPlayer is paused if it
        // is playing.
        if (editModeBySoundFile && streamPlayer != null && streamPlayer.isPlaying()) {
            streamPlayer.pause();
        } else if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }

        // A playback position of -1 removes the playhead from the waveform.
        waveformView.setPlayback(-1);
        isPlaying = false;
        updatePlayButton();

        AnalyticsUtil.logEvent(RingtoneEditActivity.this, "main_pause");
    }

    private void saveAsRingtone() {
        if (isPlaying) {
            pausePlayback();
        }

        // An untouched file gets a notice instead of the save dialog.
        if (!hasUnsavedChanges(startPos, endPos, maxPos)) {
            showNoChangesDialog();
        } else {
            // The save dialog delivers this message with the title in obj and the save type in
            // arg1. The handler is created on the main thread, so saveRingtone starts there.
            Message message = Message.obtain(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // The shared edit state is cleared before saving, so the paste check no longer
                    // sees any earlier edit type.
                    EditAudioFileManager.getInstance().reset();  //  reset at the beginning
                    CharSequence title = (CharSequence) msg.obj;
                    saveType = msg.arg1;
                    saveRingtone(title);
                }
            });
            SaveFileDialog saveFileDialog = new SaveFileDialog(RingtoneEditActivity.this, audioTitle, message);
            AnalyticsUtil.logEvent(RingtoneEditActivity.this, "edit_done");
            saveFileDialog.show();
        }

    }

    private void trimSelection() {
        // Playback is paused first so the decoder is not read by the player while the edit runs.
        if (isPlaying) {
            pausePlayback();
        }

        if (taskExecutor == null) {
            taskExecutor = new TaskManager(1, 8, 15);
        }

        // Frames are computed on the main thread from the current selection before the task
        // starts.
        double startTimeSeconds = waveformView.pixelsToSeconds(startPos);
        double endTimeSeconds = waveformView.pixelsToSeconds(endPos);
        final int startFrame = waveformView.secondsToFrames(startTimeSeconds);
        final int endFrame = waveformView.secondsToFrames(endTimeSeconds);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.progress_dialog_copying);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        final CustomAsyncTask<Void, Void, Void> trimTask = new CustomAsyncTask<Void, Void, Void>() {

            @Override
            public Void doInBackground(Void... params) {
                try {
                    String ext = getFileExtension(filePath);
                    String tempDir = FileUtil.getTempDirectory(getApplicationContext());
                    // Writes to a temp file named ringRm_temp1. If that is the file being edited,
                    // it uses ringRm_temp2 instead, so an edit never overwrites its own input.
                    File file = new File(tempDir + "ringRm_temp1" + ext);
                    if (file.getAbsolutePath().equals(audioFile.getAbsolutePath())) {
                        file = new File(tempDir + "ringRm_temp2" + ext);
                    }

                    final String absolutePath = file.getAbsolutePath();
                    Log.d("RingtoneEditActivity", "edit trimFile file path : " + absolutePath);

                    if (editModeBySoundFile) {
                        // The returned edit type goes into the shared manager, where the paste
                        // check and the reopened editor read it.
                        int editType = soundFile.trimTo(file, startFrame, endFrame);
                        EditAudioFileManager.getInstance().setEditType(editType);
                    } else {
                        int editType = cheapSoundFile.trimTo(file, startFrame, endFrame);
                        EditAudioFileManager.getInstance().setEditType(editType);
                    }

                    Runnable runnable = new Runnable() {
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // An edit type of 6 shows the unable-to-edit toast and stays here; any
                            // other value reopens this screen on the new file.
                            if (EditAudioFileManager.getInstance().getEditType() == 6) {
                                ToastHelper.getInstance(getApplicationContext()).show(
                                        getString(R.string.unable_edit_temp_file));
                            } else {
                                // Reopens this activity on the temp file with was_edit_content
                                // set, then finishes the current one. The new instance starts with
                                // the cheap decoder.
                                Intent editIntent = new Intent(Intent.ACTION_EDIT, Uri.parse(absolutePath));
                                editIntent.putExtra("was_edit_content", true);
                                editIntent.setClass(RingtoneEditActivity.this, RingtoneEditActivity.class);
                                startActivity(editIntent);
                                RingtoneEditActivity.this.finish();
                            }
                        }
                    };
                    // onDestroy sets handler to null, so a task that ends after the screen closes
                    // posts nothing.
                    if (handler != null) {
                        handler.post(runnable);
                    }
                } catch (final Exception e) {
                    e.printStackTrace();

                    Runnable runnable = new Runnable() {
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // Any exception shows the no-unique-filename dialog with a placeholder
                            // exception, so the failure title is used.
                            showErrorDialogRes(new Exception(), R.string.no_unique_filename);
                            AnalyticsUtil.logEvent(RingtoneEditActivity.this.getApplicationContext(),
                                    "trimFile_file_failed");
                        }
                    };
                    if (handler != null) {
                        handler.post(runnable);
                    }
                    Log.d("RingtoneEditActivity", "edit trimFile file  exception e : " + e.toString());

                }

                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
            }

        };
        taskExecutor.execute(trimTask);
    }

    private void removeMiddle() {
        // Removes the selected range into a temp file and reopens the editor on the result,
        // following the same pattern as trim.
        if (isPlaying) {
            pausePlayback();
        }

        if (taskExecutor == null) {
            taskExecutor = new TaskManager(1, 8, 15);
        }

        progressDialog = new ProgressDialog(RingtoneEditActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.progress_dialog_saving);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        double startTimeSeconds = waveformView.pixelsToSeconds(startPos);
        double endTimeSeconds = waveformView.pixelsToSeconds(endPos);
        final int startFrame = waveformView.secondsToFrames(startTimeSeconds);
        final int endFrame = waveformView.secondsToFrames(endTimeSeconds);

        final CustomAsyncTask<Void, Void, Void> reMidTask = new CustomAsyncTask<Void, Void, Void>() {

            @Override
            public Void doInBackground(Void... params) {
                try {
                    String ext = getFileExtension(filePath);
                    String tempDir = FileUtil.getTempDirectory(getApplicationContext());
                    File file = new File(tempDir + "ringRm_temp1" + ext);
                    if (file.getAbsolutePath().equals(audioFile.getAbsolutePath())) {
                        file = new File(tempDir + "ringRm_temp2" + ext);
                    }

                    final String absolutePath = file.getAbsolutePath();
                    Log.d("RingtoneEditActivity", "edit removeMiddleFile file path : " + absolutePath);

                    // An older temp file with the same name is deleted before writing.
                    if (file.exists()) {
                        file.delete();
                    }

                    int editType = 0;
                    if (editModeBySoundFile) {
                        // Passes 0 as the first argument, the selection frames and the decoder's
                        // own format type.
                        editType = soundFile.removeRange(file, 0, startFrame, endFrame, soundFile
                                .getFormatType());

                        EditAudioFileManager.getInstance().setEditType(editType);
                    } else {
                        editType = cheapSoundFile.removeRange(RingtoneEditActivity.this.getApplicationContext(),
                                file, 0, startFrame, endFrame, cheapSoundFile
                                .getFormatType());

                        EditAudioFileManager.getInstance().setEditType(editType);
                    }
                    Log.d("RingtoneEditActivity", "type = " + EditAudioFileManager.getInstance().getEditType());

                    Runnable runnable = new Runnable() {
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }

                            if (EditAudioFileManager.getInstance().getEditType() == 6) {
                                ToastHelper.getInstance(getApplicationContext()).show(
                                        getString(R.string.unable_edit_temp_file));
                            } else {
                                Intent editIntent = new Intent(Intent.ACTION_EDIT, Uri.parse(absolutePath));
                                editIntent.putExtra("was_edit_content", true);
                                editIntent.setClass(RingtoneEditActivity.this, RingtoneEditActivity.class);
                                startActivity(editIntent);
                                RingtoneEditActivity.this.finish();
                            }
                        }
                    };
                    if (handler != null) {
                        handler.post(runnable);
                    }

                } catch (final Exception e) {
                    e.printStackTrace();

                    Runnable runnable = new Runnable() {
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            showErrorDialogRes(new Exception(), R.string.no_unique_filename);
                            AnalyticsUtil.logEvent(RingtoneEditActivity.this.getApplicationContext(),
                                    "removeMiddleFile_file_failed");
                        }
                    };
                    if (handler != null) {
                        handler.post(runnable);
                    }
                    Log.d("RingtoneEditActivity", "edit removeMiddleFile file  exception e : " + e.toString());

                }

                return null;

            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);

            }

        };
        taskExecutor.execute(reMidTask);
    }

    private void copySelection() {
        // Copies the selection into the manager's state and writes no file, so the screen stays
        // open and only the edit type changes.
        if (isPlaying) {
            pausePlayback();
        }

        if (taskExecutor == null) {
            taskExecutor = new TaskManager(1, 8, 15);
        }

        double startTimeSeconds = waveformView.pixelsToSeconds(startPos);
        double endTimeSeconds = waveformView.pixelsToSeconds(endPos);
        final int startFrame = waveformView.secondsToFrames(startTimeSeconds);
        final int endFrame = waveformView.secondsToFrames(endTimeSeconds);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.progress_dialog_copying);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        final CustomAsyncTask<Void, Void, Void> copyTask = new CustomAsyncTask<Void, Void, Void>() {

            @Override
            public Void doInBackground(Void... params) {
                try {
                    int editType = 0;
                    if (editModeBySoundFile) {
                        editType = soundFile.copyRange(RingtoneEditActivity.this.getApplicationContext(), startFrame, endFrame);

                        EditAudioFileManager.getInstance().setEditType(editType);
                    } else {
                        editType = cheapSoundFile.copyRange(RingtoneEditActivity.this.getApplicationContext(),
                                startFrame, endFrame);
                        EditAudioFileManager.getInstance().setEditType(editType);
                    }
                    Log.d("RingtoneEditActivity", "edit copy() editType = " + EditAudioFileManager.getInstance().getEditType());

                } catch (final Exception e) {
                    e.printStackTrace();

                    Runnable runnable = new Runnable() {
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // On failure the edit type is set to 7, so the paste check refuses to
                            // paste.
                            EditAudioFileManager.getInstance().setEditType(7);
                            showErrorDialogRes(new Exception(), R.string.no_unique_filename);
                            AnalyticsUtil.logEvent(RingtoneEditActivity.this.getApplicationContext(),
                                    "copy_file_failed");
                        }
                    };
                    if (handler != null) {
                        handler.post(runnable);
                    }
                    Log.d("RingtoneEditActivity", "edit copy file  exception e : " + e.toString());

                }

                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                // Closes the spinner once the task ends; a result of 6 also shows the
                // unable-to-edit toast.
                super.onPostExecute(result);

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (EditAudioFileManager.getInstance().getEditType() == 6) {
                    ToastHelper.getInstance(getApplicationContext()).show(
                            getString(R.string.unable_edit_temp_file));
                }
            }

        };
        taskExecutor.execute(copyTask);
    }

    private void cutSelection() {
        // Cuts the selection into the edit state, writes the remaining audio to a temp file, and
        // reopens the editor on it.
        if (isPlaying) {
            pausePlayback();
        }

        if (taskExecutor == null) {
            taskExecutor = new TaskManager(1, 8, 15);
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.progress_dialog_saving);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        double startTimeSeconds = waveformView.pixelsToSeconds(startPos);
        double endTimeSeconds = waveformView.pixelsToSeconds(endPos);
        final int startFrame = waveformView.secondsToFrames(startTimeSeconds);
        final int endFrame = waveformView.secondsToFrames(endTimeSeconds);

        final CustomAsyncTask<Void, Void, Void> cutTask = new CustomAsyncTask<Void, Void, Void>() {

            @Override
            public Void doInBackground(Void... params) {
                try {
                    String ext = getFileExtension(filePath);
                    String tempDir = FileUtil.getTempDirectory(getApplicationContext());
                    File file = new File(tempDir + "ringRm_temp1" + ext);
                    if (file.getAbsolutePath().equals(audioFile.getAbsolutePath())) {
                        file = new File(tempDir + "ringRm_temp2" + ext);
                    }

                    final String absolutePath = file.getAbsolutePath();
                    Log.d("RingtoneEditActivity", "edit cutFile file path : " + absolutePath);

                    if (file.exists()) {
                        file.delete();
                    }

                    int editType = 0;
                    if (editModeBySoundFile) {
                        editType = soundFile.cutRange(RingtoneEditActivity.this.getApplicationContext(),
                                file, 0, startFrame, endFrame, soundFile.getFormatType());
                        EditAudioFileManager.getInstance().setEditType(editType);
                    } else {
                        editType = cheapSoundFile.cutRange(RingtoneEditActivity.this.getApplicationContext(),
                                file, 0, startFrame, endFrame, cheapSoundFile.getFormatType());
                        EditAudioFileManager.getInstance().setEditType(editType);
                    }
                    Log.d("RingtoneEditActivity", "edit cutFile() editType = " + EditAudioFileManager.getInstance().getEditType());

                    Runnable runnable = new Runnable() {
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }

                            if (EditAudioFileManager.getInstance().getEditType() == 6) {
                                ToastHelper.getInstance(getApplicationContext()).show(
                                        getString(R.string.unable_edit_temp_file));
                            } else {
                                Intent editIntent = new Intent(Intent.ACTION_EDIT, Uri.parse(absolutePath));
                                editIntent.putExtra("was_edit_content", true);
                                editIntent.setClass(RingtoneEditActivity.this, RingtoneEditActivity.class);
                                startActivity(editIntent);
                                RingtoneEditActivity.this.finish();
                            }
                        }
                    };
                    if (handler != null) {
                        handler.post(runnable);
                    }

                } catch (final Exception e) {
                    e.printStackTrace();

                    Runnable runnable = new Runnable() {
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            EditAudioFileManager.getInstance().setEditType(7);
                            showErrorDialogRes(new Exception(), R.string.no_unique_filename);
                            AnalyticsUtil.logEvent(RingtoneEditActivity.this.getApplicationContext(),
                                    "cutFile_file_failed");
                        }
                    };
                    if (handler != null) {
                        handler.post(runnable);
                    }
                    Log.d("RingtoneEditActivity", "edit cutFile file  exception e : " + e.toString());

                }

                return null;

            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
            }

        };
        taskExecutor.execute(cutTask);

    }

    private void pasteSelection() {
        // Inserts the stored clip at the end marker, not at the start marker, and reopens the
        // editor on the result.
        if (isPlaying) {
            pausePlayback();
        }

        if (taskExecutor == null) {
            taskExecutor = new TaskManager(1, 8, 15);
        }

        progressDialog = new ProgressDialog(RingtoneEditActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.progress_dialog_saving);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The insertion point is the end edge converted from pixels to seconds and then to a
        // frame.
        double pasteTimeSeconds = waveformView.pixelsToSeconds(endPos);
        final int pasteStartFrame = waveformView.secondsToFrames(pasteTimeSeconds);

        final CustomAsyncTask<Void, Void, Void> pasteTask = new CustomAsyncTask<Void, Void, Void>() {

            @Override
            public Void doInBackground(Void... params) {
                try {
                    String ext = getFileExtension(filePath);
                    String tempDir = FileUtil.getTempDirectory(getApplicationContext());
                    File file = new File(tempDir + "ringRm_temp1" + ext);
                    if (file.getAbsolutePath().equals(audioFile.getAbsolutePath())) {
                        file = new File(tempDir + "ringRm_temp2" + ext);
                    }

                    final String absolutePath = file.getAbsolutePath();
                    Log.d("RingtoneEditActivity", "edit paste file path : " + absolutePath);

                    int editType = 0;
                    if (editModeBySoundFile) {
                        editType = soundFile.pasteAt(RingtoneEditActivity.this.getApplicationContext(),
                                file, pasteStartFrame, soundFile.getFormatType());
                        EditAudioFileManager.getInstance().setEditType(editType);
                    } else {
                        editType = cheapSoundFile.pasteAt(RingtoneEditActivity.this.getApplicationContext(),
                                file, pasteStartFrame, cheapSoundFile.getFormatType());
                        EditAudioFileManager.getInstance().setEditType(editType);
                    }
                    Log.d("RingtoneEditActivity", "edit paste() editType = " + EditAudioFileManager.getInstance().getEditType());

                    Runnable runnable = new Runnable() {
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // An edit type of 5 shows the format-incompatible dialog, which closes
                            // the screen; other values reopen on the new file.
                            if (EditAudioFileManager.getInstance().getEditType() == 5) {
                                showResultDialog(new Exception(), getString(R.string.format_incompatible));
                            } else {
                                Intent editIntent = new Intent(Intent.ACTION_EDIT, Uri.parse(absolutePath));
                                editIntent.putExtra("was_edit_content", true);
                                editIntent.setClass(RingtoneEditActivity.this, RingtoneEditActivity.class);
                                startActivity(editIntent);
                                RingtoneEditActivity.this.finish();
                            }
                        }
                    };
                    if (handler != null) {
                        handler.post(runnable);
                    }

                } catch (final Exception e) {
                    e.printStackTrace();

                    Runnable runnable = new Runnable() {
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // On failure the edit type is set to 7, which blocks the next paste.
                            EditAudioFileManager.getInstance().setEditType(7);
                            showResultDialog(new Exception(), getString(R.string.write_error));
                            AnalyticsUtil.logEvent(RingtoneEditActivity.this.getApplicationContext(),
                                    "paste_file_failed");
                        }
                    };
                    if (handler != null) {
                        handler.post(runnable);
                    }
                    Log.d("RingtoneEditActivity", "edit paste file  exception e : " + e.toString());

                }

                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
            }

        };
        taskExecutor.execute(pasteTask);

    }

    @Override
    public void onWaveformUpdate() {
        // The view width is refreshed on each waveform update. A redraw happens only while offset
        // is still easing without a key-driven marker move, while playing, or during a fling.
        viewWidth = waveformView.getMeasuredWidth();
        if (offset != targetOffset && !markerMoving) {
            updateDisplay();
        } else if (isPlaying) {
            updateDisplay();
        } else if (flingVelocity != 0) {
            updateDisplay();
        }
    }

    @Override
    public void onWaveformScroll(float x) {
        // Offset follows the finger: for example, a start offset of 100 with touchX 300 and x 250
        // gives 150, clamped to 0 to maxPos.
        offset = clampPosition((int) (scrollStartOffset + (touchX - x)));
        updateDisplay();
    }

    @Override
    public void onWaveformTouchStart(float x) {
        // A touch stops any fling and records where the scroll began and when.
        isScrolling = true;
        touchX = x;
        scrollStartOffset = offset;
        flingVelocity = 0;
        dragStartTime = nowMillis();
    }

    @Override
    public void onWaveformTouchEnd() {
        isScrolling = false;
        targetOffset = offset;

        // A release within 300 ms is a tap at pixel touchX + offset. While playing, a tap inside
        // the window seeks there and a tap outside pauses; when stopped, it starts playback from
        // the tap.
        long dragTime = nowMillis() - dragStartTime;
        if (dragTime < 300) {
            if (isPlaying) {
                int seekMsec = waveformView.pixelsToMillisecs((int) (touchX + offset));
                if (seekMsec >= playStart && seekMsec < playEnd) {
                    if (editModeBySoundFile) {
                        streamPlayer.seekTo(seekMsec);
                    } else {
                        mediaPlayer.seekTo(seekMsec);
                    }
                } else {
                    pausePlayback();
                }
            } else {
                playFromPosition((int) (touchX + offset));
            }
        }
    }

    @Override
    public void onMarkerTouchStart(MarkerView marker, float x) {
        // Marker drags record both edges so that onMarkerDrag can move them relative to where the
        // drag began.
        isScrolling = true;
        touchX = x;
        startPosAtDrag = startPos;
        endPosAtDrag = endPos;
    }

    @Override
    public void onMarkerTouchEnd(MarkerView marker) {
        isScrolling = false;
        if (marker == startMarker) {
            scrollToStartMarker();
        } else {
            scrollToEndMarker();
            AnalyticsUtil.logEvent(RingtoneEditActivity.this, "edit_hand");
        }
    }

    @Override
    public void onMarkerFocus(MarkerView marker) {

    }

    @Override
    public void onMarkerDrag(MarkerView marker, float x) {
        float delta = x - touchX;

        if (marker == startMarker) {
            // Dragging the start marker moves the whole selection by the same distance, each edge
            // clamped separately.
            startPos = clampPosition((int) (startPosAtDrag + delta));
            endPos = clampPosition((int) (delta + endPosAtDrag));
        } else {
            // Dragging the end marker moves only the end, never below the start.
            endPos = clampPosition((int) (delta + endPosAtDrag));
            if (endPos < startPos) {
                endPos = startPos;
            }
        }
        updateDisplay();

    }

    @Override
    public void onMarkerKeyMoveLeft(MarkerView marker, int delta) {
        // markerMoving stops onWaveformUpdate from redrawing only because the offset is still
        // easing, until a drag or scroll end clears it.
        markerMoving = true;
        if (marker == startMarker) {
            int originStart = startPos;
            startPos = clampPosition(startPos - delta);
            // The end follows by the distance the start actually moved. For example, start 10
            // moved left by 30 clamps to 0, so the end moves 10.
            endPos = clampPosition(endPos - (originStart - startPos));
            scrollToStartMarker();
        }
        if (marker == endMarker) {
            // When the edges meet, the end marker pushes both edges left together; otherwise only
            // the end moves.
            if (endPos == startPos) {
                startPos = clampPosition(startPos - delta);
                endPos = startPos;
            } else {
                endPos = clampPosition(endPos - delta);
            }
            scrollToEndMarker();
        }

        updateDisplay();
    }

    @Override
    public void onMarkerKeyMoveRight(MarkerView marker, int delta) {
        markerMoving = true;
        if (marker == startMarker) {
            int originStart = startPos;
            startPos += delta;
            if (startPos > maxPos) {
                startPos = maxPos;
            }
            int originEnd = endPos;
            // The end shifts by the same amount as the start, and each edge is capped at maxPos
            // separately, so near the end of the audio the selection can shrink.
            endPos = startPos - originStart + originEnd;
            if (endPos > maxPos) endPos = maxPos;

            scrollToStartMarker();
        }
        if (marker == endMarker) {
            endPos += delta;
            if (endPos > maxPos) {
                endPos = maxPos;
            }
            scrollToEndMarker();
        }

        updateDisplay();
    }

    @Override
    public void onMarkerDragEnd(MarkerView marker) {
        // Clearing the flag lets scroll easing resume, and the view is retargeted so the released
        // marker is centred.
        markerMoving = false;
        if (marker == startMarker) {
            jumpToStartMarker();
        } else {
            jumpToEndMarker();
        }

        // A delayed redraw lets the marker layout settle before the final positions are drawn.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateDisplay();
            }
        }, 100);
    }

    @Override
    public void onZoomIn() {
        // Zoom changes the pixel scale, so the selection, range and offset are all read back from
        // the waveform and the target is synced to stop any easing.
        waveformView.zoomIn();
        startPos = waveformView.getStart();
        endPos = waveformView.getEnd();
        maxPos = waveformView.getMaxPos();
        offset = waveformView.getOffset();
        targetOffset = offset;

        updateDisplay();
    }

    @Override
    public void onZoomOut() {
        waveformView.zoomOut();
        startPos = waveformView.getStart();
        endPos = waveformView.getEnd();
        maxPos = waveformView.getMaxPos();
        offset = waveformView.getOffset();
        targetOffset = offset;

        updateDisplay();
    }

    @Override
    public void onWaveformScrollEnd() {
        // The end of a scroll also clears the key-move flag before redrawing.
        markerMoving = false;
        updateDisplay();
    }

    @Override
    public void onWaveformSeek() {

    }

    @Override
    public void onWaveformFling(float x) {
        isScrolling = false;
        targetOffset = offset;
        // The velocity sign is flipped, because a leftward swipe should move the view toward later
        // audio.
        flingVelocity = (int) (-x);
        updateDisplay();
    }

    private long nowMillis() {
        // nanoTime is monotonic, so the tap and throttle intervals are unaffected by changes to
        // the wall clock.
        return System.nanoTime() / 1000000;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.trim:
                RingtoneEditActivity.this.trimSelection();
                break;
            case R.id.re_mid:
                RingtoneEditActivity.this.removeMiddle();
                break;
            case R.id.copy:
                RingtoneEditActivity.this.copySelection();
                break;
            case R.id.cut:
                RingtoneEditActivity.this.cutSelection();
                break;
            case R.id.paste:
                // first check paste conditions
                int editType = EditAudioFileManager.getInstance().getEditType();
                // Paste runs only when the shared edit type is none of -1, 2, 3, 4, 5, 6 or 7; any
                // other value reaches pasteSelection.
                if (editType == 3
                        || editType == 4
                        || editType == 2
                        || editType == -1
                        || editType == 6
                        || editType == 5
                        || editType == 7) {
                    return;
                }
                RingtoneEditActivity.this.pasteSelection();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All setup goes through openFromIntent, which may finish the screen at once when the
        // intent has nothing to edit.
        openFromIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        if (bannerView != null) {
            bannerView.destroy();
        }

        // Clearing loadingActive makes the decode listeners return false, so a running load stops
        // before the joins below wait for it.
        loadingActive = false;
        destroyed = true;

        // The worker threads are joined before the players are released, so neither thread uses a
        // released player.
        joinThread(loadThread);
        joinThread(saveThread);
        loadThread = null;
        saveThread = null;

        if (taskExecutor != null) {
            // Pending edit tasks are cancelled, and the handler is then emptied and set to null so
            // that no queued runnable touches the closed screen.
            taskExecutor.cancelAll(true);
        }

        if (handler != null) {
            handler.removeMessages(0);
            handler.removeCallbacksAndMessages(null);
            handler.removeCallbacks(updateRunnable);
            handler = null;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        try {
            // Each player is stopped if running and then released. Any exception during this is
            // logged, so the rest of the cleanup still runs.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                mediaPlayer.release();
                mediaPlayer.setOnCompletionListener(null);
                mediaPlayer = null;
            }

            if (streamPlayer != null) {
                if (streamPlayer.isPlaying()) {
                    streamPlayer.stop();
                }

                streamPlayer.release();
                streamPlayer.setEndListener(null);
                streamPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("RingtoneEditActivity", "stop mediaplayer : " + e.toString());
        }

        // The interstitial loses its listener before it is destroyed, so no callback reaches this
        // activity afterward.
        if (this.interstitialAd != null) {
            try {
                this.interstitialAd.setInterstitialAdListener(null);
                this.interstitialAd.destroy();
            } catch(Exception e) {
                Log.w("RingtoneEditActivity", "destroy Interstitial ad failed.");
            }
        }
        this.interstitialListener = null;

        super.onDestroy();

        // After super.onDestroy, listeners are detached from every view so that the views stop
        // referring to this activity.
        if (zoomOutView != null) {
            zoomOutView.setOnClickListener(null);
        }
        if (zoomInView != null) {
            zoomInView.setOnClickListener(null);
        }
        if (startText != null) {
            startText.removeTextChangedListener(timeTextWatcher);
        }
        if (endText != null) {
            endText.removeTextChangedListener(timeTextWatcher);
        }
        if (playButton != null) {
            playButton.setOnClickListener(null);
        }
        if (rewButton != null) {
            rewButton.setOnClickListener(null);
        }
        if (ffwdButton != null) {
            ffwdButton.setOnClickListener(null);
        }
        if (startPlusButton != null) {
            startPlusButton.setOnClickListener(null);
        }
        if (startReduceButton != null) {
            startReduceButton.setOnClickListener(null);
        }
        if (endPlusButton != null) {
            endPlusButton.setOnClickListener(null);
        }
        if (endReduceButton != null) {
            endReduceButton.setOnClickListener(null);
        }
        if (startMarkView != null) {
            startMarkView.setOnClickListener(null);
        }
        if (endMarkView != null) {
            endMarkView.setOnClickListener(null);
        }
        if (waveformView != null) {
            waveformView.setListener(null);
        }
        if (startMarker != null) {
            startMarker.setListener(null);
        }
        if (endMarker != null) {
            endMarker.setListener(null);
        }
        // The listener fields themselves are cleared as well, so these objects are not held by
        // this activity after it closes.
        timeTextWatcher = null;
        playClickListener = null;
        rewindClickListener = null;
        forwardClickListener = null;
        adjustClickListener = null;
        startMarkClickListener = null;
        endMarkClickListener = null;
    }

    /**
     * For shortcuts:
     * Play (toggle) when space bar is pressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // The space key toggles playback from the start marker, just like the play button. Other
        // keys go to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_SPACE:
                playFromPosition(startPos);
                return true;
        }
        return super.onKeyDown(keyCode, msg);
    }

}
