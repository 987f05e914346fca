/*
 * Robolectric tests of the record tab, with shadows in place of MediaRecorder and
 * MediaScannerConnection. startOnRecordTab resets the shadows' static fields, grants permissions,
 * launches MainActivity and switches to the third tab. Recording time passes only by idling the
 * main looper for simulated seconds. A completed recording is followed by polling for the captured
 * scan request and answering it with a media row and the callback. The shadows' static fields
 * outlive a single test, so every test must start through startOnRecordTab.
 */
package ringtone.maker.modules.recorder;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ListAdapter;
import android.widget.ListView;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import mp3.cutter.ringtone.maker.mp3.R;
import ringtone.maker.dao.audio.AudioDao;
import ringtone.maker.dao.entity.Audio;
import ringtone.maker.modules.main.MainActivity;
import ringtone.maker.modules.main.ResultActivity;
import ringtone.maker.testing.TestMediaProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The record tab from the app's start. The microphone and the media scanner are devices: the
 * shadows below write what a microphone records and hold the scan the test answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordTest.Microphone.class, RecordTest.Scanner.class})
public class RecordTest {

    /**
     * A started recorder has written an AMR-NB file: 50 frames of 12.2 kbit/s, bytes = take. The
     * take numbered silentTake writes nothing; last is the recorder started last.
     */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Counts starts since the last reset; after the increment the first take is 1, and the
         * take number is also the fill byte passed to amr.
         */
        static int takes;
        /**
         * Compared after the increment, so the reset value 0 never matches and every take writes
         * frames.
         */
        static int silentTake;
        /**
         * Lets a test reach the error listener the app registered on the most recent recorder.
         */
        static Microphone last;

