package com.mopub.common;

/*
 * Stand-in for the MoPub SDK: a marker annotation for members widened for tests.
 */
public @interface VisibleForTesting {
}
