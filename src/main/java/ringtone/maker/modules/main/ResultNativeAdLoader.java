/*
 * Holds one native ad for a result screen, shared process-wide. load builds a request whose
 * static, media and two fan renderers all use the result layout, and it records when the request
 * was sent. The network callbacks set a numeric state, store a loaded ad, and broadcast a refresh
 * action on both success and failure. takeAd hands out the stored ad, and reset destroys the
 * request and the ad and returns the state and load time to zero.
 */
package ringtone.maker.modules.main;

import android.content.Context;
import android.content.Intent;

import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubNativeAd;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;

import java.util.concurrent.atomic.AtomicReference;

import mp3.cutter.ringtone.maker.mp3.R;

import ringtone.maker.firebase.NativeAdPolicy;

public class ResultNativeAdLoader implements MoPubNative.MoPubNativeNetworkListener {

    /**
     * Created lazily in getInstance; the first caller's context is kept and used for every
     * broadcast.
     */
    private static ResultNativeAdLoader instance = null;

    /**
     * Milliseconds since the epoch when the last request was sent; 0 before any load and after
     * reset.
     */
    public long lastLoadTime = 0;

    private MoPubNative nativeRequest;
    private AtomicReference<NativeAd> adRef = new AtomicReference<>();
    private AtomicReference<MoPubNative> requestRef = new AtomicReference<>();
    private Context context;
    // 0: not initialized, 1: requesting, 2: available, 3: failed
    private volatile int loadState = 0;

    private ResultNativeAdLoader(Context context) {
        this.context = context;
        setState(0);
    }

    /**
     * Creation runs under the class lock, so there is only one instance; later calls ignore their
     * context argument.
     */
    public static ResultNativeAdLoader getInstance(Context context) {
        synchronized (ResultNativeAdLoader.class) {
            if (instance == null) {
                instance = new ResultNativeAdLoader(context);
            }
        }
        return instance;
    }

    private void storeAd(NativeAd ad) {
        adRef.getAndSet(ad);
    }

    private void sendRefreshBroadcast() {
        Intent intent = new Intent();
        // Sent after both success and failure, so getState is what tells a receiver which one
        // happened.
        intent.setAction("screen.recorder.ACTION_REFRESH_RESULT_NATIVE_AD");
        context.sendBroadcast(intent);
    }

    public void reset() {
        lastLoadTime = 0;
        setState(0);
        // Each held request and ad is taken out with getAndSet or cleared before it is destroyed,
        // so a second reset finds nothing left to destroy.
        MoPubNative originalRequest = requestRef.getAndSet(null);
        if (originalRequest != null) originalRequest.destroy();
        if (nativeRequest != null) {
            nativeRequest.destroy();
            nativeRequest = null;
        }
        NativeAd originalNativeAd = adRef.getAndSet(null);
        if (originalNativeAd != null) originalNativeAd.destroy();
    }

    public void setState(int state) {
        loadState = state;
    }

    // The ad is put back, so it stays available after this call
    public NativeAd takeAd() {
        NativeAd nativeAd = adRef.getAndSet(null);
        storeAd(nativeAd);
        return nativeAd;
    }

    public ResultNativeAdLoader load(Context context) {
        // State 1 is set before the request is built; the result arrives later through
        // onNativeLoad or onNativeFail, since this object is the network listener.
        setState(1);

        final MoPubNativeAd.Builder requestBuilder = new MoPubNativeAd.Builder()
                .withActivity(context)
                .withAdId("YOUR_RESULT_NATIVE_AD_UNIT_ID")
                .descClickable(true)
                .titleClickable(true);

        NativeAdPolicy.excludeDemands(context, requestBuilder, "YOUR_RESULT_NATIVE_AD_UNIT_ID");
        NativeAdPolicy.applyClickability(requestBuilder, "YOUR_RESULT_NATIVE_AD_UNIT_ID");

        requestBuilder.staticRenderer(
                R.layout.result_native_ad_view,
                R.id.ad_image,
                0,
                R.id.ad_title,
                R.id.ad_desc,
                R.id.call_to_action,
                R.id.ad_choice
        ).mediaRenderer(
                R.layout.result_native_ad_view,
                R.id.ad_image,
                0,
                R.id.ad_title,
                R.id.ad_desc,
                R.id.call_to_action,
                R.id.ad_choice
        ).fanMediaRenderer(
                R.layout.result_native_ad_view,
                R.id.ad_image,
                0,
                R.id.ad_title,
                R.id.ad_desc,
                R.id.call_to_action,
                R.id.ad_choice
        ).fanStaticRenderer(
                R.layout.result_native_ad_view,
                R.id.ad_image,
                0,
                R.id.ad_title,
                R.id.ad_desc,
                R.id.call_to_action,
                R.id.ad_choice
        ).googleRenderer(
                R.layout.result_native_google_install,
                R.layout.result_native_google_content,
                R.id.ad_image,
                0,
                R.id.ad_title,
                R.id.ad_desc,
                R.id.call_to_action,
                0,
                0
        ).networkListener(this);

        nativeRequest = requestBuilder.build();
        RequestParameters requestParameters = new RequestParameters.Builder()
                .build();
        nativeRequest.makeRequest(requestParameters);
        // Set after makeRequest returns, so it marks when the request was sent, not when the ad
        // arrived.
        lastLoadTime = System.currentTimeMillis();
        return this;
    }

    @Override
    public void onNativeLoad(NativeAd nativeAd) {
        // State 2 is set before the ad is stored and before the broadcast, so a receiver already
        // sees state 2.
        setState(2);
        storeAd(nativeAd);
        sendRefreshBroadcast();
    }

    @Override
    public void onNativeFail(NativeErrorCode errorCode) {
        // State 3 leaves any previously stored ad in place, so takeAd can still return it.
        setState(3);
        sendRefreshBroadcast();
    }

    @Override
    public void onNativeContentLoad() {
    }

    public int getState() {
        return loadState;
    }
}
