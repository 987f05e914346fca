package com.mopub.mobileads;

/*
 * Stand-in for the MoPub SDK: why a banner or interstitial failed. With no ad server here, every
 * request ends in NO_FILL.
 */
public enum MoPubErrorCode {
    NO_FILL,
    WARMUP,
    SERVER_ERROR,
    NO_CONNECTION,
    ADAPTER_CONFIGURATION_ERROR,
    NETWORK_TIMEOUT,
    NETWORK_NO_FILL,
    NETWORK_INVALID_STATE
}
