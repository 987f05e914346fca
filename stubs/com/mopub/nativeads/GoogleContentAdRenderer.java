package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.common.Preconditions;

/*
 * Stand-in for the MoPub SDK: the renderer for Google content native ads. With no ad server here,
 * that ad type is never delivered and has no stand-in, so this renderer supports no ad; it only
 * inflates the layout under ID_CONTENT_LAYOUT (a NativeContentAdView root).
 */
public class GoogleContentAdRenderer extends GoogleAdRenderer implements MoPubAdRenderer<BaseNativeAd> {

    public GoogleContentAdRenderer(ViewBinder viewBinder) {
        super(viewBinder);
    }

    @Override
    public View createAdView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(mViewBinder.extras.get(ID_CONTENT_LAYOUT), parent, false);
    }

    @Override
    public void renderAdView(View view, BaseNativeAd ad) {
    }

    @Override
    public boolean supports(BaseNativeAd nativeAd) {
        Preconditions.checkNotNull(nativeAd);
        return false;
    }
}
