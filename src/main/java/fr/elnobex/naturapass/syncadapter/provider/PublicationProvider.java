/*
 * Stores the publications queued for upload in one SQLite table and offers it through a
 * ContentProvider with two uri shapes: the whole table, and one row by _id. Query, update and
 * delete all pass through where(), which turns a single-row uri into an _id condition joined to
 * the caller's selection. Cursors from query are registered on their uri, and each insert, update
 * or delete notifies the uri it was given, so observers of that uri hear of the change. The
 * database file is opened by PublicationDatabase on the first read or write, not in onCreate.
 */
package fr.elnobex.naturapass.syncadapter.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry.Entry;

/**
 * Provider for authority PublishcationEntry.CONTENT_AUTHORITY: the publications waiting to be sent,
 * as CONTENT_URI (all rows) and CONTENT_URI/<_id> (one row).
 */
public class PublicationProvider extends ContentProvider {

    /**
     * Match codes returned by MATCHER. ENTRIES is the bare "entries" path, and ENTRY_ID is
     * "entries/" followed by digits, which is why where() can parse the id without a format error.
     */
    private static final int ENTRIES = 1;
    private static final int ENTRY_ID = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(PublishcationEntry.CONTENT_AUTHORITY, "entries", ENTRIES);
        MATCHER.addURI(PublishcationEntry.CONTENT_AUTHORITY, "entries/#", ENTRY_ID);
    }

    /**
     * Set in onCreate, before any other provider method runs; building the helper does not yet
     * open the file.
     */
    private PublicationDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = new PublicationDatabase(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case ENTRIES:
                return Entry.CONTENT_TYPE;
            case ENTRY_ID:
                return Entry.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    /** Adds "_id = <last segment>" to the selection for a single-row uri. */
    private String where(Uri uri, String selection) {
        switch (MATCHER.match(uri)) {
            case ENTRIES:
                return selection;
            case ENTRY_ID:
                // For uri .../entries/5 and selection "x=1" this yields "_id=5 AND (x=1)". The
                // parentheses keep an OR in the caller's selection from escaping the id condition.
                String byId = Entry._ID + "=" + ContentUris.parseId(uri);
                return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The id from a row uri is written into the SQL text by where(), so selectionArgs only
        // bind placeholders in the caller's own selection.
        Cursor c = mDatabase.getReadableDatabase().query(Entry.TABLE_NAME, projection, where(uri, selection),
                selectionArgs, null, null, sortOrder);
        // Ties the cursor to this uri, so the notifyChange calls in insert, delete and update mark
        // it as changed.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows are added only through the collection uri; an id uri is refused because
        // AUTOINCREMENT assigns the id.
        if (MATCHER.match(uri) != ENTRIES) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        // insertOrThrow raises SQLException instead of returning -1, so the returned uri always
        // carries a real row id.
        long id = mDatabase.getWritableDatabase().insertOrThrow(Entry.TABLE_NAME, null, values);
        getContext().getContentResolver().notifyChange(uri, null, false);
        return ContentUris.withAppendedId(Entry.CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDatabase.getWritableDatabase().delete(Entry.TABLE_NAME, where(uri, selection), selectionArgs);
        // The notification goes out even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDatabase.getWritableDatabase().update(Entry.TABLE_NAME, values, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }

    /** The database holding the PublishcationEntry table. */
    static class PublicationDatabase extends SQLiteOpenHelper {

        /**
         * Raising DATABASE_VERSION makes onUpgrade run on an existing database.
         */
        private static final String DATABASE_NAME = "publication_entries.db";
        private static final int DATABASE_VERSION = 1;

        PublicationDatabase(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Only _id and the retry count have more than a plain type. _id is assigned increasing
            // and never reused, and the retry count starts at 0 when an insert leaves it out.
            db.execSQL("CREATE TABLE " + Entry.TABLE_NAME + " ("
                    + Entry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + Entry.COLUMN_NAME_ENTRY_ID + " TEXT,"
                    + Entry.COLUMN_NAME_TYPE + " TEXT,"
                    + Entry.COLUMN_NAME_CONTENT + " TEXT,"
                    + Entry.COLUMN_NAME_OBSERVATION + " TEXT,"
                    + Entry.COLUMN_NAME_FILENAME + " TEXT,"
                    + Entry.COLUMN_NAME_URLSTRING + " TEXT,"
                    + Entry.COLUMN_NAME_ACCOUNT + " TEXT,"
                    + Entry.COLUMN_NAME_RETRY_COUNT + " INTEGER DEFAULT 0,"
                    + Entry.COLUMN_NAME_TAGS + " TEXT,"
                    + Entry.COLUMN_NAME_CHASSES + " TEXT,"
                    + Entry.COLUMN_NAME_LEGEND + " TEXT,"
                    + Entry.COLUMN_NAME_SHARE + " TEXT,"
                    + Entry.COLUMN_NAME_LAT + " TEXT,"
                    + Entry.COLUMN_NAME_LNG + " TEXT,"
                    + Entry.COLUMN_NAME_ALTITUE + " TEXT,"
                    + Entry.COLUMN_NAME_ADDRESS + " TEXT,"
                    + Entry.COLUMN_NAME_COLOR + " TEXT,"
                    + Entry.COLUMN_NAME_PUBLICATIONGROUP + " TEXT,"
                    + Entry.COLUMN_NAME_CREATEDTIME + " TEXT,"
                    + Entry.COLUMN_NAME_WITHOUTS + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops the table together with any publications still queued, then rebuilds the
            // current schema.
            db.execSQL("DROP TABLE IF EXISTS " + Entry.TABLE_NAME);
            onCreate(db);
        }
    }
}
