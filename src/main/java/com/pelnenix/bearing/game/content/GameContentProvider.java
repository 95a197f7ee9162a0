/*
 * Exposes the game tables (achievements, categories, game info, rule actions, player progress,
 * player, player actions) as a content provider. A static UriMatcher maps each "game/<table>/"
 * path, its "/#" item form and, for player and player progress, a "game/update/<table>/" form to
 * an integer code, and getTableName turns that code back into a table name. Query, insert, delete,
 * update and bulkInsert all resolve the table first, so an unmatched URI throws
 * IllegalArgumentException before the database is touched. Each then works on the writable
 * database from the static helper set in onCreate, and writes that change rows notify observers of
 * the request URI.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ConcurrentModificationException;

/**
 * gamification core content provider
 */
@Instrumented
public class GameContentProvider extends ContentProvider {
    /**
     * Used as the log tag when delete swallows an exception.
     */
    private static final String TAG = GameContentProvider.class.getSimpleName();

    // game
    private static final int ACHIEVEMENTS = 100;
    /**
     * Collection codes are 1xx, item codes 2xx and update codes 3xx, sharing the last digit per
     * table; only getType and getTableName switch on them.
     */
    private static final int ACHIEVEMENT_ID = 200;
    private static final int CATEGORIES = 101;
    private static final int CATEGORY_ID = 201;
    private static final int GAME_INFO = 102;
    private static final int GAME_INFO_ID = 202;
    private static final int RULE_ACTIONS = 103;
    private static final int RULE_ACTION_ID = 203;
    private static final int PLAYER_PROGRESS = 104;
    private static final int PLAYER_PROGRESS_ID = 204;
    /**
     * Matches the update path, which getTableName maps to the same table as the collection but
     * getType gives its own type string.
     */
    private static final int UPDATE_PLAYER_PROGRESS = 304;
    private static final int PLAYER = 105;
    private static final int PLAYER_ID = 205;
    private static final int UPDATE_PLAYER = 305;
    private static final int PLAYER_ACTIONS = 106;
    private static final int PLAYER_ACTION_ID = 206;

    /**
     * getUri and getUpdateUri build URIs under this authority, and the matcher recognises only
     * paths registered under it.
     */
    private static final String AUTHORITY = "com.pelnenix.apphBiHN6xQB6.game.provider";

    private static final String SLASH = "/";
    private static final String NUMBER_WILDCARD = "#";
    /**
     * Every registered path starts with this prefix, including the update paths.
     */
    private static final String GAME = "game" + SLASH;

    /**
     * getType returns these two strings for the update URIs instead of a MIME type.
     */
    private static final String PROGRESS_UPDATE_TYPE = "playerProgressUpdateType";
    private static final String PLAYER_UPDATE_TYPE = "playerUpdateType";

    /**
     * Built once in the static initializer and shared by all instances; it is only read after
     * that.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Static, so each provider instance created by onCreate replaces the helper that every
     * operation uses.
     */
    private static GameDatabaseHelper database;

    static {
        // NO_MATCH as the root code makes unregistered URIs match to -1, which falls to
        // getTableName's default and throws.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // For "achievements" this registers "game/achievements/" as ACHIEVEMENTS and
        // "game/achievements/#" as ACHIEVEMENT_ID.
        uriMatcher.addURI(AUTHORITY, getBasePath("achievements"), ACHIEVEMENTS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("achievements"),
            ACHIEVEMENT_ID);

        uriMatcher.addURI(AUTHORITY, getBasePath("categories"), CATEGORIES);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("categories"), CATEGORY_ID);

