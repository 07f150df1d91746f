/*
 * Stand-in for Android's calendar provider (authority com.android.calendar), which Robolectric
 * lacks. It keeps calendars and event instances in an in-memory SQLite database: a test or a run
 * inserts the rows, and queries are answered from them with the caller's own projection,
 * selection and sort order. Tests register it with Robolectric.setupContentProvider.
 */
package providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalendarProvider extends ContentProvider {
    private static final int CALENDARS = 1;
    private static final int INSTANCES = 2;
    private static final int INSTANCES_WHEN = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("com.android.calendar", "calendars", CALENDARS);
        MATCHER.addURI("com.android.calendar", "instances/when", INSTANCES);
        MATCHER.addURI("com.android.calendar", "instances/when/#/#", INSTANCES_WHEN);
    }
    // Instances carry their calendar's name and account, as the real provider's view does.
    private static final String INSTANCES_VIEW = "(SELECT i.*, c.calendar_displayName AS calendar_displayName,"
            + " c.account_type AS account_type FROM instances i LEFT JOIN calendars c ON c._id = i.calendar_id)";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT,"
                + " ownerAccount TEXT, account_type TEXT DEFAULT 'LOCAL')");
        db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
                + " description TEXT, begin INTEGER, end INTEGER, duration TEXT, allDay INTEGER DEFAULT 0,"
                + " availability INTEGER DEFAULT 0, availabilityStatus INTEGER, selfAttendeeStatus INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        List<String> args = new ArrayList<>();
        String where = selection;
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                builder.setTables("calendars");
                break;
            case INSTANCES_WHEN: {
                // Instances that overlap the window [begin, end] given in the path.
                List<String> path = uri.getPathSegments();
                builder.setTables(INSTANCES_VIEW);
                args.add(path.get(3));
                args.add(path.get(2));
                where = "begin <= ? AND end >= ?" + (selection == null ? "" : " AND (" + selection + ")");
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return builder.query(db, projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;
        switch (MATCHER.match(uri)) {
            case CALENDARS: table = "calendars"; break;
            // Instance rows are inserted directly in this stub, whereas Android's calendar
            // provider builds instances from events and takes no inserts at this URI.
            case INSTANCES: table = "instances"; break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = db.insertOrThrow(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates always throw here, while Android's calendar provider updates calendars and
        // events.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI in this stub, whereas Android's provider returns a MIME type
        // for its calendar and instance URIs.
        return null;
    }
}
