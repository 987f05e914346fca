/*
 * Reads a list of recommended apps from a remote-config JSON string and picks the first one that
 * should be promoted on this device. getPushInfos parses the push_apps array. getShowPushInfo
 * skips this app's own package and any package that is installed now or was recorded as installed
 * earlier. isPackageInstalled answers that question, and when countInstall is false it also
 * records a positive answer in default SharedPreferences. The record is keyed by the package name
 * with dots replaced by underscores, which getShowPushInfo then checks.
 */
package ringtone.maker.util.recommend;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ringtone.maker.firebase.remoteconfig.RemoteConfigManager;
import ringtone.maker.util.SharedPrefs;

public class RecommendAppUtil {

    /**
     * Field names of the remote JSON; getPushInfos reads packagename, uri and icon_uri inside
     * push_apps.
     */
    private static String recommendAppsKey = "recommend_apps";
    private static String packageNameKey = "packagename";
    private static String uriKey = "uri";
    private static String titleKey = "title";
    private static String detailKey = "detail";
    private static String iconUrlKey = "icon_url";
    private static String pushAppsKey = "push_apps";
    private static String iconUriKey = "icon_uri";

    /**
     * Null if getPackageName throws; TextUtils.equals then treats it as unequal to any non-null
     * entry.
     */
    private static String getPackageName(Context context) {
        String packageName = null;
        try {
            packageName = context.getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return packageName;
    }

    /**
     * Expects an object like {"push_apps":[{"packagename":...,"uri":...,"icon_uri":...}]}. Returns
     * null when the string is empty, is not valid JSON or lacks push_apps, since getJSONArray
     * throws. The list is created before the loop, so an array element that is not an object stops
     * parsing there and returns the entries read so far.
     */
    public static List<RecommendAppInfo> getPushInfos() {
        List<RecommendAppInfo> pushInfos = null;
        try {
            String str = RemoteConfigManager.getInstance().getRemoteConfig().getString("json_recommend_apps_menu");
            Log.d("RecommendUtil", "pushInfos = " + str);
            if (!TextUtils.isEmpty(str)) {
                JSONObject jsonObject = new JSONObject(str);
                if (jsonObject != null) {
                    JSONArray jsonArray = jsonObject.getJSONArray(pushAppsKey);
                    if (jsonArray == null) {
                        return null;
                    }
                    pushInfos = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        // Entries with an empty package name or uri are dropped silently.
                        if (TextUtils.isEmpty(json.optString(packageNameKey)) ||
                                TextUtils.isEmpty(json.optString(uriKey)))
                        {
                            continue;
                        }

                        RecommendAppInfo info = new RecommendAppInfo();
                        info.packageName = json.getString(packageNameKey);
                        info.uri = json.getString(uriKey);
                        // optString gives an empty string, not null, when icon_uri is absent.
                        info.iconUri = json.optString(iconUriKey);
                        Log.d("RecommendUtil", "info = " + info.toString());
                        pushInfos.add(info);
                    }
                }
            }
        } catch (Exception e) {
            Log.d("RecommendUtil", "getPushInfos() " + e.toString());
        }

        return pushInfos;
    }

    /**
     * Returns a copy of the first eligible entry in remote order, or null. An entry is eligible
     * when it is not this app, is not installed now, and has no stored installed flag. With
     * countInstall false, each installed entry checked gets its flag set, and the flag is never
     * cleared here. Such an entry stays skipped even after it is uninstalled.
     */
    public static RecommendAppInfo getShowPushInfo(Context c, boolean countInstall) {
        List<RecommendAppInfo> list = getPushInfos();
        if (list != null && list.size() > 0) {
            for (RecommendAppInfo app : list) {
                if (TextUtils.equals(getPackageName(c), app.packageName)) {
                    Log.d("RecommendUtil", "is same package name");
                    continue;
                }

                // Same key format that isPackageInstalled writes, e.g. "com.a.b" becomes
                // "com_a_b".
                String isInstalledPrefKey = app.packageName.replaceAll("\\.", "_");
                boolean isInstalled = isPackageInstalled(c, app.packageName, countInstall);
                if (!isInstalled && !(boolean) SharedPrefs.getPref(c, isInstalledPrefKey, false)) {
                    RecommendAppInfo info = new RecommendAppInfo();
                    info.packageName = app.packageName;
                    info.uri = app.uri;
                    info.iconUri = app.iconUri;
                    Log.d("RecommendUtil", "getShowPushInfo() ---> " + info);
                    return info;
                }

                Log.d("RecommendUtil", "alearday installed");
            }
        }
        Log.d("RecommendUtil", "getShowPushInfo() ---> " + null);
        return null;
    }

    /**
     * Returns true for a null or empty package name, since installed starts true and the lookup is
     * skipped. Otherwise the lookup decides: an exception from getApplicationInfo, such as
     * NameNotFoundException, lands in the outer catch and gives false. GET_UNINSTALLED_PACKAGES
     * also matches apps removed with their data kept.
     */
    public static boolean isPackageInstalled(Context c, String packageName, boolean countInstall) {
        boolean installed = true;
        PackageManager pm = c.getPackageManager();
        if (!TextUtils.isEmpty(packageName)) {
            try {
                String installedName = pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES).packageName;
                if (TextUtils.isEmpty(installedName)) {
                    installed = false;
                } else if (!countInstall) {
                    // A failure to store the flag does not change the installed result
                    try {
                        SharedPrefs.putPref(c, packageName.replaceAll("\\.", "_"), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                installed = false;
                e.printStackTrace();
            }
        }

        return installed;
    }
}
