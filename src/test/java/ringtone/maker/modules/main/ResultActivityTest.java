/*
 * Robolectric tests drive the result screen after a real take on the main screen's record tab.
 * setUp starts the main activity, records once through RecordTest, reads the audio extra from the
 * intent that recording opened, gives the media player shadow that file's length, and only then
 * builds ResultActivity from the same intent. The tests click views and advance the main looper's
 * clock to check the playback times, the write-settings round trip that sets the default ringtone,
 * and the way out to the editor or back to the main screen. tearDown destroys the result screen
 * before the main screen.
 */
package ringtone.maker.modules.main;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import mp3.cutter.ringtone.maker.mp3.R;
import ringtone.maker.dao.entity.Audio;
import ringtone.maker.modules.c.PlayerController;
import ringtone.maker.modules.recorder.RecordTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The result screen as the record tab opens it: a 3-second take the store reads as 5 seconds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordTest.Microphone.class, RecordTest.Scanner.class})
public class ResultActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ActivityController<ResultActivity> result;
    // The intent the recording opened; one test reuses it to build a second result screen on the
    // same audio.
    private Intent opened;
    private Audio audio;

    @Before
    public void setUp() throws Exception {
        main = RecordTest.startOnRecordTab();
        opened = RecordTest.recordOnce(main.get(), 3, 5000);
        audio = opened.getParcelableExtra("key_audio_object");
        // Must run before the result screen is built, so the shadow player knows a length for
        // audio.url when the screen loads it; 5000 ms is why tv_end_time reads 00:05 and the seek
        // bar's max is 5.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.url), new ShadowMediaPlayer.MediaInfo(5000, 0));
        result = Robolectric.buildActivity(ResultActivity.class, opened).setup();
    }

    @After
    public void tearDown() {
        // The result screen is torn down first, since it was started on top of the main screen.
        result.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    private String text(int id) {
        return ((TextView) result.get().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        result.get().findViewById(id).performClick();
        // Runs whatever the click posted to the main looper before the test reads the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void seconds(int n) {
        // Advances the fake clock by n seconds plus 100 ms, so an update due exactly at the
        // n-second mark has run; seconds(2) advances 2100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(n * 1000 + 100));
    }

    /** A finger put down on the bar at the given second and lifted there. */
    private static void drag(SeekBar bar, int progress) {
        // Maps a progress value to an x inside the padded track: progress 1 on a bar with max 5
        // lands one fifth of the way along the track, after the left padding.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                * progress / (float) bar.getMax();
        // Down and up share one time and one x, so the bar sees a tap with no movement.
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheRecordingAndPlaysPausesAndSeeks() {
        assertTrue(audio.name, audio.name.startsWith("RTM_") && audio.name.endsWith("_Record"));
        assertEquals(audio.name, text(R.id.result_file_name));
        assertEquals("00:05", text(R.id.tv_end_time));
        SeekBar bar = result.get().findViewById(R.id.playing_progress);
        // A max of 5 for a 5000 ms file means the bar counts whole seconds.
        assertEquals(5, bar.getMax());

        click(R.id.iv_play);
        seconds(2);
        assertEquals("00:02", text(R.id.tv_start_time));
        assertEquals(2, bar.getProgress());
        // The second click pauses: after two more seconds the time still reads 00:02, and the
        // third click resumes from there to 00:03.
        click(R.id.iv_play);
        seconds(2);
        assertEquals("00:02", text(R.id.tv_start_time));
        click(R.id.iv_play);
        seconds(1);
        assertEquals("00:03", text(R.id.tv_start_time));

        // While playing, a drag moves both the label and the shared PlayerController to the
        // dragged second.
        drag(bar, 1);
        assertEquals("00:01", text(R.id.tv_start_time));
        assertEquals(1, PlayerController.getInstance(app).getCurrentPosition() / 1000);

        // Paused, a drag to the end rewinds to the start.
        click(R.id.iv_play);
        drag(bar, 5);
        assertEquals("00:00", text(R.id.tv_start_time));
        assertEquals(0, bar.getProgress());
        click(R.id.iv_play);
        seconds(1);
        assertEquals("00:01", text(R.id.tv_start_time));
    }

    @Test
    public void setsTheDefaultRingtoneThroughTheWriteSettingsScreen() {
        // MODE_ERRORED makes Settings.System.canWrite return false, so the ringtone button must
        // ask for the manage-write-settings screen for this package instead of writing at once.
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        assertFalse(Settings.System.canWrite(app));
        click(R.id.tv_set_ringtone);
        ShadowActivity.IntentForResult asked = shadowOf(result.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        assertEquals("package:" + app.getPackageName(), asked.intent.getDataString());

        // The user allows it on that screen.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // The result comes back with RESULT_OK only after the mode is set to allowed, so the
        // screen's check on return finds the permission granted and writes the ringtone.
        shadowOf(result.get()).receiveResult(asked.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        String done = app.getString(R.string.default_ringtone_success_message);
        assertEquals(done, RecordTest.toast());
        // The volume comes from the path; Robolectric's storage lies outside /storage: internal.
        assertEquals("content://media/internal/audio/media/" + audio.audioId,
                Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void opensTheEditorOrExitsAndLeavingSelectsTheEditedTab() {
        // The editor button starts RingtoneEditActivity with the audio and closes this screen.
        click(R.id.iv_editor);
        Intent editor = shadowOf(result.get()).getNextStartedActivity();
        assertEquals(RingtoneEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(audio.url, ((Audio) editor.getParcelableExtra("audio_file")).url);
        // The default passed here is true, so the assert proves the screen put false in the extra.
        assertFalse(editor.getBooleanExtra("edit_mode_by_soundfile", true));
        assertTrue(result.get().isFinishing());

        // A second result screen on the same intent, used to test the exit button.
        ActivityController<ResultActivity> again = Robolectric.buildActivity(ResultActivity.class, opened).setup();
        again.get().findViewById(R.id.iv_exit).performClick();
        assertTrue(again.get().isFinishing());
        // After the exit, pausing and stopping the result screen and idling lets the main screen
        // react; it then shows page 1 of its view pager.
        again.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) main.get().findViewById(R.id.viewpager)).getCurrentItem());
        again.destroy();

        // Opened with no audio, it closes at once.
        assertTrue(Robolectric.buildActivity(ResultActivity.class, new Intent()).setup().get().isFinishing());
    }
}
