/*
 * Robolectric tests of the main screen's first two pages: page 0 lists media-store audio and page
 * 1 the app's saved edits. Each test clears the shared Audio table, then seeds files, media rows
 * and saved rows. It sets storage permission, launches MainActivity, waits for the lists, and
 * drives rows, search and the row menu dialog. MainScreen helpers launch and wait. menu and click
 * open a row's dialog and press its views with an idle after each press. save writes a row through
 * AudioDao for the edited tab. tearDown closes whatever activity a test left in controller.
 */
package ringtone.maker.modules.main;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.media.RingtoneManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import mp3.cutter.ringtone.maker.mp3.R;
import ringtone.maker.dao.audio.AudioDao;
import ringtone.maker.dao.audio.DatabaseManager;
import ringtone.maker.modules.c.PlayerController;
import ringtone.maker.modules.setting.ContactActivity;
import ringtone.maker.dao.entity.Audio;
import ringtone.maker.testing.TestMediaProvider;
import ringtone.maker.util.FileUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ringtone.maker.testing.MainScreen.file;
import static ringtone.maker.testing.MainScreen.grantStorage;
import static ringtone.maker.testing.MainScreen.idle;
import static ringtone.maker.testing.MainScreen.launch;
import static ringtone.maker.testing.MainScreen.list;
import static ringtone.maker.testing.MainScreen.titles;
import static ringtone.maker.testing.MainScreen.toast;
import static ringtone.maker.testing.MainScreen.waitFor;

