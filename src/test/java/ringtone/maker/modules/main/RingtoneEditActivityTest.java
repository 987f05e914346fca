/*
 * Tests drive the ringtone editor as a user reaches it. Each test writes a WAV file under the
 * app's external files directory, registers it with TestMediaProvider and with the media player
 * shadow, starts MainActivity, clicks that file's row in the audio tab and builds the editor from
 * the intent it started. load idles the main looper until the editor's background decode has shown
 * its info, failed, or closed the editor; edits then reopen the editor on a temp file the same
 * way. setUp resets the EditAudioFileManager singleton, which carries the copied clip and edit
 * type across editors, and tearDown clears the shadows' static registrations and destroys the main
 * screen so no state passes to the next test.
 */
package ringtone.maker.modules.main;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mp3.cutter.ringtone.maker.mp3.R;
import ringtone.maker.dao.audio.AudioDao;
import ringtone.maker.dao.entity.Audio;
import ringtone.maker.modules.b.a.EditAudioFileManager;
import ringtone.maker.testing.TestMediaProvider;
import ringtone.maker.third.waveformview.MarkerView;
import ringtone.maker.third.waveformview.WaveformView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor as a user reaches it: a row of the audio tab opens it on a WAV file the test made.
 * The file: 44100 Hz mono, 215 frames of 1024 samples (4.99 s); the waveform fits it at one pixel
 * per frame, so maxPos is 215 and a pixel is 1024/44100 s.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneEditActivityTest {

    /**
     * 215 × 1024 = 220160 samples, which at 44100 Hz is 4.992 s, the 4992 ms the shadow and the
     * provider are told.
     */
    private static final int FRAMES = 215;
    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = app.getExternalFilesDir(null);
    /**
     * Held across clickAudioRow calls so the previous main screen can be destroyed before a new
     * one starts, and in tearDown.
     */
    private ActivityController<MainActivity> mainController;

    @Before
    public void setUp() {
        TestMediaProvider.register();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // The singleton would otherwise keep a clip or edit type from an earlier test, which
        // changes what copy and paste do.
        EditAudioFileManager.getInstance().reset();
        // The editor and the save path both use external storage, which must report as mounted.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        ShadowMediaPlayer.setCreateListener(null);
        ShadowMediaCodec.clearCodecs();
        ShadowMediaExtractor.reset();
        // The record tab's onDestroy releases the process-wide RecorderManager it holds.
        if (mainController != null) {
            mainController.pause().stop().destroy();
            mainController = null;
        }
    }

    /** A 16-bit mono WAV whose loudness steps every 1024 samples. */
    public static File wav(File file, int rate, int samples) throws IOException {
        // A 44-byte canonical WAV header followed by 2 bytes per 16-bit sample.
        byte[] b = new byte[44 + 2 * samples];
        // Only the ASCII markers matter here; the dots at bytes 4–7 and 16–19 are overwritten by
        // the size fields below.
        String head = "RIFF....WAVEfmt ....";
        for (int i = 0; i < head.length(); i++) {
            b[i] = (byte) head.charAt(i);
        }
        // Each entry is {offset, value, byte count}: RIFF size, fmt chunk size 16, PCM format 1,
        // one channel, sample rate, byte rate rate × 2, block align 2, 16 bits, data size; for
        // 220160 samples the data size is 440320 and the RIFF size 440356.
        int[][] fields = {{4, 36 + 2 * samples, 4}, {16, 16, 4}, {20, 1, 2}, {22, 1, 2}, {24, rate, 4},
                {28, rate * 2, 4}, {32, 2, 2}, {34, 16, 2}, {40, 2 * samples, 4}};
        for (int[] f : fields) {
            for (int i = 0; i < f[2]; i++) {
                // Writes the value little-endian, lowest byte first, as WAV requires.
                b[f[0] + i] = (byte) (f[1] >> (8 * i));
            }
        }
        // The data chunk id fills bytes 36–39, the gap between the fmt fields and the data size.
        b[36] = 'd';
        b[37] = 'a';
        b[38] = 't';
        b[39] = 'a';
        for (int i = 0; i < samples; i++) {
            // Amplitude rises by 3000 per 1024-sample block, from 3000 to 24000, and repeats every
            // 8 blocks, with the sign flipping on every sample; sample 2048 is in block 2 and gets
            // +9000, and even 24000 fits in a signed 16-bit sample.
            int s = ((i / 1024) % 8 + 1) * 3000 * (i % 2 == 0 ? 1 : -1);
            b[44 + 2 * i] = (byte) s;
            b[45 + 2 * i] = (byte) (s >> 8);
        }
        FileOutputStream out = new FileOutputStream(file);
        out.write(b);
        out.close();
        // Registers the length too, so every file made here can be opened by the shadow player.
        return known(file, rate);
    }

    /** Tells the media player's shadow the length of a mono WAV file, as a device's codecs would know it. */
    static File known(File file, int rate) {
        // For 16-bit mono, data bytes × 500 / rate is the length in ms (bytes / 2 samples × 1000 /
        // rate); 440320 bytes at 44100 Hz give 4992 ms and a 235520-byte save gives 2670 ms. The
        // 44 assumes the header written above.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo((int) ((file.length() - 44) * 500 / rate), 0));
        return file;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the background work the editor started has posted its result. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // A wall-clock deadline of 10 s, because the editor's background threads run in real time
        // while only the main looper is idled here.
        long until = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (done.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < until);
            // Gives the background thread real time to progress between polls of the main looper.
            Thread.sleep(10);
        }
    }

    /**
     * Depth-first search of the view tree for a ListView whose adapter holds an Audio with this
     * url; returns the first match or null, so a list that has not loaded the file yet is passed
     * over.
     */
    private static ListView findList(View view, String path) {
        if (view instanceof ListView) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if (item instanceof Audio && path.equals(((Audio) item).url)) {
                    return (ListView) view;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i), path);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Starts the app, clicks the file's row in the audio tab and returns the editor it starts. */
    private Intent clickAudioRow(File file) throws Exception {
        // The last argument matches the 4992 ms the test WAV lasts.
        TestMediaProvider.addAudio(app, file, file.getName(), 4992);
        // Any earlier main screen is destroyed first, so that only one holds the process-wide
        // state its record tab releases in onDestroy.
        if (mainController != null) {
            mainController.pause().stop().destroy();
        }
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = mainController.get();
        final String path = file.getAbsolutePath();
        // The audio tab fills its list asynchronously, so the row may appear only after several
        // polls.
        waitFor(() -> findList(main.getWindow().getDecorView(), path) != null);
        ListView list = findList(main.getWindow().getDecorView(), path);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Audio && path.equals(((Audio) item).url)) {
                // The position doubles as the id; no row view is passed, since the list's click
                // listener is what starts the editor.
                list.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RingtoneEditActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Builds the editor from the intent and waits until the decoder's result is shown. */
    static RingtoneEditActivity load(Intent intent) throws Exception {
        final RingtoneEditActivity editor = Robolectric.buildActivity(RingtoneEditActivity.class, intent)
                .setup().get();
        final TextView info = editor.findViewById(R.id.info);
        // Any of three outcomes ends the wait: the info text is set, the editor is closing, or an
        // alert such as the read-error dialog is shown.
        waitFor(() -> info.getText().length() > 0 || editor.isFinishing()
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        // A further 100 ms of fake time runs posts the editor delays after showing its result.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return editor;
    }

    private RingtoneEditActivity open(String name) throws Exception {
        return load(clickAudioRow(wav(new File(dir, name), 44100, FRAMES * 1024)));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static WaveformView waveform(Activity a) {
        return a.findViewById(R.id.waveform);
    }

    private static String toastText() {
        // The app's toasts use a custom view, so the text is read from its tv_toast view, not from
        // the toast's own message.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    private static void touch(View v, int action, float x) {
        // A down time of 0 is accepted by the views used here; only the action and x matter.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void openShowsTheWholeFileSelectedAndTheTutorial() throws Exception {
        RingtoneEditActivity editor = open("song.wav");

        assertEquals("song.wav", text(editor, R.id.tv_edit_title));
        // 44100 Hz × 16 bits × one channel is 705600 bits/s, shown rounded as 706 kbps.
        assertEquals("WAV, 44100 Hz, 706 kbps, 4.99 seconds", text(editor, R.id.info));
        assertEquals(0, waveform(editor).getStart());
        assertEquals(FRAMES, waveform(editor).getEnd());
        assertEquals(FRAMES, waveform(editor).getMaxPos());
        assertEquals("0.00", text(editor, R.id.starttext));
        assertEquals("4.99", text(editor, R.id.endtext));
        assertEquals("4.99s", text(editor, R.id.tv_edit_time));
        // The editor clears its own bar's background, not the main screen's.
        assertEquals(255, ((Toolbar) mainController.get().findViewById(R.id.toolbar)).getBackground().getAlpha());

        editor.findViewById(R.id.tutor).performClick();
        Intent tutorIntent = shadowOf(editor).getNextStartedActivity();
        TutorActivity tutor = Robolectric.buildActivity(TutorActivity.class, tutorIntent).setup().get();
        assertEquals(4, ((ListView) tutor.findViewById(R.id.tutor_list)).getAdapter().getCount());
    }

    @Test
    public void unreadableFileShowsItsErrorAndCancellingTheLoadClosesTheEditor() throws Exception {
        File bad = new File(dir, "bad.wav");
        FileOutputStream out = new FileOutputStream(bad);
        // 2000 zero bytes have no RIFF header, so the decoder fails and the editor shows
        // read_error.
        out.write(new byte[2000]);
        out.close();
        RingtoneEditActivity editor = load(clickAudioRow(bad));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.read_error), dialog.getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());

        // The load is held at its player until the user has cancelled the loading dialog.
        final CountDownLatch cancelled = new CountDownLatch(1);
        // Player creation happens on the load's thread; blocking it on the latch holds the load
        // there until the test has cancelled the dialog, with a 10 s limit so a fault cannot hang
        // the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            try {
                cancelled.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        Intent intent = new Intent(app, RingtoneEditActivity.class)
                .setData(android.net.Uri.fromFile(wav(new File(dir, "slow.wav"), 44100, FRAMES * 1024)));
        final RingtoneEditActivity second = Robolectric.buildActivity(RingtoneEditActivity.class, intent)
                .setup().get();
        ((ProgressDialog) ShadowDialog.getLatestDialog()).cancel();
        idle();
        cancelled.countDown();
        waitFor(second::isFinishing);
        assertEquals("", text(second, R.id.info));
    }

    @Test
    public void playbackPlaysTheSelectionSeeksAndMarks() throws Exception {
        RingtoneEditActivity editor = open("play.wav");
        View play = editor.findViewById(R.id.play);

        // Marking with nothing playing only shows a tip.
        editor.findViewById(R.id.mark_start).performClick();
        assertEquals(app.getString(R.string.edit_reset_position_tip), toastText());

        play.performClick();
        // The editor's player is read by reflection, since the tests assert on its state and
        // position directly.
        MediaPlayer player = ReflectionHelpers.getField(editor, "mediaPlayer");
        assertTrue(player.isPlaying());
        assertEquals(app.getString(R.string.stop), play.getContentDescription());

        // Rewind and forward jump 5 s within the played range; reaching its end stops playback.
        shadowOf(player).setCurrentPosition(3000);
        editor.findViewById(R.id.rew).performClick();
        idle();
        assertEquals(0, player.getCurrentPosition());
        editor.findViewById(R.id.ffwd).performClick();
        idle();
        assertEquals(4992, player.getCurrentPosition());
        assertFalse(player.isPlaying());
        play.performClick();

        // Mark start and mark end take the playing position; mark end also pauses.
        shadowOf(player).setCurrentPosition(1000);
        // At 44100 / 1024 ≈ 43.07 pixels per second, 1000 ms lands on pixel 43 and 2000 ms on
        // pixel 86, hence the bounds in the assert below.
        int markedStart = waveform(editor).millisecsToPixels(player.getCurrentPosition());
        editor.findViewById(R.id.mark_start).performClick();
        shadowOf(player).setCurrentPosition(2000);
        int markedEnd = waveform(editor).millisecsToPixels(player.getCurrentPosition());
        editor.findViewById(R.id.mark_end).performClick();
        assertTrue(markedStart >= 43 && markedEnd >= 86 && markedEnd < 90);
        assertEquals(markedStart, waveform(editor).getStart());
        assertEquals(markedEnd, waveform(editor).getEnd());
        assertFalse(player.isPlaying());
        assertEquals(app.getString(R.string.play), play.getContentDescription());

        // The space key plays from the start marker and pauses again.
        editor.onKeyDown(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        idle();
        assertTrue(player.isPlaying());
        // Space restarts playback at the start marker's time, converted back from pixels.
        assertEquals(waveform(editor).pixelsToMillisecs(markedStart), player.getCurrentPosition());
        editor.onKeyDown(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        assertFalse(player.isPlaying());

        // A tap on the waveform plays from the tapped pixel, up to the start marker before it.
        // (The shadow reports a seek's position only once it completes; a device reports it at once.)
        shadowOf(player).setCurrentPosition(waveform(editor).pixelsToMillisecs(20));
        // The view x is the waveform pixel minus the scroll offset.
        int x = 20 - waveform(editor).getOffset();
        touch(waveform(editor), MotionEvent.ACTION_DOWN, x);
        touch(waveform(editor), MotionEvent.ACTION_UP, x);
        idle();
        assertTrue(player.isPlaying());
        assertEquals(waveform(editor).pixelsToMillisecs(20), player.getCurrentPosition());
        // Moving the position onto the start marker, then letting time pass and redrawing, ends
        // playback: a tap before the start marker plays only up to that marker.
        shadowOf(player).setCurrentPosition(waveform(editor).pixelsToMillisecs(markedStart));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        waveform(editor).draw(new android.graphics.Canvas());
        assertFalse(player.isPlaying());
    }

    /** Drags a marker from x to x + dx as a finger does. */
    private static void drag(View marker, float x, float dx) {
        // Down, one move and up, so the marker sees a single drag of dx.
        touch(marker, MotionEvent.ACTION_DOWN, x);
        touch(marker, MotionEvent.ACTION_MOVE, x + dx);
        touch(marker, MotionEvent.ACTION_UP, x + dx);
        idle();
    }

    private static void key(View view, int keyCode) {
        // Both key edges are sent, as a D-pad press delivers them.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    private static void twoFingers(View v, int action, float x0, float x1) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = 10;
        }
        // Two pointers with ids 0 and 1 at the given x values and y 10, one event carrying both,
        // as a pinch delivers them.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void markersScrollFlingZoomAndResetMoveTheSelection() throws Exception {
        RingtoneEditActivity editor = open("marks.wav");
        WaveformView wf = waveform(editor);
        MarkerView start = editor.findViewById(R.id.startmarker);
        MarkerView end = editor.findViewById(R.id.endmarker);
        wf.draw(new android.graphics.Canvas());

        // The end marker follows the finger; the start marker takes the whole selection along;
        // the end marker stops at the start marker.
        drag(end, 300, -100);
        // The end marker starts at pixel 215 and follows the finger 100 px left, to 115.
        assertEquals(115, wf.getEnd());
        // Moving the start marker 50 px also moves the end, from 115 to 165.
        drag(start, 100, 50);
        assertEquals(50, wf.getStart());
        assertEquals(165, wf.getEnd());
        // The end dragged 200 px left stops at the start marker's pixel, 50.
        drag(end, 0, -200);
        assertEquals(50, wf.getEnd());

        // D-pad: right moves the end marker, left moves the start marker and the selection.
        key(end, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(start, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(49, wf.getStart());
        assertEquals(50, wf.getEnd());

        // Scroll follows the finger; a fling back toward the start stops at 0.
        touch(wf, MotionEvent.ACTION_DOWN, 200);
        touch(wf, MotionEvent.ACTION_MOVE, 150);
        assertEquals(50, wf.getOffset());
        touch(wf, MotionEvent.ACTION_CANCEL, 150);
        idle();
        long t = SystemClock.uptimeMillis();
        // Four events 10 ms apart moving 100 px right each make a fast swipe; the fling scrolls
        // back toward the start and stops at offset 0.
        float[] xs = {50, 150, 250, 350};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + 10 * i, actions[i], xs[i], 10, 0);
            wf.dispatchTouchEvent(e);
            e.recycle();
        }
        assertEquals(0, wf.getOffset());

        // Zoom in and out by the buttons, then in by a pinch: positions scale with the zoom.
        editor.findViewById(R.id.zoom_in_iv).performClick();
        assertEquals(2 * FRAMES, wf.getMaxPos());
        assertEquals(98, wf.getStart());
        assertEquals(100, wf.getEnd());
        editor.findViewById(R.id.zoom_out_iv).performClick();
        assertEquals(FRAMES, wf.getMaxPos());
        assertEquals(49, wf.getStart());
        // The fingers start 200 px apart and spread to 500 px, a pinch-out that zooms in one step,
        // doubling maxPos again.
        touch(wf, MotionEvent.ACTION_DOWN, 20);
        twoFingers(wf, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 220);
        twoFingers(wf, MotionEvent.ACTION_MOVE, -30, 290);
        twoFingers(wf, MotionEvent.ACTION_MOVE, -90, 410);
        assertEquals(2 * FRAMES, wf.getMaxPos());
        twoFingers(wf, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -90, 410);
        touch(wf, MotionEvent.ACTION_CANCEL, -90);
        idle();

        // Reset selects the whole file again.
        shadowOf(editor).clickMenuItem(R.id.action_reset);
        assertEquals(0, wf.getStart());
        assertEquals(wf.getMaxPos(), wf.getEnd());
        assertEquals(app.getString(R.string.edit_reset_audio_success), toastText());
    }

    private static void type(EditText field, String text) {
        // The field gets focus before its text changes, as it would when a user types into it;
        // idle then runs what the change posted.
        field.requestFocus();
        field.setText(text);
        idle();
    }

    @Test
    public void typedSecondsAndNudgeButtonsSetTheMarkers() throws Exception {
        RingtoneEditActivity editor = open("typed.wav");
        WaveformView wf = waveform(editor);
        EditText startText = editor.findViewById(R.id.starttext);
        EditText endText = editor.findViewById(R.id.endtext);

        // 1 s × 43.07 pixels per second rounds to pixel 43.
        type(startText, "1");
        assertEquals(43, wf.getStart());
        // Plus adds 0.05 s: 1.05 s × 43.07 = 45.2, so pixel 45.
        editor.findViewById(R.id.start_plus).performClick();
        assertEquals("1.05", startText.getText().toString());
        assertEquals(45, wf.getStart());

        // The end is capped at the length, then nudged back by 0.05 s.
        type(endText, "9");
        assertEquals("4.99", endText.getText().toString());
        assertEquals(FRAMES, wf.getEnd());
        // Minus takes 0.05 s off: 4.94 s × 43.07 = 212.75, rounded to 213.
        editor.findViewById(R.id.end_reduce).performClick();
        assertEquals("4.94", endText.getText().toString());
        assertEquals(213, wf.getEnd());

        // A start typed past the end stays 0.05 s before it.
        type(startText, "6");
        assertEquals("4.89", startText.getText().toString());
        assertEquals(211, wf.getStart());
    }

    @Test
    public void timeFieldsKeepTheirNumberFormAndSettleAtTheirBounds() throws Exception {
        RingtoneEditActivity editor = open("bounds.wav");
        WaveformView wf = waveform(editor);
        EditText startText = editor.findViewById(R.id.starttext);
        EditText endText = editor.findViewById(R.id.endtext);

        // In a comma-decimal language the fields still read back what the buttons write.
        Locale language = Locale.getDefault();
        // With a comma-decimal default locale the buttons must still write text with a dot that
        // the field reads back; the default is restored in finally so later tests keep their own
        // locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            editor.findViewById(R.id.end_reduce).performClick();
        } finally {
            Locale.setDefault(language);
        }
        assertEquals("4.94", endText.getText().toString());
        assertEquals(213, wf.getEnd());

        // The end dragged onto a start at 0: a nudge of the start keeps both at 0.
        drag(editor.findViewById(R.id.endmarker), 300, -400);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        editor.findViewById(R.id.start_plus).performClick();
        assertEquals("0.00", startText.getText().toString());
        assertEquals("0.00", endText.getText().toString());
        assertEquals(0, wf.getStart());

        // The start dragged onto an end at the length: a nudge of the end keeps both there.
        shadowOf(editor).clickMenuItem(R.id.action_reset);
        // After reset, the start dragged 400 px right reaches the end at 215; the end nudge then
        // cannot go below the start and both stay at 4.99.
        drag(editor.findViewById(R.id.startmarker), 0, 400);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        editor.findViewById(R.id.end_reduce).performClick();
        assertEquals("4.99", startText.getText().toString());
        assertEquals("4.99", endText.getText().toString());
        assertEquals(FRAMES, wf.getEnd());
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void saveWritesTheTypedFileRegistersItAndOpensTheResult() throws Exception {
        RingtoneEditActivity editor = open("save.wav");
        // Saving an unchanged selection is refused with save_with_no_edited.
        shadowOf(editor).clickMenuItem(R.id.action_save);
        idle();
        assertEquals(app.getString(R.string.save_with_no_edited), dialogText(latestDialog(), R.id.tv_desc));
        latestDialog().dismiss();

        drag(editor.findViewById(R.id.endmarker), 300, -100);
        // Back with an unsaved edit asks first and leaves the editor open.
        editor.onBackPressed();
        idle();
        assertEquals(app.getString(R.string.exit_with_no_save), dialogText(latestDialog(), R.id.tv_desc));
        latestDialog().dismiss();
        assertFalse(editor.isFinishing());

        shadowOf(editor).clickMenuItem(R.id.action_save);
        idle();
        Dialog save = latestDialog();
        RadioGroup types = save.findViewById(R.id.rg_type);
        // The ringtone type is checked by default and the name carries its suffix; picking alarm
        // changes the suffix to _Alarm.
        assertEquals(R.id.rb_ring, types.getCheckedRadioButtonId());
        assertTrue(dialogText(save, R.id.filename).matches("RTM_\\d{8}_\\d{6}_Ringtone"));
        types.check(R.id.rb_alarm);
        String name = dialogText(save, R.id.filename);
        assertTrue(name.endsWith("_Alarm"));
        // The save runs in the background and ends by closing the editor.
        save.findViewById(R.id.save).performClick();
        waitFor(editor::isFinishing);

        // The saved file lives under RingtoneMaker/Audio on external storage, named from the
        // dialog's text.
        File saved = new File(android.os.Environment.getExternalStorageDirectory(),
                "RingtoneMaker/Audio/" + name + ".wav");
        // 44 header bytes plus the 115-frame selection of 1024 16-bit samples: 235564 bytes.
        assertEquals(44 + 115 * 1024 * 2, saved.length());
        // The media store row must mark the file as an alarm and not a ringtone, with the typed
        // name as title.
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.getContentUriForPath(saved.getPath()),
                new String[]{"is_alarm", "is_ringtone", "title"}, "_data=?", new String[]{saved.getPath()}, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        assertEquals(0, c.getInt(1));
        assertEquals(name, c.getString(2));
        c.close();
        boolean stored = false;
        for (Audio a : AudioDao.listStoredAudio(app, null)) {
            stored |= saved.getPath().equals(a.url) && "Alarm".equals(a.type);
        }
        assertTrue(stored);

        // The result screen opens on the saved file, and its editor button reopens the editor.
        Intent result = shadowOf(editor).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        ResultActivity resultActivity = Robolectric.buildActivity(ResultActivity.class, result).setup().get();
        resultActivity.findViewById(R.id.iv_editor).performClick();
        Intent reopen = shadowOf(resultActivity).getNextStartedActivity();
        assertEquals(saved.getPath(), ((Audio) reopen.getParcelableExtra("audio_file")).url);
        // The saved file is new to the shadow player, so its length must be registered before the
        // editor can load it: 2670 ms, shown as 2.67.
        known(saved, 44100);
        assertTrue(text(load(reopen), R.id.info).endsWith(" 2.67 seconds"));
    }

    /** Clicks an edit button and returns the editor it reopens on the result. */
    private static RingtoneEditActivity edit(final RingtoneEditActivity editor, int button) throws Exception {
        // Edit buttons run in the background and end by starting a new editor, so the test polls
        // for that intent.
        editor.findViewById(button).performClick();
        waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("was_edit_content", false));
        assertTrue(next.getData().getPath().contains("/temp/ringRm_temp"));
        // The temp file is new to the shadow player, so its length is registered before loading.
        known(new File(next.getData().getPath()), 44100);
        return load(next);
    }

    @Test
    public void trimRemoveMiddleCutAndPasteReopenOnTheResult() throws Exception {
        Intent row = clickAudioRow(wav(new File(dir, "edit.wav"), 44100, FRAMES * 1024));
        RingtoneEditActivity a = load(row);
        drag(a.findViewById(R.id.endmarker), 300, -100);
        // Trim keeps frames 0–115: 115 × 1024 / 44100 = 2.67 s.
        assertEquals("WAV, 44100 Hz, 706 kbps, 2.67 seconds", text(edit(a, R.id.trim), R.id.info));

        // The row's intent is reused, so each edit starts again from the whole 4.99 s file.
        a = load(row);
        drag(a.findViewById(R.id.endmarker), 300, -100);
        // Removing the 115-frame selection leaves 100 frames: 102400 / 44100 = 2.32 s.
        assertTrue(text(edit(a, R.id.re_mid), R.id.info).endsWith(" 2.32 seconds"));

        // Cut keeps the rest and the clip; the clip is pasted at the end marker.
        a = load(row);
        drag(a.findViewById(R.id.endmarker), 300, -100);
        RingtoneEditActivity rest = edit(a, R.id.cut);
        assertTrue(text(rest, R.id.info).endsWith(" 2.32 seconds"));
        // Pasting the 115-frame clip back into the 100-frame rest gives 215 frames, 4.99 s again.
        assertTrue(text(edit(rest, R.id.paste), R.id.info).endsWith(" 4.99 seconds"));
    }

    @Test
    public void copyKeepsTheClipAndAPasteOfAnotherFormatIsRefused() throws Exception {
        Intent row = clickAudioRow(wav(new File(dir, "copy.wav"), 44100, FRAMES * 1024));
        final RingtoneEditActivity a = load(row);
        drag(a.findViewById(R.id.endmarker), 300, -100);
        a.findViewById(R.id.copy).performClick();
        // Copy starts no activity; it is done once the manager's edit type is 0 and its dialog has
        // closed.
        waitFor(() -> EditAudioFileManager.getInstance().getEditType() == 0 && !latestDialog().isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());

        // An 8000 Hz file of 50 frames, whose format differs from the 44100 Hz clip.
        RingtoneEditActivity other = load(clickAudioRow(wav(new File(dir, "other.wav"), 8000, 50 * 1024)));
        other.findViewById(R.id.paste).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.format_incompatible),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The clip stays for a later paste into a file of its own format.
        EditAudioFileManager.getInstance().setEditType(0);
        assertTrue(text(edit(load(row), R.id.paste), R.id.info).endsWith(" 7.66 seconds"));
    }

    @Test
    public void copyOfAFileWhoseFormatCannotBeWrittenIsRefusedAtOnce() throws Exception {
        // An .ogg has no parser of its own, so the editor decodes it whole, as 16-bit PCM.
        ShadowMediaCodec.addDecoder("audio/vorbis", new ShadowMediaCodec.CodecConfig(4096, 4096,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    // The fake decoder copies its input unchanged, so the 8192 extracted bytes
                    // come out as they went in.
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }
                }));
        // An empty file gives the path a real file, while the extractor shadow supplies its one
        // 8000 Hz mono track.
        File ogg = new File(dir, "song.ogg");
        new FileOutputStream(ogg).close();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(ogg.getPath()),
                MediaFormat.createAudioFormat("audio/vorbis", 8000, 1), new byte[8192]);
        final RingtoneEditActivity a = load(clickAudioRow(ogg));
        // The info must begin with OGG before copy is clicked, so copy acts on a fully loaded
        // file.
        waitFor(() -> text(a, R.id.info).startsWith("OGG"));

        a.findViewById(R.id.copy).performClick();
        waitFor(() -> EditAudioFileManager.getInstance().getEditType() == 6 && !latestDialog().isShowing());
        // The copy is refused with a toast and leaves no temp copy path behind.
        assertEquals(app.getString(R.string.unable_edit_temp_file), toastText());
        assertEquals("", EditAudioFileManager.getInstance().getTempCopyFile());
    }
}
