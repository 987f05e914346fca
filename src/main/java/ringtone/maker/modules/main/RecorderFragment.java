/*
 * Runs one recording screen. Taps on the start and complete buttons first pass a storage check and
 * a record permission request, then move a shared recorder between idle, recording and paused. The
 * recorder's listener callbacks feed a message handler that drives the on-screen timer: message 1
 * ticks once a second, message 0 resets the screen after a failed recording, and message 2 clears
 * the counters and bumps a stored record count after success. recordedMillis and pendingMillis
 * carry elapsed time across pauses, and isFinishing stops the timer once completion is requested.
 * onDestroy stops and releases the recorder and drops all queued messages.
 */
package ringtone.maker.modules.main;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;

import mp3.cutter.ringtone.maker.mp3.R;

import ringtone.maker.modules.AppConstants;
import ringtone.maker.modules.BaseFragment;
import ringtone.maker.modules.BasePermissionActivity;
import ringtone.maker.modules.event.RefreshEditedPageEvent;
import ringtone.maker.modules.event.ResetIsRefreshData;
import ringtone.maker.modules.recorder.MediaRecorderWrapper;
import ringtone.maker.modules.recorder.RecorderManager;
import ringtone.maker.third.toast.ToastHelper;
import ringtone.maker.util.AdRemovalUtil;
import ringtone.maker.util.AppUtil;
import ringtone.maker.util.FileUtil;
import ringtone.maker.util.PermissionUtil;
import ringtone.maker.util.SharedPrefs;

public class RecorderFragment extends BaseFragment implements View.OnClickListener {

    private RecorderManager recorder;
    private TextView timeText;
    private ImageView startButton;
    private ImageView completeButton;
    /**
     * Refreshed from recorder.getState() each time a click passes the permission request, so the
     * click switch always acts on the recorder's current state rather than a stale one.
     */
    private MediaRecorderWrapper.RecordState recordState = MediaRecorderWrapper.RecordState.IDLE_STATE;
    /**
     * Elapsed milliseconds shown by the timer, grown by 1000 per tick and passed to the recorder
     * as the duration when recording is completed.
     */
    private int recordedMillis = 0;
    /**
     * Time parsed from the displayed text when the recorder pauses; it is nonzero only between a
     * pause and the next tick, which resumes counting from it.
     */
    private int pendingMillis = 0;
    private RecorderHandler handler;
    /**
     * While true, ticks neither update the text nor reschedule themselves; it is cleared again by
     * success (message 2) or by onFailure.
     */
    private boolean isFinishing = false;
    private MoPubView adView;

    /**
     * Message codes: 0 is the failure reset, 1 is the one-second tick, 2 is the success cleanup.
     */
    private class RecorderHandler extends Handler {
        /**
         * Checked for null before the view updates in cases 0 and 1; case 2 and the tick
         * rescheduling run without it.
         */
        private final WeakReference fragmentRef;

        private RecorderHandler(RecorderFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            RecorderFragment fragment = (RecorderFragment) fragmentRef.get();
            // Failure: zero both counters, show a zero time, hide the complete button, restore the
            // record icon and make it clickable again, then toast an error.
            if (msg.what == 0) {
                if (fragment != null) {
                    recordedMillis = 0;
                    pendingMillis = 0;
                    timeText.setText(AppUtil.formatDuration(recordedMillis));
                    if (completeButton != null) {
                        completeButton.setVisibility(View.INVISIBLE);
                        timeText.clearAnimation();
                    }
                    if (startButton != null) {
                        startButton.setImageResource(R.drawable.ic_button_record);
                        startButton.setClickable(true);
                    }
                    ToastHelper.getInstance(activity).show(getResources().getString(R.string.record_error));
                }

            } else if (1 == msg.what) {
                if (fragment != null) {
                    // After a resume the first tick counts on from the value saved at pause. If
                    // pause stored 7000, this tick shows 8000 and the next ones 9000, 10000.
                    if (pendingMillis != 0) {
                        recordedMillis = pendingMillis + 1000;
                        pendingMillis = 0;
                    } else {
                        recordedMillis += 1000;
                    }
                    if (!isFinishing) {
                        timeText.setText(AppUtil.formatDuration(recordedMillis));
                    }
                }
                // The tick reschedules itself, so the single send from onStart keeps the timer
                // running until removeMessages(1) runs or isFinishing is set.
                if (handler != null && !isFinishing) {
                    handler.sendEmptyMessageDelayed(1, 1000);
                }
            } else if (2 == msg.what) {
                recordedMillis = 0;
                pendingMillis = 0;
                isFinishing = false;
                if (handler != null) {
                    // Drops any tick still queued, so the timer does not run on after a successful
                    // recording.
                    handler.removeMessages(1);
                }
                // Reads, increments and writes back the stored count; with the default 0 the first
                // success stores 1.
                int recordNumToday = (Integer) SharedPrefs.getPref(activity, "pref_record_num_today", 0);
                recordNumToday++;
                SharedPrefs.putPref(activity, "pref_record_num_today", recordNumToday);
            }
        }
    }

