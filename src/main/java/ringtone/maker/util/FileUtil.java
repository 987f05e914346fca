/*
 * Keeps a table that maps audio file extensions to format ids and MIME types, built once in a
 * static initializer and looked up by a file's last extension. It also resolves the app's storage
 * folders. getSavePath reads the chosen root from SharedPrefs, falling back to a folder on
 * external storage, and getAudioDirectory, getRecordDirectory and getTempDirectory each add their
 * own subfolder and create it when it is missing. The rest formats byte counts, deletes files, and
 * renames an audio entry's MediaStore title.
 */
package ringtone.maker.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;

public class FileUtil {

    /**
     * Computed once when the class loads, whether or not storage is mounted; getDefaultSavePath
     * instead gives "" when external storage is not mounted.
     */
    public static final String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RingtoneMaker";

    static class MediaFormat {
        int id;
        String mimeType;

        MediaFormat(int id, String mimeType) {
            this.id = id;
            this.mimeType = mimeType;
        }
    }

    private static HashMap<String, MediaFormat> formatsByExtension = new HashMap<>();
    /**
     * When several extensions share a MIME type, the last one registered wins; for example,
     * "audio/mp4" ends up mapped to 8.
     */
    private static HashMap<String, Integer> formatIdsByMime = new HashMap<>();
    /**
     * Comma-joined extension keys, in HashMap iteration order rather than registration order.
     */
    public static String formatList = null;

    static {
        registerFormat("MP3", 1, "audio/mpeg");
        registerFormat("M4A", 2, "audio/mp4");
        registerFormat("AAC", 3, "audio/mp4");
        registerFormat("WAV", 4, "audio/x-wav");
        registerFormat("AMR", 5, "audio/amr");
        registerFormat("AWB", 6, "audio/amr-wb");
        registerFormat("3GPP", 7, "audio/mp4");
        registerFormat("3GP", 8, "audio/mp4");
        registerFormat("OGG", 12, "application/ogg");

        registerFormat("MID", 21, "audio/midi");
        registerFormat("XMF", 21, "audio/midi");
        registerFormat("RTTTL", 21, "audio/midi");
        registerFormat("SMF", 22, "audio/sp-midi");
        registerFormat("IMY", 23, "audio/imelody");

        // Comma-separated list of the registered extensions
        for (String s : formatsByExtension.keySet()) {
            if (formatList == null) {
                formatList = s;
            } else {
                formatList = formatList + "," + s;
            }
        }
    }

    /**
     * Uses base-1024 units with two decimals. For example, 1536 gives "1.50KB", 500 gives
     * "500.00B" and 0 gives "0B". The decimal separator follows the default locale.
     */
    public static String formatFileSize(long size) {
        String fileSize = "";
        DecimalFormat format = new DecimalFormat("#.00");
        if (size == 0) {
            fileSize = "0B";
        } else if (size < 1024) {
            fileSize = format.format((double) size) + "B";
        } else if (size >= 1024 && size < 1024 * 1024) {
            fileSize = format.format(size / 1024.0) + "KB";
        } else if (size >= 1024 * 1024 && size < 1024 * 1024 * 1024) {
            fileSize = format.format(size / (1024.0 * 1024)) + "MB";
        } else {
            fileSize = format.format(size / (1024.0 * 1024 * 1024)) + "GB";
        }
        return fileSize;
    }

    /**
     * Reads the saved root path and creates it if it is missing. An empty stored value, or an
     * empty default when storage is unmounted, gives null, which makes every directory helper
     * return null.
     */
    public static String getSavePath(Context context) {
        String savePath = (String) SharedPrefs.getPref(context.getApplicationContext(), "save_audio_file_path", FileUtil.getDefaultSavePath());
        if (TextUtils.isEmpty(savePath)) {
            savePath = null;
        } else {
            File file = new File(savePath);
            if(file!=null && !file.exists()){
                file.mkdirs();
            }
        }
        return savePath;
    }

