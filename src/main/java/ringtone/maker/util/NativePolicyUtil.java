/*
 * Picks a per-audience value from an ad-policy entity, based on an install-audience code stored as
 * an int in the default SharedPreferences. Code 10002 selects app, 10001 selects gp, 10003 selects
 * ad and 20000 selects thr. When the code is missing, 10001 is the default, and any other code
 * also falls back to gp. Both methods use this same mapping: one returns an int from a screen
 * entity, the other a boolean from a publisher entity.
 */
package ringtone.maker.util;

import android.content.Context;
import android.preference.PreferenceManager;

import ringtone.maker.entity.NativePolicyPublisherEntity;
import ringtone.maker.entity.NativePolicyScreenEntity;

public class NativePolicyUtil {

    public static int getPolicyValueForScreen(Context context, NativePolicyScreenEntity screenEntity) {
        int policy;
        switch (PreferenceManager.getDefaultSharedPreferences(context).getInt("com.install.referrer.audiences.type", 10001)) {
            case 10002:
                policy = screenEntity.app;
                break;
            case 10001:
                policy = screenEntity.gp;
                break;
            case 10003:
                policy = screenEntity.ad;
                break;
            case 20000:
                policy = screenEntity.thr;
                break;
            default:
                policy = screenEntity.gp;
                break;
        }
        return policy;
    }

    public static boolean getPolicyFlagForPublisher(Context context, NativePolicyPublisherEntity publisherEntity) {
        boolean policy;
        switch (PreferenceManager.getDefaultSharedPreferences(context).getInt("com.install.referrer.audiences.type", 10001)) {
            case 10002:
                policy = publisherEntity.app;
                break;
            case 10001:
                policy = publisherEntity.gp;
                break;
            case 10003:
                policy = publisherEntity.ad;
                break;
            case 20000:
                policy = publisherEntity.thr;
                break;
            default:
                policy = publisherEntity.gp;
                break;
        }
        return policy;
    }
}
