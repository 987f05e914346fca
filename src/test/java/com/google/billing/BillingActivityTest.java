/*
 * Robolectric tests that take the main screen's remove-ads menu item into BillingActivity and
 * check what the purchase screen shows with no network, after an unpaid answer, and with a stored
 * premium flag. setUp registers the media provider and grants storage before any activity exists.
 * removeAdsItem builds MainActivity once per test and keeps it in main, which openBilling then
 * reads, so removeAdsItem must run first. tearDown closes that activity only if a test made it.
 * The last test checks AdRemovalUtil.unlockAds against installed packages and stored preference
 * flags.
 */
package com.google.billing;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import mp3.cutter.ringtone.maker.mp3.R;
import ringtone.maker.modules.event.RefreshPurchaseMenuEvent;
import ringtone.maker.modules.main.MainActivity;
import ringtone.maker.testing.TestMediaProvider;
import ringtone.maker.util.AdRemovalUtil;
import ringtone.maker.util.SharedPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Remove ads": the audio tab's menu item, the purchase screen it opens with the billing stand-in
 * (which answers unpaid), and the rules that decide whether ads are unlocked.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

    /**
     * The Robolectric application that every package install, permission grant and preference
     * write in these tests goes through.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null until removeAdsItem builds the main screen, and is closed by tearDown.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // Runs before every test, so the media provider exists before removeAdsItem builds
        // MainActivity.
        TestMediaProvider.register();
        // Granted before launch, so MainActivity starts with storage access in every test here.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Guards tests that fail before removeAdsItem has built the activity.
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted work such as the event-bus menu
        // refresh finishes before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A device with Google Play services, where ads are shown unless removed. */
    private void installPlayServices() {
        // Installing a package with this name changes both the item's visibility and the result of
        // unlockAds, as adsUnlockRules shows.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    private MenuItem removeAdsItem() {
        // Built at most once per test, so later calls read the same toolbar menu and tearDown has
        // exactly one activity to close.
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup();
            idle();
        }
        return ((Toolbar) main.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_ads);
    }

    private BillingActivity openBilling() {
        // performIdentifierAction returns true only if the item was handled. The started intent is
        // recorded rather than launched, so the next line reads it back and BillingActivity is
        // built from that exact intent.
        assertTrue(((Toolbar) main.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_ads, 0));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the returned screen is laid out and resumed.
        return Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
    }

    private static String text(BillingActivity billing, int id) {
        return ((TextView) billing.findViewById(id)).getText().toString();
    }

    @Test
    public void removeAdsOpensTheOfferWhereBuyEndsInBillingUnavailable() {
        installPlayServices();
        assertTrue(removeAdsItem().isVisible());
        BillingActivity billing = openBilling();
        // The idle lets the screen's first state settle before its views are read.
        idle();

        // Before any purchase, the product-name line is hidden and the button reads buy.
        assertEquals(View.GONE, billing.findViewById(R.id.product_name_tv).getVisibility());
        assertEquals(billing.getString(R.string.product_action_btn_buy), text(billing, R.id.statusText));
        // The intro list gets one child row per string in pro_infor_list, numbered from 1, so the
        // first row reads "1. " followed by the first feature.
        String[] features = billing.getResources().getStringArray(R.array.pro_infor_list);
        ViewGroup intro = (ViewGroup) billing.findViewById(R.id.pro_intro);
        assertEquals(View.VISIBLE, intro.getVisibility());
        assertEquals(features.length, intro.getChildCount());
        assertEquals("1. " + features[0], ((TextView) intro.getChildAt(0).findViewById(R.id.pro_intro)).getText().toString());

        // Clicking buy leaves pref_messages_premium at 0, hides the button and shows the
        // billing-unavailable text in the product-name line.
        billing.findViewById(R.id.purchase).performClick();
        idle();
        assertEquals(billing.getString(R.string.product_billing_unavailable), text(billing, R.id.product_name_tv));
        assertEquals(View.GONE, billing.findViewById(R.id.purchase).getVisibility());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_messages_premium", 0));

        // Back only finishes the screen and starts no other activity.
        billing.onBackPressed();
        assertTrue(billing.isFinishing());
        assertNull(shadowOf(billing).getNextStartedActivity());
    }

    @Test
    public void withoutNetworkTheOfferSaysSo() {
        installPlayServices();
        // A null active network makes the screen show the no-network text and hide both the buy
        // button and the intro list.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        removeAdsItem();
        BillingActivity billing = openBilling();
        idle();
        assertEquals(billing.getString(R.string.product_billing_no_network), text(billing, R.id.product_name_tv));
        assertEquals(View.GONE, billing.findViewById(R.id.purchase).getVisibility());
        assertEquals(View.GONE, billing.findViewById(R.id.pro_intro).getVisibility());
    }

    @Test
    public void boughtStateHidesTheItemAndTheScreenShowsIt() {
        installPlayServices();
        MenuItem item = removeAdsItem();
        assertTrue(item.isVisible());

        // The item is checked only after posting RefreshPurchaseMenuEvent and idling, so the
        // change reaches the menu through the event bus.
        SharedPrefs.putPref(app, "pref_messages_premium", 1);
        EventBus.getDefault().post(new RefreshPurchaseMenuEvent());
        idle();
        assertFalse(item.isVisible());

        // The screen as it opens, before the store's answer (unpaid here) replaces it.
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class,
                new Intent(app, BillingActivity.class)).create().get();
        // Only create has run, so the screen still shows the bought state: bought text, an OK
        // button and no intro.
        assertEquals(billing.getString(R.string.product_has_buy), text(billing, R.id.product_name_tv));
        assertEquals(billing.getString(R.string.product_action_btn_ok), text(billing, R.id.statusText));
        assertEquals(View.GONE, billing.findViewById(R.id.pro_intro).getVisibility());
        // In this state the button finishes the screen and restarts MainActivity with
        // FLAG_ACTIVITY_CLEAR_TASK, which the mask test below checks.
        billing.findViewById(R.id.purchase).performClick();
        assertTrue(billing.isFinishing());
        // The restart is read from the application's record of started activities.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void adsUnlockRules() {
        // No Google Play services: no ads, so nothing to remove.
        assertTrue(AdRemovalUtil.unlockAds(app));
        // The Play services package is not installed yet, so unlockAds is true and the item is
        // hidden.
        assertFalse(removeAdsItem().isVisible());

        installPlayServices();
        // With the package present, unlockAds is false unless one of these holds:
        // pref_has_mainland_app is true, pref_has_mainland_ip is true, or the unlocker package
        // below is installed.
        assertFalse(AdRemovalUtil.unlockAds(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_has_mainland_app", true).commit();
        assertTrue(AdRemovalUtil.unlockAds(app));
        // The app flag is cleared and the ip flag is set, to show that either flag alone unlocks.
        // commit writes synchronously, so each value is stored before the next unlockAds call.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_has_mainland_app", false)
                .putBoolean("pref_has_mainland_ip", true).commit();
        assertTrue(AdRemovalUtil.unlockAds(app));
        // Removing the key, rather than setting it false, shows that a missing ip flag counts as
        // false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("pref_has_mainland_ip").commit();
        assertFalse(AdRemovalUtil.unlockAds(app));

        PackageInfo unlocker = new PackageInfo();
        unlocker.packageName = "com.emojifamily.emoji.keyboard.tool.adunlocker";
        // This package alone unlocks ads again while both flags are unset.
        shadowOf(app.getPackageManager()).installPackage(unlocker);
        assertTrue(AdRemovalUtil.unlockAds(app));
    }
}
