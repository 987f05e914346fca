/*
 * SQLiteOpenHelper for the RingtoneDB database at schema version 1, handed out as a lazily created
 * shared instance; onCreate defines the single Audio table, whose columns AudioDao reads and
 * writes by name.
 */
package ringtone.maker.dao.audio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private static volatile DatabaseHelper instance;

    public DatabaseHelper(Context context) {
        super(context, "RingtoneDB", null, 1);
    }

    /**
     * Double-checked locking on the volatile field creates one instance; the context from the
     * first call is the one kept.
     */
    protected static DatabaseHelper getInstance(Context context) {
        if (null == instance) {
            synchronized (DatabaseHelper.class) {
                if (null == instance) {
                    instance = new DatabaseHelper(context);
                }
            }
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Audio (_id INTEGER PRIMARY KEY AUTOINCREMENT,audio_id TEXT,url TEXT,name TEXT,type TEXT,description TEXT,size INTEGER,duration INTEGER,date_added INTEGER,date_modified INTEGER,is_delete INTEGER,favorite INTEGER,field_1 TEXT,field_2 TEXT,field_3 TEXT );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
