/*
 * Tracks app version history and store-version availability. checkVersionChange compares the
 * installed version code with one recorded in default SharedPreferences and keeps first-install,
 * previous and current codes plus what's-new flags. getStoreVersionInfo parses a JSON string from
 * remote config into a NewVersionInfo. checkForUpgrade uses that info to raise an update-dialog
 * flag. showUpgradeDialog reads that flag, which defaults to true, and passes the info to
 * UpgradeAppWithinActivity.
 */
package ringtone.maker.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import org.json.JSONObject;

import ringtone.maker.firebase.remoteconfig.RemoteConfigManager;
import ringtone.maker.firebase.upgrade.NewVersionInfo;
import ringtone.maker.firebase.upgrade.UpgradeAppWithinActivity;

public class VersionChecker {

    /**
     * Cuts from the first '{' to the last '}' inclusive, so "x{"a":1}y" gives "{"a":1}". Returns
     * an empty string for empty input or when either brace is missing. "}{" yields substring(1,
     * 1), which is also empty.
     */
    private static String extractJsonObject (String str) {
        String result = "";
        if (TextUtils.isEmpty(str)) {
            return result;
        }

        int max = Integer.MAX_VALUE;
        int first_index = str.indexOf("{");
        first_index = (max > first_index ? first_index : -1);

        int last_index = str.lastIndexOf("}");
        last_index = (max > last_index ? last_index : -1);

        if (first_index != -1 && last_index != -1) {
            result = str.substring(first_index, last_index + 1);
        }
        return result;
    }

    /**
     * Returns null when the config string is empty, has no braces, or lacks any of the three keys.
     * getInt and getString throw on a missing key, and the catch swallows it.
     */
    public static NewVersionInfo getStoreVersionInfo() {
        NewVersionInfo newVersionInfo = null;
        try {
            String str = RemoteConfigManager.getInstance().getRemoteConfig().getString("json_app_version_in_store");
            if (!TextUtils.isEmpty(str)) {
                str = extractJsonObject(str);
                if (!TextUtils.isEmpty(str)) {
                    JSONObject jsonObject = new JSONObject(str);
                    int versionCode = jsonObject.getInt("int_versioncode");
                    String versionName = jsonObject.getString("str_versionname");
                    String note = jsonObject.getString("str_whatsnew");

                    newVersionInfo = new NewVersionInfo();
                    newVersionInfo.setVersionCode(versionCode);
                    newVersionInfo.setVersionName(versionName);
                    newVersionInfo.setWhatsNew(note);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newVersionInfo;
    }

    /**
     * Three cases. No recorded code (-1) means first run, so all three codes are set to the
     * current one. A different code means an update, so the old code becomes previous and both
     * what's-new flags are set. The same code only fills first_launch_time once. E.g. stored 40,
     * installed 41: prev=40, current=41, both flags true.
     */
    public static void checkVersionChange(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        int curVersionCode = AppUtil.getVersionCode(c);
        int prevVersionCode = prefs.getInt("VersionChecker_current_version_code", -1);
        if (prevVersionCode == -1) {
            prefs.edit().putInt("VersionChecker_current_version_code", curVersionCode).apply();
            prefs.edit().putInt("VersionChecker_first_install_version_code", curVersionCode).apply();
            prefs.edit().putInt("VersionChecker_prev_version_code", curVersionCode).apply();
        } else if (curVersionCode != prevVersionCode) {
            prefs.edit().putInt("VersionChecker_prev_version_code", prevVersionCode).apply();
            prefs.edit().putInt("VersionChecker_current_version_code", curVersionCode).apply();
            prefs.edit().putBoolean("VersionChecker_show_whats_new", true).apply();
            prefs.edit().putBoolean("pref_show_update_summary", true).apply();
        }
        else {
            // Only reached on a launch with an unchanged version, so on the very first run and
            // right after an update getFirstLaunchTime still returns 0.
            long time = prefs.getLong("first_launch_time", 0);
            if (time == 0) {
                try {
                    // The time comes from firstInstallTime of this fixed package name, not from
                    // c's own package.
                    PackageInfo packageInfo = c.getPackageManager().getPackageInfo("mp3.cutter.ringtone.maker.mp3", 0);
                    time = packageInfo.firstInstallTime;
                    prefs.edit().putLong("first_launch_time", time).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean shouldShowWhatsNew(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("VersionChecker_show_whats_new", false);
    }

    public static long getFirstLaunchTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("first_launch_time", 0);
    }

    /**
     * True whenever remote config advertises a higher version code than the installed one. The
     * dialog flag is raised only the first time a given newer code is seen, because
     * int_prev_app_version_code keeps the highest code announced. E.g. installed 40, store 42,
     * stored 42: returns true and leaves the flag alone. With no remote info, newVerCode equals
     * the current code, so the result is false.
     */
    public static boolean checkForUpgrade(Context c) {
        boolean isUpgrade = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        try {
            NewVersionInfo newVersionInfo = getStoreVersionInfo();
            int curVerCode = AppUtil.getVersionCode(c);
            int newVerCode = newVersionInfo != null ? newVersionInfo.getVersionCode() : curVerCode;
            if (newVerCode > curVerCode) {
                // Defaults to the installed code, so the first announcement of any newer code
                // passes the next test.
                int prevAppVersionCode = prefs.getInt("int_prev_app_version_code", curVerCode);
                if (newVerCode > prevAppVersionCode) {
                    prefs.edit().putBoolean("pref_is_show_update_dialog", true).apply();
                    prefs.edit().putInt("int_prev_app_version_code", newVerCode).apply();
                }
                isUpgrade = true;
            }
        } catch (Exception e) {
            isUpgrade = false;
            e.printStackTrace();
        }

        return isUpgrade;
    }

    /**
     * The flag defaults to true, so the activity opens whenever store info parses, even if
     * checkForUpgrade never ran. Nothing here compares versions or clears the flag.
     */
    public static void showUpgradeDialog(Context c) {
        NewVersionInfo newVersionInfo = getStoreVersionInfo();
        boolean show = (boolean)SharedPrefs.getPref(c, "pref_is_show_update_dialog", true);
        if (show && newVersionInfo != null) {
            Intent intent = new Intent(c, UpgradeAppWithinActivity.class);
            // NEW_TASK is needed because c may not be an Activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("upgrade_info", newVersionInfo);
            c.startActivity(intent);
        }
    }
}
