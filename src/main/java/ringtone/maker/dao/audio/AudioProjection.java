/*
 * Defines the media store audio columns a query reads, as one array shared by both volumes.
 */
package ringtone.maker.dao.audio;

import android.provider.MediaStore;

/**
 * Media store columns read by AudioDao. Both volumes are read with one list of columns, since
 * their cursors are joined in one MergeCursor.
 */
public class AudioProjection {
    public static final String[] INTERNAL_COLUMNS = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC
    };

    /**
     * This is the same array object, not a copy, so changing an element of either list changes
     * both and keeps the two cursors' column order identical.
     */
    public static final String[] EXTERNAL_COLUMNS = INTERNAL_COLUMNS;
}
