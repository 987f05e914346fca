/*
 * The URL is never read, and onImageLoaded never fires.
 */
package com.mopub.nativeads;

import android.widget.ImageView;

/*
 * Stand-in for the MoPub SDK: puts an ad image into a view. This stand-in downloads nothing (there
 * is no ad server, so no image to fetch): the view is cleared and the load reported as failed.
 */
public class NativeImageHelper {

    public interface LoadImageListener {
        void onImageLoaded();

        void onImageFailedToLoad();
    }

    public static void loadImageView(String url, ImageView imageView) {
        loadImageView(url, imageView, null);
    }

    public static void loadImageView(String url, ImageView imageView, LoadImageListener listener) {
        if (imageView != null) {
            imageView.setImageDrawable(null);
        }
        if (listener != null) {
            listener.onImageFailedToLoad();
        }
    }
}
