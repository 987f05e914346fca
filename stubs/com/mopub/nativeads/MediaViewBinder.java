package com.mopub.nativeads;

/*
 * Stand-in for the MoPub SDK: the layout and view ids a video native ad renderer fills, and which
 * views are clickable.
 */
public class MediaViewBinder {
    final int layoutId;
    final int mediaLayoutId;
    final int iconImageId;
    final int titleId;
    final int textId;
    final int callToActionId;
    final int privacyInformationIconImageId;
    final boolean isMainImageClickable;
    final boolean isIconImageClickable;
    final boolean isTitleClickable;
    final boolean isTextClickable;
    final boolean isCtaClickable;

    private MediaViewBinder(Builder builder) {
        layoutId = builder.layoutId;
        mediaLayoutId = builder.mediaLayoutId;
        iconImageId = builder.iconImageId;
        titleId = builder.titleId;
        textId = builder.textId;
        callToActionId = builder.callToActionId;
        privacyInformationIconImageId = builder.privacyInformationIconImageId;
        isMainImageClickable = builder.isMainImageClickable;
        isIconImageClickable = builder.isIconImageClickable;
        isTitleClickable = builder.isTitleClickable;
        isTextClickable = builder.isTextClickable;
        isCtaClickable = builder.isCtaClickable;
    }

    /**
     * Unlike the public MoPub MediaViewBinder, this stub keeps no map of extra view ids, and its
     * builder has no addExtra, so extra asset views cannot be bound by name.
     */
    public static final class Builder {
        private final int layoutId;
        private int mediaLayoutId;
        private int iconImageId;
        private int titleId;
        private int textId;
        private int callToActionId;
        private int privacyInformationIconImageId;
        private boolean isMainImageClickable;
        private boolean isIconImageClickable;
        private boolean isTitleClickable;
        private boolean isTextClickable;
        private boolean isCtaClickable;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public Builder mediaLayoutId(int mediaLayoutId) {
            this.mediaLayoutId = mediaLayoutId;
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

        public MediaViewBinder build() {
            return new MediaViewBinder(this);
        }
    }
}
