package com.mopub.nativeads;

/*
 * Stand-in for the MoPub SDK's Google adapter: only the app-install ad type the project's renderer
 * draws. With no ad server here, none is ever delivered.
 */
public class GoogleNative {

    public static class GoogleAppInstallNativeAd extends StaticNativeAd {
        private final boolean hasVideo;

        GoogleAppInstallNativeAd(boolean hasVideo) {
            this.hasVideo = hasVideo;
        }

        public boolean isHasVideo() {
            return hasVideo;
        }
    }
}
