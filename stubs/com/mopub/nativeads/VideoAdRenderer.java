package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.common.Preconditions;
import com.mopub.mobileads.MoPubView;

/*
 * Stand-in for the MoPub SDK: draws the project's VideoNative ad, handing it the MoPubView found at
 * the binder's main image id to load its banner into.
 */
public class VideoAdRenderer implements MoPubAdRenderer<VideoNative.VideoNativeAd> {
    private final ViewBinder mViewBinder;

    public VideoAdRenderer(ViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    @Override
    public View createAdView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(mViewBinder.layoutId, parent, false);
    }

    @Override
    public void renderAdView(View view, VideoNative.VideoNativeAd videoNativeAd) {
        View mediaView = view.findViewById(mViewBinder.mainImageId);
        if (mediaView instanceof MoPubView) {
            videoNativeAd.updateMediaView((MoPubView) mediaView, null);
        }
    }

    @Override
    public boolean supports(BaseNativeAd nativeAd) {
        Preconditions.checkNotNull(nativeAd);
        return nativeAd instanceof VideoNative.VideoNativeAd;
    }
}
