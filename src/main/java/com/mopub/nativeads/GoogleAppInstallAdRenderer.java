/*
 * Renders Google app-install native ads: createAdView inflates the binder's app-install layout and
 * inserts a MediaView right after the main image, then renderAdView fills the views and registers
 * them on the NativeAppInstallAdView root. Holders come from the cache in GoogleAdRenderer, whose
 * lookup finds the inserted MediaView by its position, so the MediaView is found only in views
 * built by createAdView. Rendering shows the MediaView for video ads and the main image otherwise.
 * An optional LoadAdImageListener, set through setOnLoadAdImageListener, is told whether the main
 * image loaded.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.mopub.common.Preconditions;

public class GoogleAppInstallAdRenderer extends GoogleAdRenderer implements MoPubAdRenderer<GoogleNative.GoogleAppInstallNativeAd> {

    /**
     * Reports on the main image load only; icon and privacy icon loads do not call it.
     */
    public interface LoadAdImageListener {

        public void onAdImageLoaded();

        public void onAdImageFailedToLoad();

    }

    public GoogleAppInstallAdRenderer(ViewBinder viewBinder) {
        super(viewBinder);
    }

    /**
     * Read when an image load finishes, not when it starts, so a listener set or cleared during
     * loading is the one that gets the result; null drops the result.
     */
    LoadAdImageListener mOnLoadAdImageListener = null;

    private static void setViewVisibility(final GoogleNativeViewHolder nativeViewHolder, int visibility) {
        if (nativeViewHolder.getMainView() != null) {
            nativeViewHolder.getMainView().setVisibility(visibility);
        }
    }

    /**
     * Fills text, images, privacy icon and rating from the ad; renderAdView calls it before
     * applying extras and registering asset views.
     */
    private void update(final GoogleNativeViewHolder nativeViewHolder, final GoogleNative.GoogleAppInstallNativeAd googleAppInstallNativeAd) {
        ImageView mainImageView = nativeViewHolder.getMainImageView();
        NativeRendererHelper.addTextView(nativeViewHolder.getTitleView(), googleAppInstallNativeAd.getTitle());
        NativeRendererHelper.addTextView(nativeViewHolder.getTextView(), googleAppInstallNativeAd.getText());
        NativeRendererHelper.addTextView(nativeViewHolder.getCallToActionView(), googleAppInstallNativeAd.getCallToAction());
        // Only this load is forwarded to mOnLoadAdImageListener, and the anonymous listener reads
        // that field when each callback fires.
        NativeImageHelper.loadImageView(googleAppInstallNativeAd.getMainImageUrl(), mainImageView, new NativeImageHelper.LoadImageListener() {
            @Override
            public void onImageLoaded() {
                if (mOnLoadAdImageListener != null) {
                    mOnLoadAdImageListener.onAdImageLoaded();
                }

            }

            @Override
            public void onImageFailedToLoad() {
                if (mOnLoadAdImageListener != null) {
                    mOnLoadAdImageListener.onAdImageFailedToLoad();
                }
            }

        });
        NativeImageHelper.loadImageView(googleAppInstallNativeAd.getIconImageUrl(), nativeViewHolder.getIconImageView());
        // When the ad has no icon URL, the main image URL is also loaded into the icon view, so
        // the icon slot shows the main image.
        if (nativeViewHolder.getIconImageView() != null) {
            if (TextUtils.isEmpty(googleAppInstallNativeAd.getIconImageUrl())) {
                NativeImageHelper.loadImageView(googleAppInstallNativeAd.getMainImageUrl(), nativeViewHolder.getIconImageView());

            }
        }
        NativeRendererHelper.addPrivacyInformationIcon(nativeViewHolder.getPrivacyInformationIconImageView(), googleAppInstallNativeAd.getPrivacyInformationIconImageUrl(), googleAppInstallNativeAd.getPrivacyInformationIconClickThroughUrl());
        RatingBar ratingBar = nativeViewHolder.getRatingBar();
        // A rating such as 4.5 is set and shown; a null rating hides the bar with INVISIBLE, which
        // unlike GONE keeps its space in the layout.
        if (ratingBar != null) {
            if (googleAppInstallNativeAd.getStarRating() != null) {
                ratingBar.setRating(googleAppInstallNativeAd.getStarRating().floatValue());
                ratingBar.setVisibility(View.VISIBLE);
            } else {
                ratingBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public View createAdView(final Context context, final ViewGroup parent) {
        // attachToRoot is false, so the caller attaches the view; the layout id comes from the
        // extras, not from ViewBinder.layoutId.
        View adView = LayoutInflater.from(context).inflate(mViewBinder.extras.get(ID_APP_INSTALL_LAYOUT), parent, false);

        View mainImageView = adView.findViewById(mViewBinder.mainImageId);
        if (mainImageView != null) {
            ViewGroup.LayoutParams oldImgParams = mainImageView.getLayoutParams();
            // The MediaView copies the image's size and, when present, its margins; for an image
            // of MATCH_PARENT by 200 with left margin 16 it gets MATCH_PARENT by 200 with left
            // margin 16, and without margin params its margins stay zero.
            FrameLayout.LayoutParams newImgParams = new FrameLayout.LayoutParams(oldImgParams.width, oldImgParams.height);
            if (oldImgParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginImgParams = (ViewGroup.MarginLayoutParams) oldImgParams;
                newImgParams.setMargins(marginImgParams.leftMargin, marginImgParams.topMargin, marginImgParams.rightMargin, marginImgParams.bottomMargin);
            }

            MediaView mediaView = new MediaView(context);
            mediaView.setLayoutParams(newImgParams);

            ViewGroup mainImageViewParent = (ViewGroup) mainImageView.getParent();

            int index = mainImageViewParent.indexOfChild(mainImageView);
            // Index + 1 places the MediaView directly after the image, the exact position that
            // GoogleNativeViewHolder.fromViewBinder looks in.
            mainImageViewParent.addView(mediaView, index + 1);
        }

        return adView;
    }

    @Override
    public void renderAdView(final View view, final GoogleNative.GoogleAppInstallNativeAd googleAppInstallNativeAd) {
        GoogleNativeViewHolder nativeViewHolder = mViewHolderMap.get(view);
        if (nativeViewHolder == null) {
            nativeViewHolder = GoogleNativeViewHolder.fromViewBinder(view, mViewBinder);
            mViewHolderMap.put(view, nativeViewHolder);
        }
        update(nativeViewHolder, googleAppInstallNativeAd);
        NativeRendererHelper.updateExtras(nativeViewHolder.getMainView(), mViewBinder.extras, googleAppInstallNativeAd.getExtras());

        // The cast needs the layout's root to be a NativeAppInstallAdView; each setter below
        // registers a view as the matching asset on that root.
        NativeAppInstallAdView nativeAdView = ((NativeAppInstallAdView) view);
        // Headline, image, body, call to action and icon are registered only when the binder flags
        // them clickable.
        if (mViewBinder.isTitleClickable) {
            nativeAdView.setHeadlineView(nativeViewHolder.getTitleView());
        }
        if (mViewBinder.isMainImageClickable) {
            nativeAdView.setImageView(nativeViewHolder.getMainImageView());
        }
        if (mViewBinder.isTextClickable) {
            nativeAdView.setBodyView(nativeViewHolder.getTextView());
        }
        if (mViewBinder.isCtaClickable) {
            // A view bound under ID_ACTION_VIEW takes precedence over the binder's call-to-action
            // view when both exist.
            TextView actionView = nativeViewHolder.getActionView();
            if (actionView != null) {
                nativeAdView.setCallToActionView(actionView);
            } else {
                nativeAdView.setCallToActionView(nativeViewHolder.getCallToActionView());
            }
        }
        if (mViewBinder.isIconImageClickable) {
            nativeAdView.setIconView(nativeViewHolder.getIconImageView());
        }
        // Rating and store views are registered whatever the clickable flags, and may be null when
        // the layout lacks them.
        nativeAdView.setStarRatingView(nativeViewHolder.getRatingBar());
        nativeAdView.setStoreView(nativeViewHolder.getSocialContext());
        ImageView mainImageView = nativeViewHolder.getMainImageView();
        MediaView mediaView = nativeViewHolder.getMediaView();
        // Switching needs both views; if either is missing, visibility stays as it was. A video ad
        // registers the MediaView and hides the image with GONE; a non-video ad hides the
        // MediaView and shows the image.
        if (mainImageView != null && mediaView != null) {
            if (googleAppInstallNativeAd.isHasVideo()) {
                nativeAdView.setMediaView(mediaView);
                mediaView.setVisibility(View.VISIBLE);
                mainImageView.setVisibility(View.GONE);
            } else {
                mediaView.setVisibility(View.GONE);
                mainImageView.setVisibility(View.VISIBLE);
            }
        }

        // The main view is shown only after content, extras and asset registration are done.
        setViewVisibility(nativeViewHolder, View.VISIBLE);
    }

    @Override
    public boolean supports(BaseNativeAd nativeAd) {
        Preconditions.checkNotNull(nativeAd);
        // Any other ad type gives false; a null ad fails the precondition check instead.
        return nativeAd instanceof GoogleNative.GoogleAppInstallNativeAd;
    }

    /**
     * Replaces any earlier listener; passing null stops main image results from being forwarded.
     */
    public void setOnLoadAdImageListener(LoadAdImageListener listener) {
        mOnLoadAdImageListener = listener;
    }
}
