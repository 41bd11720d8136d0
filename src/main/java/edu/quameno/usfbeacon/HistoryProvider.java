/*
 * Keeps attendance history messages in a one-table SQLite database and serves them through the
 * content resolver at CONTENT_URI. onCreate only builds the open helper: the database file is
 * opened, and the table created, on the first query, insert, update or delete. No method reads the
 * Uri it is given, so each call works on the whole history table, narrowed only by the caller's
 * selection.
 */
package edu.quameno.usfbeacon;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

// Stores the attendance history rows in an SQLite table
public class HistoryProvider extends ContentProvider {

    private static final String TAG = "XUSFHistory";
    private static final String AUTHORITY = "edu.quameno.usfbeacon.HistoryProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/history");
    private static final String TABLE = "history";
    /**
     * Set in onCreate and used by every other method; Android runs a provider's onCreate before it
     * routes any call to it.
     */
    private SQLiteOpenHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new SQLiteOpenHelper(getContext(), "history.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The column is named _id because Android's CursorAdapter, which HistoryView uses,
                // needs that column. AUTOINCREMENT keeps ids from being reused after rows are
                // deleted, so sorting by _id gives insertion order.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, messageText TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Returning true tells Android that the provider loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return dbHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Always the directory type, whatever the Uri:
        // "vnd.android.cursor.dir/vnd.edu.quameno.usfbeacon.HistoryProvider.history".
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert gives -1 when the row can't be written, and that -1 is appended as
        // the id.
        long id = dbHelper.getWritableDatabase().insert(TABLE, null, values);
        Log.d(TAG, "History row inserted: " + id);
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row; the count of deleted rows is returned.
        return dbHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }
}
