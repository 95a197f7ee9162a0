/*
 * Serves rows from per-event tables through content URIs of the form eventOid/path, with an
 * optional row oid after them. Every call first checks the path in getSegments. It then opens or
 * reuses that event's own database file through getDatabase. When a third segment is present, it
 * narrows the caller's selection to that one row. Subclasses supply the table and oid-column
 * names, which also shape the table created in each new file. Writes that succeed notify the
 * request URI, so cursors that query registered on it hear of the change.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A provider of data that belongs to one event: content://authority/eventOid/path[/rowOid].
 * Each event's rows live in that event's own database, opened once and kept.
 */
public abstract class EventBasedContentProvider extends ContentProvider {

    private static final int DATABASE_VERSION = 1;
    /**
     * Appended right after the subclass's oid column name, so every table is that oid as a TEXT
     * primary key followed by url, method and body; a duplicate oid fails the key.
     */
    private static final String COLUMNS = " TEXT PRIMARY KEY, url TEXT, method TEXT, body TEXT)";

    /**
     * Keyed by event oid and filled lazily, only inside the synchronized getDatabase; entries are
     * never removed here.
     */
    private final Map<String, SQLiteDatabase> databases = new HashMap<>();

    public static Uri.Builder getUri(String authority, String eventOid, String path) {
        return new Uri.Builder().scheme("content").authority(authority).appendPath(eventOid).appendPath(path);
    }

    public abstract String getOidColumn();

    public abstract String getTableName();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        List<String> segments = getSegments(uri);
        // Segment 0 is the event oid; segment 1 is only required to exist, since every path
        // reaches the single table named by getTableName.
        Cursor cursor = getDatabase(segments.get(0)).query(getTableName(), projection,
            getSelection(segments, selection), getSelectionArgs(segments, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        List<String> segments = getSegments(uri);
        // insert returns -1 on failure, such as a duplicate oid, so the caller gets null and no
        // notification is sent.
        if (getDatabase(segments.get(0)).insert(getTableName(), null, values) < 0) {
            return null;
        }
        notifyChange(uri);
        // The row URI ends in the inserted oid value, not the SQLite rowid, so it works as a
        // single-row URI for query, update or delete.
        return getUri(uri.getAuthority(), segments.get(0), segments.get(1))
            .appendPath(values.getAsString(getOidColumn())).build();
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> segments = getSegments(uri);
        int rows = getDatabase(segments.get(0)).update(getTableName(), values,
            getSelection(segments, selection), getSelectionArgs(segments, selectionArgs));
        if (rows > 0) {
            notifyChange(uri);
        }
        return rows;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        List<String> segments = getSegments(uri);
        int rows = getDatabase(segments.get(0)).delete(getTableName(),
            getSelection(segments, selection), getSelectionArgs(segments, selectionArgs));
        if (rows > 0) {
            notifyChange(uri);
        }
        return rows;
    }

    private static List<String> getSegments(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return segments;
    }

    private String getSelection(List<String> segments, String selection) {
        if (segments.size() < 3) {
            return selection;
        }
        // For path e1/retries/r1 with selection "method = ?" and an oid column named oid, this
        // gives "(method = ?) AND oid = ?"; the parentheses keep an OR in the caller's clause from
        // escaping the row filter.
        String oidSelection = getOidColumn() + " = ?";
        return TextUtils.isEmpty(selection) ? oidSelection : "(" + selection + ") AND " + oidSelection;
    }

    private static String[] getSelectionArgs(List<String> segments, String[] selectionArgs) {
        if (segments.size() < 3) {
            return selectionArgs;
        }
        // The row oid goes last to match the "?" that getSelection appends last, e.g. ["POST"]
        // becomes ["POST", "r1"]; a null array becomes just ["r1"].
        String[] args = selectionArgs == null ? new String[0] : selectionArgs;
        args = Arrays.copyOf(args, args.length + 1);
        args[args.length - 1] = segments.get(2);
        return args;
    }

    private synchronized SQLiteDatabase getDatabase(String eventOid) {
        SQLiteDatabase database = databases.get(eventOid);
        if (database == null) {
            // Each event gets its own file, event_<eventOid>.db; onCreate runs only when that file
            // is new, and it is opened while the lock is held.
            database = new SQLiteOpenHelper(getContext(), "event_" + eventOid + ".db", null, DATABASE_VERSION) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE " + getTableName() + " (" + getOidColumn() + COLUMNS);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            }.getWritableDatabase();
            databases.put(eventOid, database);
        }
        return database;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