    /**
     * The page type goes into the arguments bundle under current_page, which Android keeps when
     * the fragment is recreated.
     */
    public static RecorderFragment newInstance(String title, int iconResId, MainFragment.PageType current_page) {
        RecorderFragment fragment = new RecorderFragment();
        fragment.setTitle(title);
        fragment.setIconResId(iconResId);

        Bundle bundle = new Bundle();
        bundle.putSerializable("current_page", current_page);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public void onClick(final View view) {
        // Both storage checks run before the record permission is requested; if either fails, a
        // toast is shown and the tap is ignored.
        if (!FileUtil.isExternalStorageMounted()) {
            ToastHelper.getInstance(activity).show(getResources().getString(R.string.sd_no_found));
            return;
        }
        if(!PermissionUtil.hasPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            ToastHelper.getInstance(activity).show(getString(R.string.permission_no_sd_des));
            return;
        }
        // The click itself is handled only in onGranted, after the record permission request
        // resolves; onDenied just shows a toast.
        activity.requestPermissions(getString(R.string.permission_record_des),
                new BasePermissionActivity.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        if (recorder != null) {
                            recordState = recorder.getState();
                        }
                        switch (view.getId()) {
                            case R.id.local_record_start:
                                // A paused recorder resumes, any other non-idle state pauses, and
                                // idle starts a fresh recording.
                                if (recordState != MediaRecorderWrapper.RecordState.IDLE_STATE) {
                                    if (recordState == MediaRecorderWrapper.RecordState.PAUSE_STATE) {
                                        //继续录制
                                        recorder.start();
                                        if (recorder != null) {
                                            completeButton.setVisibility(View.VISIBLE);
                                        }
                                        timeText.clearAnimation();
                                        startButton.setImageResource(R.drawable.ic_button_play);
                                    } else {
                                        //暂停录制
                                        recorder.pause();
                                        timeText.clearAnimation();
                                        // Blinks the time while paused; the animation is cleared
                                        // again on resume, start, completion and destroy.
                                        AlphaAnimation animation = (AlphaAnimation) AnimationUtils.loadAnimation(activity, R.anim.record_time_alpha);
                                        timeText.startAnimation(animation);
                                        startButton.setImageResource(R.drawable.ic_button_record);
                                    }
                                } else {
                                    // Guards against a second start when the stored state reads
                                    // idle but the recorder still reports that it is recording.
                                    if (!recorder.isRecording()) {
                                        //开始录制
                                        recorder.start();
                                        startButton.setImageResource(R.drawable.ic_button_play);
                                        completeButton.setVisibility(View.VISIBLE);
                                        timeText.clearAnimation();
                                        // A fresh recording counts from zero; the first tick is
                                        // scheduled by the listener's onStart, not here.
                                        recordedMillis = 0;
                                        pendingMillis = 0;
                                    }
                                }
                                break;
                            case R.id.iv_local_record_complete:
                                Log.d("RecorderFragment", "mCurrentState   =  " + recordState);
                                // Completion acts only from paused or recording; in idle the tap
                                // does nothing.
                                if (recordState == MediaRecorderWrapper.RecordState.PAUSE_STATE || recordState == MediaRecorderWrapper.RecordState.RECORDING_STATE) {
                                    // Set before stop so that a tick firing while the recorder
                                    // stops neither updates the text nor reschedules.
                                    isFinishing = true;
                                    // The duration comes from the tick counter, so it has
                                    // one-second steps: twelve ticks give 12000.
                                    recorder.setDuration(recordedMillis);
                                    recorder.stop();
                                    completeButton.setVisibility(View.INVISIBLE);
                                    timeText.clearAnimation();
                                    pendingMillis = 0;
                                    startButton.setImageResource(R.drawable.ic_button_record);
                                    // The record button stays disabled until onSuccess re-enables
                                    // it or the failure message 0 does.
                                    startButton.setClickable(false);
                                }
                                break;
                        }
                    }

                    @Override
                    public void onDenied() {
                        ToastHelper.getInstance(activity).show(getString(R.string.permission_no_record_des));
                    }
                }, AppConstants.RECORD_PERMISSIONS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        isFinishing = false;
        handler = new RecorderHandler(this);
        recorder = RecorderManager.getInstance(getActivity().getApplicationContext());
        recordState = MediaRecorderWrapper.RecordState.IDLE_STATE;
        // onSuccess and onFailure remove queued ticks and post message 2 or 0, while onStart and
        // onPause start and stop the tick chain.
        recorder.setListener(new RecorderManager.RecorderListener() {
            @Override
            public void onSuccess() {
                Log.d("RecorderFragment", "Record recordingSuccess()");
                handler.removeMessages(1);
                handler.sendEmptyMessage(2);
                if (startButton != null) {
                    startButton.setClickable(true);
                }

                // Announces the new recording to other pages: one event refreshes the edited page
                // and the other marks the audio page for reset.
                EventBus.getDefault().post(new RefreshEditedPageEvent());
                ResetIsRefreshData resetIsRefreshData = new ResetIsRefreshData();
                resetIsRefreshData.setResetPage(MainFragment.PageType.AUDIO_PAGE);
                resetIsRefreshData.setReset(true);
                EventBus.getDefault().post(resetIsRefreshData);
            }

            @Override
            public void onFailure() {
                Log.d("RecorderFragment", "Record recordingFailed() " + String.valueOf(startButton) + "   " + String.valueOf(completeButton));

                handler.removeMessages(1);
                handler.sendEmptyMessage(0);
                isFinishing = false;
            }

            @Override
            public void onStart() {
                Log.d("RecorderFragment", "Record recordingStart()");
                // Keeps to one tick chain; a start while a tick is already queued does not add a
                // second one.
                if (!handler.hasMessages(1)) {
                    handler.sendEmptyMessageDelayed(1, 1000);
                }
            }

            @Override
            public void onPause() {
                Log.d("RecorderFragment", "Record recordingPause()");
                handler.removeMessages(1);
                // Saves the displayed time so the next tick resumes from it. If the text parses to
                // 7000, the next tick shows 8000. A parse failure stores 0, so the next tick adds
                // to recordedMillis instead.
                try {
                    String timeCode = timeText.getText().toString();
                    pendingMillis = AppUtil.parseTimeToMillis(timeCode);
                } catch (Exception e) {
                    pendingMillis = 0;
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_local_record;
    }

    @Override
    protected void onViewReady(View contentView, Bundle savedInstanceState) {
        timeText = contentView.findViewById(R.id.tv_local_record_time);
        startButton = contentView.findViewById(R.id.local_record_start);
        startButton.setImageResource(R.drawable.ic_button_record);
        startButton.setClickable(true);
        startButton.setOnClickListener(this);
        completeButton = contentView.findViewById(R.id.iv_local_record_complete);
        completeButton.setVisibility(View.INVISIBLE);
        completeButton.setOnClickListener(this);
        timeText.setText(AppUtil.formatDuration(0));

        // The banner loads only when ad removal has not been purchased; otherwise adView stays
        // null and onDestroy skips it.
        if (!AdRemovalUtil.isAdPurchased(getContext())) loadBannerAd(contentView);

    }

    private void loadBannerAd(View contentView) {
        adView = contentView.findViewById(R.id.recorder_banner);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        // Only a failed banner load is logged; the other banner callbacks are left empty.
        adView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView banner) {
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                Log.v("RecorderFragment", "onBannerFailed " + errorCode);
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
        adView.loadAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        // timeText is null until the view is ready; once it exists, the display is reset to zero
        // whenever the shared recorder is not recording.
        if (timeText != null) {
            RecorderManager currentRecorder = RecorderManager.getInstance(getContext());
            if (!currentRecorder.isRecording()) {
                timeText.setText(AppUtil.formatDuration(0));
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Tear-down order: destroy the banner, stop the recorder, detach its listener and release
        // it, then clear the handler queue.
        if (null != adView) adView.destroy();
        if (recorder != null) {
            recorder.stop();
        }
        if (recorder != null) {
            recorder.setListener(null);
            recorder.release();
            recorder = null;
        }
        timeText.clearAnimation();
        recordState = MediaRecorderWrapper.RecordState.IDLE_STATE;
        if (handler != null) {
            // A null token removes every pending message and callback, including any queued tick.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

}
