/*
 * Assembles a MoPubNative loader from chained settings and registers one ad renderer for each view
 * layout the caller supplied. The setter methods only store values or fill
 * ViewBinder/MediaViewBinder builders; nothing is created until one of the two build methods runs.
 * Both build methods need a static layout, an ad id, a listener and a context, and return null if
 * any is missing. The clickable flags are copied into a layout builder at the moment its renderer
 * method is called, so they must be set before that call. build() only constructs the loader,
 * while build(Context) also starts a request for a fixed set of assets.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoPubNativeAd {
    public static class Builder {
        /**
         * Held weakly so the builder does not keep the context alive; build() returns null once it
         * has been collected.
         */
        WeakReference<Context> mContext;
        MoPubNative.MoPubNativeNetworkListener listener;
        String adId;
        ViewBinder.Builder fanStaticBuilder;
        ViewBinder.Builder fanBuilder;
        ViewBinder.Builder googleBuilder;
        MediaViewBinder.Builder mediaBuilder;
        /**
         * Shared extras map; build adds the exclude list to it, so the entry stays in the map
         * across later builds.
         */
        Map<String, Object> mLocalExtras = new HashMap<>();
        /**
         * Passed straight to the MoPubNative constructor by both build methods.
         */
        boolean isCache = true;
        /**
         * Default for the main image, icon, title and text clickable settings; read only when a
         * renderer method copies it into its layout builder.
         */
        boolean mainImageClickable = true;
        boolean iconClickable = true;
        boolean titleClickable = true;
        boolean descClickable = true;
        ViewBinder.Builder staticBuilder;
        ViewBinder.Builder flurryStaticBuilder;
        ViewBinder.Builder videoBannerBuilder;
        /**
         * Class names collected by addExcludeClass and sent to the loader under the
         * "exclude_demand_class" local extra.
         */
        List<String> excludeList = new ArrayList<>();

        public void addExcludeClass(String cls) {
            excludeList.add(cls);
        }

        /**
         * Returns null unless staticRenderer, withActivity, a non-empty withAdId and
         * networkListener have all been set, or when the weak context is gone. It does not start a
         * request; the caller must start one on the returned loader.
         */
        public MoPubNative build() {
            MoPubNative result = null;
            if (staticBuilder != null && mContext != null && !TextUtils.isEmpty(adId) && listener != null) {
                Context context = mContext.get();
                if (context == null) {
                    return null;
                }
                result = new MoPubNative(context, adId, listener, isCache);


                // The exclude list goes in only when non-empty, so an empty list adds no extra.
                if (excludeList.size() > 0) {
                    mLocalExtras.put("exclude_demand_class", excludeList);
                }


                // Extras are only handed over when at least one is present.
                if (mLocalExtras != null && mLocalExtras.size() > 0) {
                    result.setLocalExtras(mLocalExtras);
                }
                // Optional renderers are registered first, each only if its layout method was
                // called; the static renderer is always registered last.
                if (fanStaticBuilder != null) {
                    result.registerAdRenderer(
                            new FacebookStaticNativeAdRenderer(
                                    fanStaticBuilder.build()));
                }
                if (fanBuilder != null) {
                    result.registerAdRenderer(
                            new FacebookAdRenderer(
                                    fanBuilder.build()));
                }
                // One Google layout builder yields two binders, one for each of the two Google
                // renderers, both built from the same settings.
                if (googleBuilder != null) {
                    result.registerAdRenderer(
                            new GoogleAppInstallAdRenderer(
                                    googleBuilder.build()));

                    result.registerAdRenderer(
                            new GoogleContentAdRenderer(
                                    googleBuilder.build()));
                }
                if (mediaBuilder != null) {
                    result.registerAdRenderer(
                            new MoPubVideoNativeAdRenderer(
                                    mediaBuilder.build()));
                }
                if (videoBannerBuilder != null) {
                    result.registerAdRenderer(
                            new VideoAdRenderer(
                                    videoBannerBuilder.build()));
                }
                result.registerAdRenderer(
                        new MoPubStaticNativeAdRenderer(
                                staticBuilder.build()));

            }
            return result;
        }

        /**
         * Same checks and renderer registration as build(), but takes a strong context reference
         * and immediately requests an ad. It returns null without requesting when staticRenderer,
         * a non-empty ad id, the listener or the context is missing.
         */
        public MoPubNative build(Context context) {
            MoPubNative result = null;
            if (staticBuilder != null && context != null && !TextUtils.isEmpty(adId) && listener != null) {
                // Asset set sent with the request: call to action, title, text, icon, main image
                // and star rating.
                final EnumSet<RequestParameters.NativeAdAsset> desiredAssetsStar = EnumSet.of(
                        RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
                        RequestParameters.NativeAdAsset.TITLE,
                        RequestParameters.NativeAdAsset.TEXT,
                        RequestParameters.NativeAdAsset.ICON_IMAGE,
                        RequestParameters.NativeAdAsset.MAIN_IMAGE,
                        RequestParameters.NativeAdAsset.STAR_RATING);

                result = new MoPubNative(context, adId, listener, isCache);
                if (excludeList.size() > 0) {
                    mLocalExtras.put("exclude_demand_class", excludeList);
                }
                if (mLocalExtras != null && mLocalExtras.size() > 0) {
                    result.setLocalExtras(mLocalExtras);
                }
                if (fanStaticBuilder != null) {
                    result.registerAdRenderer(
                            new FacebookStaticNativeAdRenderer(
                                    fanStaticBuilder.build()));
                }
                if (fanBuilder != null) {
                    result.registerAdRenderer(
                            new FacebookAdRenderer(
                                    fanBuilder.build()));
                }
                if (googleBuilder != null) {
                    result.registerAdRenderer(
                            new GoogleAppInstallAdRenderer(
                                    googleBuilder.build()));

                    result.registerAdRenderer(
                            new GoogleContentAdRenderer(
                                    googleBuilder.build()));
                }
                if (mediaBuilder != null) {
                    result.registerAdRenderer(
                            new MoPubVideoNativeAdRenderer(
                                    mediaBuilder.build()));
                }

                if (videoBannerBuilder != null) {
                    result.registerAdRenderer(
                            new VideoAdRenderer(
                                    videoBannerBuilder.build()));
                }
                result.registerAdRenderer(
                        new MoPubStaticNativeAdRenderer(
                                staticBuilder.build()));
                final RequestParameters requestParameters = new RequestParameters.Builder()
                        .desiredAssets(desiredAssetsStar)
                        .build();

                // The request goes out only after all renderers are registered.
                result.makeRequest(requestParameters);

            }
            return result;
        }

        public Builder descClickable(boolean descClickable) {
            this.descClickable = descClickable;
            return this;
        }

        /**
         * Replaces any earlier media layout; the call to action is always clickable, the other
         * parts take the current flag values. For example, calling titleClickable(false) after
         * this method leaves the title clickable in this layout.
         */
        public Builder fanMediaRenderer(int layoutId, int mainImageId, int iconImageId, int titleId, int textId, int callToActionId, int privacyInformationIconImageId) {
            fanBuilder = new ViewBinder.Builder(layoutId);
            fanBuilder.mainImageId(mainImageId);
            fanBuilder.iconImageId(iconImageId);
            fanBuilder.titleId(titleId);
            fanBuilder.textId(textId);
            fanBuilder.callToActionId(callToActionId);
            fanBuilder.privacyInformationIconImageId(privacyInformationIconImageId);
            fanBuilder.setCtaClickable(true);
            fanBuilder.setMainImageClickable(mainImageClickable);
            fanBuilder.setTitleClickable(titleClickable);
            fanBuilder.setTextClickable(descClickable);
            fanBuilder.setIconImageClickable(iconClickable);
            return this;
        }

        public Builder fanStaticRenderer(int layoutId, int mainImageId, int iconImageId, int titleId, int textId, int callToActionId, int privacyInformationIconImageId) {
            fanStaticBuilder = new ViewBinder.Builder(layoutId);
            fanStaticBuilder.mainImageId(mainImageId);
            fanStaticBuilder.iconImageId(iconImageId);
            fanStaticBuilder.titleId(titleId);
            fanStaticBuilder.textId(textId);
            fanStaticBuilder.callToActionId(callToActionId);
            fanStaticBuilder.privacyInformationIconImageId(privacyInformationIconImageId);
            fanStaticBuilder.setCtaClickable(true);
            fanStaticBuilder.setMainImageClickable(mainImageClickable);
            fanStaticBuilder.setTitleClickable(titleClickable);
            fanStaticBuilder.setTextClickable(descClickable);
            fanStaticBuilder.setIconImageClickable(iconClickable);
            return this;
        }

        /**
         * Sets only view ids; no clickable flags are copied into this builder.
         */
        public Builder flurryStaticRenderer(int layoutId, int mainImageId, int iconImageId, int titleId, int textId, int callToActionId, int privacyInformationIconImageId) {
            flurryStaticBuilder = new ViewBinder.Builder(layoutId);
            flurryStaticBuilder.mainImageId(mainImageId);
            flurryStaticBuilder.iconImageId(iconImageId);
            flurryStaticBuilder.titleId(titleId);
            flurryStaticBuilder.textId(textId);
            flurryStaticBuilder.callToActionId(callToActionId);
            flurryStaticBuilder.privacyInformationIconImageId(privacyInformationIconImageId);
            return this;
        }

        /**
         * The binder's main layout is the app-install layout; the content layout, rating and
         * social context ids travel as named extras on the same binder.
         */
        public Builder googleRenderer(int appInstallLayoutId, int contentLayoutId, int mainImageId, int iconImageId, int titleId, int textId, int callToActionId, int ratingId, int socialContextId) {
            googleBuilder = new ViewBinder.Builder(appInstallLayoutId);
            googleBuilder.mainImageId(mainImageId);
            googleBuilder.iconImageId(iconImageId);
            googleBuilder.titleId(titleId);
            googleBuilder.textId(textId);
            googleBuilder.callToActionId(callToActionId);
            googleBuilder.addExtra("app_install_layout_id", appInstallLayoutId);
            googleBuilder.addExtra("content_layout_id", contentLayoutId);
            googleBuilder.addExtra("rating", ratingId);
            googleBuilder.addExtra("social_context", socialContextId);
            googleBuilder.setCtaClickable(true);
            googleBuilder.setMainImageClickable(mainImageClickable);
            googleBuilder.setTitleClickable(titleClickable);
            googleBuilder.setTextClickable(descClickable);
            googleBuilder.setIconImageClickable(iconClickable);
            return this;
        }

        public Builder iconClickable(boolean iconClickable) {
            this.iconClickable = iconClickable;
            return this;
        }

        public Builder mainImageClickable(boolean mainImageClickable) {
            this.mainImageClickable = mainImageClickable;
            return this;
        }

        /**
         * Uses a media layout id in place of a main image id; the clickable flags are copied as in
         * the other layout methods.
         */
        public Builder mediaRenderer(int layoutId, int mediaLayoutId, int iconImageId, int titleId, int textId, int callToActionId, int privacyInformationIconImageId) {
            mediaBuilder = new MediaViewBinder.Builder(layoutId);
            mediaBuilder.mediaLayoutId(mediaLayoutId);
            mediaBuilder.iconImageId(iconImageId);
            mediaBuilder.titleId(titleId);
            mediaBuilder.textId(textId);
            mediaBuilder.callToActionId(callToActionId);
            mediaBuilder.privacyInformationIconImageId(privacyInformationIconImageId);
            mediaBuilder.setCtaClickable(true);
            mediaBuilder.setMainImageClickable(mainImageClickable);
            mediaBuilder.setTitleClickable(titleClickable);
            mediaBuilder.setTextClickable(descClickable);
            mediaBuilder.setIconImageClickable(iconClickable);
            return this;
        }


        public Builder networkListener(MoPubNative.MoPubNativeNetworkListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This layout is required by both build methods; without it they return null.
         */
        public Builder staticRenderer(int layoutId, int mainImageId, int iconImageId, int titleId, int textId, int callToActionId, int privacyInformationIconImageId) {
            staticBuilder = new ViewBinder.Builder(layoutId);
            staticBuilder.mainImageId(mainImageId);
            staticBuilder.iconImageId(iconImageId);
            staticBuilder.titleId(titleId);
            staticBuilder.textId(textId);
            staticBuilder.callToActionId(callToActionId);
            staticBuilder.privacyInformationIconImageId(privacyInformationIconImageId);
            staticBuilder.setCtaClickable(true);
            staticBuilder.setMainImageClickable(mainImageClickable);
            staticBuilder.setTitleClickable(titleClickable);
            staticBuilder.setTextClickable(descClickable);
            staticBuilder.setIconImageClickable(iconClickable);
            return this;
        }

        public Builder titleClickable(boolean titleClickable) {
            this.titleClickable = titleClickable;
            return this;
        }

        /**
         * Sets only a layout and main image id, with no clickable flags.
         */
        public Builder videoBannerRenderer(int layoutId, int mainImageId) {
            videoBannerBuilder = new ViewBinder.Builder(layoutId);
            videoBannerBuilder.mainImageId(mainImageId);
            return this;
        }

        /**
         * Only a weak reference is kept; build() needs the context to still be reachable when it
         * runs.
         */
        public Builder withActivity(Context context) {
            mContext = new WeakReference<>(context);
            return this;
        }

        public Builder withAdId(String id) {
            this.adId = id;
            return this;
        }

        /**
         * Keys given here share the map with the exclude list entry, which build overwrites.
         */
        public Builder withExtra(String key, Object value) {
            mLocalExtras.put(key, value);
            return this;
        }

        public Builder withIsCache(boolean cache) {
            isCache = cache;
            return this;
        }
    }
}
