package com.mopub.nativeads;

import android.view.View;

/*
 * Stand-in for the MoPub SDK: the network-side part of a native ad, which reports impressions,
 * clicks and the swipe flag to the NativeAd that wraps it. No ad server here, so none is ever
 * delivered.
 */
public abstract class BaseNativeAd {

    interface NativeEventListener {
        void onAdImpressed();

        void onAdClicked();

        void onSwipe(boolean swipe);
    }

    private NativeEventListener nativeEventListener;

    void setNativeEventListener(NativeEventListener listener) {
        nativeEventListener = listener;
    }

    public abstract void prepare(View view);

    public abstract void clear(View view);

    public abstract void destroy();

    protected final void notifyAdImpressed() {
        if (nativeEventListener != null) {
            nativeEventListener.onAdImpressed();
        }
    }

    protected final void notifyAdClicked() {
        if (nativeEventListener != null) {
            nativeEventListener.onAdClicked();
        }
    }

    /**
     * A null flag counts as off.
     */
    protected final void setSwipe(Boolean swipe) {
        if (nativeEventListener != null) {
            nativeEventListener.onSwipe(Boolean.TRUE.equals(swipe));
        }
    }
}
