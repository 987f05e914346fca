/*
 * Shows nothing, unlike the Google Mobile Ads MediaView, which displays the ad's main image or
 * video.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/*
 * Stand-in for the Google Mobile Ads SDK: the video/media slot of a native ad, a plain
 * FrameLayout here (there is no ad server, so it never plays anything).
 */
public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
