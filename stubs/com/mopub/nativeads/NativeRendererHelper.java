/*
 * Images, the privacy icon's too, go through NativeImageHelper and so stay blank, though the icon
 * is still shown and tappable.
 */
package com.mopub.nativeads;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

/*
 * Stand-in for the MoPub SDK: fills the views of a native ad layout.
 */
public class NativeRendererHelper {

    public static void addTextView(TextView textView, String contents) {
        if (textView != null) {
            textView.setText(contents);
        }
    }

    /**
     * Shows the icon only when the ad gives one; a tap opens the click-through URL.
     */
    public static void addPrivacyInformationIcon(final ImageView imageView, String imageUrl, final String clickThroughUrl) {
        if (imageView == null) {
            return;
        }
        if (imageUrl == null) {
            imageView.setVisibility(View.INVISIBLE);
            return;
        }
        NativeImageHelper.loadImageView(imageUrl, imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(clickThroughUrl)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickThroughUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    imageView.getContext().startActivity(intent);
                }
            }
        });
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Puts each text or image extra of the ad into the view its binder names.
     */
    public static void updateExtras(View mainView, Map<String, Integer> extraViewIds, Map<String, Object> extras) {
        if (mainView == null) {
            return;
        }
        for (Map.Entry<String, Integer> entry : extraViewIds.entrySet()) {
            View view = mainView.findViewById(entry.getValue());
            Object content = extras.get(entry.getKey());
            if (view instanceof ImageView && content instanceof String) {
                NativeImageHelper.loadImageView((String) content, (ImageView) view);
            } else if (view instanceof TextView && content instanceof String) {
                addTextView((TextView) view, (String) content);
            }
        }
    }
}
