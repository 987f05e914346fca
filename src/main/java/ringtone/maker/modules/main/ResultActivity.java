/*
 * Plays back one saved audio item with a seek bar counted in seconds. From the same screen the
 * user can open the item in RingtoneEditActivity or make it the default ringtone, and a native ad
 * shows unless AdRemovalUtil reports ads unlocked. readIntentAudio picks the item from the
 * launching intent, and onCreate sets up everything else only after that succeeds. Playback runs
 * on the shared PlayerController, whose events reach handlePlayerEvent through MessageDispatcher
 * and start or stop a once-a-second PlaybackHandler tick that calls updateProgress. On Android M
 * and later, setting the ringtone may first open the write-settings screen, and onActivityResult
 * completes it for request code 1.
 */
package ringtone.maker.modules.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mopub.nativeads.NativeAd;

import java.lang.ref.WeakReference;

import mp3.cutter.ringtone.maker.mp3.R;

import org.greenrobot.eventbus.EventBus;

import ringtone.maker.dao.audio.AudioDao;
import ringtone.maker.dao.entity.Audio;
import ringtone.maker.modules.event.SelectedEditTabEvent;
import ringtone.maker.modules.c.MessageDispatcher;
import ringtone.maker.modules.c.PlayerController;
import ringtone.maker.modules.c.PlayerEventListener;
import ringtone.maker.third.toast.ToastHelper;
import ringtone.maker.util.AdRemovalUtil;
import ringtone.maker.util.AppUtil;

