/*
 * Subclasses assign the protected asset fields directly, as no setters are offered.
 */
package com.mopub.nativeads;

import android.view.View;

import com.mopub.common.Preconditions;

import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for the MoPub SDK: a native ad made of texts and image URLs, plus extras. No ad server
 * here, so none is ever delivered and its assets stay unset.
 */
public abstract class StaticNativeAd extends BaseNativeAd {
    private final Map<String, Object> extras = new HashMap<String, Object>();
    protected String title;
    protected String text;
    protected String callToAction;
    protected String mainImageUrl;
    protected String iconImageUrl;
    protected String privacyInformationIconImageUrl;
    protected String privacyInformationIconClickThroughUrl;
    protected Double starRating;

    public final String getTitle() {
        return title;
    }

    public final String getText() {
        return text;
    }

    public final String getCallToAction() {
        return callToAction;
    }

    public final String getMainImageUrl() {
        return mainImageUrl;
    }

    public final String getIconImageUrl() {
        return iconImageUrl;
    }

    public final String getPrivacyInformationIconImageUrl() {
        return privacyInformationIconImageUrl;
    }

    public final String getPrivacyInformationIconClickThroughUrl() {
        return privacyInformationIconClickThroughUrl;
    }

    public final Double getStarRating() {
        return starRating;
    }

    public final void addExtra(String key, Object value) {
        if (Preconditions.NoThrow.checkNotNull(key, "addExtra key is not allowed to be null")) {
            extras.put(key, value);
        }
    }

    public final Map<String, Object> getExtras() {
        return new HashMap<String, Object>(extras);
    }

    @Override
    public void prepare(View view) {
    }

    @Override
    public void clear(View view) {
    }

    @Override
    public void destroy() {
    }
}
