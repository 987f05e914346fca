package com.mopub.nativeads;

import android.content.Context;

import java.util.Map;

/*
 * Stand-in for the MoPub SDK: base of a network adapter that loads one native ad. With no ad
 * server here, nothing ever runs one.
 */
public abstract class CustomEventNative {

    protected abstract void loadNativeAd(Context context,
                                         CustomEventNativeListener customEventNativeListener,
                                         Map<String, Object> localExtras,
                                         Map<String, String> serverExtras,
                                         boolean flag);

    public interface CustomEventNativeListener {
        void onNativeAdLoaded(BaseNativeAd nativeAd);

        void onNativeAdFailed(NativeErrorCode errorCode);

        void onNativeAdContentLoaded();
    }
}
