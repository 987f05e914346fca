/*
 * Codes carry no message text here.
 */
package com.mopub.nativeads;

/*
 * Stand-in for the MoPub SDK: why a native ad request failed. With no ad server here, every
 * request ends in NETWORK_NO_FILL.
 */
public enum NativeErrorCode {
    UNSPECIFIED,
    CONNECTION_ERROR,
    SERVER_ERROR_RESPONSE_CODE,
    NETWORK_TIMEOUT,
    NETWORK_NO_FILL,
    NETWORK_INVALID_STATE,
    NATIVE_ADAPTER_CONFIGURATION_ERROR
}
