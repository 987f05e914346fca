/*
 * Lazily created singleton that wraps the content resolver for MediaStore audio lookups. query
 * passes its arguments straight to the resolver; findAudioByUri and findAudioByPath run a query,
 * turn the first row into an Audio with readAudio and close the cursor. Unlike AudioDao, readAudio
 * also reads the date columns and keeps the album name as the type.
 */
package ringtone.maker.dao.audio;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import ringtone.maker.dao.entity.Audio;
import ringtone.maker.util.AppUtil;

public class MediaStoreQuery {
    private static MediaStoreQuery instance = null;
    private Context context = null;

    private MediaStoreQuery(Context context) {
        this.context = context;
    }

    /**
     * Synchronized, so concurrent first calls create one instance; it keeps the application
     * context of the first caller.
     */
    public static synchronized MediaStoreQuery getInstance(Context context) {
        if (instance == null) {
            instance = new MediaStoreQuery(context.getApplicationContext());
        }

        return instance;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        Cursor cr = null;
        ContentResolver resolver = context.getContentResolver();
        if (resolver != null) {
            cr = resolver.query(uri, projection, selection, selectionArgs, orderBy);
        }

        return cr;
    }

    /**
     * Needs _ID, DATA, TITLE, SIZE, ALBUM, DURATION, DATE_ADDED and DATE_MODIFIED in the cursor,
     * else getColumnIndexOrThrow throws; the caller positions and closes the cursor.
     */
    public Audio readAudio(Cursor cursor) {
        Audio audio = new Audio();

        audio.audioId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
        audio.url = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        audio.name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        audio.size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
        audio.type = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
        audio.duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
        audio.dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED));
        audio.dateModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED));
        return audio;
    }

    public Audio findAudioByUri(Uri uri) {
        Audio audio = null;
        Cursor cursor = query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                audio = readAudio(cursor);
                cursor.close();
            } else {
                cursor.close();
            }
        }
        return audio;
    }

    /**
     * Searches only the external volume with an equality test: the path is passed through
     * AppUtil.toSqlLikePattern and placed between single quotes in the selection, with no
     * selection arguments. The first matching row is returned, or null.
     */
    public Audio findAudioByPath(String path) {
        Audio audio = null;

        Uri targetUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Audio.Media.DATA + "='" + AppUtil.toSqlLikePattern(path) + "'";

        Cursor cursor = query(targetUri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                audio = readAudio(cursor);
                cursor.close();
            } else {
                cursor.close();
            }
        }
        return audio;
    }

}
