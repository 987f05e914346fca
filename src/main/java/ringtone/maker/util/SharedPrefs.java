/*
 * Thin wrappers over the default SharedPreferences that choose the typed put or get call from the
 * runtime class of the value argument. Writes go through apply, so they return before the change
 * is written to disk.
 */
package ringtone.maker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPrefs {

    public static void removePref(Context context, String pref) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(pref).apply();
    }

    /**
     * Values of any other type, e.g. a Double, are stored as their toString text. A null val fails
     * every instanceof test and reaches val.toString(), which throws NullPointerException.
     */
    public static void putPref(Context context, String pref, Object val) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (val instanceof String) {
            editor.putString(pref, (String) val);
        } else if (val instanceof Integer) {
            editor.putInt(pref, (int) val);
        } else if (val instanceof Boolean) {
            editor.putBoolean(pref, (boolean) val);
        } else if (val instanceof Float) {
            editor.putFloat(pref, (float) val);
        } else if (val instanceof Long) {
            editor.putLong(pref, (long) val);
        } else {
            editor.putString(pref, val.toString());
        }
        editor.apply();
    }

    /**
     * The default's type picks the getter, so callers cast the result back to it, as
     * VersionChecker does with (boolean). A default of any other type, or null, returns null
     * without reading. A stored value of a different type makes the typed getter throw
     * ClassCastException.
     */
    public static Object getPref(Context context, String pref, Object val) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (val instanceof String) {
            return prefs.getString(pref, (String) val);
        } else if (val instanceof Integer) {
            return prefs.getInt(pref, (int) val);
        } else if (val instanceof Boolean) {
            return prefs.getBoolean(pref, (boolean) val);
        } else if (val instanceof Float) {
            return prefs.getFloat(pref, (float) val);
        } else if (val instanceof Long) {
            return prefs.getLong(pref, (long) val);
        }
        return null;
    }
}
