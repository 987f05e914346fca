/*
 * Keeps one native ad loaded in the background and hands it out once. load() builds a MoPubNative
 * request that uses the same layout and view ids for every renderer, records the start time and
 * sets state 1. The listener callbacks then either set state 2 and store the ad, or set state 3,
 * and both send a broadcast. takeAd() passes the stored ad to the caller. reset() destroys the
 * requests and any ad not yet taken, and returns the state to 0.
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

public class NativeAdManager implements
		MoPubNative.MoPubNativeNetworkListener {
	private static NativeAdManager instance = null;
	private Context context;
	public long lastLoadTime = 0;
	private MoPubNative moPubNative;
	/**
	 * Ad waiting to be taken. Atomic swaps mean takeAd and reset each claim it at most once, so an
	 * ad is either handed out or destroyed, never both.
	 */
	private AtomicReference<NativeAd> loadedAd = new AtomicReference<>();
	private AtomicReference<MoPubNative> pendingRequest = new AtomicReference<>();
	/**
	 * Set to 0 at construction and on reset, 1 by load(), 2 on a successful load and 3 on a
	 * failure. It is volatile so readers on other threads see the latest value.
	 */
	private volatile int state = 0;

	private NativeAdManager(Context context) {
		this.context = context;
		setState(0);
	}

	/**
	 * Lazily created under a class lock. The first caller's application context is kept, and later
	 * context arguments are ignored.
	 */
	public static NativeAdManager getInstance(Context context) {
		synchronized (NativeAdManager.class) {
			if (instance == null) {
				instance = new NativeAdManager(context.getApplicationContext());
			}
		}
		return instance;
	}

	private void setAd(NativeAd nativeAd) {
		this.loadedAd.getAndSet(nativeAd);
	}

	/**
	 * Sent on success and failure alike.
	 */
	private void notifyAdStateChanged() {
		Intent i = new Intent();
		i.setAction("screen.recorder.ACTION_REFRESH_EXIT_NATIVE_AD");
		context.sendBroadcast(i);
	}

	public NativeAdManager load() {
		setState(1);
		MoPubNativeAd.Builder builder = new MoPubNativeAd.Builder()
				.withActivity(context)
				.withAdId("YOUR_MOPUB_AD_UNIT_ID")
				.descClickable(true)
				.titleClickable(true);
		NativeAdPolicy.excludeDemands(context, builder, "YOUR_MOPUB_AD_UNIT_ID");
		NativeAdPolicy.applyClickability(builder, "YOUR_MOPUB_AD_UNIT_ID");
		builder
				.staticRenderer(R.layout.result_native_ad_view,
					R.id.ad_image,
					R.id.ad_icon,
					R.id.ad_title,
					R.id.ad_desc,
					R.id.call_to_action,
					R.id.ad_choice)
				.mediaRenderer(R.layout.result_native_ad_view,
					R.id.ad_image,
					R.id.ad_icon,
					R.id.ad_title,
					R.id.ad_desc,
					R.id.call_to_action,
					R.id.ad_choice)
				.fanMediaRenderer(R.layout.result_native_ad_view,
							R.id.ad_image,
							R.id.ad_icon,
							R.id.ad_title,
							R.id.ad_desc,
							R.id.call_to_action,
							R.id.ad_choice)
				.fanStaticRenderer(R.layout.result_native_ad_view,
							R.id.ad_image,
							R.id.ad_icon,
							R.id.ad_title,
							R.id.ad_desc,
							R.id.call_to_action,
							R.id.ad_choice)
				.googleRenderer(R.layout.result_native_google_install, R.layout.result_native_google_content, R.id.ad_image,
							R.id.ad_icon,
							R.id.ad_title,
							R.id.ad_desc,
							R.id.call_to_action,
							0, 0)
				.networkListener(this);

		moPubNative = builder.build();
		RequestParameters parameters = new RequestParameters.Builder().build();
		moPubNative.makeRequest(parameters);
		// Recorded when the request is issued, not when it completes. reset sets it back to 0.
		lastLoadTime = System.currentTimeMillis();
		return this;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void reset() {
		lastLoadTime = 0;
		setState(0);

		MoPubNative request = pendingRequest.getAndSet(null);
		if (request != null) {
			request.destroy();
		}

		if (moPubNative != null) {
			moPubNative.destroy();
			// Nulled so a repeated reset skips it.
			moPubNative = null;
		}

		NativeAd ad = loadedAd.getAndSet(null);
		if (ad != null) {
			ad.destroy();
		}
	}

	/**
	 * The caller owns the returned ad. A second call returns null until another load succeeds.
	 */
	public NativeAd takeAd() {
		return loadedAd.getAndSet(null);
	}

	@Override
	public void onNativeFail(NativeErrorCode errorCode) {
		setState(3);
		notifyAdStateChanged();
	}

	@Override
	public void onNativeLoad(NativeAd nativeAd) {
		setState(2);
		setAd(nativeAd);
		notifyAdStateChanged();
	}

	@Override
	public void onNativeContentLoad() {

	}
}
