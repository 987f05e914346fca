/*
 * Robolectric tests of MainActivity as launched from the launcher: tab titles and colours,
 * switching pages by tap, swipe and EventBus events, reloads of the audio, edited and contacts
 * pages, default ringtone writes gated by the write-settings app-op, back handling, the
 * remote-config upgrade offer, and the rationale and request flow of BasePermissionActivity. Each
 * test builds a fresh activity with start(). Storage permissions are granted and contacts
 * permissions denied beforehand, so the audio pages load at once and the contacts page has to ask.
 * Events are posted on the default EventBus only after start, so the activity and its pages are
 * already subscribed. Helpers read the pager, tab strip, toolbar title and toast. audioRows and
 * answerPermissionRequest wait for, or deliver, the asynchronous results the tests check.
 */
package ringtone.maker.modules.main;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import mp3.cutter.ringtone.maker.mp3.R;
import ringtone.maker.dao.audio.AudioDao;
import ringtone.maker.dao.entity.Audio;
import ringtone.maker.firebase.remoteconfig.RemoteConfigManager;
import ringtone.maker.firebase.upgrade.UpgradeAppWithinActivity;
import ringtone.maker.modules.BasePermissionActivity;
import ringtone.maker.modules.event.RefreshContactPageEvent;
import ringtone.maker.modules.event.RefreshEditedPageEvent;
import ringtone.maker.modules.event.RefreshMainPageEvent;
import ringtone.maker.modules.event.ResetIsRefreshData;
import ringtone.maker.modules.event.SelectedEditTabEvent;
import ringtone.maker.modules.event.SetActualDefaultRingtoneUri;
import ringtone.maker.testing.TestMediaProvider;
import ringtone.maker.third.slidingtab.SlidingTabLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen from the launcher: its tabs, the events it answers, back, the upgrade offer and
 * the runtime permission flow.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        TestMediaProvider.register();
        // Storage is granted so the audio pages query media without prompting; contacts are denied
        // so the first visit to the contacts tab issues a request that tests can detect.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void start() {
        // setup() runs create, start and resume; the idle that follows lets work posted during
        // startup finish before assertions.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.viewpager);
    }

    private ViewGroup tabs() {
        // Child 0 of the SlidingTabLayout is the strip holding one view per tab, in page order.
        return (ViewGroup) ((SlidingTabLayout) activity.findViewById(R.id.indicator_tab)).getChildAt(0);
    }

    private CharSequence title() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
    }

    private int tabColor(int i) {
        // The selected tab is marked only by its text colour, which the tests compare against
        // colour resources.
        return ((TextView) tabs().getChildAt(i).findViewById(R.id.tv_tab)).getCurrentTextColor();
    }

    private int color(int id) {
        return activity.getResources().getColor(id);
    }

    /** Rows an audio tab's list shows (its header ad excluded), once the background query lands. */
    private int audioRows(int page, int expected) throws InterruptedException {
        // The list's adapter count includes a header ad row, hence the minus one. Like idleUntil,
        // this polls up to 500 times with 10 ms sleeps. It returns the last count even if the
        // expected one was never reached, so the caller's assertEquals reports the actual value.
        ListView list = (ListView) ((MainPagerAdapter) pager().getAdapter()).getPage(page).getView()
                .findViewById(R.id.system_audio_view);
        for (int i = 0; i < 500 && list.getAdapter().getCount() - 1 != expected; i++) {
            Thread.sleep(10);
            idle();
        }
        return list.getAdapter().getCount() - 1;
    }

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    /** The user's choice on the "modify system settings" screen, which Settings.System.canWrite reads. */
    private void canWrite(boolean allowed) {
        // Settings.System.canWrite reads the write-settings app-op for this uid and package;
        // MODE_ERRORED stands for the user's refusal, and the assert confirms the shadow honours
        // it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(allowed, Settings.System.canWrite(app));
    }

    private File audioFile(String name) throws Exception {
        File file = new File(android.os.Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes 64 bytes so the file exists and is not empty.
            out.write(new byte[64]);
        }
        return file;
    }

    @Test
    public void startsOnTheAudioTabWithFourTitledIconedTabs() {
        start();
        assertEquals(0, pager().getCurrentItem());
        assertEquals(activity.getString(R.string.main_audio_page), title());
        String[] titles = {activity.getString(R.string.main_audio_page), activity.getString(R.string.main_edited_page),
                activity.getString(R.string.main_record_page), activity.getString(R.string.main_contacts_page)};
        assertEquals(4, tabs().getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) tabs().getChildAt(i).findViewById(R.id.tv_tab)).getText().toString());
            assertNotNull(((ImageView) tabs().getChildAt(i).findViewById(R.id.iv_tab)).getDrawable());
            // Only the audio tab starts red; every other tab text is gray.
            assertEquals(i == 0 ? color(R.color.like_RED) : color(R.color.like_gray), tabColor(i));
        }
    }

    @Test
    public void tapAndSwipeSwitchTitleColoursAndBackground() {
        start();
        tabs().getChildAt(2).performClick();
        idle();
        assertEquals(2, pager().getCurrentItem());
        assertEquals(activity.getString(R.string.main_record_page), title());
        assertEquals(color(R.color.record_green), tabColor(2));
        assertEquals(color(R.color.like_gray), tabColor(0));
        // Backgrounds are compared by constant state because getDrawable returns a new instance on
        // each call.
        assertEquals(activity.getResources().getDrawable(R.drawable.bg_record).getConstantState(),
                activity.findViewById(R.id.main_layout).getBackground().getConstantState());

        pager().setCurrentItem(1);
        idle();
        assertEquals(activity.getString(R.string.main_edited_page), title());
        assertEquals(color(R.color.like_RED), tabColor(1));
        assertEquals(activity.getResources().getDrawable(R.drawable.bg_original_audio).getConstantState(),
                activity.findViewById(R.id.main_layout).getBackground().getConstantState());

        // SelectedEditTabEvent moves the pager to tab 1 no matter where it is: posted once while
        // already on tab 1 and again after moving to tab 0, it still ends on tab 1.
        EventBus.getDefault().post(new SelectedEditTabEvent());
        pager().setCurrentItem(0);
        EventBus.getDefault().post(new SelectedEditTabEvent());
        idle();
        assertEquals(1, pager().getCurrentItem());
    }

    @Test
    public void audioTabReloadsWhenSelectedAndOnResetAndRefreshEvents() throws Exception {
        TestMediaProvider.addAudio(app, audioFile("a.mp3"), "a", 1000);
        start();
        assertEquals(1, audioRows(0, 1));

        // The first return to the tab reloads it (the page starts flagged ready).
        TestMediaProvider.addAudio(app, audioFile("b.mp3"), "b", 1000);
        // Leaving the tab and coming back triggers the reload that picks up "b".
        pager().setCurrentItem(1);
        pager().setCurrentItem(0);
        assertEquals(2, audioRows(0, 2));

        TestMediaProvider.addAudio(app, audioFile("c.mp3"), "c", 1000);
        // A reset aimed at AUDIO_PAGE reloads that page, so "c" appears.
        ResetIsRefreshData reset = new ResetIsRefreshData();
        reset.setReset(true);
        reset.setResetPage(MainFragment.PageType.AUDIO_PAGE);
        EventBus.getDefault().post(reset);
        assertEquals(3, audioRows(0, 3));

        TestMediaProvider.addAudio(app, audioFile("d.mp3"), "d", 1000);
        // RefreshMainPageEvent also reloads the audio page, adding "d".
        EventBus.getDefault().post(new RefreshMainPageEvent());
        assertEquals(4, audioRows(0, 4));

        // The edited tab, which lists the app's own saved files, reloads on its event.
        int edited = AudioDao.listStoredAudio(app, null).size();
        Audio saved = new Audio();
        saved.url = audioFile("cut.mp3").getAbsolutePath();
        saved.name = "cut";
        AudioDao.insertAudio(app, saved);
        EventBus.getDefault().post(new RefreshEditedPageEvent());
        assertEquals(edited + 1, audioRows(1, edited + 1));
    }

    @Test
    public void contactsTabLoadsOnFirstVisitAndOnRefreshEvent() {
        start();
        // No permission is asked at startup: the contacts page loads only on its first visit,
        // which issues a request because contacts were denied.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        pager().setCurrentItem(3);
        idle();
        assertEquals(activity.getString(R.string.main_contacts_page), title());
        Object first = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(first);

        pager().setCurrentItem(0);
        pager().setCurrentItem(3);
        idle();
        // Identity comparison: the same request object means revisiting the tab issued no new
        // request.
        assertTrue(first == shadowOf(activity).getLastRequestedPermission());

        EventBus.getDefault().post(new RefreshContactPageEvent());
        idle();
        // The refresh event makes the page load again, which issues a new request object.
        assertFalse(first == shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void setDefaultRingtoneAskForWriteSettingsWhenNotAllowed() {
        start();
        Audio audio = new Audio();
        audio.audioId = 7;
        audio.url = new File(android.os.Environment.getExternalStorageDirectory(), "r.mp3").getAbsolutePath();
        // The expected default is the media content URI for the file's path with audioId appended,
        // for example ".../7" for audioId 7.
        Uri media = MediaStore.Audio.Media.getContentUriForPath(audio.url);
        Uri expected = Uri.withAppendedPath(media, "7");
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] messages = {R.string.default_ringtone_success_message, R.string.default_notification_success_message,
                R.string.default_alarm_success_message};

        // With writing allowed, each of ringtone, notification and alarm is set in turn and
        // confirmed by its own toast.
        canWrite(true);
        for (int i = 0; i < 3; i++) {
            SetActualDefaultRingtoneUri event = new SetActualDefaultRingtoneUri();
            event.setAudio(audio);
            event.setType(types[i]);
            EventBus.getDefault().post(event);
            idle();
            assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertEquals(activity.getString(messages[i]), toastText());
        }

        // With writing refused, the event for audioId 8 opens the manage-write-settings screen for
        // this package and leaves the ringtone at the URI for 7.
        canWrite(false);
        audio.audioId = 8;
        SetActualDefaultRingtoneUri event = new SetActualDefaultRingtoneUri();
        event.setAudio(audio);
        event.setType(RingtoneManager.TYPE_RINGTONE);
        EventBus.getDefault().post(event);
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // The user allows it and comes back: the request is finished.
        canWrite(true);
        // On returning with permission, the pending request is applied with audioId 8, so the
        // activity kept the audio and type across the settings screen.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        assertEquals(Uri.withAppendedPath(media, "8"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void backCollapsesAnOpenSearchBeforeLeaving() {
        start();
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.menu_search).getActionView();
        search.setIconified(false);
        assertFalse(search.isIconified());
        // The first back only collapses the search and the activity stays open; the second back
        // finishes it.
        activity.onBackPressed();
        assertTrue(search.isIconified());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newerStoreVersionAfterSyncOpensUpgradeScreen() {
        start();
        // Publishes a store version code of 2, above the installed one, then fetches, so the sync
        // sets the new-version preference and starts the upgrade screen.
        FirebaseRemoteConfig.getInstance().publish(Collections.singletonMap("json_app_version_in_store",
                "{\"int_versioncode\":2,\"str_versionname\":\"2.0\",\"str_whatsnew\":\"Faster cuts;New icons\"}"));
        RemoteConfigManager.getInstance().fetchConfig();
        idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_has_new_version_code", false));
        Intent upgrade = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpgradeAppWithinActivity.class.getName(), upgrade.getComponent().getClassName());

        UpgradeAppWithinActivity dialog = Robolectric.buildActivity(UpgradeAppWithinActivity.class, upgrade).setup().get();
        // The what's-new entries, separated by ";" in the config, are shown one per line.
        assertEquals("Faster cuts\nNew icons",
                ((TextView) dialog.findViewById(R.id.update_version_content)).getText().toString());
        dialog.findViewById(R.id.update_version_ok).performClick();
        assertTrue(dialog.isFinishing());
        // OK finishes the dialog and opens the store page for this package; that intent is started
        // through the application, so it is read from the application's queue rather than the
        // activity's.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());

        // The same store version as installed: nothing to offer.
        FirebaseRemoteConfig.getInstance().publish(Collections.singletonMap("json_app_version_in_store",
                "{\"int_versioncode\":1,\"str_versionname\":\"1.0\",\"str_whatsnew\":\"\"}"));
        RemoteConfigManager.getInstance().fetchConfig();
        idle();
        // The preference is cleared, and no activity is started for a version that is not newer.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_has_new_version_code", true));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The system's permission screen answers the last request as Activity receives it. */
    private void answerPermissionRequest(int result) {
        // The answer goes through internalCallDispatchActivityResult with the request-permissions
        // tag, the path a real result takes, so Activity routes it to onRequestPermissionsResult.
        // Every requested permission gets the same result.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, answer);
        idle();
    }

    @Test
    public void permissionRationaleThenGrantedOrDenied() {
        start();
        // Records callback order, so one string checks which callbacks fired and in what sequence.
        final StringBuilder calls = new StringBuilder();
        BasePermissionActivity.PermissionCallback callback = new BasePermissionActivity.PermissionCallback() {
            @Override
            public void onGranted() {
                calls.append("granted;");
            }

            @Override
            public void onDenied() {
                calls.append("denied;");
            }
        };
        String mic = Manifest.permission.RECORD_AUDIO;
        // Microphone denied with the rationale flag set: requestPermissions first shows a dialog
        // with the given message and requests nothing until its positive button is clicked; a
        // denial then calls onDenied.
        shadowOf(app).denyPermissions(mic);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(mic, true);
        activity.requestPermissions("Needs the microphone", callback, mic);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Needs the microphone",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(mic, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertEquals("denied;", calls.toString());

        // Without the rationale flag, no second dialog appears (still one shown in total) and the
        // request goes straight out; granting it calls onGranted.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(mic, false);
        activity.requestPermissions("Needs the microphone", callback, mic);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals("denied;granted;", calls.toString());

        // Once the permission is already held, the callback fires at once, with no request to
        // answer.
        shadowOf(app).grantPermissions(mic);
        activity.requestPermissions("Needs the microphone", callback, mic);
        assertEquals("denied;granted;granted;", calls.toString());
    }
}
