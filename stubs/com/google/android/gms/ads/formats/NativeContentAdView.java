/*
 * Has no asset-view setters, unlike the Google Mobile Ads SDK's NativeContentAdView.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/*
 * Stand-in for the Google Mobile Ads SDK: the root view of a content native ad layout, a plain
 * FrameLayout here (layouts name it; there is no ad server).
 */
public class NativeContentAdView extends FrameLayout {

    public NativeContentAdView(Context context) {
        super(context);
    }

    public NativeContentAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
