/*
 * Adapts a banner view to the native ad flow: the custom event checks the server settings and
 * hands back a VideoNativeAd at once, before any network load. The real load starts later, when
 * the caller passes a MoPubView to updateMediaView. That call points the view at the placement id
 * and makes the ad its banner listener. Banner callbacks are then forwarded: a load reports
 * content loaded, an impression and the swipe setting, a click reports a click, and a failure maps
 * the banner error code to a native error code.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.mopub.common.Preconditions;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class VideoNative extends CustomEventNative {

    private static final String PLACEMENT_ID_KEY = "placement_id";
    /**
     * The swipe extra is true only when the server value is exactly "1"; "0" or a missing value
     * gives false.
     */
    private static final String SWIPE_ENABLED_KEY = "mode"; // "1" enables swipe
    private static final String ENABLED_DELAY_TO_SHOW = "delay";

    /**
     * Only the placement id is required; a missing or empty value fails the load as a
     * configuration error.
     */
    private boolean extrasAreValid(Map<String, String> serverExtras) {
        final String placementId = serverExtras.get(PLACEMENT_ID_KEY);
        return placementId != null && placementId.length() > 0;
    }

    @Override
    protected void loadNativeAd(
            final Context context,
            final CustomEventNativeListener customEventNativeListener,
            final Map<String, Object> localExtras,
            final Map<String, String> serverExtras,
            boolean flag) {
        if (extrasAreValid(serverExtras)) {
            final String placementId = serverExtras.get(PLACEMENT_ID_KEY);
            // The delay comes from local extras, not server extras, and is copied only when
            // present.
            final Object delay = localExtras.get(ENABLED_DELAY_TO_SHOW);
            boolean isSwipe = TextUtils.equals("1", serverExtras.get(SWIPE_ENABLED_KEY));
            VideoNativeAd videoNativeAd = new VideoNativeAd(placementId, customEventNativeListener);
            // Always stored as a Boolean, which onBannerLoaded reads back by casting.
            videoNativeAd.addExtra(SWIPE_ENABLED_KEY, isSwipe);
            if (delay != null) {
                videoNativeAd.addExtra(ENABLED_DELAY_TO_SHOW, delay);
            }
            // Reports success right away; no banner request has been made at this point.
            videoNativeAd.loadAd();
        } else {
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
        }
    }

    /**
     * Doubles as the banner listener of the MoPubView it is given, so banner events reach the
     * native listener through this object.
     */
    static class VideoNativeAd extends BaseNativeAd implements MoPubView.BannerAdListener {

        private final CustomEventNativeListener mCustomEventNativeListener;
        private final String unitId;
        /**
         * Weak so the ad does not keep the view alive; destroy only acts if the view is still
         * reachable.
         */
        private WeakReference<MoPubView> mMediaView;
        private BannerAdListener mListener;
        private final Map<String, Object> mExtras;

        VideoNativeAd(final String unitId,
                      final CustomEventNativeListener customEventNativeListener) {
            mCustomEventNativeListener = customEventNativeListener;
            this.unitId = unitId;
            mExtras = new HashMap<String, Object>();
        }

        public final void addExtra(final String key, final Object value) {
            // Null keys are rejected without throwing and the value is dropped.
            if (Preconditions.NoThrow.checkNotNull(key, "addExtra key is not allowed to be null")) {
                mExtras.put(key, value);
            }
        }

        @Override
        public void clear(final View view) {
        }

        @Override
        public void destroy() {
            // Nothing to destroy when updateMediaView was never called or the view has been
            // collected.
            if (mMediaView != null) {
                final MoPubView view = mMediaView.get();
                if (view != null) {
                    view.destroy();
                }
            }
        }

        public final Object getExtra(final String key) {
            if (!Preconditions.NoThrow.checkNotNull(key, "getExtra key is not allowed to be null")) {
                return null;
            }

            return mExtras.get(key);
        }

        /**
         * Called by loadNativeAd right after the ad is set up, before any banner view exists.
         */
        void loadAd() {
            mCustomEventNativeListener.onNativeAdLoaded(this);
        }

        @Override
        public void onBannerClicked(MoPubView moPubView) {
            notifyAdClicked();
        }

        @Override
        public void onBannerCollapsed(MoPubView moPubView) {

        }

        @Override
        public void onBannerExpanded(MoPubView moPubView) {

        }

        @Override
        public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
            // Banner error codes are narrowed to native ones; warmup is grouped with both no-fill
            // codes, and codes not listed become UNSPECIFIED.
            switch (moPubErrorCode) {
                case ADAPTER_CONFIGURATION_ERROR:
                    mCustomEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
                    break;
                case NO_FILL:
                case NETWORK_NO_FILL:
                case WARMUP:
                    mCustomEventNativeListener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL);
                    break;
                case SERVER_ERROR:
                    mCustomEventNativeListener.onNativeAdFailed(NativeErrorCode.SERVER_ERROR_RESPONSE_CODE);
                    break;
                case NETWORK_TIMEOUT:
                    mCustomEventNativeListener.onNativeAdFailed(NativeErrorCode.NETWORK_TIMEOUT);
                    break;
                case NETWORK_INVALID_STATE:
                    mCustomEventNativeListener.onNativeAdFailed(NativeErrorCode.NETWORK_INVALID_STATE);
                    break;

                case NO_CONNECTION:
                    mCustomEventNativeListener.onNativeAdFailed(NativeErrorCode.CONNECTION_ERROR);
                    break;
                default:
                    mCustomEventNativeListener.onNativeAdFailed(NativeErrorCode.UNSPECIFIED);
                    break;
            }
        }

        @Override
        public void onBannerLoaded(MoPubView moPubView) {
            // The caller's listener is optional and is notified first, then the native listener
            // learns the content is ready.
            if (mListener != null) {
                mListener.onAdLoaded();
            }
            if (mCustomEventNativeListener != null) {
                mCustomEventNativeListener.onNativeAdContentLoaded();
            }
            // An impression is reported as soon as the banner loads, without a separate visibility
            // check.
            notifyAdImpressed();

            final Boolean isSwipe = (Boolean) mExtras.get(SWIPE_ENABLED_KEY);
            setSwipe(isSwipe);
        }

        @Override
        public void prepare(final View view) {
        }

        /**
         * Does nothing for a null view. Otherwise it replaces any earlier view and listener, then
         * starts the banner load.
         */
        public void updateMediaView(MoPubView moPubView, BannerAdListener banListener) {
            if (moPubView != null) {
                mMediaView = new WeakReference<>(moPubView);
                mListener = banListener;
                moPubView.setAdUnitId(unitId);
                moPubView.setBannerAdListener(this);
                moPubView.loadAd();
            }
        }
    }


    /**
     * Lets the code that supplies the view hear when the banner has loaded.
     */
    public interface BannerAdListener {
        void onAdLoaded();
    }

}
