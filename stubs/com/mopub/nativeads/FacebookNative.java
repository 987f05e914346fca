package com.mopub.nativeads;

import com.facebook.ads.AdChoicesView;

/*
 * Stand-in for the MoPub SDK's Facebook adapter: only the static ad type the project's renderer
 * draws. With no ad server here, none is ever delivered.
 */
public class FacebookNative {

    public static class FacebookStaticNativeAd extends StaticNativeAd {
        private final AdChoicesView adChoicesView;

        FacebookStaticNativeAd(AdChoicesView adChoicesView) {
            this.adChoicesView = adChoicesView;
        }

        public AdChoicesView getAdChoicesView() {
            return adChoicesView;
        }
    }
}
