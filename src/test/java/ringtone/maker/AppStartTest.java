/*
 * Robolectric tests of what the application's start leaves behind. These are the version codes in
 * default preferences, and RingService with a half-day repeating alarm whose firing logs an
 * analytics event. They also cover policy maps filled from remote config and an audience type
 * stored from install-referrer broadcasts. Robolectric creates the application before each test,
 * so the tests only inspect its effects. Analytics events are detected through FirebaseAnalytics
 * log lines.
 */
package ringtone.maker;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

import ringtone.maker.firebase.remoteconfig.RemoteConfigManager;
import ringtone.maker.modules.service.RingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: RingtoneMakerApplication.onCreate as Android runs it, and what it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * True when any FirebaseAnalytics line starts with "logEvent ", the name and a space. The
     * trailing space stops "service_wake" from matching a line for "service_wake_up".
     */
    private static boolean logged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.startsWith("logEvent " + event + " ")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startRecordsVersionAndStartsServiceWhoseAlarmWakesTheReceiver() throws Exception {
        // The same instance Robolectric created, so onCreate has already run.
        assertSame(app, RingtoneMakerApplication.getInstance());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The -1 default makes a missing key fail rather than pass.
        assertEquals(1, prefs.getInt("VersionChecker_current_version_code", -1));
        assertEquals(1, prefs.getInt("VersionChecker_first_install_version_code", -1));

        // onCreate's service start is only recorded, so the next steps build and run the service
        // by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(RingService.class.getName(), started.getComponent().getClassName());

        // startCommand schedules the repeating alarm checked below.
        Robolectric.buildService(RingService.class, started).create().startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarm.getIntervalMs());

        assertFalse(logged("service_wake_up"));
        // Firing the alarm's PendingIntent sends its broadcast, and the idle lets the receiver run
        // and log service_wake_up, which was absent before.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("service_wake_up"));
    }

    @Test
    public void remoteConfigSyncFillsBothPolicyMaps() {
        Map<String, String> values = new HashMap<>();
        values.put("json_native_policy", "{\"entities\":[{\"id\":\"list\",\"title_enable\":false}]}");
        values.put("json_native_channel_policy",
                "{\"entities\":[{\"id\":\"list\",\"entities\":[{\"demand\":\"com.x.Native\",\"gp\":false}]}]}");
        FirebaseRemoteConfig.getInstance().publish(values);

        RemoteConfigManager.getInstance().fetchConfig();
        shadowOf(Looper.getMainLooper()).idle();

        // Both static maps on RingtoneMakerApplication are keyed by slot id.
        assertFalse(RingtoneMakerApplication.nativePolicies.get("list").title_enable);
        assertEquals("com.x.Native",
                RingtoneMakerApplication.nativeChannelPolicies.get("list").entities.get(0).demand);

        // Malformed JSON leaves the previous map as it was.
        values.clear();
        // Truncated JSON fails to parse, and the "list" entry must survive, so a failed parse
        // never clears the map.
        values.put("json_native_policy", "{\"entities\":[");
        FirebaseRemoteConfig.getInstance().publish(values);
        RemoteConfigManager.getInstance().fetchConfig();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RingtoneMakerApplication.nativePolicies.containsKey("list"));
    }

    @Test
    public void installReferrerStoresTheAudienceType() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String key = "com.install.referrer.audiences.type";

        // With no referrer extra, nothing is stored.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains(key));

        // Each referrer is paired with the audience type it should store, written as a string and
        // parsed for comparison with getInt.
        String[][] cases = {
                {"utm_source=google-play&utm_medium=organic", "10001"},
                {"utm_source=appcross&utm_medium=recommend", "10002"},
                {"campaignid=7&campaigntype=s", "10003"},
                {"campaignid=7", "20000"},
        };
        for (String[] c : cases) {
            app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", c[0]));
            shadowOf(Looper.getMainLooper()).idle();
            // The referrer is the failure message, so a mismatch names its case.
            assertEquals(c[0], Integer.parseInt(c[1]), prefs.getInt(key, 0));
        }
    }
}
