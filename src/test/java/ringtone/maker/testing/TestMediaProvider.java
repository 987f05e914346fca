/*
 * Serves the media store from one in-memory SQLite table per volume, registered under the media
 * authority; the first path segment of a URI names the table. addAudio seeds rows as the media
 * scanner would. query, insert, update and delete map URIs onto those tables, narrowing to one row
 * when the URI ends with an id. insert and update first add any column that the values name and
 * the table lacks, so writes of unlisted columns succeed.
 */
package ringtone.maker.testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * The device's media store, as a test registers it: content://media/{internal,external}/audio/media
 * over an in-memory SQLite table per volume. Columns the app writes that the table lacks are added.
 */
public class TestMediaProvider extends ContentProvider {

    private SQLiteDatabase db;

    public static TestMediaProvider register() {
        return Robolectric.setupContentProvider(TestMediaProvider.class, MediaStore.AUTHORITY);
    }

    /** Adds a row for an existing file, as the media scanner would, and returns its URI. */
    public static Uri addAudio(android.content.Context context, File file, String title, long durationMs) {
        // Targets the external volume's table.
        return addAudio(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file, title, durationMs);
    }

    /**
     * The same into the given volume, e.g. the one MediaStore.Audio.Media.getContentUriForPath names
     * for the file (under Robolectric, storage is not below /storage, so that is "internal").
     */
    public static Uri addAudio(android.content.Context context, Uri volume, File file, String title, long durationMs) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        // Here TITLE_KEY is just the lowercased title.
        values.put(MediaStore.Audio.Media.TITLE_KEY, title.toLowerCase());
        // File.length() is 0 for a missing file, so the row still goes in.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        // Returns the new row's URI, or null when this provider's insert fails.
        return context.getContentResolver().insert(volume, values);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String volume : new String[]{"internal", "external"}) {
            db.execSQL("CREATE TABLE " + volume + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " title TEXT, _size INTEGER, album TEXT, artist TEXT, duration INTEGER,"
                    + " is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                    + " is_notification INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0,"
                    + " mime_type TEXT, date_added INTEGER, _display_name TEXT, title_key TEXT, date_modified INTEGER)");
        }
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    private static String where(Uri uri, String selection) {
        // A volume URI has three segments (external, audio, media), and a fourth is the row id.
        // For example, .../media/7 with the selection is_music = 1 becomes (is_music = 1) AND _id
        // = 7.
        if (uri.getPathSegments().size() < 4) {
            return selection;
        }
        String byId = "_id = " + ContentUris.parseId(uri);
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    private void addMissingColumns(String table, ContentValues values) {
        for (String key : values.keySet()) {
            // A LIMIT 0 query returns no rows but still reports the column names. It runs once per
            // key, so a column added for one key is seen by the next.
            Cursor c = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
            boolean known = c.getColumnIndex(key) >= 0;
            c.close();
            if (!known) {
                // The added column has no declared type, so SQLite keeps values as written.
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + key);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        Cursor cursor = db.query(table(uri), projection, where(uri, selection), args, null, null, order);
        // Registers the cursor for change notifications on this URI through the resolver.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        addMissingColumns(table(uri), values);
        long id = db.insert(table(uri), null, values);
        // db.insert gives -1 on failure, which becomes null here.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        addMissingColumns(table(uri), values);
        return db.update(table(uri), values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
