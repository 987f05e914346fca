package com.mopub.common;

import com.mopub.common.logging.MoPubLog;

/*
 * Stand-in for the MoPub SDK: argument checks.
 */
public final class Preconditions {

    public static void checkNotNull(Object reference) {
        if (reference == null) {
            throw new NullPointerException("Object can not be null.");
        }
    }

    public static final class NoThrow {

        /**
         * Logs instead of throwing; false when the reference is null.
         */
        public static boolean checkNotNull(Object reference, String errorMessage) {
            if (reference == null) {
                MoPubLog.w(errorMessage, null);
                return false;
            }
            return true;
        }
    }
}
