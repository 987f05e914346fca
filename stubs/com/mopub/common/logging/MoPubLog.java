package com.mopub.common.logging;

import android.util.Log;

/*
 * Stand-in for the MoPub SDK: its logger, over android.util.Log.
 */
public class MoPubLog {
    private static final String TAG = "MoPub";

    public static void w(String message, Throwable throwable) {
        Log.w(TAG, message, throwable);
    }
}
