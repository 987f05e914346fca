/*
 * Groups the permissions that the app requests together, one array for each feature, plus a list
 * of audio formats that holds only m4a.
 */
package ringtone.maker.modules;

import android.Manifest;

public class AppConstants {

    public static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static final String[] CONTACTS_PERMISSIONS = {Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS};

    public static final String[] RECORD_PERMISSIONS = {Manifest.permission.RECORD_AUDIO};

    public static final String[] SETTINGS_PERMISSIONS = {Manifest.permission.WRITE_SETTINGS};

    public static final String[] AUDIO_FORMATS = {"m4a"};
}
