package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for the MoPub SDK: requests a native ad. There is no ad server here, so every request
 * ends in onNativeFail(NETWORK_NO_FILL), posted on the main looper; the renderers and extras are
 * kept but never used.
 */
public class MoPubNative {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<MoPubAdRenderer> adRenderers = new ArrayList<MoPubAdRenderer>();
    private Map<String, Object> localExtras = new HashMap<String, Object>();
    private MoPubNativeNetworkListener networkListener;

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener, boolean isCache) {
        // Only the listener is kept, and no argument is null-checked; the real MoPubNative checks
        // its context, ad unit ID and listener and uses them to request ads.
        networkListener = listener;
    }

    public void setLocalExtras(Map<String, Object> localExtras) {
        this.localExtras = new HashMap<String, Object>(localExtras);
    }

    public void registerAdRenderer(MoPubAdRenderer moPubAdRenderer) {
        adRenderers.add(moPubAdRenderer);
    }

    public void makeRequest(RequestParameters requestParameters) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (networkListener != null) {
                    networkListener.onNativeFail(NativeErrorCode.NETWORK_NO_FILL);
                }
            }
        });
    }

    /**
     * A destroyed request reports nothing.
     */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        networkListener = null;
    }

    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);

        void onNativeContentLoad();
    }
}
