/*
 * Decides whether ads are switched off on this device by walking an ordered chain of checks: a
 * stored purchase flag, an unlocker package, absence of the com.google.android.gms package, region
 * signals from the SIM, locale and network operator, and finally two stored flags about mainland
 * apps and IP. Each positive branch logs its own analytics event through AnalyticsUtil. The stored
 * flags are read from default SharedPreferences and are written by code outside this class, so
 * unlockAds only reflects what was already recorded. Package names in mainlandAppPackages are
 * mapped to display labels once, when the class loads.
 */
package ringtone.maker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AdRemovalUtil {

    private static final String[] appTurboPackages = new String[]{
        "com.appturbo.appturboCA2015",
        "com.appturbo.appoftheday2015",
        "com.appturbo.appofthenight"
    };
    /**
     * Order matters: the static block assigns labels by array index, so inserting or reordering
     * entries here shifts every label after it.
     */
    public static final String[] mainlandAppPackages = new String[]{
        "com.eg.android.AlipayGphone",
        "com.taobao.taobao",
        "com.tencent.mm",
        "com.tencent.mobileqq",
        "com.jingdong.app.mall",
        "com.sankuai.meituan",
        "me.ele",
        "com.baidu.searchbox",
        "com.sina.weibo",
        "com.dianping.v1",
        "com.zhihu.android"
    };
    /**
     * Public and mutable, filled once by the static initializer and keyed by the package names in
     * mainlandAppPackages.
     */
    public static Map<String, String> appDisplayNames = new HashMap<>();

    static{
        // The switch is index-based: an index past 10 matches no case, so a package appended to
        // the array gets no label unless a case is added too.
        for (int i = 0; i < mainlandAppPackages.length; i++) {
            switch (i) {
                case 0:
                    appDisplayNames.put(mainlandAppPackages[i], "Aplipay");
                    break;
                case 1:
                    appDisplayNames.put(mainlandAppPackages[i], "Taobao");
                    break;
                case 2:
                    appDisplayNames.put(mainlandAppPackages[i], "Wechat");
                    break;
                case 3:
                    appDisplayNames.put(mainlandAppPackages[i], "QQ");
                    break;
                case 4:
                    appDisplayNames.put(mainlandAppPackages[i], "JD");
                    break;
                case 5:
                    appDisplayNames.put(mainlandAppPackages[i], "Meituan");
                    break;
                case 6:
                    appDisplayNames.put(mainlandAppPackages[i], "Ele");
                    break;
                case 7:
                    appDisplayNames.put(mainlandAppPackages[i], "Baidu");
                    break;
                case 8:
                    appDisplayNames.put(mainlandAppPackages[i], "Weibo");
                    break;
                case 9:
                    appDisplayNames.put(mainlandAppPackages[i], "Dianping");
                    break;
                case 10:
                    appDisplayNames.put(mainlandAppPackages[i], "Zhihu");
                    break;
            }

        }
    }
    /**
     * Returns the default locale's language code, e.g. "en"; applyRegionalAdRemoval lower-cases it
     * before comparing.
     */
    public static String getLanguage2() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Returns true when ads should be removed, and the checks short-circuit in order, so only the
     * first matching reason is logged. A purchase logs an event and returns true. The unlocker
     * package returns true without an event, and a missing com.google.android.gms returns true
     * with one. Trace: no purchase, services present, SIM "us", language "en", operator "310260"
     * gives mcc "310", so the regional check fails and the stored mainland flags decide.
     */
    public static boolean unlockAds(Context context) {
        boolean hasPurchased = false;
        hasPurchased = isAdPurchased(context);
        if (hasPurchased) {
            AnalyticsUtil.logEvent(context, "remove_ad_purchase");
        } else {
            if (AppUtil.isPackageInstalled(context, "com.emojifamily.emoji.keyboard.tool.adunlocker")) {
                return true;
            }

            if (!isGmsInstalled(context)) {
                AnalyticsUtil.logEvent(context, "remove_ad_no_gms");
                return true;
            }

            // hasPurchased now holds the regional result; true here skips the mainland-flag checks
            // below.
            hasPurchased = applyRegionalAdRemoval(context);
            if (!hasPurchased) {
                boolean inMainland = false;
                inMainland = hasMainlandApp(context);
                if (inMainland) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // The set is optional: when it was never stored, the event is still logged,
                    // just without the cn_app_list parameter.
                    Set<String> mainlandAppSet = preferences.getStringSet("pref_has_mainland_app_list", null);
                    Bundle params = new Bundle();
                    if (mainlandAppSet != null) {
                        // Copied into an array because Bundle takes a String[], not a Set.
                        String[] array = new String[mainlandAppSet.size()];
                        mainlandAppSet.toArray(array);
                        params.putStringArray("cn_app_list", array);
                    }
                    AnalyticsUtil.logEventWithParams(context, "remove_ad_cn_app", params);
                } else {
                    // The IP flag is consulted only when the app flag is false, so at most one of
                    // the two events is logged.
                    inMainland = hasMainlandIp(context);
                    if (inMainland) {
                        AnalyticsUtil.logEvent(context, "remove_ad_cn_ip");
                    }
                }
                hasPurchased = inMainland;
            }
        }

        return hasPurchased;
    }

    /**
     * Returns the first three characters of the network operator string, its mobile country code,
     * e.g. "310260" gives "310". Returns null when the operator string is empty. Any exception is
     * swallowed and also gives null, including a missing telephony service or a string shorter
     * than three characters.
     */
    public static String getNetworkOperator2(Context context) {
        String mcc = null;
        try {
            String networkOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
            if (!TextUtils.isEmpty(networkOperator)) {
                mcc = networkOperator.substring(0, 3);
            }
        } catch (Exception e) {
        }

        return mcc;
    }

    /**
     * Null when the device has no telephony service; otherwise whatever the manager reports, which
     * can be empty without a SIM.
     */
    public static String getSimCountryIso(Context context) {
        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyManager != null) {
            return mTelephonyManager.getSimCountryIso();
        }

        return null;
    }

    /**
     * Any non-zero stored int counts as purchased; an absent key reads as 0, meaning not
     * purchased.
     */
    public static boolean isAdPurchased(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_messages_premium", 0) != 0;
    }

    // Logs which regional signal matched; reports whether one did
    private static boolean applyRegionalAdRemoval(Context context) {
        // Starts true so the logging branches need no assignment; only the final fallthrough
        // clears it.
        boolean matched = true;
        String simCountryIso = getSimCountryIso(context);
        // Tested in order SIM country, locale language, then network MCC, and the first match
        // wins. The null check must come first because getSimCountryIso returns null without
        // telephony.
        if (simCountryIso != null && simCountryIso.toLowerCase().equals("cn")) {
            AnalyticsUtil.logEvent(context, "remove_ad_cn_sim");
        } else if (getLanguage2().toLowerCase().equals("zh")) {
            AnalyticsUtil.logEvent(context, "remove_ad_cn_lang");
        } else {
            String mcc = getNetworkOperator2(context);
            // A null or empty mcc from getNetworkOperator2 fails here.
            if (!TextUtils.isEmpty(mcc) && "460".equals(mcc)) {
                AnalyticsUtil.logEvent(context, "remove_ad_cn_mcc");
            } else {
                matched = false;
            }
        }

        return matched;
    }

    /**
     * Defaults to false when the flag was never written.
     */
    private static boolean hasMainlandApp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_has_mainland_app", false);
    }

    private static boolean isGmsInstalled(Context context) {
        return AppUtil.isPackageInstalled(context, "com.google.android.gms");
    }

    /**
     * Defaults to false when the flag was never written.
     */
    private static boolean hasMainlandIp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_has_mainland_ip", false);
    }
}
