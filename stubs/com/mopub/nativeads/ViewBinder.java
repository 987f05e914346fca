package com.mopub.nativeads;

import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for the MoPub SDK: the layout and view ids a renderer fills, extra view ids by name,
 * and which views are handed to the ad as clickable.
 */
public class ViewBinder {
    final int layoutId;
    final int mainImageId;
    final int iconImageId;
    final int titleId;
    final int textId;
    final int callToActionId;
    final int privacyInformationIconImageId;
    final Map<String, Integer> extras;
    final boolean isMainImageClickable;
    final boolean isIconImageClickable;
    final boolean isTitleClickable;
    final boolean isTextClickable;
    final boolean isCtaClickable;

    private ViewBinder(Builder builder) {
        layoutId = builder.layoutId;
        mainImageId = builder.mainImageId;
        iconImageId = builder.iconImageId;
        titleId = builder.titleId;
        textId = builder.textId;
        callToActionId = builder.callToActionId;
        privacyInformationIconImageId = builder.privacyInformationIconImageId;
        extras = new HashMap<String, Integer>(builder.extras);
        isMainImageClickable = builder.isMainImageClickable;
        isIconImageClickable = builder.isIconImageClickable;
        isTitleClickable = builder.isTitleClickable;
        isTextClickable = builder.isTextClickable;
        isCtaClickable = builder.isCtaClickable;
    }

    public static final class Builder {
        private final int layoutId;
        private int mainImageId;
        private int iconImageId;
        private int titleId;
        private int textId;
        private int callToActionId;
        private int privacyInformationIconImageId;
        private final Map<String, Integer> extras = new HashMap<String, Integer>();
        private boolean isMainImageClickable;
        private boolean isIconImageClickable;
        private boolean isTitleClickable;
        private boolean isTextClickable;
        private boolean isCtaClickable;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public Builder mainImageId(int mainImageId) {
            this.mainImageId = mainImageId;
            return this;
        }

        public Builder iconImageId(int iconImageId) {
            this.iconImageId = iconImageId;
            return this;
        }

        public Builder titleId(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public Builder textId(int textId) {
            this.textId = textId;
            return this;
        }

        public Builder callToActionId(int callToActionId) {
            this.callToActionId = callToActionId;
            return this;
        }

        public Builder privacyInformationIconImageId(int privacyInformationIconImageId) {
            this.privacyInformationIconImageId = privacyInformationIconImageId;
            return this;
        }

        /**
         * The public builder also offers extras(Map) to set many ids at once; this stub has only
         * addExtra, one key at a time, where a repeated key keeps the last id.
         */
        public Builder addExtra(String key, int resId) {
            extras.put(key, resId);
            return this;
        }

        public Builder setMainImageClickable(boolean clickable) {
            isMainImageClickable = clickable;
            return this;
        }

        public Builder setIconImageClickable(boolean clickable) {
            isIconImageClickable = clickable;
            return this;
        }

        public Builder setTitleClickable(boolean clickable) {
            isTitleClickable = clickable;
            return this;
        }

        public Builder setTextClickable(boolean clickable) {
            isTextClickable = clickable;
            return this;
        }

        public Builder setCtaClickable(boolean clickable) {
            isCtaClickable = clickable;
            return this;
        }

        public ViewBinder build() {
            return new ViewBinder(this);
        }
    }
}