/**
 * The audio tab (page 0) and the edited tab (page 1) of the launcher: their lists, search, playing,
 * opening and the row menu.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTabTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        TestMediaProvider.register();
        // The database outlives a test (DatabaseManager is a singleton): start with no saved rows.
        DatabaseManager.getInstance(app).delete("Audio", null, null);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void listsAfterGrantAndFirstGrantImportsSavedFiles() throws Exception {
        // 2048 bytes, so the size column reads 2.00KB.
        File song = file("Music/song.mp3", new byte[2048]);
        TestMediaProvider.addAudio(app, song, "Song", 65000);
        // A non-audio file and, on the next line, a row whose file is never written; neither one
        // reaches the list.
        TestMediaProvider.addAudio(app, file("Music/notes.txt", new byte[10]), "Notes", 1000);
        TestMediaProvider.addAudio(app, new File(song.getParent(), "gone.mp3"), "Gone", 1000);
        // A file the app saved earlier, with the RTM_ prefix and a type part; the first grant
        // imports it into the edited tab as Bell_Ringtone.mp3 with type Ringtone.
        TestMediaProvider.addAudio(app, saved("Audio/RTM_Bell_Ringtone.mp3"), "RTM_Bell_Ringtone", 3000);
        grantStorage(true);

        controller = launch();
        final ListView audio = list(controller.get(), 0);
        // Counts are one more than the titles shown, because the adapter holds an extra row at
        // position 0 that titles leaves out.
        waitFor(() -> audio.getAdapter().getCount() == 3);
        assertEquals("RTM_Bell_Ringtone,Song", titles(audio));
        View row = audio.getAdapter().getView(2, null, audio);
        // 65000 ms is 65 s, shown as 01:05; 2048 / 1024 is 2.00KB; the type column shows the
        // parent folder's name.
        assertEquals("01:05", ((TextView) row.findViewById(R.id.tv_time_size)).getText().toString());
        assertEquals("2.00KB", ((TextView) row.findViewById(R.id.tv_size)).getText().toString());
        assertEquals("Music", ((TextView) row.findViewById(R.id.tv_type)).getText().toString());
        // Each row strokes its own background (own colour by folder), not one shared drawable state.
        View first = audio.getAdapter().getView(1, null, audio);
        assertNotSame(first.findViewById(R.id.item_container).getBackground().getConstantState(),
                row.findViewById(R.id.item_container).getBackground().getConstantState());

        final ListView edited = list(controller.get(), 1);
        waitFor(() -> edited.getAdapter().getCount() == 2);
        // The RTM_ prefix is dropped from the file name for the edited tab's title.
        assertEquals("Bell_Ringtone.mp3", titles(edited));
        assertEquals("Ringtone", ((Audio) edited.getAdapter().getItem(1)).type);
    }

    @Test
    public void firstGrantImportGoesOnPastSavedNamesItCannotSplit() throws Exception {
        // The Audio folder is scanned before the Record folder.
        File bell = saved("Audio/RTM_Bell.mp3");
        TestMediaProvider.addAudio(app, bell, "Bell", 1000);
        // This name has a backslash after the extension, so the import cannot split it into name
        // and type. It gets no row, and the files after it are still imported.
        saved("Audio/RTM_Odd_Ringtone.mp3\\");
        File memo = saved("Record/RTM_Memo_Record.mp3");
        TestMediaProvider.addAudio(app, memo, "Memo", 1000);
        grantStorage(true);

        controller = launch();
        final ListView edited = list(controller.get(), 1);
        waitFor(() -> edited.getAdapter().getCount() == 3);
        // Record is imported after Audio, and the edited tab lists newest first, so Memo heads the
        // list.
        assertEquals("Memo_Record.mp3,Bell", titles(edited));
    }

    @Test
    public void deniedStoragePermissionShowsItsToast() {
        grantStorage(false);
        controller = launch();
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Both permissions are answered denied by hand, as a user would deny them.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_no_sd_des), toast());
        // With no access, only the position-0 row remains.
        assertEquals(1, list(activity, 0).getAdapter().getCount());
    }

    @Test
    public void editedTabShowsSavedRowsNewestFirstAndDropsRowsWhoseFileIsGone() throws Exception {
        // Saved rows with ids 1 to 3, where the middle one points to a file that does not exist.
        save(1, file("RingtoneMaker/Audio/old.mp3", new byte[10]), "Old");
        save(2, new File(app.getFilesDir(), "gone.mp3"), "Gone");
        save(3, file("RingtoneMaker/Audio/new.wav", new byte[10]), "New");
        grantStorage(true);
        controller = launch();
        final ListView edited = list(controller.get(), 1);
        waitFor(() -> edited.getAdapter().getCount() == 3);
        // Higher ids come first, and the row whose file is gone is left out.
        assertEquals("New,Old", titles(edited));
        // Leaving it out also deletes its stored row, so two remain in the table.
        assertEquals(2, storedNames().size());
    }

    @Test
    public void searchFiltersByTitleAndClosingRestoresTheList() throws Exception {
        TestMediaProvider.addAudio(app, file("Music/a.mp3", new byte[10]), "Morning Bell", 1000);
        TestMediaProvider.addAudio(app, file("Music/b.mp3", new byte[10]), "Night Song", 1000);
        grantStorage(true);
        controller = launch();
        final ListView audio = list(controller.get(), 0);
        waitFor(() -> audio.getAdapter().getCount() == 3);

        Menu menu = ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu();
        SearchView search = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // Opening the search hides the scan item.
        search.setIconified(false);
        assertFalse(menu.findItem(R.id.menu_scan).isVisible());
        // The match ignores case: "song" finds Night Song.
        search.setQuery("song", false);
        waitFor(() -> audio.getAdapter().getCount() == 2);
        assertEquals("Night Song", titles(audio));

        // The first iconify clears the non-empty query and restores all rows; only the second
        // collapses the view and brings scan back.
        search.setIconified(true);
        waitFor(() -> audio.getAdapter().getCount() == 3);
        search.setIconified(true);
        assertTrue(menu.findItem(R.id.menu_scan).isVisible());
        assertTrue(search.isIconified());
    }

    @Test
    public void playStopOpenAndMissingRow() throws Exception {
        File song = file("Music/song.mp3", new byte[10]);
        File other = file("Music/other.mp3", new byte[10]);
        TestMediaProvider.addAudio(app, song, "A Song", 1000);
        TestMediaProvider.addAudio(app, other, "B Other", 1000);
        // Media info of 1000 ms lets the player prepare and start this file; the other file has
        // none.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        grantStorage(true);
        controller = launch();
        MainActivity activity = controller.get();
        final ListView audio = list(activity, 0);
        waitFor(() -> audio.getAdapter().getCount() == 3);

        // Tapping play starts the shared PlayerController. Rows rebuilt afterwards read Stop for
        // the playing row and Play for the others, and tapping again stops it.
        audio.getAdapter().getView(1, null, audio).findViewById(R.id.tv_play).performClick();
        waitFor(() -> PlayerController.getInstance(app).isPlaying());
        assertEquals("Stop", playLabel(audio, 1));
        assertEquals("Play", playLabel(audio, 2));
        audio.getAdapter().getView(1, null, audio).findViewById(R.id.tv_play).performClick();
        assertFalse(PlayerController.getInstance(app).isPlaying());
        assertEquals("Play", playLabel(audio, 1));

        // A row click opens RingtoneEditActivity with the row's Audio as the audio_file extra.
        audio.performItemClick(null, 1, 1);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingtoneEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(song.getAbsolutePath(), ((Audio) edit.getParcelableExtra("audio_file")).url);

        // Deleting the file after listing makes the click start nothing, show the not-exist toast
        // and drop the row.
        other.delete();
        audio.performItemClick(null, 2, 2);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.local_file_not_exist), toast());
        assertEquals("A Song", titles(audio));
    }

    @Test
    public void audioRowMenu() throws Exception {
        File song = file("Music/song.mp3", new byte[10]);
        // The row goes where the code's own AudioDao.buildContentUri looks for this path.
        Uri row = TestMediaProvider.addAudio(app, MediaStore.Audio.Media.getContentUriForPath(song.getPath()), song, "Song", 1000);
        // The saved row takes the media row's id, so menu changes reach both tabs.
        save(row, song, "Saved");
        grantStorage(true);
        controller = launch();
        MainActivity activity = controller.get();
        final ListView audio = list(activity, 0);
        waitFor(() -> audio.getAdapter().getCount() == 2);

        // menu builds row 1 again and opens a new dialog for every action.
        click(menu(audio, 1), R.id.tv_details);
        assertEquals("Path: " + song.getAbsolutePath(), text(ShadowDialog.getLatestDialog(), R.id.tv_path));

        click(menu(audio, 1), R.id.tv_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The share goes through a chooser whose inner intent carries the file's uri as
        // EXTRA_STREAM.
        assertEquals(Uri.fromFile(song), ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        click(menu(audio, 1), R.id.tv_contact_list);
        Intent contact = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), contact.getComponent().getClassName());
        // The contact screen receives the media row's uri as a string.
        assertEquals(row.toString(), contact.getStringExtra("audio_uri"));

        // The main screen sets what the row posts (SetActualDefaultRingtoneUri).
        int[][] kinds = {{R.id.tv_ringtone, RingtoneManager.TYPE_RINGTONE},
                {R.id.tv_notification, RingtoneManager.TYPE_NOTIFICATION}, {R.id.tv_alarm, RingtoneManager.TYPE_ALARM}};
        // Each item makes the media row the default sound for its RingtoneManager type.
        for (int[] kind : kinds) {
            click(menu(audio, 1), kind[0]);
            assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(app, kind[1]));
        }

        // One dialog is kept here: tv_setting shows the radio buttons, and tv_ok applies the one
        // that is checked.
        Dialog setting = menu(audio, 1);
        click(setting, R.id.tv_setting);
        ((RadioButton) setting.findViewById(R.id.rb_alarm)).setChecked(true);
        click(setting, R.id.tv_ok);
        Cursor c = app.getContentResolver().query(row, null, null, null, null);
        c.moveToFirst();
        // Choosing alarm sets is_alarm to 1 and is_music to 0 on the media row, and both tabs then
        // show type Alarm.
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("is_alarm")));
        assertEquals(0, c.getInt(c.getColumnIndexOrThrow("is_music")));
        c.close();
        waitFor(() -> "Alarm".equals(((Audio) audio.getAdapter().getItem(1)).type));
        final ListView edited = list(activity, 1);
        waitFor(() -> edited.getAdapter().getCount() == 2 && "Alarm".equals(((Audio) edited.getAdapter().getItem(1)).type));

        list(activity, 0);
        // Rename is visible for this row; the new title shows once the list reloads.
        Dialog rename = menu(audio, 1);
        assertEquals(View.VISIBLE, rename.findViewById(R.id.tv_rename).getVisibility());
        click(rename, R.id.tv_rename);
        ((EditText) rename.findViewById(R.id.filename)).setText("Tune");
        click(rename, R.id.save);
        waitFor(() -> "Tune".equals(titles(audio)));

        click(menu(audio, 1), R.id.tv_delete);
        // Delete asks for confirmation. OK removes the file and the media row, shows the success
        // toast and leaves only the position-0 row.
        click(ShadowDialog.getLatestDialog(), R.id.ok);
        assertEquals(activity.getString(R.string.record_completed_dialog_delete_success_tip), toast());
        assertFalse(song.exists());
        waitFor(() -> audio.getAdapter().getCount() == 1);
        Cursor gone = app.getContentResolver().query(row, null, null, null, null);
        assertEquals(0, gone.getCount());
        gone.close();
    }

    @Test
    public void editedRowMenuRenamesTheStoredNameAndDeletesRowMediaAndFile() throws Exception {
        File tune = file("RingtoneMaker/Audio/tune.mp3", new byte[10]);
        Uri row = TestMediaProvider.addAudio(app, tune, "tune", 1000);
        save(row, tune, "Tune");
        grantStorage(true);
        controller = launch();
        MainActivity activity = controller.get();
        final ListView edited = list(activity, 1);
        waitFor(() -> edited.getAdapter().getCount() == 2);

        Dialog rename = menu(edited, 1);
        click(rename, R.id.tv_rename);
        ((EditText) rename.findViewById(R.id.filename)).setText(" Bell ");
        click(rename, R.id.save);
        waitFor(() -> "Bell".equals(titles(edited)));
        assertEquals("[Bell]", storedNames().toString());

        // Deleting from the edited tab removes the saved row, the file and the media row.
        click(menu(edited, 1), R.id.tv_delete);
        click(ShadowDialog.getLatestDialog(), R.id.ok);
        waitFor(() -> edited.getAdapter().getCount() == 1);
        assertEquals("[]", storedNames().toString());
        assertFalse(tune.exists());
        Cursor gone = app.getContentResolver().query(row, null, null, null, null);
        assertEquals(0, gone.getCount());
        gone.close();
    }

    private static Dialog menu(ListView list, int position) {
        // A fresh view is built for the position and its menu button is clicked; the latest dialog
        // is the one that click opened.
        list.getAdapter().getView(position, null, list).findViewById(R.id.tv_menu).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling after each press lets posted work such as reloads and toasts run before the next
        // check.
        idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String playLabel(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_play)).getText().toString();
    }

    private void save(Uri row, File file, String name) {
        // The saved id is the media uri's last segment, so both rows refer to the same audio.
        save(ContentUris.parseId(row), file, name);
    }

    private void save(long id, File file, String name) {
        Audio audio = new Audio();
        audio.audioId = id;
        audio.url = file.getAbsolutePath();
        audio.name = name;
        audio.type = "Ringtone";
        AudioDao.insertAudio(app, audio);
    }

    /** A file of 100 bytes in the app's own save folder, as an earlier install left it. */
    private static File saved(String relative) throws Exception {
        // Placed under FileUtil.rootPath, with parent folders created first.
        File file = new File(FileUtil.rootPath, relative);
        file.getParentFile().mkdirs();
        java.io.FileOutputStream out = new java.io.FileOutputStream(file);
        out.write(new byte[100]);
        out.close();
        return file;
    }

    private java.util.List<String> storedNames() {
        java.util.List<String> names = new java.util.ArrayList<>();
        // Ordered by _id, so names come out in insertion order.
        Cursor c = DatabaseManager.getInstance(app).queryTable("Audio", null, null, null, "_id");
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        c.close();
        return names;
    }
}
