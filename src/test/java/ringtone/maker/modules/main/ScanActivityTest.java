/*
 * Robolectric tests of the audio tab's scan popup on MainActivity. pick opens the popup, checks
 * the label of the chosen row and returns the intent that was started. Robolectric does not launch
 * that intent, so each test builds ScanActivity or FileManagerActivity from it by hand and drives
 * the new screen. setUp registers the test media provider and grants storage before each test.
 * Every test must assign controller, because tearDown destroys it. scanning looks through live
 * thread stacks to tell whether the scan worker is still running.
 */
package ringtone.maker.modules.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import mp3.cutter.ringtone.maker.mp3.R;
import ringtone.maker.dao.entity.Audio;
import ringtone.maker.modules.setting.FileManagerActivity;
import ringtone.maker.testing.TestMediaProvider;
import ringtone.maker.util.FileUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ringtone.maker.testing.MainScreen.file;
import static ringtone.maker.testing.MainScreen.grantStorage;
import static ringtone.maker.testing.MainScreen.launch;
import static ringtone.maker.testing.MainScreen.list;
import static ringtone.maker.testing.MainScreen.settle;
import static ringtone.maker.testing.MainScreen.waitFor;

/**
 * The scan popup of the audio tab: Scan (ScanActivity, then the list reloads) and Folder
 * (FileManagerActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned by each test through launch(); tearDown dereferences it, so a test that leaves it
     * null fails in tearDown.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        TestMediaProvider.register();
        grantStorage(true);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** Opens the scan popup from the menu and picks the item at position. */
    private Intent pick(int position) {
        shadowOf(controller.get()).clickMenuItem(R.id.menu_scan);
        // The popup is taken as the latest popup window the application has seen, so this relies
        // on the menu click showing a fresh popup each call.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView().findViewById(R.id.popup_view_listView);
        // Position 0 must read "Scan" and any other position "Folder", so a reordered popup fails
        // here before anything is clicked.
        assertEquals(position == 0 ? "Scan" : "Folder",
                ((TextView) items.getAdapter().getView(position, null, items).findViewById(R.id.pop_menu_item)).getText());
        items.performItemClick(null, position, position);
        // getNextStartedActivity consumes the intent, so each pick call returns only the screen
        // its own click started.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void fullScanShowsPathAndCountAndDoneOrBackReturnsOkSoTheListReloads() throws Exception {
        File one = file("Music/one.mp3", new byte[10]);
        TestMediaProvider.addAudio(app, one, "One", 1000);
        controller = launch();
        final ListView audio = list(controller.get(), 0);
        // One stored audio gives a count of 2, so the adapter holds one row beyond the stored
        // audio; the final wait for 3 follows the same rule.
        waitFor(() -> audio.getAdapter().getCount() == 2);
        // Added after the list has loaded, so only a reload triggered by the scan result can bring
        // the count to 3.
        File two = file("Music/two.mp3", new byte[10]);
        TestMediaProvider.addAudio(app, two, "Two", 1000);

        // Runs the scan twice: the first pass closes with Done, the second with back; both must
        // finish with RESULT_OK.
        for (boolean viaBack : new boolean[]{false, true}) {
            Intent scan = pick(0);
            assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
            ActivityController<ScanActivity> screen = Robolectric.buildActivity(ScanActivity.class, scan).setup();
            final ScanActivity activity = screen.get();
            final TextView count = (TextView) activity.findViewById(R.id.find_add);
            final TextView path = (TextView) activity.findViewById(R.id.file_all_path);
            // The loaders started in onCreate query the media store on their own threads.
            settle();
            // The first Done click starts the scan; the wait then needs both rows counted ("2")
            // and the scan_over text in the path view, and the second click closes the screen.
            activity.findViewById(R.id.btn_done).performClick();
            waitFor(() -> "2".equals(count.getText().toString()) && activity.getString(R.string.scan_over).equals(path.getText().toString()));
            if (viaBack) {
                activity.onBackPressed();
            } else {
                activity.findViewById(R.id.btn_done).performClick();
            }
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            screen.pause().stop().destroy();
        }
        // Robolectric matches this intent against the activities MainActivity started for a result
        // to find the request code, so the scan must have been started through pick.
        shadowOf(controller.get()).receiveResult(scanIntent(), Activity.RESULT_OK, null);
        waitFor(() -> audio.getAdapter().getCount() == 3);
    }

    @Test
    public void scanAfterAPauseOrARecreateStillWalksTheRowsAndItsThreadEnds() throws Exception {
        TestMediaProvider.addAudio(app, file("Music/one.mp3", new byte[10]), "One", 1000);
        controller = launch();
        // Built directly from scanIntent rather than the popup; scanIntent needs controller, so
        // launch runs first.
        ActivityController<ScanActivity> screen = Robolectric.buildActivity(ScanActivity.class, scanIntent()).setup();
        settle();
        // A permission dialog or a trip away pauses the screen before Done is tapped.
        screen.pause().resume();
        // Run 0 uses the first instance and run 1 the recreated one; each must count the one
        // stored row, show scan_over, and let its worker thread end before the next recreate.
        for (int run = 0; run < 2; run++) {
            final ScanActivity activity = screen.get();
            final TextView count = (TextView) activity.findViewById(R.id.find_add);
            activity.findViewById(R.id.btn_done).performClick();
            waitFor(() -> "1".equals(count.getText().toString())
                    && activity.getString(R.string.scan_over).equals(((TextView) activity.findViewById(R.id.file_all_path)).getText().toString()));
            waitFor(() -> !scanning());
            // The recreated screen gets the loaders' cursors again.
            screen.recreate();
            settle();
        }
        screen.pause().stop().destroy();
    }

    /**
     * True while any live thread has a frame whose class name ends in ScanActivity$ScanWorker,
     * which makes it a poll for the worker thread having returned.
     */
    private static boolean scanning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().endsWith("ScanActivity$ScanWorker")) {
                    return true;
                }
            }
        }
        return false;
    }

    private Intent scanIntent() {
        return new Intent(controller.get(), ScanActivity.class);
    }

    @Test
    public void folderBrowsesFromTheSavePathGoesUpAndOpensASupportedFile() throws Exception {
        File song = file("RingtoneMaker/Audio/song.mp3", new byte[10]);
        // A non-audio file sits beside the mp3; the Audio folder later listing a single row shows
        // it is filtered out.
        file("RingtoneMaker/Audio/notes.txt", new byte[10]);
        controller = launch();
        Intent folder = pick(1);
        assertEquals(FileManagerActivity.class.getName(), folder.getComponent().getClassName());
        // The permission is granted through the system dialog, after the screen is up.
        grantStorage(false);
        FileManagerActivity browser = Robolectric.buildActivity(FileManagerActivity.class, folder).setup().get();
        TextView path = (TextView) browser.findViewById(R.id.audio_file_path);
        ListView files = (ListView) browser.findViewById(R.id.show_file_list);
        assertEquals(0, files.getCount());
        grantStorage(true);
        String[] storage = shadowOf(browser).getLastRequestedPermission().requestedPermissions;
        // Both permissions are reported granted; the browser must then show the save path and one
        // row per entry in it.
        browser.onRequestPermissionsResult(88, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(new File(FileUtil.getSavePath(app)).getAbsolutePath(), path.getText().toString());
        assertEquals(new File(FileUtil.getSavePath(app)).list().length, files.getCount());

        int audioDir = indexOf(files, "Audio");
        files.performItemClick(null, audioDir, audioDir);
        assertEquals(song.getParent(), path.getText().toString());
        assertEquals(1, files.getCount());

        // Going up from the Audio folder must land on its parent, the save path.
        browser.findViewById(R.id.back_up).performClick();
        assertEquals(song.getParentFile().getParent(), path.getText().toString());
        // Reopening Audio leaves song.mp3 as the only row, so row 0 is the file to open.
        files.performItemClick(null, indexOf(files, "Audio"), 0);
        files.performItemClick(null, 0, 0);
        Intent edit = shadowOf(browser).getNextStartedActivity();
        assertEquals(RingtoneEditActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives an Audio parcelable under "audio_file" whose url is the song's
        // absolute path.
        assertEquals(song.getAbsolutePath(), ((Audio) edit.getParcelableExtra("audio_file")).url);
    }

    /**
     * Returns the first adapter position whose File item has this name; an absent name throws
     * AssertionError, failing the test, and a non-File item would throw ClassCastException.
     */
    private static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }
}
