/*
 * Creates game.db with seven tables on first open and hands out its writable database wrapped in a
 * SQLiteDatabaseHolder. Every table shares the same key columns from KEY, and the schema is
 * applied only when the file does not exist yet.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * The game's own database, created on first use.
 */
public class GameDatabaseHelper {

    private static final String DATABASE_NAME = "game.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Every table gets an autoincrement _id plus an oid that must be present and unique, so a row
     * without oid or with a repeated oid fails its insert.
     */
    private static final String KEY = "_id INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT NOT NULL UNIQUE, ";
    private static final String[] SCHEMA = {
        "CREATE TABLE achievements (" + KEY + "name TEXT, points INTEGER)",
        "CREATE TABLE categories (" + KEY + "name TEXT)",
        "CREATE TABLE game_info (" + KEY + "name TEXT, description TEXT)",
        "CREATE TABLE rule_actions (" + KEY + "name TEXT, points INTEGER)",
        "CREATE TABLE player_progress (" + KEY + "player_oid TEXT, achievement_oid TEXT, progress INTEGER)",
        "CREATE TABLE player (" + KEY + "name TEXT, points INTEGER)",
        "CREATE TABLE player_actions (" + KEY + "player_oid TEXT, rule_action_oid TEXT, created_at INTEGER)",
    };

    private final SQLiteOpenHelper helper;

    public GameDatabaseHelper(Context context) {
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Runs once, when game.db is first created; with the version fixed at 1 and an
                // empty onUpgrade, an existing file keeps the tables it was made with.
                for (String statement : SCHEMA) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public SQLiteDatabaseHolder getWritableDatabase() {
        // Each call makes a new holder, but the helper keeps one open database, so holders share
        // its connection and transactions.
        return new SQLiteDatabaseHolder(helper.getWritableDatabase());
    }
}
