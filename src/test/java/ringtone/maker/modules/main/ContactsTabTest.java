/*
 * Robolectric tests that launch MainActivity, switch to its fourth tab and check the contacts list
 * that ContactPickerFragment shows. Before each test, setUp registers a fresh TestContactsProvider
 * and TestMediaProvider, which the tests seed with contacts, photos and ringtones. The order in
 * each test matters: seed the providers, grant or deny the contacts permissions, then call
 * openContactsTab, which stores the controller and activity fields that tearDown and the other
 * helpers rely on. The list is filled from a background query, so tests wait on the adapter count
 * with idleUntil before they read rows, and they drive the ringtone picker through the shadow
 * activity's started-activity and result queue.
 */
package ringtone.maker.modules.main;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import mp3.cutter.ringtone.maker.mp3.R;
import ringtone.maker.testing.TestContactsProvider;
import ringtone.maker.testing.TestMediaProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contacts tab (fourth tab of the main screen): listing, search, and picking a contact's
 * ringtone through the system picker.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTabTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TestContactsProvider contacts;
    /**
     * Null until openContactsTab runs; tearDown only shuts down an activity that was actually
     * built.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The provider handle is kept so tests can add contacts and later read back the custom
        // ringtone stored for a contact id.
        contacts = TestContactsProvider.register();
        TestMediaProvider.register();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, because the adapter is filled
     * by a background query whose result is posted to the main looper; idling after each sleep
     * delivers it. If the count is never reached, the final assert reports the real count.
     */
    public static void idleUntil(ListView list, int count) throws InterruptedException {
        for (int i = 0; i < 500 && list.getAdapter().getCount() != count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, list.getAdapter().getCount());
    }

    public static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // A hidden TextView reads as "", so a row whose description is hidden compares equal to a
        // row whose description is blank.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** Starts the app and selects the contacts tab as a user would. */
    private ListView openContactsTab() {
        // setup() drives create, start and resume. Child 0 of the indicator layout is the tab
        // strip, and its child 3 is the contacts tab, clicked as a user would.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.indicator_tab)).getChildAt(0);
        strip.getChildAt(3).performClick();
        // Idling runs the page switch and fragment creation before the fragment lookup below.
        shadowOf(Looper.getMainLooper()).idle();
        // Relies on the child fragments of the fragment in main_layout being held in tab order, so
        // index 3 is the contacts page.
        ContactPickerFragment page = (ContactPickerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_layout).getChildFragmentManager().getFragments().get(3);
        return (ListView) page.getView().findViewById(R.id.list_view);
    }

    private View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row each call, so assertions see
        // current data rather than a recycled view.
        return list.getAdapter().getView(position, null, list);
    }

    /** Adds a playable audio to a media volume, as a ringtone the phone can resolve. */
    public static Uri addRingtone(Application app, Uri volume, String title) throws Exception {
        File file = new File(app.getExternalFilesDir(null), title + ".mp3");
        // An empty file is enough: playability comes from the media info registered below, not
        // from the file's content.
        new FileOutputStream(file).close();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.Audio.Media.DURATION, 1000);
        Uri uri = app.getContentResolver().insert(volume, values);
        // A ringtone resolves only when its sound can be played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return uri;
    }

    @Test
    public void grantedTabListsOnePhoneRowPerNumberByNameWithRingtoneAndCircledPhoto() throws Exception {
        File photoFile = new File(app.getFilesDir(), "photo.png");
        // A 60 by 40 solid blue bitmap, deliberately not square, so the test can check that the
        // shown photo is cut to the shorter side.
        Bitmap square = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        square.eraseColor(0xFF0000FF);
        FileOutputStream out = new FileOutputStream(photoFile);
        square.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Zoe has two numbers and gets one row per number, so three contacts give four rows. Max's
        // ringtone points at media id 99, which is never inserted and so cannot resolve.
        long zoe = contacts.addContact("Zoe", null, "555 1234", "555-9876");
        contacts.addContact("Adam", Uri.fromFile(photoFile).toString(), "0101");
        long max = contacts.addContact("Max", null, "0202");
        Uri bell = addRingtone(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Bell");
        String[] ringtones = {bell.toString(), "content://media/external/audio/media/99"};
        long[] ids = {zoe, max};
        // Pairs ids[i] with ringtones[i]: Zoe gets Bell and Max gets the unresolvable URI.
        for (int i = 0; i < ids.length; i++) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringtones[i]);
            app.getContentResolver().update(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                    String.valueOf(ids[i])), values, null, null);
        }
        // Granting before the tab opens lets it load without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);

        ListView list = openContactsTab();
        // Expected order is by name: Adam, Max, then Zoe's two rows next to each other.
        idleUntil(list, 4);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Adam", text(row(list, 0), R.id.tv_title));
        assertEquals("", text(row(list, 0), R.id.tv_desc));
        assertEquals("Max", text(row(list, 1), R.id.tv_title));
        assertEquals("Zoe", text(row(list, 2), R.id.tv_title));
        assertEquals("Bell", text(row(list, 2), R.id.tv_desc));
        assertEquals("Zoe", text(row(list, 3), R.id.tv_title));
        // A ringtone that does not resolve shows no title, also on a row recycled from another.
        View recycled = list.getAdapter().getView(1, row(list, 2), list);
        assertEquals("Max", text(recycled, R.id.tv_title));
        assertEquals("", text(recycled, R.id.tv_desc));

        // Without a photo the default head shows; a photo is loaded and cut to a circle.
        ImageView noPhoto = (ImageView) row(list, 2).findViewById(R.id.iv_content);
        assertEquals(R.drawable.ic_default_head, shadowOf(noPhoto.getDrawable()).getCreatedFromResId());
        ImageView icon = (ImageView) row(list, 0).findViewById(R.id.iv_content);
        Drawable photo = null;
        // The photo loads asynchronously. Polling waits until the image view holds a
        // TransitionDrawable, whose layer 1 is the loaded image fading in over the placeholder.
        for (int i = 0; i < 500 && photo == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            if (icon.getDrawable() instanceof TransitionDrawable) {
                photo = ((TransitionDrawable) icon.getDrawable()).getDrawable(1);
            }
        }
        assertNotNull(photo);
        // Draws the photo at its intrinsic size. 60x40 is cut to a 40x40 square, the corner pixel
        // (1,1) lies outside the circle and is fully transparent, and the centre (20,20) keeps the
        // opaque blue.
        Bitmap shown = Bitmap.createBitmap(photo.getIntrinsicWidth(), photo.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        photo.setBounds(0, 0, shown.getWidth(), shown.getHeight());
        photo.draw(new Canvas(shown));
        assertEquals(40, shown.getWidth());
        assertEquals(40, shown.getHeight());
        assertEquals(0, shown.getPixel(1, 1) >>> 24);
        assertEquals(0xFF0000FF, shown.getPixel(20, 20));
    }

    @Test
    public void deniedPermissionShowsItsToastAndNoRows() {
        contacts.addContact("Adam", null, "0101");
        ListView list = openContactsTab();
        // No permission was granted, so opening the tab issued a request; it is answered with two
        // denials, one for each contacts permission.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        // The toast uses a custom layout, so its text is read from tv_toast.
        assertEquals(app.getString(R.string.permission_no_contact_des),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void searchFiltersByNameOrNumberAndClosingRestores() throws Exception {
        contacts.addContact("Adam", null, "0101");
        // Zoe's number contains a dash and a space, so the query "51234" matches only if
        // separators are ignored when numbers are compared.
        contacts.addContact("Zoe", null, "555-12 34");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ListView list = openContactsTab();
        idleUntil(list, 2);

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        // setQuery with submit false filters as the text changes, and the count is asserted
        // without idling, so filtering is synchronous.
        search.setIconified(false);
        search.setQuery("Ada", false);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Adam", text(row(list, 0), R.id.tv_title));
        search.setQuery("51234", false);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Zoe", text(row(list, 0), R.id.tv_title));
        search.setQuery("nobody", false);
        // When nothing matches, the list is hidden (INVISIBLE) rather than shown empty.
        assertEquals(View.INVISIBLE, list.getVisibility());

        // Back collapses the open search, which restores the unfiltered list of two rows.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(search.isIconified());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void tappingAContactStoresThePickedRingtoneAndShowsIt() throws Exception {
        long adam = contacts.addContact("Adam", null, "0101");
        Uri bell = addRingtone(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Bell");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ListView list = openContactsTab();
        idleUntil(list, 1);

        // A cancelled picker writes nothing and lets the next tap open it again.
        list.performItemClick(row(list, 0), 0, 0);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Adam has no ringtone of his own, so the picker starts from the phone's default ringtone.
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        // The result is delivered directly, and the check runs at once: a cancel writes nothing.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(contacts.customRingtone(adam));

        list.performItemClick(row(list, 0), 0, 0);
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, bell));
        // Idling lets the write and the list reload finish before the stored ringtone and the row
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(bell.toString(), contacts.customRingtone(adam));
        assertEquals("Bell", text(row(list, 0), R.id.tv_desc));

        // The next pick starts from the contact's own ringtone.
        list.performItemClick(row(list, 0), 0, 0);
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(bell, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));

        // A search left open with its text cleared keeps the whole list after a pick.
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.menu_search).getActionView();
        // Typing "Ada" and then clearing the text leaves the search open but unfiltered. The
        // result for the picker opened above must then reload the whole list, not a filtered one.
        search.setIconified(false);
        search.setQuery("Ada", false);
        search.setQuery("", false);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, bell));
        assertEquals(1, list.getAdapter().getCount());
    }
}
