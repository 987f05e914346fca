/*
 * Robolectric tests for NativeAdPolicy and the main screen's ad slots. The first test publishes
 * two JSON config values and fetches them through RemoteConfigManager. After each install-referrer
 * broadcast, it builds a fresh builder through policed to see which demands are excluded and which
 * parts stay clickable. The second test installs the Play services package, launches MainActivity,
 * and checks that the list's ad container and the recorder banner both stay empty while the record
 * tab still works.
 */
package com.mopub.nativeads;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mp3.cutter.ringtone.maker.mp3.R;
import ringtone.maker.firebase.NativeAdPolicy;
import ringtone.maker.firebase.remoteconfig.RemoteConfigManager;
import ringtone.maker.modules.main.MainActivity;
import ringtone.maker.testing.TestMediaProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ads: the published native-ad policies applied to the ad builder for the stored audience, and
 * the main screen's ad slots, which the ad stand-ins answer with "no fill".
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdPolicyTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void referrer(String referrer) {
        // Sends the broadcast the store sends on install. The idle lets the app's receiver store
        // the audience type before the next policy lookup reads it.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        idle();
    }

    private MoPubNativeAd.Builder policed(String listName) {
        // A new builder on every call, so one lookup's exclude list and flags never carry into the
        // next.
        MoPubNativeAd.Builder builder = new MoPubNativeAd.Builder();
        // Both policies use the same slot id; excludeDemands is also given the context, while
        // applyClickability gets only the builder and the id.
        NativeAdPolicy.excludeDemands(app, builder, listName);
        NativeAdPolicy.applyClickability(builder, listName);
        return builder;
    }

    @Test
    public void publishedPoliciesFollowTheStoredAudience() {
        Map<String, String> values = new HashMap<>();
        // One slot whose title and main image are unclickable and whose description and icon are
        // clickable.
        values.put("json_native_policy", "{\"entities\":[{\"id\":\"slot\",\"title_enable\":false,"
                + "\"description_enable\":true,\"main_image_enable\":false,\"icon_image_enable\":true}]}");
        // A demand is excluded when its flag for the stored audience is false. Organic or nothing
        // stored uses gp (excludes A), the appcross referrer uses app (B), campaignid with
        // campaigntype s uses ad (none), and campaignid alone uses thr (B).
        values.put("json_native_channel_policy", "{\"entities\":[{\"id\":\"slot\",\"entities\":["
                + "{\"demand\":\"com.x.A\",\"gp\":false,\"app\":true,\"ad\":true,\"thr\":true},"
                + "{\"demand\":\"com.x.B\",\"gp\":true,\"app\":false,\"ad\":true,\"thr\":false}]}]}");
        // The published values reach the policy maps only after fetchConfig and the idle that lets
        // the fetch finish.
        FirebaseRemoteConfig.getInstance().publish(values);
        RemoteConfigManager.getInstance().fetchConfig();
        idle();

        // Nothing stored yet counts as a store install.
        MoPubNativeAd.Builder builder = policed("slot");
        assertEquals(Arrays.asList("com.x.A"), builder.excludeList);
        assertEquals(false, builder.titleClickable);
        assertEquals(true, builder.descClickable);
        assertEquals(false, builder.mainImageClickable);
        assertEquals(true, builder.iconClickable);

        // Each referrer replaces the stored audience, so every policed call sees only the latest
        // one.
        referrer("utm_source=appcross&utm_medium=recommend");
        assertEquals(Arrays.asList("com.x.B"), policed("slot").excludeList);
        referrer("campaignid=7&campaigntype=s");
        assertEquals(Collections.emptyList(), policed("slot").excludeList);
        referrer("campaignid=7");
        assertEquals(Arrays.asList("com.x.B"), policed("slot").excludeList);
        // The organic referrer lands on the same audience as no referrer at all.
        referrer("utm_source=google-play&utm_medium=organic");
        assertEquals(Arrays.asList("com.x.A"), policed("slot").excludeList);

        // A slot with no published policy keeps the builder's defaults.
        builder = policed("other");
        assertEquals(Collections.emptyList(), builder.excludeList);
        assertTrue(builder.titleClickable && builder.descClickable && builder.mainImageClickable && builder.iconClickable);
    }

    @Test
    public void mainScreenAdSlotsGetNoFillAndTheScreenGoesOn() {
        // With Play services installed and no unlock flags stored, unlockAds is false, so the
        // screen requests ads.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        TestMediaProvider.register();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();

        // The audio list's header ad: no ad view is added.
        ViewGroup adContainer = (ViewGroup) activity.findViewById(R.id.native_ad_container);
        // The no-fill answer leaves the container with no children.
        assertEquals(0, adContainer.getChildCount());

        // The recorder's banner asked and was told "no fill"; the record tab still works.
        boolean failed = false;
        // The failure shows only in the log: the loop passes if any RecorderFragment line equals
        // the no-fill message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RecorderFragment")) {
            failed |= item.msg.equals("onBannerFailed NO_FILL");
        }
        assertTrue(failed);
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.indicator_tab)).getChildAt(0)).getChildAt(2).performClick();
        idle();
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.recorder_banner)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.local_record_start).getVisibility());
        // Closed here by hand because this class has no tearDown.
        controller.pause().stop().destroy();
    }
}
