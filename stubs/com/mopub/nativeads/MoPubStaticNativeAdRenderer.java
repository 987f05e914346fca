package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.common.Preconditions;

/*
 * Stand-in for the MoPub SDK: draws a static native ad into the binder's layout.
 */
public class MoPubStaticNativeAdRenderer implements MoPubAdRenderer<StaticNativeAd> {
    private final ViewBinder mViewBinder;

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    @Override
    public View createAdView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(mViewBinder.layoutId, parent, false);
    }

    @Override
    public void renderAdView(View view, StaticNativeAd staticNativeAd) {
        // This stub looks the views up again on every render, whereas the public renderer keeps
        // one holder per view in a weak map and reuses it.
        StaticNativeViewHolder holder = StaticNativeViewHolder.fromViewBinder(view, mViewBinder);
        NativeRendererHelper.addTextView(holder.titleView, staticNativeAd.getTitle());
        NativeRendererHelper.addTextView(holder.textView, staticNativeAd.getText());
        NativeRendererHelper.addTextView(holder.callToActionView, staticNativeAd.getCallToAction());
        NativeImageHelper.loadImageView(staticNativeAd.getMainImageUrl(), holder.mainImageView);
        NativeImageHelper.loadImageView(staticNativeAd.getIconImageUrl(), holder.iconImageView);
        NativeRendererHelper.addPrivacyInformationIcon(holder.privacyInformationIconImageView,
                staticNativeAd.getPrivacyInformationIconImageUrl(),
                staticNativeAd.getPrivacyInformationIconClickThroughUrl());
        NativeRendererHelper.updateExtras(holder.mainView, mViewBinder.extras, staticNativeAd.getExtras());
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean supports(BaseNativeAd nativeAd) {
        Preconditions.checkNotNull(nativeAd);
        return nativeAd instanceof StaticNativeAd;
    }
}
