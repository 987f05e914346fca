/*
 * Sends a named analytics event, with an optional Bundle of parameters, to Firebase Analytics and
 * then to a second tracker path. Both paths get the application context rather than the caller's
 * context. A failure in Firebase is printed and swallowed, so logging never throws back into the
 * caller.
 */
package ringtone.maker.util;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsUtil {

    private static Tracker tracker = null;


    public static void logEvent(Context context, String event) {
        logEventWithParams(context, event, null);
    }
    
    public static void logEventWithParams(Context context, String event, Bundle params) {
        // The application context is used so the analytics singleton never holds on to a
        // short-lived activity passed in by the caller.
        Context appContext = context.getApplicationContext();
        logFirebaseEvent(appContext, event, params);
        logTrackerEvent(appContext, event, params);
    }

    private static void logFirebaseEvent(Context context, String event, Bundle params) {
        try {
            // Obtain the FirebaseAnalytics instance.
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            firebaseAnalytics.logEvent(event, params);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    private static void logTrackerEvent(Context context, String event, Bundle params) {
    }

}