        uriMatcher.addURI(AUTHORITY, getBasePath("game_info"), GAME_INFO);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("game_info"), GAME_INFO_ID);

        uriMatcher
            .addURI(AUTHORITY, getBasePath("rule_actions"), RULE_ACTIONS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("rule_actions"),
            RULE_ACTION_ID);

        uriMatcher.addURI(AUTHORITY, getBasePath("player_progress"),
            PLAYER_PROGRESS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player_progress"),
            PLAYER_PROGRESS_ID);
        // Registers "game/update/player_progress/", the only path that reaches
        // UPDATE_PLAYER_PROGRESS.
        uriMatcher.addURI(AUTHORITY, getUpdateBasePath("player_progress"),
            UPDATE_PLAYER_PROGRESS);

        uriMatcher.addURI(AUTHORITY, getBasePath("player"), PLAYER);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player"), PLAYER_ID);
        uriMatcher.addURI(AUTHORITY, getUpdateBasePath("player"), UPDATE_PLAYER);

        uriMatcher.addURI(AUTHORITY, getBasePath("player_actions"),
            PLAYER_ACTIONS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player_actions"),
            PLAYER_ACTION_ID);

    }

    /**
     * Example: "player" becomes "game/player/".
     */
    private static String getBasePath(String path) {
        return GAME + path + SLASH;
    }

    /**
     * The "#" wildcard matches one numeric segment, so "game/player/#" accepts "game/player/42"
     * but not "game/player/abc".
     */
    private static String getItemBasePath(String path) {
        return getBasePath(path) + NUMBER_WILDCARD;
    }

    /**
     * Example: "player" becomes "game/update/player/", which sits outside the "game/player/" tree.
     */
    private static String getUpdateBasePath(String path) {
        return GAME + "update" + SLASH + path + SLASH;
    }

    public static Uri getUri(String path) {
        return Uri
            .parse("content://" + GameContentProvider.AUTHORITY + SLASH + getBasePath(path));
    }

    /**
     * Yields the update URI, which getType tells apart while queries and writes treat it as the
     * plain table.
     */
    public static Uri getUpdateUri(String path) {
        return Uri.parse(
            "content://" + GameContentProvider.AUTHORITY + SLASH + getUpdateBasePath(path));
    }

    @Override
    public boolean onCreate() {
        // Only constructs the helper; each operation asks it for the writable database.
        database = new GameDatabaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Throws for an unknown URI before any database work; an item URI resolves to the same
        // table as its collection and its numeric segment is not read here, so the selection alone
        // chooses the rows.
        String tableName = getTableName(uri);
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        Cursor cursor;
        // The cast through Object allows testing the holder against SQLiteDatabase; if it is one,
        // the call goes through SQLiteInstrumentation, otherwise the holder's own query runs.
        if (!((Object) db instanceof SQLiteDatabase)) {
            cursor = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
        } else {
            cursor = SQLiteInstrumentation.query((SQLiteDatabase) (Object) db, tableName, projection, selection, selectionArgs, null, null, sortOrder);
        }
        // Registering the request URI lets a later notifyChange from a write on the same URI mark
        // this cursor for reload.
        if (cursor != null) {
            ContentResolver contentResolver = getContentResolver();
            if (contentResolver != null) {
                cursor.setNotificationUri(contentResolver, uri);
            }
        }
        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // Only the two update codes have a type; every other URI, matched or not, returns null.
        switch (uriMatcher.match(uri)) {
            case UPDATE_PLAYER_PROGRESS:
                return PROGRESS_UPDATE_TYPE;
            case UPDATE_PLAYER:
                return PLAYER_UPDATE_TYPE;
        }

        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        String tableName = getTableName(uri);
        long id = 0;
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        if (!((Object) db instanceof SQLiteDatabase)) {
            id = db.insert(tableName, null, values);
        } else {
            id = SQLiteInstrumentation.insert((SQLiteDatabase) (Object) db, tableName, null, values);
        }
        Uri resultUri = Uri.EMPTY;
        // A negative id means the insert failed; the caller then gets Uri.EMPTY and no observer is
        // notified.
        if (id >= 0) {
            // The result URI appends the new row id to the table's collection URI, even when the
            // request came through an item or update URI, while notification still uses the
            // request URI.
            resultUri = ContentUris.withAppendedId(getUri(tableName), id);
            notifyChange(uri);
        }
        return resultUri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        String tableName = getTableName(uri);
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        int rowsDeleted = 0;
        // Any exception, including an unknown-table error from the database, is logged and turned
        // into a result of 0 rows.
        try {
            if (!((Object) db instanceof SQLiteDatabase)) {
                rowsDeleted = db.delete(tableName, selection, selectionArgs);
            } else {
                rowsDeleted = SQLiteInstrumentation.delete((SQLiteDatabase) (Object) db, tableName, selection, selectionArgs);
            }

        } catch (Exception e) {
            CCLogger.error(TAG, e.getMessage());
        }

        // Observers are notified only when at least one row was removed.
        if (rowsDeleted > 0) {
            notifyChange(uri);
        }

        return rowsDeleted;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        String tableName = getTableName(uri);
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        int rowsUpdated = 0;
        if (!((Object) db instanceof SQLiteDatabase)) {
            rowsUpdated = db.update(tableName, values, selection, selectionArgs);
        } else {
            rowsUpdated = SQLiteInstrumentation.update((SQLiteDatabase) (Object) db, tableName, values, selection, selectionArgs);
        }
        // An update that matches no rows returns 0 and notifies no one.
        if (rowsUpdated > 0) {
            notifyChange(uri);
        }

        return rowsUpdated;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        String tableName = getTableName(uri);
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        int rowsInserted = 0;
        // All values are inserted in one transaction; endTransaction in the finally block commits
        // only if setTransactionSuccessful ran, and otherwise rolls back every row.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                long id = 0;
                if (!((Object) db instanceof SQLiteDatabase)) {
                    // insertOrThrow throws SQLException on a failed row; the exception leaves the
                    // method after the finally block rolls back the whole batch.
                    id = db.insertOrThrow(tableName, null, value);
                } else {
                    id = SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) (Object) db, tableName, null, value);
                }
                // A negative id stops the loop, and the rows inserted before it are kept in the
                // count.
                if (id < 0) {
                    break;
                }
                rowsInserted++;
            }
            if (rowsInserted >= 0) {
                // Marking success before returning lets the finally block commit the batch and
                // notify observers of the request URI.
                db.setTransactionSuccessful();
                notifyChange(uri);
            }
            return rowsInserted;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Item and update codes map to the same table as their collection code; for example,
     * "game/update/player/" and "game/player/5" both give "player".
     */
    private String getTableName(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case ACHIEVEMENT_ID:
            case ACHIEVEMENTS:
                return "achievements";
            case CATEGORY_ID:
            case CATEGORIES:
                return "categories";
            case GAME_INFO_ID:
            case GAME_INFO:
                return "game_info";
            case RULE_ACTION_ID:
            case RULE_ACTIONS:
                return "rule_actions";
            case PLAYER_PROGRESS_ID:
            case PLAYER_PROGRESS:
                return "player_progress";
            case UPDATE_PLAYER_PROGRESS:
                return "player_progress";
            case PLAYER_ID:
            case PLAYER:
                return "player";
            case UPDATE_PLAYER:
                return "player";
            case PLAYER_ACTION_ID:
            case PLAYER_ACTIONS:
                return "player_actions";
            // Unmatched URIs, including ones under another authority, throw here, so every CRUD
            // method fails fast on them.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Nullable
    private ContentResolver getContentResolver() {
        // The context can be null when the provider is not attached, so callers get null and skip
        // notification.
        if (getContext() == null) {
            return null;
        }
        return getContext().getContentResolver();
    }

    private void notifyChange(@NonNull Uri uri) {
        ContentResolver contentResolver = getContentResolver();
        if (contentResolver != null) {
            try {
                // A concurrent modification of the observer list while notifying is ignored.
                contentResolver.notifyChange(uri, null);
            } catch (ConcurrentModificationException ignored) {
            }
        }
    }

}
