/*
 * Applies native ad policies to a MoPub native ad builder, looking them up by list name in maps
 * held on RingtoneMakerApplication. Both methods do nothing when the map has no entry for the
 * name, so the builder keeps its own settings.
 */
package ringtone.maker.firebase;

import android.content.Context;

import com.mopub.nativeads.MoPubNativeAd;

import ringtone.maker.RingtoneMakerApplication;
import ringtone.maker.entity.NativePolicyChannelEntity;
import ringtone.maker.entity.NativePolicyEntity;
import ringtone.maker.entity.NativePolicyPublisherEntity;
import ringtone.maker.util.NativePolicyUtil;

public class NativeAdPolicy {

    public static void excludeDemands(Context context, MoPubNativeAd.Builder builder, String listName){

        // Each publisher whose NativePolicyUtil flag is false has its demand class excluded from
        // the builder; publishers with a true flag stay eligible.
        NativePolicyChannelEntity npce = RingtoneMakerApplication.nativeChannelPolicies.get(listName);
        if (npce != null){
            for(NativePolicyPublisherEntity npe : npce.entities){
                boolean publisherFlag = NativePolicyUtil.getPolicyFlagForPublisher(context, npe);
                if(!publisherFlag){
                    // equal to publisherFlag == false
                    builder.addExcludeClass(npe.demand);
                }
            }
        }
    }

    public static void applyClickability(MoPubNativeAd.Builder builder, String listName){
        // Copies the four switches onto the builder, so a policy left at its defaults keeps every
        // part of the ad clickable.
        NativePolicyEntity npe = RingtoneMakerApplication.nativePolicies.get(listName);
        if(npe!=null){
            builder.titleClickable(npe.title_enable);
            builder.descClickable(npe.description_enable);
            builder.mainImageClickable(npe.main_image_enable);
            builder.iconClickable(npe.icon_image_enable);
        }
    }
}
