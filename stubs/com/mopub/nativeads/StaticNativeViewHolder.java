package com.mopub.nativeads;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mopub.common.logging.MoPubLog;

/*
 * Stand-in for the MoPub SDK: the views of a native ad layout, looked up once from a ViewBinder.
 */
class StaticNativeViewHolder {
    View mainView;
    TextView titleView;
    TextView textView;
    TextView callToActionView;
    ImageView mainImageView;
    ImageView iconImageView;
    ImageView privacyInformationIconImageView;

    private StaticNativeViewHolder() {
    }

    /**
     * A view of the wrong type leaves every view but the main one null.
     */
    static StaticNativeViewHolder fromViewBinder(View view, ViewBinder viewBinder) {
        StaticNativeViewHolder holder = new StaticNativeViewHolder();
        holder.mainView = view;
        try {
            holder.titleView = view.findViewById(viewBinder.titleId);
            holder.textView = view.findViewById(viewBinder.textId);
            holder.callToActionView = view.findViewById(viewBinder.callToActionId);
            holder.mainImageView = view.findViewById(viewBinder.mainImageId);
            holder.iconImageView = view.findViewById(viewBinder.iconImageId);
            holder.privacyInformationIconImageView = view.findViewById(viewBinder.privacyInformationIconImageId);
        } catch (ClassCastException e) {
            MoPubLog.w("Could not cast from id in ViewBinder to expected View type", e);
            holder = new StaticNativeViewHolder();
            holder.mainView = view;
        }
        return holder;
    }
}
