package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.common.Preconditions;

/*
 * Stand-in for the MoPub SDK: the renderer for MoPub video native ads. With no ad server here, that ad
 * type (MoPub's video ad) is never delivered and has no stand-in, so this renderer supports no ad; it only
 * inflates the binder's layout.
 */
public class MoPubVideoNativeAdRenderer implements MoPubAdRenderer<BaseNativeAd> {
    private final MediaViewBinder mViewBinder;

    public MoPubVideoNativeAdRenderer(MediaViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    @Override
    public View createAdView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(mViewBinder.layoutId, parent, false);
    }

    /**
     * Empty body, so nothing is drawn; the real renderer fills the binder's views and media layout
     * from the video ad.
     */
    @Override
    public void renderAdView(View view, BaseNativeAd ad) {
    }

    @Override
    public boolean supports(BaseNativeAd nativeAd) {
        Preconditions.checkNotNull(nativeAd);
        return false;
    }
}
