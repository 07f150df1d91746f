/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. It keeps groups and data rows (phone numbers and group memberships) in an in-memory
 * SQLite database: a test or a run inserts them, and the group summary, phone lookup and data
 * queries are answered from them with the caller's own projection, selection and sort order.
 * Tests register it with Robolectric.setupContentProvider.
 */
package providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProvider extends ContentProvider {
    private static final int GROUPS = 1;
    private static final int GROUPS_SUMMARY = 2;
    private static final int DATA = 3;
    private static final int PHONE_LOOKUP = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("com.android.contacts", "groups", GROUPS);
        MATCHER.addURI("com.android.contacts", "groups_summary", GROUPS_SUMMARY);
        MATCHER.addURI("com.android.contacts", "data", DATA);
        MATCHER.addURI("com.android.contacts", "phone_lookup/*", PHONE_LOOKUP);
    }
    private static final String MEMBERSHIP = ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE;
    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, group_visible INTEGER DEFAULT 1,"
                + " deleted INTEGER DEFAULT 0)");
        // data1 is the number of a phone row and the group id of a membership row.
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT,"
                + " mimetype TEXT, data1 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // Values bound inside the table expression come before the caller's selection arguments.
        List<String> args = new ArrayList<>();
        switch (MATCHER.match(uri)) {
            case GROUPS:
                builder.setTables("groups");
                break;
            case GROUPS_SUMMARY:
                // summ_count is the number of members of each group.
                builder.setTables("(SELECT g.*, (SELECT COUNT(*) FROM data d WHERE d.mimetype = ?"
                        + " AND d.data1 = g._id) AS summ_count FROM groups g)");
                args.add(MEMBERSHIP);
                break;
            case DATA:
                builder.setTables("data");
                break;
            case PHONE_LOOKUP: {
                // Contacts with a phone number that matches the one in the path, as
                // PhoneNumberUtils compares them.
                String number = PhoneNumberUtils.normalizeNumber(uri.getLastPathSegment());
                StringBuilder ids = new StringBuilder("NULL");
                List<String> idArgs = new ArrayList<>();
                try (Cursor phones = db.query("data", new String[] {"contact_id", "data1"}, "mimetype = ?",
                        new String[] {PHONE}, null, null, null)) {
                    while (phones.moveToNext()) {
                        if (PhoneNumberUtils.compare(number, phones.getString(1))) {
                            ids.append(", ?");
                            idArgs.add(phones.getString(0));
                        }
                    }
                }
                builder.setTables("(SELECT contact_id AS _id, display_name, data1 AS number FROM data"
                        + " WHERE mimetype = ? AND contact_id IN (" + ids + "))");
                args.add(PHONE);
                args.addAll(idArgs);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return builder.query(db, projection, selection, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;
        switch (MATCHER.match(uri)) {
            case GROUPS: table = "groups"; break;
            case DATA: table = "data"; break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = db.insertOrThrow(table, null, values);
        // This stub sends no change notification after an insert, unlike CalendarProvider above
        // and Android's contacts provider, which notifies observers.
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates always throw here, while Android's contacts provider updates groups and data
        // rows.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes always throw here, while Android's contacts provider deletes groups and data
        // rows.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI in this stub, whereas Android's contacts provider returns a
        // MIME type for its group, data and lookup URIs.
        return null;
    }
}
