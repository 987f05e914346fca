/*
 * Shared base for renderers of Google native ads: it keeps the ViewBinder and a weak per-view
 * cache of GoogleNativeViewHolder objects, and defines the extras keys under which a binder
 * supplies optional view ids and layout ids. GoogleNativeViewHolder wraps a StaticNativeViewHolder
 * and adds the rating bar, social-context text, action text and MediaView that the Google ad
 * formats use. fromViewBinder builds a holder from an already inflated view and finds the
 * MediaView as the sibling right after the main image. The getters return the looked-up views, any
 * of which may be null.
 */
package com.mopub.nativeads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.formats.MediaView;
import com.mopub.common.logging.MoPubLog;

import java.util.WeakHashMap;

public class GoogleAdRenderer {
    // Optional extras
    public static final String ID_SOCIAL_CONTEXT = "social_context";

    // Constants
    public static final String ID_RATING = "rating";
    /**
     * Keys into ViewBinder.extras; each mapped integer is a view id in the inflated layout.
     */
    public static final String ID_PRICE = "price";
    public static final String ID_ACTION_VIEW = "action_view";

    /**
     * Layout ids for each ad format are read from extras under these keys; app-install rendering
     * inflates the one under ID_APP_INSTALL_LAYOUT instead of ViewBinder.layoutId.
     */
    public static final String ID_APP_INSTALL_LAYOUT = "app_install_layout_id";
    public static final String ID_CONTENT_LAYOUT = "content_layout_id";

    protected final ViewBinder mViewBinder;
    /**
     * Protected so subclasses share this per-renderer cache; an entry disappears once its view key
     * is garbage collected.
     */
    protected final WeakHashMap<View, GoogleAdRenderer.GoogleNativeViewHolder> mViewHolderMap;

    public GoogleAdRenderer(ViewBinder viewBinder) {
        mViewBinder = viewBinder;
        mViewHolderMap = new WeakHashMap<View, GoogleAdRenderer.GoogleNativeViewHolder>();
    }

    static class GoogleNativeViewHolder {
        private final StaticNativeViewHolder mStaticNativeViewHolder;
        private final RatingBar mRatingBar;
        private final TextView mSocialContext;
        private final TextView mActionView;
        private MediaView mMediaView;

        private GoogleNativeViewHolder(
                final StaticNativeViewHolder staticNativeViewHolder,
                final TextView socialContextView,
                final RatingBar ratingBar,
                final MediaView mediaView,
                final TextView actionView) {
            mStaticNativeViewHolder = staticNativeViewHolder;
            mSocialContext = socialContextView;
            mRatingBar = ratingBar;
            mMediaView = mediaView;
            mActionView = actionView;
        }

        /**
         * Looks up each view once per inflated view; any key missing from extras gives a null view
         * for that slot.
         */
        static GoogleNativeViewHolder fromViewBinder(final View view, final ViewBinder viewBinder) {
            GoogleNativeViewHolder nativeViewHolder;

            StaticNativeViewHolder staticNativeViewHolder = StaticNativeViewHolder.fromViewBinder(view, viewBinder);
            // Each cast is checked at runtime; if a bound id points at a view of another type, the
            // holder keeps none of the extra views.
            try {
                RatingBar ratingBar = (viewBinder.extras.get(ID_RATING) == null) ? null
                        : (RatingBar) view.findViewById(viewBinder.extras.get(ID_RATING));
                TextView socialContextView = (viewBinder.extras.get(ID_SOCIAL_CONTEXT) == null) ? null
                        : (TextView) view.findViewById(viewBinder.extras.get(ID_SOCIAL_CONTEXT));
                TextView actionView = (viewBinder.extras.get(ID_ACTION_VIEW) == null) ? null
                        : (TextView) view.findViewById(viewBinder.extras.get(ID_ACTION_VIEW));

                // The MediaView has no id of its own; it is found by position, as the child right
                // after the main image in the same parent, which is where
                // GoogleAppInstallAdRenderer.createAdView inserts it.
                MediaView mediaView = null;
                ImageView mainImageView = staticNativeViewHolder.mainImageView;
                if (mainImageView != null) {
                    ViewGroup imageViewParent = (ViewGroup) mainImageView.getParent();
                    int imageViewIndexInParent = imageViewParent.indexOfChild(mainImageView);
                    // getChildAt returns null past the last child and instanceof is false for
                    // null, so an image that is its parent's last child yields no MediaView.
                    View viewAfterImageView = imageViewParent.getChildAt(imageViewIndexInParent + 1);
                    if (viewAfterImageView instanceof MediaView) {
                        mediaView = (MediaView) viewAfterImageView;
                    }
                }

                nativeViewHolder = new GoogleAdRenderer.GoogleNativeViewHolder(staticNativeViewHolder, socialContextView, ratingBar, mediaView, actionView);
            } catch (final ClassCastException e) {
                MoPubLog.w("Could not cast from id in ViewBinder to expected View type", e);
                // The static holder is kept, so title, text, images and call to action still bind
                // when an extra view fails to cast.
                nativeViewHolder = new GoogleAdRenderer.GoogleNativeViewHolder(staticNativeViewHolder, null, null, null, null);
            }
            return nativeViewHolder;
        }

        /**
         * Distinct from getCallToActionView: this is the view bound under ID_ACTION_VIEW, and it
         * is null when that key is absent.
         */
        public TextView getActionView() {
            return mActionView;
        }

        public TextView getCallToActionView() {
            return mStaticNativeViewHolder.callToActionView;
        }

        public ImageView getIconImageView() {
            return mStaticNativeViewHolder.iconImageView;
        }

        public ImageView getMainImageView() {
            return mStaticNativeViewHolder.mainImageView;
        }

        public View getMainView() {
            return mStaticNativeViewHolder.mainView;
        }

        public MediaView getMediaView() {
            return mMediaView;
        }

        public ImageView getPrivacyInformationIconImageView() {
            return mStaticNativeViewHolder.privacyInformationIconImageView;
        }

        public RatingBar getRatingBar() {
            return mRatingBar;
        }

        public TextView getSocialContext() {
            return mSocialContext;
        }

        public TextView getTextView() {
            return mStaticNativeViewHolder.textView;
        }

        public TextView getTitleView() {
            return mStaticNativeViewHolder.titleView;
        }
    }
}
