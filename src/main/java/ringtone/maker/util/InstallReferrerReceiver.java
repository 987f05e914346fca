/*
 * Handles the install referrer broadcast: it logs an install event, URL-decodes the referrer
 * string, reads campaign parameters from it as a URI query, and logs them as the parameters of one
 * event together with a text dump of the same bundle. While parsing, parseReferrer also sorts the
 * install into one audience type, logs an event for it and stores a numeric code in the default
 * shared preferences. onReceive is the entry point, and the private helpers are reached only
 * through it.
 */
package ringtone.maker.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class InstallReferrerReceiver extends BroadcastReceiver {
    private Bundle parseReferrer(Context context, String referrer) throws UnsupportedEncodingException {
        referrer = URLDecoder.decode(referrer, "UTF-8");
        // Prefixing "?" turns a bare query such as "utm_source=a&utm_medium=b" into
        // "?utm_source=a&utm_medium=b", which Uri.parse reads as a query; a string that already
        // holds a "?" is parsed as it is.
        if (!referrer.contains("?")) {
            referrer = new StringBuilder("?").append(referrer).toString();
        }

        Uri uri = Uri.parse(referrer);
        Bundle bundle = new Bundle();
        String campaign = null;
        String source = null;
        String medium = null;
        String gclid = null;
        String campaignid = null;
        String campaigntype = null;
        // When the URI is not hierarchical every field stays null, so the early return below is
        // taken.
        if (uri.isHierarchical()) {

            // GA标准参数
            campaign = uri.getQueryParameter("utm_campaign");
            source = uri.getQueryParameter("utm_source");
            medium = uri.getQueryParameter("utm_medium");
            gclid = uri.getQueryParameter("gclid");
            campaignid = uri.getQueryParameter("campaignid");
            campaigntype = uri.getQueryParameter("campaigntype");
        }

        // campaigntype is not part of this test, so a referrer carrying only campaigntype yields
        // an empty bundle, and no audience event or preference is written.
        if (TextUtils.isEmpty(campaign)
                && TextUtils.isEmpty(source)
                && TextUtils.isEmpty(medium)
                && TextUtils.isEmpty(gclid)
                && TextUtils.isEmpty(campaignid)) {
            return bundle;
        }

        // GA标准参数
        if (!TextUtils.isEmpty(campaign)) {
            bundle.putString("utm_campaign", campaign);
        }

        if (!TextUtils.isEmpty(source)) {
            bundle.putString("utm_source", source);
        }

        if (!TextUtils.isEmpty(medium)) {
            bundle.putString("utm_medium", medium);
        }

        if (!TextUtils.isEmpty(gclid)) {
            bundle.putString("gclid", gclid);
        }

        if (!TextUtils.isEmpty(campaignid)) {
            bundle.putString("campaignid", campaignid);
        }

        if (!TextUtils.isEmpty(campaigntype)) {
            bundle.putString("campaigntype", campaigntype);
        }


        // GA标准参数以外
        String content = uri.getQueryParameter("utm_content");
        if (!TextUtils.isEmpty(content)) {
            bundle.putString("utm_content", content);
        }
        String term = uri.getQueryParameter("utm_term");
        if (!TextUtils.isEmpty(term)) {
            bundle.putString("utm_term", term);
        }
        String network = uri.getQueryParameter("network");
        if (!TextUtils.isEmpty(network)) {
            bundle.putString("network", network);
        }
        String aclid = uri.getQueryParameter("aclid");
        if (!TextUtils.isEmpty(aclid)) {
            bundle.putString("aclid", aclid);
        }
        String cp1 = uri.getQueryParameter("cp1");
        if (!TextUtils.isEmpty(cp1)) {
            bundle.putString("cp1", cp1);
        }
        String anid = uri.getQueryParameter("anid");
        if (!TextUtils.isEmpty(anid)) {
            bundle.putString("anid", anid);
        }


        // 统计安装用户类型
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Branches are tried in order and the first match wins; for example source "appcross" with
        // medium "recommend" stores 10002 even when campaignid and campaigntype are both set. Each
        // write replaces the earlier code under the same key.
        if (isGooglePlayOrganic(source, medium)) {

            AnalyticsUtil.logEvent(context, "AUDIENCE_GP_ORGANIC");

            pref.edit()
                    .putInt("com.install.referrer.audiences.type", 10001)
                    .apply();

        } else if (isAppCrossRecommend(source, medium)) {

            AnalyticsUtil.logEvent(context, "AUDIENCES_APPCROSS");

            pref.edit()
                    .putInt("com.install.referrer.audiences.type", 10002)
                    .apply();

        } else if (isAdwordsCampaign(campaignid, campaigntype)) {

            AnalyticsUtil.logEvent(context, "AUDIENCES_ADWORDS");

            pref.edit()
                    .putInt("com.install.referrer.audiences.type", 10003)
                    .apply();

        } else {

            // Any install that passed the early return but matched no rule above lands here and
            // stores 20000.
            AnalyticsUtil.logEvent(context, "AUDIENCES_THIRD_PART");

            pref.edit()
                    .putInt("com.install.referrer.audiences.type", 20000)
                    .apply();

        }

        return bundle;
    }

    /**
     * Produces text such as " Bundle{ utm_source => a; utm_medium => b; }Bundle", with keys in the
     * order of the bundle's key set; a null bundle gives null.
     */
    private static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        //打印出Bundle所有的键值对
        String string = " Bundle{";
        for (String key : bundle.keySet()) {
            string += " " + key + " => " + bundle.get(key) + ";";
        }
        string += " }Bundle";
        return string;
    }


    private boolean isGooglePlayOrganic(String source, String medium) {
        return TextUtils.equals(source, "google-play")
                && TextUtils.equals(medium, "organic");
    }

    /**
     * True only when both values are non-empty; their content is not checked.
     */
    private boolean isAdwordsCampaign(String campaignid, String campaigntype) {
        return !TextUtils.isEmpty(campaignid) && !TextUtils.isEmpty(campaigntype);
    }

    private boolean isAppCrossRecommend(String source, String medium) {
        return TextUtils.equals(source, "appcross") && TextUtils.equals(medium, "recommend");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logged for every broadcast, before any parsing.
        AnalyticsUtil.logEvent(context, "install_total");
        try {

            String referrer = intent.getStringExtra("referrer");
            // An empty or missing referrer logs the third-party audience event but, unlike
            // parseReferrer, stores no audience code.
            if (TextUtils.isEmpty(referrer)) {
                AnalyticsUtil.logEvent(context, "AUDIENCES_THIRD_PART");
                AnalyticsUtil.logEvent(context, "install_no_referrer");
                return;
            }

            Bundle bundle = parseReferrer(context, referrer);
            // The dump is built before the "bundle" key is added, so it lists only the parsed
            // parameters.
            bundle.putString("bundle", bundleToString(bundle));

            AnalyticsUtil.logEventWithParams(context, "install_with_referrer", bundle);
        } catch (Exception e) {
            // Any failure, such as URLDecoder rejecting a malformed "%" sequence, ends in this
            // single event, and the parsed parameters are not logged.
            AnalyticsUtil.logEvent(context, "install_parse_referrer_exception");
        }

    }
}