        @Implementation
        protected void start() {
            super.start();
            last = this;
            // Writes to the output path the app configured; an IOException is rethrown unchecked
            // so a failed write fails the click that started the take.
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(++takes == silentTake ? new byte[0] : amr(takes));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The media scanner: keeps the request, which the test answers as the device would. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        /**
         * Only the first path of a request is kept; listener stays null until a request arrives,
         * which is what awaitScan polls for.
         */
        static String path;
        static MediaScannerConnection.OnScanCompletedListener listener;

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener l) {
            // Nothing is scanned here; the app's callback runs only when a test calls the stored
            // listener.
            path = paths[0];
            listener = l;
        }
    }

    // Builds a 6-byte header and 50 frames of 32 bytes, 1606 bytes in all; frame byte 0 is fixed
    // and the other 31 hold fill, so takes differ only in content.
    static byte[] amr(int fill) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{'#', '!', 'A', 'M', 'R', '\n'}, 0, 6);
        for (int i = 0; i < 50; i++) {
            byte[] frame = new byte[32];
            Arrays.fill(frame, (byte) fill);
            frame[0] = 0x3C;
            out.write(frame, 0, 32);
        }
        return out.toByteArray();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private TextView time;
    private View start;
    private View complete;

    /** The app started with storage mounted and its permissions granted, on the record tab. */
    public static ActivityController<MainActivity> startOnRecordTab() {
        // Static shadow state would otherwise carry over from the previous test, e.g. a stale
        // listener would make awaitScan return at once.
        Microphone.takes = 0;
        Microphone.silentTake = 0;
        Scanner.path = null;
        Scanner.listener = null;
        TestMediaProvider.register();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Child 0 of the indicator is its tab strip; clicking strip child 2 must leave the pager
        // on item 2.
        ViewGroup strip = (ViewGroup) ((ViewGroup) controller.get().findViewById(R.id.indicator_tab)).getChildAt(0);
        strip.getChildAt(2).performClick();
        idle();
        assertEquals(2, ((ViewPager) controller.get().findViewById(R.id.viewpager)).getCurrentItem());
        return controller;
    }

    /** Records one take, completes it and answers the scan; returns the intent that was started. */
    public static Intent recordOnce(MainActivity activity, int seconds, long storeDurationMs)
            throws InterruptedException {
        // Needs Scanner.listener to be null beforehand, or awaitScan returns on the previous
        // request; the returned intent is the next one started from the application.
        activity.findViewById(R.id.local_record_start).performClick();
        idle();
        seconds(seconds);
        activity.findViewById(R.id.iv_local_record_complete).performClick();
        idle();
        awaitScan();
        answerScan(storeDurationMs);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Before
    public void setUp() {
        controller = startOnRecordTab();
        activity = controller.get();
        time = activity.findViewById(R.id.tv_local_record_time);
        start = activity.findViewById(R.id.local_record_start);
        complete = activity.findViewById(R.id.iv_local_record_complete);
    }

    @After
    public void tearDown() {
        // The fragment's onDestroy releases the process-wide RecorderManager.
        controller.pause().stop().destroy();
    }

    public static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void seconds(int n) {
        // Adds 100 ms beyond the whole seconds so a tick due at exactly n seconds has run, e.g. 3
        // becomes 3100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(n * 1000 + 100));
    }

    private static void awaitScan() throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
        // round so posted work can reach the scan request.
        for (int i = 0; i < 500 && Scanner.listener == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertNotNull("no scan requested", Scanner.listener);
    }

    /** Answers the scan as the device's scanner does: a media row, then the callback. */
    private static void answerScan(long durationMs) {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(Scanner.path);
        // Drops the last four characters, the ".amr" extension, e.g. "RTM_1_Record.amr" becomes
        // "RTM_1_Record".
        String title = file.getName().substring(0, file.getName().length() - 4);
        Uri uri = TestMediaProvider.addAudio(app, file, title, durationMs);
        Scanner.listener.onScanCompleted(Scanner.path, uri);
        idle();
    }

    private boolean listed(int page, String url) throws InterruptedException {
        FragmentPagerAdapter pages = (FragmentPagerAdapter)
                ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter();
        ListView list = pages.getItem(page).getView().findViewById(R.id.system_audio_view);
        // Polls up to 300 rounds because the page's list may still be null or reloading; only
        // Audio items are compared by url.
        for (int t = 0; t < 300; t++) {
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if (item instanceof Audio && url.equals(((Audio) item).url)) {
                    return true;
                }
            }
            Thread.sleep(10);
            idle();
        }
        return false;
    }

    // Returns null when no stored audio has this url, so a caller reading its fields then fails
    // with NullPointerException.
    private static Audio stored(String url) {
        for (Audio audio : AudioDao.listStoredAudio(RuntimeEnvironment.getApplication(), null)) {
            if (url.equals(audio.url)) {
                return audio;
            }
        }
        return null;
    }

    @Test
    public void recordPauseResumeCompleteMergesSavesAndOpensTheResult() throws Exception {
        start.performClick();
        idle();
        assertEquals(View.VISIBLE, complete.getVisibility());
        seconds(3);
        assertEquals("00:03", time.getText().toString());

        // The second click pauses: the time view blinks and the clock stays at 00:03 across two
        // more seconds.
        start.performClick();
        idle();
        assertTrue(time.getAnimation() instanceof AlphaAnimation);
        seconds(2);
        assertEquals("00:03", time.getText().toString());

        // The third click resumes: the blink is cleared and the clock goes on from 3 to 5 seconds.
        start.performClick();
        idle();
        assertNull(time.getAnimation());
        seconds(2);
        assertEquals("00:05", time.getText().toString());

        complete.performClick();
        idle();
        awaitScan();
        File merged = new File(Scanner.path);
        File dir = new File(Environment.getExternalStorageDirectory(), "RingtoneMaker/Record");
        assertEquals(dir, merged.getParentFile());
        assertTrue(merged.getName(), merged.getName().matches("RTM_[0-9_]+_Record\\.amr"));
        // The merged file is take 1 whole followed by take 2 without its 6-byte header: 1606 +
        // 1600 = 3206 bytes.
        byte[] second = amr(2);
        byte[] expected = Arrays.copyOf(amr(1), amr(1).length + second.length - 6);
        System.arraycopy(second, 6, expected, amr(1).length, second.length - 6);
        assertArrayEquals(expected, Files.readAllBytes(merged.toPath()));
        // Only the merged file is left, so the per-take files are gone after the merge.
        assertEquals(1, dir.list().length);

        // The duration stored for the row is the 2000 passed here.
        answerScan(2000);
        Audio audio = stored(merged.getPath());
        assertEquals("Record", audio.type);
        assertEquals(2000, audio.duration);

        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        Audio shown = result.getParcelableExtra("key_audio_object");
        assertEquals(merged.getPath(), shown.url);
        assertEquals("Record", shown.type);
        assertTrue(listed(1, merged.getPath()));
        assertTrue(listed(0, merged.getPath()));
        assertTrue(start.isClickable());
    }

    /** Takes 2 to 4 start within one second; each keeps its own file and its frames. */
    @Test
    public void pausesAndResumesWithinOneSecondKeepEveryTake() throws Exception {
        // Take 1 starts here; each later pause and resume pair opens takes 2, 3 and 4 within the
        // same second.
        start.performClick();
        idle();
        seconds(1);
        for (int i = 0; i < 3; i++) {
            start.performClick();
            idle();
            start.performClick();
            idle();
        }
        complete.performClick();
        idle();
        awaitScan();
        // Expected bytes are take 1 whole, then takes 2 to 4 without headers: 1606 + 3 × 1600 =
        // 6406.
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(amr(1));
        for (int take = 2; take <= 4; take++) {
            expected.write(amr(take), 6, amr(take).length - 6);
        }
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(new File(Scanner.path).toPath()));
    }

    /** Start, pause, resume, pause, resume: the first take wrote nothing. */
    @Test
    public void anEmptyFirstTakeAddsNoFramesToTheJoinedFile() throws Exception {
        Microphone.silentTake = 1;
        // Five clicks are start, pause, resume, pause, resume; take 1 is silent, so recording ends
        // on take 3.
        for (int i = 0; i < 5; i++) {
            start.performClick();
            idle();
        }
        complete.performClick();
        idle();
        awaitScan();
        // The header and first frames come from take 2, since the empty take 1 contributes
        // nothing.
        byte[] expected = Arrays.copyOf(amr(2), amr(2).length + amr(3).length - 6);
        System.arraycopy(amr(3), 6, expected, amr(2).length, amr(3).length - 6);
        File merged = new File(Scanner.path);
        assertArrayEquals(expected, Files.readAllBytes(merged.toPath()));
        assertArrayEquals(new String[]{merged.getName()}, merged.getParentFile().list());
    }

    /** A recorder error and a scan without a media entry both end in the failure toast. */
    @Test
    public void aRecorderErrorShowsTheFailureAndStopsTheClock() {
        start.performClick();
        idle();
        seconds(2);
        // Fires the app's error listener with a null recorder; the app must show the failure
        // toast, hide Complete and reset the clock, which stays at 00:00 two seconds later.
        Microphone.last.getErrorListener().onError(null, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        idle();
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals(app.getString(R.string.record_error), toast());
        assertEquals(View.INVISIBLE, complete.getVisibility());
        seconds(2);
        assertEquals("00:00", time.getText().toString());
    }

    @Test
    public void aScanWithoutAMediaEntryShowsTheFailureAndTheNextTakeStandsAlone() throws Exception {
        start.performClick();
        idle();
        seconds(2);
        complete.performClick();
        idle();
        awaitScan();
        // A null uri means the scan produced no media entry, which must end in the failure toast
        // with Start clickable again.
        Scanner.listener.onScanCompleted(Scanner.path, null);
        idle();
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals(app.getString(R.string.record_error), toast());
        assertTrue(start.isClickable());

        // Cleared so recordOnce waits for a new request; the next recording is take 2 and its file
        // must equal amr(2) alone, with no frames from take 1.
        Scanner.listener = null;
        recordOnce(activity, 2, 0);
        assertArrayEquals(amr(2), Files.readAllBytes(new File(Scanner.path).toPath()));
    }

    @Test
    public void oneSegmentIsSavedAsRecordedWithTheRecordedTimeWhenTheStoreHasNone() throws Exception {
        // The store answers with duration 0, so the stored 4000 ms must come from the four
        // recorded seconds.
        Intent result = recordOnce(activity, 4, 0);
        assertArrayEquals(amr(1), Files.readAllBytes(new File(Scanner.path).toPath()));
        assertEquals(4000, stored(Scanner.path).duration);
        assertEquals(Scanner.path, ((Audio) result.getParcelableExtra("key_audio_object")).url);
    }

    @Test
    public void noStorageOrDeniedPermissionsShowTheirToasts() {
        // Removed storage gives the sd_no_found toast; a denied write permission then gives
        // permission_no_sd_des.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start.performClick();
        idle();
        assertEquals(app.getString(R.string.sd_no_found), toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start.performClick();
        idle();
        assertEquals(app.getString(R.string.permission_no_sd_des), toast());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        start.performClick();
        idle();
        // With only the record permission missing, the app must request RECORD_AUDIO alone.
        String[] asked = {Manifest.permission.RECORD_AUDIO};
        assertArrayEquals(asked, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The request code is read back from the last request so the denial reaches the handler
        // that asked.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                asked, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(app.getString(R.string.permission_no_record_des), toast());
        assertFalse(RecorderManager.getInstance(app).isRecording());
        assertEquals(View.INVISIBLE, complete.getVisibility());
    }
}
