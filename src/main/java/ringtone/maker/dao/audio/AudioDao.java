/*
 * Static data-access helpers for audio and contacts. Media library rows come from MediaStore
 * through the content resolver, filtered to known audio extensions and optionally to a title
 * substring passed in a Bundle under "filter"; the app's own records live in the Audio SQLite
 * table reached through DatabaseManager. Both sources are turned into Audio objects, and entries
 * whose file is not on disk are dropped from the list, or deleted from the app table. Contacts are
 * read from the phone data provider into Contact objects. Most failures are caught and printed, so
 * callers see null, false or an empty list instead of an exception.
 */
package ringtone.maker.dao.audio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ringtone.maker.dao.entity.Audio;
import ringtone.maker.dao.entity.Contact;
import ringtone.maker.modules.soundfile.AudioFormats;

public class AudioDao {

    /**
     * Builds one LIKE clause per extension joined by OR, then excludes the espeak scratch folder
     * and optionally adds a title match, adding arguments in placeholder order. For extensions mp3
     * and wav with filter "rock" the selection is "((((_DATA LIKE ?) OR (_DATA LIKE ?))) AND
     * (_DATA NOT LIKE ?) AND (TITLE LIKE ?))" with args "%.mp3", "%.wav", "%espeak-data/scratch%",
     * "%rock%". Rows are sorted by title_key; any exception yields null.
     */
    public static Cursor queryAudioFiles(Context context, Uri uri, String[] projection, Bundle extra) {

        Cursor cursor = null;

        DatabaseManager databaseManager = DatabaseManager.getInstance(context);

        ArrayList<String> args = new ArrayList<>();
        try {
            String selection = "(";
            for (String extension : AudioFormats.getExtensions()) {
                args.add("%." + extension);
                // The opening parenthesis makes the length 1, so a length above 1 means an earlier
                // clause exists and an OR is needed.
                if (selection.length() > 1) {
                    selection += " OR ";
                }
                selection += "(_DATA LIKE ?)";
            }

            selection = selection + ")";

            selection = "(" + selection + ")" + " AND (_DATA NOT LIKE ?)";
            args.add("%espeak-data/scratch%");

            String filter = null;
            if (extra != null) {
                filter = extra.getString("filter");
            }
            if (filter != null && (filter.length()>0)) {
                filter = "%" + filter + "%";
                selection = "(" + selection + " AND (TITLE LIKE ?))";
                args.add(filter);
            }

            cursor = databaseManager.queryUri(
                    uri,
                    projection,
                    selection,
                    args.toArray(new String[args.size()]),
                    "title_key");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Same selection as queryAudioFiles, but on the url and name columns of an app table, read
     * through SQLite with all columns and no sort order; returns null on failure.
     */
    public static Cursor queryAudioTable(Context context, String table, Bundle extra) {
        Cursor cursor = null;

        DatabaseManager databaseManager = DatabaseManager.getInstance(context);

        ArrayList<String> args = new ArrayList<>();
        try {
            String selection = "(";
            for (String extension : AudioFormats.getExtensions()) {
                args.add("%." + extension);
                if (selection.length() > 1) {
                    selection += " OR ";
                }
                selection += "(url LIKE ?)";
            }

            selection = selection + ")";

            selection = "(" + selection + ")" + " AND (url NOT LIKE ?)";
            args.add("%espeak-data/scratch%");

            String filter = null;
            if (extra != null) {
                filter = extra.getString("filter");
            }
            if (filter != null && (filter.length()>0)) {
                filter = "%" + filter + "%";
                selection = "(" + selection + " AND (name LIKE ?))";
                args.add(filter);
            }

            cursor = databaseManager.queryTable(
                    table,
                    null,
                    selection,
                    args.toArray(new String[args.size()]),
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    public static Uri contactsUri() {
        return hasContactsProvider() ? Uri.parse("content://com.android.contacts/contacts") : Contacts.People.CONTENT_URI;
    }

    /**
     * Appends itemId to the audio content URI that MediaStore picks for the given path,
     * internal or external. Returns null if that throws.
     */
    public static Uri buildContentUri(String path, String itemId) {
        Uri contentUri = null;

        try {
            Uri baseUri = MediaStore.Audio.Media.getContentUriForPath(path);
            String uriString = baseUri.toString() + "/" + itemId;
            contentUri = Uri.parse(uriString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return contentUri;
    }

    public static List<Audio> listMediaAudio(Context context, Bundle extra) {
        List<Audio> audioList = new ArrayList<>();

        Cursor internalCursor = queryAudioFiles(context, MediaStore.Audio.Media.INTERNAL_CONTENT_URI, AudioProjection.INTERNAL_COLUMNS, extra);
        Cursor externalCursor = queryAudioFiles(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AudioProjection.EXTERNAL_COLUMNS, extra);
        // Both queries are needed; if either returns null the other is closed and an empty list is
        // returned.
        if(internalCursor == null || externalCursor == null) {
            if (internalCursor != null) {
                internalCursor.close();
            }
            if (externalCursor != null) {
                externalCursor.close();
            }
            return audioList;
        }

        Cursor cursor = null;
        try {
            // MergeCursor walks all internal rows and then all external rows, so the list keeps
            // that order, each part in title order.
            cursor = new MergeCursor(new Cursor[]{internalCursor, externalCursor});
            if (cursor == null || cursor.getColumnCount() <= 0) {
                return audioList;
            }
            cursor.moveToFirst();
            // A row that throws while being read ends the loop, and the rows gathered so far are
            // still returned.
            while (!cursor.isAfterLast()) {
                Audio audio = readMediaAudio(context, cursor);
                if(!isFileMissing(audio)) {
                    audioList.add(audio);
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The merged cursor and both source cursors are all closed here.
            internalCursor.close();
            externalCursor.close();
            if(cursor != null)
                cursor.close();
        }
        return audioList;
    }

    /**
     * Besides the columns read here, the cursor must hold IS_RINGTONE and, depending on earlier
     * flags, IS_ALARM, IS_NOTIFICATION and IS_MUSIC for setAudioType, or getColumnIndexOrThrow
     * throws. The type first taken from the album column is always overwritten by setAudioType.
     */
    private static Audio readMediaAudio(Context context, Cursor cursor) {
        Audio audio = new Audio();
        audio.audioId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
        audio.url = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        audio.name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        audio.size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
        audio.type = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
        audio.duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
        setAudioType(context, cursor, audio);
        return audio;
    }

    /**
     * Queries the URI with all columns and builds an Audio from the first row; returns null when
     * there is no row or the query fails.
     */
    public static Audio findAudioByUri(Context context, Uri uri) {
        Audio audio = null;

        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    audio = readMediaAudio(context, cursor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return audio;
    }

    /**
     * Matches DATA with LIKE on the external volume only, so % or _ in the path act as wildcards
     * and several rows can match; the first in title order is used. Returns null on no match or
     * failure.
     */
    public static Audio findAudioByPath(Context context, String path) {
        Audio audio = null;

        Cursor cursor = null;
        try {
            Uri targetUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String selection = MediaStore.Audio.Media.DATA + " like ?";
            String[] selectionArgs = new String[] { path };
            String sortOrder = MediaStore.Audio.Media.TITLE + "_key";
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(targetUri, null, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    audio = readMediaAudio(context, cursor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return audio;
    }

    /**
     * Reads one row of the app's Audio table; the column names mirror those written by
     * insertAudio, and a missing column throws.
     */
    public static Audio readAudioRow(Cursor cursor) {
        Audio audio = new Audio();

        audio.audioId = cursor.getLong(cursor.getColumnIndexOrThrow("audio_id"));
        audio.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        audio.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        audio.type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
        audio.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        audio.size = cursor.getLong(cursor.getColumnIndexOrThrow("size"));
        audio.duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
        audio.dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow("date_added"));
        audio.dateModified = cursor.getLong(cursor.getColumnIndexOrThrow("date_modified"));
        audio.deleted = cursor.getInt(cursor.getColumnIndexOrThrow("is_delete"));
        audio.favorite = cursor.getInt(cursor.getColumnIndexOrThrow("favorite"));
        audio.field1 = cursor.getString(cursor.getColumnIndexOrThrow("field_1"));
        audio.field2 = cursor.getString(cursor.getColumnIndexOrThrow("field_2"));
        audio.field3 = cursor.getString(cursor.getColumnIndexOrThrow("field_3"));

        return audio;
    }

    /**
     * Flags are checked in fixed priority: ringtone, alarm, notification; anything else, music or
     * not, becomes "Music". A row with IS_RINGTONE 0, IS_ALARM 1 and IS_NOTIFICATION 1 is typed
     * "Alarm".
     */
    private static void setAudioType(Context context, Cursor cursor, Audio audio) {
        if(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) != 0) {
            audio.type = "Ringtone";
        } else if(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) != 0) {
            audio.type = "Alarm";
        } else if(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) != 0) {
            audio.type = "Notification";
        } else if(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC)) != 0) {
            audio.type = "Music";
        }else {
            audio.type = "Music";
        }
    }

    /**
     * Inserts only Audio instances; any other object, null included, returns false without
     * touching the database.
     */
    public static boolean saveAudio(Context context, Object object) {
        boolean success = false;
        if(object instanceof Audio) {
            success = insertAudio(context, (Audio)object);
        }
        return success;
    }

    /**
     * True only when at least one row changed; DatabaseManager reports 0 when the update throws,
     * so a failure also reads as false.
     */
    public static boolean updateRows(Context context, String table, ContentValues contentValues, String selection, String[] selectionArgs) {
        return DatabaseManager.getInstance(context).update(
                table,
                contentValues,
                selection,
                selectionArgs) > 0;


    }

    /**
     * Same result rule as updateRows, applied to deletes.
     */
    public static boolean deleteRows(Context context, String table, String selection, String[] selectionArgs) {

        return DatabaseManager.getInstance(context).delete(
                table,
                selection,
                selectionArgs) > 0;
    }

    /**
     * SQLite assigns _id, and the schema has no unique constraint, so inserting the same audio_id
     * twice stores two rows. DatabaseManager.insert returns -1 on failure, which becomes false
     * here.
     */
    public static boolean insertAudio(Context context, Audio audio) {
        ContentValues values = new ContentValues();
        values.put("audio_id", audio.audioId);
        values.put("url", audio.url);
        values.put("name", audio.name);
        values.put("type", audio.type);
        values.put("description", audio.description);
        values.put("size", audio.size);
        values.put("duration", audio.duration);
        values.put("date_added", audio.dateAdded);
        values.put("date_modified", audio.dateModified);
        values.put("is_delete", audio.deleted);
        values.put("favorite", audio.favorite);
        values.put("field_1", audio.field1);
        values.put("field_2", audio.field2);
        values.put("field_3", audio.field3);
        long rowId = -1;
        try {
            rowId = DatabaseManager.getInstance(context).insert("Audio", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rowId != -1;

    }

    /**
     * Starts as missing, so a null Audio, an empty url or an exception while checking all count as
     * missing; only an existing file gives false.
     */
    private static boolean isFileMissing(Audio inputAudio) {
        boolean isMissing = true;

        if (inputAudio != null) {
            try {
                if (!TextUtils.isEmpty(inputAudio.url)) {
                    File file = new File(inputAudio.url);
                    isMissing = !file.exists();
                }
            } catch (Exception e) {
            }
        }

        return isMissing;
    }

    /**
     * One Contact is built per phone row, so a person with two numbers appears twice, and rows
     * with an empty number are skipped. The label is always an empty string. The cursor is closed
     * on every path, including when it has no rows.
     */
    public static ArrayList<Contact> getContacts(Context context, String filter) {
        ArrayList<Contact> contacts = new ArrayList<>();

        Cursor cursor = queryContacts(context, filter);
        if (cursor != null && cursor.moveToFirst()) {
            try {
                do {
                    String contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME));
                    String photoUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
                    String customRingtone = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.CUSTOM_RINGTONE));
                    String number = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    if (!TextUtils.isEmpty(number)) {
                        Contact contact = new Contact();
                        contact.contactId = contactId;
                        contact.name = name;
                        contact.number = number;
                        contact.label = "";
                        contact.photoUri = photoUri;
                        contact.customRingtone = customRingtone;
                        contacts.add(contact);
                    }
                } while (cursor.moveToNext());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }

        return contacts;
    }


    /**
     * With no extra, every row is listed newest _id first; with an extra, queryAudioTable applies
     * the extension and name filter with no sort order.
     */
    public static List<Audio> listStoredAudio(Context context, Bundle extra) {
        List<Audio> audioList = new ArrayList<>();

        Cursor cursor = null;

        DatabaseManager databaseManager = DatabaseManager.getInstance(context);

        try {
            if (extra != null) {
                cursor = queryAudioTable(context, "Audio", extra);
            } else {
                cursor = databaseManager.queryTable(
                        "Audio",
                        null,
                        null,
                        null,
                        "_id DESC");
            }
            if (cursor == null || cursor.getColumnCount() <= 0) {
                return audioList;
            }
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Audio audio = readAudioRow(cursor);
                // rows whose file no longer exists are removed from the table
                if (isFileMissing(audio)) {
                    // The delete matches on audio_id, so every row sharing that audio_id is
                    // removed, not only the current one.
                    databaseManager.delete("Audio",
                            "audio_id=?",
                            new String[]{String.valueOf(audio.audioId)});
                } else {
                    audioList.add(audio);
                }

                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return audioList;
    }

    /**
     * The ContactsContract provider exists from API level 5 (Eclair) on.
     */
    private static boolean hasContactsProvider() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
    }

    /**
     * A non-empty filter matches display names containing it; results follow the provider's
     * primary sort key. Exceptions from this query are caught neither here nor in getContacts.
     */
    private static Cursor queryContacts(Context context, String filter) {
        String select = null;
        String[] selectionArgs = null;
        if (filter != null && filter.length() > 0) {
            select = "(" + ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME + " LIKE ?)";
            selectionArgs = new String[] { "%" + filter + "%" };
        }
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
                        ContactsContract.Contacts.CUSTOM_RINGTONE
                },
                select,
                selectionArgs,
                ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
        return cursor;
    }

}
