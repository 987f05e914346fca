/*
 * Shared gateway to the app database and the content resolver. One instance, created on the first
 * getInstance from the application context, opens a writable database once and keeps it for the
 * process. update, delete, insert and queryTable catch exceptions and return 0, -1 or null
 * instead, while queryUri lets resolver exceptions through.
 */
package ringtone.maker.dao.audio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class DatabaseManager {

    private static volatile DatabaseManager instance;

    private SQLiteDatabase database;

    private SQLiteOpenHelper dbHelper;

    private Context context;

    /**
     * Opening the writable database is not inside a try, so a failure to open surfaces from the
     * first getInstance call.
     */
    private DatabaseManager(Context context) {
        this.context = context;
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Only the first caller's context matters; its application context is kept, so the singleton
     * holds no reference to an activity.
     */
    public static DatabaseManager getInstance(Context context) {
        if (null == instance) {
            synchronized (DatabaseManager.class) {
                if (null == instance) {
                    instance = new DatabaseManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        int rows = 0;
        try {
            rows = database.update(table, values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rows;
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        int rows = 0;
        try {
            rows = database.delete(table, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rows;
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        long rowId = -1;
        try {
            rowId = database.insert(table, nullColumnHack, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowId;
    }

    /**
     * Returns null only if the context has no resolver; otherwise whatever the resolver returns,
     * which may itself be null.
     */
    public Cursor queryUri(Uri uri, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        Cursor cr = null;
        ContentResolver resolver = context.getContentResolver();
        if (resolver != null) {
            cr = resolver.query(uri, projection, selection, selectionArgs, orderBy);
        }

        return cr;
    }

    /**
     * No grouping or having clause; a null projection returns all columns.
     */
    public Cursor queryTable(String table, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        Cursor cr = null;
        try {
            cr = database.query(table, projection, selection, selectionArgs, null, null, orderBy);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cr;
    }
}
