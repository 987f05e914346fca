/*
 * openActivityDurationTrack also ignores its flag.
 */
package com.umeng.analytics;

import android.content.Context;

/*
 * Stand-in for the Umeng analytics SDK: there is no analytics server here, so the session calls
 * record nothing.
 */
public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void openActivityDurationTrack(boolean enabled) {
    }
}
