/*
 * Renders a Facebook static native ad into a layout described by a ViewBinder: createAdView
 * inflates the binder's layout, and renderAdView binds the ad's text, images and AdChoices view
 * into it. View lookups are cached per inflated view in a weak map, so a recycled view reuses its
 * holder, and an entry goes away once its view is no longer referenced elsewhere. After binding,
 * renderAdView collects the views the binder marks clickable and hands them to the ad under the
 * "clickable_views" extra. supports limits the renderer to FacebookStaticNativeAd instances.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.ads.AdChoicesView;
import com.mopub.common.Preconditions;
import com.mopub.common.VisibleForTesting;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * FacebookStaticNativeAdRenderer handles the rendering of native ads. To render ads, the
 * renderer needs to be registered with the MoPubNative instance that will make the request.
 */
public class FacebookStaticNativeAdRenderer implements MoPubAdRenderer<FacebookNative.FacebookStaticNativeAd> {
    public static final String TAG = "FacebookStaticNativeAdRenderer";
    /**
     * Maps each ad view to its view holder; WeakHashMap holds its keys weakly, so this cache does
     * not keep a discarded view alive.
     */
    @VisibleForTesting
    final WeakHashMap<View, StaticNativeViewHolder> mViewHolderMap;

    /**
     * Supplies the layout id, view ids, extras id map and clickable flags that createAdView and
     * renderAdView read.
     */
    private final ViewBinder mViewBinder;

    public FacebookStaticNativeAdRenderer(ViewBinder viewBinder) {
        mViewBinder = viewBinder;
        mViewHolderMap = new WeakHashMap<View, StaticNativeViewHolder>();
    }

    /**
     * Only the holder's main view is changed; with no main view the call does nothing.
     */
    private static void setViewVisibility(final StaticNativeViewHolder nativeViewHolder, int visibility) {
        if (nativeViewHolder.mainView != null) {
            nativeViewHolder.mainView.setVisibility(visibility);
        }
    }

    /**
     * Fills the holder's views from the ad and, when the layout has a privacy icon slot, replaces
     * that slot with the ad's AdChoices view.
     */
    private void update(final StaticNativeViewHolder nativeViewHolder, final StaticNativeAd staticNativeAd) {
        NativeRendererHelper.addTextView(nativeViewHolder.titleView, staticNativeAd.getTitle());
        NativeRendererHelper.addTextView(nativeViewHolder.textView, staticNativeAd.getText());
        NativeRendererHelper.addTextView(nativeViewHolder.callToActionView, staticNativeAd.getCallToAction());
        NativeImageHelper.loadImageView(staticNativeAd.getMainImageUrl(), nativeViewHolder.mainImageView);
        NativeImageHelper.loadImageView(staticNativeAd.getIconImageUrl(), nativeViewHolder.iconImageView);

        ImageView privacyInformationIconImageView = nativeViewHolder.privacyInformationIconImageView;
        if (privacyInformationIconImageView != null) {
            // The AdChoices view goes into the privacy icon's own parent and takes the icon's
            // layout params, so it fills the icon's position and size.
            ViewGroup parent = (ViewGroup) privacyInformationIconImageView.getParent();
            ViewGroup.LayoutParams params = privacyInformationIconImageView.getLayoutParams();
            AdChoicesView adChoicesView = ((FacebookNative.FacebookStaticNativeAd) staticNativeAd).getAdChoicesView();
            adChoicesView.setLayoutParams(params);
            // Android's addView throws IllegalStateException when the child already has a parent,
            // so rendering the same ad a second time ends in the catch and leaves the earlier
            // AdChoices view in place.
            try {
                parent.addView(adChoicesView);
            } catch (Exception e) {
                /**
                 * an existing adChoicesView is already added to parent.
                 */
            }
            // GONE rather than INVISIBLE, so the placeholder icon takes no space next to the
            // AdChoices view.
            privacyInformationIconImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public View createAdView(final Context context, final ViewGroup parent) {
        // attachToRoot is false, so parent only supplies layout params and the caller attaches the
        // returned view.
        return LayoutInflater.from(context).inflate(mViewBinder.layoutId, parent, false);
    }

    @Override
    public void renderAdView(final View view, final FacebookNative.FacebookStaticNativeAd facebookStaticNativeAd) {

        // The holder is built on the first render of a view and reused on every later render of
        // that view.
        StaticNativeViewHolder nativeViewHolder = mViewHolderMap.get(view);
        if (nativeViewHolder == null) {
            nativeViewHolder = StaticNativeViewHolder.fromViewBinder(view, mViewBinder);
            mViewHolderMap.put(view, nativeViewHolder);
        }

        update(nativeViewHolder, facebookStaticNativeAd);
        NativeRendererHelper.updateExtras(nativeViewHolder.mainView, mViewBinder.extras, facebookStaticNativeAd.getExtras());
        // The main view is made visible only after its content and extras have been set.
        setViewVisibility(nativeViewHolder, View.VISIBLE);

        // Clickable views are handed to the ad through the "clickable_views" extra.
        final ArrayList<View> clickableViews = new ArrayList<View>();
        // A view is added only when the binder flags it clickable and the layout has it; for
        // example, with title and CTA flagged but no CTA view in the layout, the list holds just
        // the title view.
        if (mViewBinder.isMainImageClickable && nativeViewHolder.mainImageView != null) {
            clickableViews.add(nativeViewHolder.mainImageView);
        }
        if (mViewBinder.isIconImageClickable && nativeViewHolder.iconImageView != null) {
            clickableViews.add(nativeViewHolder.iconImageView);
        }
        if (mViewBinder.isTitleClickable && nativeViewHolder.titleView != null) {
            clickableViews.add(nativeViewHolder.titleView);
        }
        if (mViewBinder.isTextClickable && nativeViewHolder.textView != null) {
            clickableViews.add(nativeViewHolder.textView);
        }
        if (mViewBinder.isCtaClickable && nativeViewHolder.callToActionView != null) {
            clickableViews.add(nativeViewHolder.callToActionView);
        }
        // A new list is built on each render, so it reflects the current binder flags and this
        // view's holder.
        facebookStaticNativeAd.addExtra("clickable_views", clickableViews);
    }

    @Override
    public boolean supports(BaseNativeAd nativeAd) {
        Preconditions.checkNotNull(nativeAd);
        // Any other ad type gives false; a null ad fails the precondition check instead.
        return nativeAd instanceof FacebookNative.FacebookStaticNativeAd;
    }
}
