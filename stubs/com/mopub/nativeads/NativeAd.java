package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/*
 * Stand-in for the MoPub SDK: a delivered native ad, joining the network's ad to the renderer that
 * draws it. No ad server here, so MoPubNative never delivers one.
 */
public class NativeAd {
    private final BaseNativeAd baseNativeAd;
    private final MoPubAdRenderer moPubAdRenderer;
    private MoPubNativeEventListener moPubNativeEventListener;
    private View preparedView;

    NativeAd(BaseNativeAd baseNativeAd, MoPubAdRenderer moPubAdRenderer) {
        this.baseNativeAd = baseNativeAd;
        this.moPubAdRenderer = moPubAdRenderer;
        // Events only reach the listener here; the real NativeAd also fires its impression and
        // click trackers before it tells the listener.
        baseNativeAd.setNativeEventListener(new BaseNativeAd.NativeEventListener() {
            @Override
            public void onAdImpressed() {
                if (moPubNativeEventListener != null) {
                    moPubNativeEventListener.onImpression(preparedView);
                }
            }

            @Override
            public void onAdClicked() {
                if (moPubNativeEventListener != null) {
                    moPubNativeEventListener.onClick(preparedView);
                }
            }

            @Override
            public void onSwipe(boolean swipe) {
                if (moPubNativeEventListener != null) {
                    moPubNativeEventListener.setSwipe(swipe);
                }
            }
        });
    }

    public View createAdView(Context context, ViewGroup parent) {
        return moPubAdRenderer.createAdView(context, parent);
    }

    @SuppressWarnings("unchecked")
    public void renderAdView(View view) {
        moPubAdRenderer.renderAdView(view, baseNativeAd);
    }

    public void prepare(View view) {
        preparedView = view;
        baseNativeAd.prepare(view);
    }

    public void destroy() {
        baseNativeAd.destroy();
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
        moPubNativeEventListener = listener;
    }

    public interface MoPubNativeEventListener {
        void onImpression(View view);

        void onClick(View view);

        void setSwipe(boolean swipe);
    }
}
