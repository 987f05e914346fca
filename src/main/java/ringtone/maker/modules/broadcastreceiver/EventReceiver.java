/*
 * Logs an analytics event named service_wake_up, using the application context, when a broadcast
 * arrives with the matching wake-up action string; any other action is ignored.
 */
package ringtone.maker.modules.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ringtone.maker.util.AnalyticsUtil;

public class EventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if (TextUtils.equals(action, "mp3.cutter.ringtone.maker.mp3.ALARM_SERVICE_WAKE_UP")) {
            AnalyticsUtil.logEvent(context.getApplicationContext(), "service_wake_up");
        }
    }
}
