/*
 * Serves contacts from an in-memory SQLite database, registered under the contacts authority by
 * register. Tests seed it with addContact, which writes a contacts row plus a name row and phone
 * rows in data. The app then reads through query and sets ringtones through update, and
 * customRingtone reads the stored value back. The phones view joins each phone row to its contact,
 * so a phone query also sees name, photo and ringtone. Only query and update are served; insert
 * and delete throw.
 */
package ringtone.maker.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * The device's contacts provider, as a test registers it, over in-memory SQLite: phone rows
 * (data/phones, joined with their contact), contacts, a contact's data rows (contacts/ID/data),
 * and updates of a contact (contacts/ID).
 */
public class TestContactsProvider extends ContentProvider {

    /**
     * Null until onCreate, which setupContentProvider runs while registering.
     */
    private SQLiteDatabase db;

    public static TestContactsProvider register() {
        return Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with a name row and one phone row per number; returns its id. */
    public long addContact(String name, String photoUri, String... numbers) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        // sort_key repeats the name, so ordering by sort key orders by name.
        contact.put("sort_key", name);
        contact.put("photo_thumb_uri", photoUri);
        // AUTOINCREMENT ids start at 1; this id becomes the contact_id of the data rows.
        long id = db.insert("contacts", null, contact);
        addData(id, "vnd.android.cursor.item/name", name);
        for (String number : numbers) {
            // Only phone_v2 rows pass the phones view, so a contact with no numbers shows up in
            // contacts queries but not in phone queries.
            addData(id, "vnd.android.cursor.item/phone_v2", number);
        }
        return id;
    }

    private void addData(long contactId, String mimetype, String data1) {
        ContentValues data = new ContentValues();
        data.put("contact_id", contactId);
        data.put("mimetype", mimetype);
        data.put("data1", data1);
        db.insert("data", null, data);
    }

    /** The contact's CUSTOM_RINGTONE as stored. */
    public String customRingtone(long contactId) {
        Cursor c = db.rawQuery("SELECT custom_ringtone FROM contacts WHERE _id = ?",
                new String[]{String.valueOf(contactId)});
        // The contact must exist: for an unknown id the cursor has no row to read. A contact whose
        // ringtone was never set yields null.
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that lasts only as long as the provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                + " sort_key TEXT, photo_thumb_uri TEXT, custom_ringtone TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT)");
        // The view's _id is the data row's id, not the contact's; callers that need the contact
        // use contact_id.
        db.execSQL("CREATE VIEW phones AS SELECT data._id AS _id, contact_id, data1, display_name,"
                + " sort_key, photo_thumb_uri, custom_ringtone FROM data JOIN contacts"
                + " ON contacts._id = contact_id WHERE mimetype = 'vnd.android.cursor.item/phone_v2'");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> path = uri.getPathSegments();
        // Matching uses path segments only (data/phones), so query parameters are ignored.
        if (path.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.getPathSegments())) {
            return db.query("phones", projection, selection, args, null, null, order);
        }
        if (path.size() == 1 && path.get(0).equals("contacts")) {
            return db.query("contacts", projection, selection, args, null, null, order);
        }
        if (path.size() == 3 && path.get(0).equals("contacts") && path.get(2).equals("data")) {
            // The caller's selection and args are replaced by a filter on the contact id from the
            // second segment, so every data row of that contact comes back.
            return db.query("data", projection, "contact_id = ?", new String[]{path.get(1)}, null, null, order);
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 2 && path.get(0).equals("contacts")) {
            // The selection is ignored. The result is the number of changed rows, 0 for an unknown
            // id.
            return db.update("contacts", values, "_id = ?", new String[]{path.get(1)});
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
