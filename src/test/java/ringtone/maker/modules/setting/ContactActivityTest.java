/*
 * Drives assigning an audio row to a contact end to end under Robolectric. Test contacts and media
 * providers are registered and filled, permissions are granted and MainActivity is launched. The
 * row's menu dialog starts ContactActivity, whose captured intent is then built into a second
 * activity by hand. Tapping a contact there must store the audio's URI as that contact's ringtone,
 * show a toast and make the never-opened contacts page in MainActivity load it. The controller
 * field lets tearDown close MainActivity even when an assertion fails.
 */
package ringtone.maker.modules.setting;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mp3.cutter.ringtone.maker.mp3.R;
import ringtone.maker.modules.main.ContactPickerFragment;
import ringtone.maker.modules.main.MainActivity;
import ringtone.maker.testing.TestContactsProvider;
import ringtone.maker.testing.TestMediaProvider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ringtone.maker.modules.main.ContactsTabTest.addRingtone;
import static ringtone.maker.modules.main.ContactsTabTest.idleUntil;
import static ringtone.maker.modules.main.ContactsTabTest.text;

/**
 * "Assign to contact" from an audio row's menu: ContactActivity lists the contacts and stores the
 * audio as the tapped one's ringtone.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // Null when the test failed before launching; otherwise the activity is walked through
        // pause, stop and destroy in lifecycle order.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void assignToContactStoresTheAudioAndRefreshesTheContactsTab() throws Exception {
        // Both providers are registered before MainActivity is built, so its first queries already
        // see them.
        TestContactsProvider contacts = TestContactsProvider.register();
        TestMediaProvider.register();
        // Zoe's id is kept so her ringtone can be read back later; Adam is added second but still
        // sorts first in the list below.
        long zoe = contacts.addContact("Zoe", null, "555");
        contacts.addContact("Adam", null, "0101");
        // A path outside /storage gets an internal-volume URI from the app (as a system sound
        // would), so the audio is a row of that volume.
        Uri song = addRingtone(app, MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "Song");
        // All four permissions are granted before setup, so the run follows the path where storage
        // and contacts access are already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ListView audios = (ListView) main.findViewById(R.id.system_audio_view);
        // Header rows come before the audio rows, so one row past the header count means the added
        // ringtone has loaded; that row's position is getHeaderViewsCount().
        idleUntil(audios, audios.getHeaderViewsCount() + 1);
        View row = audios.getAdapter().getView(audios.getHeaderViewsCount(), null, audios);
        row.findViewById(R.id.tv_menu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.tv_contact_list).performClick();
        // Robolectric records the start instead of running it, so the captured intent is passed to
        // buildActivity to create ContactActivity by hand.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), started.getComponent().getClassName());

        ContactActivity activity = Robolectric.buildActivity(ContactActivity.class, started).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.ls_contact);
        assertEquals(2, list.getAdapter().getCount());
        View adam = list.getAdapter().getView(0, null, list);
        assertEquals("Adam", text(adam, R.id.tv_title));
        assertEquals("0101", text(adam, R.id.tv_desc));

        // Position 1 is Zoe after the name sort; the position and id arguments are both 1.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Runs the work posted to the main looper, so the ringtone write and the toast have
        // happened before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(song.toString(), contacts.customRingtone(zoe));
        assertEquals(app.getString(R.string.main_operation_default_assign_contact_tip),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString());

        // The contacts tab, never opened, was loaded by the refresh event and shows the ringtone.
        ContactPickerFragment page = (ContactPickerFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.main_layout).getChildFragmentManager().getFragments().get(3);
        ListView tab = (ListView) page.getView().findViewById(R.id.list_view);
        // Waiting for two rows means both contacts are listed before row 1's description is read.
        idleUntil(tab, 2);
        assertEquals("Song", text(tab.getAdapter().getView(1, null, tab), R.id.tv_desc));
    }
}