public class ResultActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, PlayerEventListener {
    private Audio audio;
    private ViewGroup adContainer;
    private PlayerController player;
    private MessageDispatcher eventDispatcher;
    /**
     * Drives the progress tick: message 100 makes updateProgress run on the main thread. onDestroy
     * clears its queue and nulls it so no tick outlives the screen.
     */
    private PlaybackHandler handler;
    private SeekBar progressBar;
    private AppCompatImageView playButton;
    private TextView startTimeText;
    private TextView endTimeText;
    private NativeAd nativeAd;
    /**
     * Registered in onCreate for the refresh action below. Each broadcast checks ad removal again
     * and, if ads still show, takes a fresh ad from the shared loader and swaps it into the
     * container.
     */
    BroadcastReceiver adReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean adFree = AdRemovalUtil.unlockAds(ResultActivity.this);
            if (!adFree) {
                nativeAd = ResultNativeAdLoader.getInstance(ResultActivity.this).takeAd();
                showNativeAd();
            }
        }
    };

    private void registerAdReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("screen.recorder.ACTION_REFRESH_RESULT_NATIVE_AD");
        registerReceiver(adReceiver, filter);
    }

    private void unregisterAdReceiver() {
        // unregisterReceiver throws if the receiver was never registered, which happens when
        // onCreate returned early because no audio was found. The exception is only logged, so
        // onDestroy can carry on.
        try {
            unregisterReceiver(adReceiver);
        } catch (Exception e) {
            Log.w("ResultActivity", "unregisterReceiver " + e.getMessage());
        }
    }

    private void readIntentAudio() {
        Intent intent = getIntent();
        if (intent != null) {
            // The page code decides how the audio is found. Code 1 looks it up from the uri string
            // extra, and code 2 takes a parcelled Audio directly. Code 0, which is also the value
            // when the extra is absent, and any other value close the screen.
            int from = intent.getIntExtra("key_from_page", 0);
            switch (from) {
                case 0:
                    finish();
                    return;
                case 1:
                    audio = AudioDao.findAudioByUri(this, Uri.parse(intent.getStringExtra("uri")));
                    break;
                case 2:
                    audio = intent.getParcelableExtra("key_audio_object");
                    break;
                default:
                    finish();
                    return;
            }
        }

        // finish() does not stop onCreate, so audio stays null on every failed path and onCreate
        // checks it again before touching views. A code-1 lookup that yields null also ends here.
        if (audio == null || intent == null) {
            finish();
        }
    }

    /**
     * There are three cases. A playing track pauses, and a paused one resumes where it stopped.
     * Anything else, such as never opened or stopped, resets the time label and bar to zero and
     * opens the audio from the start.
     */
    private void togglePlayback() {
        if (player.isPlaying()) {
            player.pause();
        } else {
            if (player.isPaused()) {
                player.start();
            } else {
                startTimeText.setText(AppUtil.formatDuration(0));
                progressBar.setProgress(0);
                player.open(audio);
            }
        }
    }

    private void updateProgress() {
        int currentPosition = player.getCurrentPosition();
        // The bar counts whole seconds while the player reports milliseconds. At 42300 ms the bar
        // shows 42 and the label formats the full 42300.
        progressBar.setProgress(currentPosition / 1000);
        startTimeText.setText(AppUtil.formatDuration(currentPosition));
        // The tick reschedules itself only while playing, so a pause or completion ends the loop
        // after one last update.
        if (player.isPlaying()) {
            handler.sendEmptyMessageDelayed(100, 1000);
        }
    }

    private void openWriteSettings() {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package: URI opens the write-settings page for this app only, and request code 1
            // is what onActivityResult checks for.
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 1);
        } catch (Exception ep) {
            ep.printStackTrace();
        }
    }

    private void registerEventListeners() {
        // Subscribes to the six player event codes that handlePlayerEvent handles.
        // unregisterEventListeners removes the same six, so both lists must change together.
        eventDispatcher.addPlayerListener(1002, this);
        eventDispatcher.addPlayerListener(1004, this);
        eventDispatcher.addPlayerListener(1008, this);
        eventDispatcher.addPlayerListener(1010, this);
        eventDispatcher.addPlayerListener(1009, this);
        eventDispatcher.addPlayerListener(1003, this);
    }

    private void unregisterEventListeners() {
        // eventDispatcher is null when onCreate returned early, and onDestroy still calls this
        // method.
        if (eventDispatcher == null) {
            return;
        }
        eventDispatcher.removePlayerListener(1002, this);
        eventDispatcher.removePlayerListener(1004, this);
        eventDispatcher.removePlayerListener(1008, this);
        eventDispatcher.removePlayerListener(1010, this);
        eventDispatcher.removePlayerListener(1009, this);
        eventDispatcher.removePlayerListener(1003, this);
    }

    private void showNativeAd() {
        // Does nothing before onCreate has found the container, or when the loader had no ad to
        // give.
        if (nativeAd != null && adContainer != null) {
            // The view is rendered and prepared before it replaces whatever ad the container held,
            // so a refresh broadcast swaps ads in place.
            View adView = nativeAd.createAdView(this, null);
            nativeAd.renderAdView(adView);
            nativeAd.prepare(adView);
            adContainer.removeAllViews();
            adContainer.addView(adView);
            nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
                @Override
                public void onImpression(View view) {

                }

                @Override
                public void onClick(View view) {
                    // A tap on the ad removes it from the screen and calls reset on the shared
                    // loader.
                    dismissAd();
                }

                @Override
                public void setSwipe(boolean active) {
                }

            });

            adContainer.setVisibility(View.VISIBLE);
        }
    }

    private void dismissAd() {
        ResultNativeAdLoader.getInstance(this).reset();
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void handlePlayerEvent(Message message) {
        // Codes 1004, 1009 and 1010 only restore the play icon. Code 1002 also rewinds and sends
        // one tick; because the player is no longer playing, that tick sets the bar to 0 and does
        // not reschedule. Code 1008 starts the tick loop.
        switch (message.what) {
            case 1002:
                // playback completed: rewind to the start
                playButton.setImageResource(R.drawable.ic_play_white_big);
                player.seek(0);
                handler.sendEmptyMessage(100);
                break;
            case 1004:
            case 1009:
            case 1010:
                playButton.setImageResource(R.drawable.ic_play_white_big);
                break;
            case 1008:
                // playback started
                handler.sendEmptyMessage(100);
                playButton.setImageResource(R.drawable.ic_pause_white_big);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The user can return from the settings screen without granting, so write permission is
        // checked again, and resultCode is not used. The ringtone URI comes from
        // AudioDao.buildContentUri, using the audio's path and its id as text.
        if (requestCode == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this) && audio != null) {
            try {
                RingtoneManager.setActualDefaultRingtoneUri(ResultActivity.this,
                        RingtoneManager.TYPE_RINGTONE,
                        AudioDao.buildContentUri(audio.url,
                                String.valueOf(audio.audioId)));

                ToastHelper.getInstance(getApplicationContext()).show(getString(R.string.default_ringtone_success_message));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_play:
                togglePlayback();
                break;
            case R.id.iv_exit:
                finish();
                break;
            case R.id.iv_editor:
                if (audio != null) {
                    Intent newIntent = new Intent(ResultActivity.this, RingtoneEditActivity.class);
                    newIntent.putExtra("audio_file", audio);
                    newIntent.putExtra("edit_mode_by_soundfile", false);
                    startActivity(newIntent);
                    finish();
                }
                break;
            case R.id.tv_set_ringtone:
                if (audio != null) {
                    // Below M no runtime check is made and the ringtone is set straight away. On M
                    // and later, without write permission the settings screen opens and
                    // onActivityResult completes the change.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.System.canWrite(this)) {
                            openWriteSettings();
                            break;
                        }
                    }
                    try {
                        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE,
                                AudioDao.buildContentUri(audio.url,
                                        String.valueOf(audio.audioId)));
                        ToastHelper.getInstance(getApplicationContext()).show(getString(R.string.default_ringtone_success_message));
                    } catch (Exception e) {
                        e.printStackTrace();
                        openWriteSettings();
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_result);

        // FLAG_TRANSLUCENT_STATUS lets the layout draw under the status bar, and it is only
        // applied from KitKat up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams winParams = getWindow().getAttributes();
            winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }

        readIntentAudio();
        // readIntentAudio may already have called finish(). With no audio nothing below is set up,
        // which is why the teardown methods guard against nulls.
        if (audio == null) {
            return;
        }

        adContainer = findViewById(R.id.ad_layout);

        handler = new PlaybackHandler(this);

        player = PlayerController.getInstance(this);
        eventDispatcher = MessageDispatcher.getInstance();

        TextView fileName = findViewById(R.id.result_file_name);
        fileName.setText(audio.name);

        playButton = findViewById(R.id.iv_play);
        playButton.setOnClickListener(this);

        progressBar = findViewById(R.id.playing_progress);
        progressBar.setOnSeekBarChangeListener(this);
        // The maximum is the duration in whole seconds: a 95500 ms clip gives a max of 95, while
        // the end label shows the full millisecond value.
        progressBar.setMax(audio.duration / 1000);

        startTimeText = findViewById(R.id.tv_start_time);
        startTimeText.setText(AppUtil.formatDuration(0));
        endTimeText = findViewById(R.id.tv_end_time);
        endTimeText.setText(AppUtil.formatDuration(audio.duration));

        findViewById(R.id.iv_exit).setOnClickListener(this);
        findViewById(R.id.tv_set_ringtone).setOnClickListener(this);
        findViewById(R.id.iv_editor).setOnClickListener(this);
        registerEventListeners();
        registerAdReceiver();
    }

    @Override
    protected void onDestroy() {
        // Stops the shared player only when it is playing; a paused track is left as it is.
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        unregisterAdReceiver();
        unregisterEventListeners();
        if (handler != null) {
            // Removing queued ticks keeps updateProgress from running against a destroyed screen.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        dismissAd();
        super.onDestroy();
        audio = null;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
        // Only drags move the player. The setProgress calls from updateProgress also arrive here,
        // but they are ignored.
        if (byUser) {
            player.seek(progress * 1000);
            startTimeText.setText(AppUtil.formatDuration(progress * 1000));
            // Dragging to the last second while the track is not playing resets the bar, player
            // and label to zero. For example, a duration of 95500 ms gives 95, so dropping the
            // thumb at 95 rewinds instead of seeking to the end.
            if (progress == player.getDuration() / 1000 && !player.isPlaying()) {
                progressBar.setProgress(0);
                player.seek(0);
                startTimeText.setText(AppUtil.formatDuration(0));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so a new ad is taken each time the screen comes back unless ads
        // have been removed.
        boolean adFree = AdRemovalUtil.unlockAds(this);
        if (!adFree) {
            nativeAd = ResultNativeAdLoader.getInstance(this).takeAd();
            showNativeAd();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Posted on every stop, including when the screen is only hidden, not just when it
        // finishes.
        EventBus.getDefault().post(new SelectedEditTabEvent());
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private static class PlaybackHandler extends Handler {
        /**
         * The weak reference keeps queued tick messages from holding the activity; once it has
         * been collected, messages are dropped.
         */
        final WeakReference<ResultActivity> activityRef;

        PlaybackHandler(ResultActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ResultActivity activity = activityRef.get();
            // Only message 100 is handled, and any other code is ignored.
            if (activity != null) {
                switch (msg.what) {
                    case 100:
                        activity.updateProgress();
                        break;
                }
            }
        }
    }
}
