package com.google.android.gms.analytics;

/*
 * Stand-in for the Google Analytics SDK: the tracker type only; the app never makes one.
 */
public class Tracker {
}