    public static void deleteFile(File file) {
        try {
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills both lookup tables; an extension or MIME type registered again replaces the earlier
     * entry.
     */
    private static void registerFormat(String extension, int id, String mimeType) {
        formatsByExtension.put(extension, new MediaFormat(id, mimeType));
        formatIdsByMime.put(mimeType, new Integer(id));
    }

    public static boolean isExternalStorageMounted(){
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * Accepts ids 1 to 12 and 21 to 23; every id registered above falls in these ranges.
     */
    private static boolean isSupportedFormatId(int formatId) {
        return (formatId >= 1 && formatId <= 12)
                || (formatId >= 21 && formatId <= 23);
    }

    /**
     * Only changes the TITLE column of the MediaStore row with the given id; the file on disk is
     * left alone. Returns false for a null name or Uri, when no row is updated, or when the update
     * throws.
     */
    public static boolean renameAudioFile(Context context, String audioId, Uri uri, String newName) {
        boolean ret = true;
        if (newName != null && uri != null) {
            try {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Audio.Media.TITLE, newName);
                int rows = context.getContentResolver().update(uri, cv,
                        "_id=?", new String[]{audioId});
                if (rows <= 0) {
                    ret = false;
                }
            } catch (Exception ex) {
                ret = false;
                Log.e("AsyncHttpClient", "Fail to rename file," + ex.toString());
            }
        } else {
            Log.e("AsyncHttpClient", "Rename: null parameter");
            ret = false;
        }
        return ret;
    }

    /**
     * The argument must contain a dot: ".mp3" or "a.MP3" give true, but a bare "mp3" gives false.
     * Matching ignores case because the lookup upper-cases the extension.
     */
    public static boolean isSupportedExtension(String extension) {
        MediaFormat mf = findFormatByFileName(extension);
        return ((mf != null) && isSupportedFormatId(mf.id));
    }

    public static String getExternalStoragePath() {
        return isExternalStorageMounted() ? Environment.getExternalStorageDirectory().getAbsolutePath() : "";
    }


    /**
     * Adds a trailing separator if needed, then the "Audio" folder, which is created when it is
     * missing; returns null when there is no save path.
     */
    public static String getAudioDirectory(Context context) {
        String basePath = getSavePath(context);
        if (TextUtils.isEmpty(basePath)) {
            return null;
        }
        basePath = basePath.endsWith(File.separator) ? basePath : (basePath + File.separator);

        basePath += "Audio" + File.separator;

        File file = new File(basePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return basePath;
    }

    /**
     * The extension is returned with its dot: "a.mp3" gives ".mp3". A name with no dot gives "".
     */
    public static String getFileExtension(String filename) {
        return TextUtils.isEmpty(filename) || filename.lastIndexOf('.') < 0 ? "" : filename.substring(
                filename.lastIndexOf('.'), filename.length());

    }

    /**
     * Gives the external storage root plus "RingtoneMaker/", or "" when storage is not mounted.
     */
    private static String getDefaultSavePath(){
        String basePath = getExternalStoragePath();

        if (!TextUtils.isEmpty(basePath)) {
            basePath = basePath.endsWith(File.separator) ? basePath : (basePath + File.separator);
            basePath += "RingtoneMaker" + File.separator;
        }
        return basePath;
    }

    /**
     * Same pattern as getAudioDirectory, using a "Record" subfolder.
     */
    public static String getRecordDirectory(Context context) {
        String basePath = getSavePath(context);
        if (TextUtils.isEmpty(basePath)) {
            return null;
        }
        basePath = basePath.endsWith(File.separator) ? basePath : (basePath + File.separator);

        basePath += "Record" + File.separator;
        File file = new File(basePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return basePath;
    }

    /**
     * Takes the text after the last dot, upper-cases it, and looks it up; a name with no dot, or
     * an unknown extension, gives null.
     */
    private static MediaFormat findFormatByFileName(String fileName) {
        int lastDot = fileName.lastIndexOf(".");
        if (lastDot < 0) {
            return null;
        }
        return formatsByExtension.get(fileName.substring(lastDot + 1).toUpperCase());
    }

    /**
     * Same pattern, using a "temp" subfolder under the save path.
     */
    public static String getTempDirectory(Context context) {
        String basePath = getSavePath(context);
        if (TextUtils.isEmpty(basePath)) {
            return null;
        }
        basePath = basePath.endsWith(File.separator) ? basePath : (basePath + File.separator);

        basePath += "temp" + File.separator;
        File file = new File(basePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return basePath;
    }



}
