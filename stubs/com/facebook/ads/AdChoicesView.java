package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/*
 * Stand-in for the Facebook Audience Network SDK: the ad's privacy-choices badge, a plain view
 * here (no ad ever carries one, as there is no ad server).
 */
public class AdChoicesView extends LinearLayout {

    public AdChoicesView(Context context) {
        super(context);
    }

    public AdChoicesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
