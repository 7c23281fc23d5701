/*
 * Gives generic access to siti.db, with the table taken from the uri instead of matched against a
 * fixed list, so any table can be read or written. Query, insert, update and delete each take the
 * table from the last path segment and pass the caller's selection straight to SQLite. None of
 * them sends change notifications.
 */
package fr.jaldalia.siti.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.database.DatabaseHelper;

/**
 * Content provider over DatabaseHelper (siti.db). The *DB classes also create it directly, without
 * onCreate, so the database is always reached through the application context. The table is the
 * last segment of the uri.
 */
public class DatabaseContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    protected Context context() {
        // getContext() is null when the instance was built with new rather than by the system, so
        // the application context is used instead.
        return getContext() != null ? getContext() : NaturapassApplication.getContext();
    }

    protected SQLiteDatabase db() {
        return DatabaseHelper.getInstance(context()).getHelper();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db().query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A row that clashes on a unique key replaces the old row. For a uri ending in tb_group
        // the result ends in tb_group/<rowid>, with -1 as the id if the insert failed.
        long id = db().insertWithOnConflict(uri.getLastPathSegment(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db().delete(uri.getLastPathSegment(), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db().update(uri.getLastPathSegment(), values, selection, selectionArgs);
    }
}
