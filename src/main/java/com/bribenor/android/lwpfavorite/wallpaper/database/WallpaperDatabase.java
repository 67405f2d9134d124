package com.bribenor.android.lwpfavorite.wallpaper.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database, shared by the activities, the adapters and the wallpaper service.
 * picture_tbl holds a row per picture: type 0 is an asset path and 1 a file path, dynamic 1 shows
 * it in the live wallpaper and -1 leaves it out. A path is stored once.
 */
public class WallpaperDatabase {

    private static WallpaperDatabase instance;

    private final SQLiteOpenHelper helper;

    private volatile SQLiteDatabase database;

    /** Callers that opened the database and have not closed it yet. */
    private int openCount;

    private WallpaperDatabase(Context context) {
        helper = new SQLiteOpenHelper(context, "wallpaper.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE picture_tbl (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " type INTEGER, path TEXT UNIQUE, dynamic INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized WallpaperDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new WallpaperDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /** Opens for writing; true when the database is open. */
    public synchronized boolean open() {
        database = helper.getWritableDatabase();
        openCount++;
        return database.isOpen();
    }

    /**
     * The database is shared across threads, so it is closed only when every caller that opened
     * it has closed it.
     */
    public synchronized void close() {
        if (openCount > 0 && --openCount == 0) {
            helper.close();
        }
    }

    public Cursor rawQuery(String sql) {
        return database.rawQuery(sql, null);
    }

    public Cursor queryWhere(String table, String[] columns, String where, String... args) {
        return database.query(table, columns, where, args, null, null, null);
    }

    /** Returns the new row id, or -1 when the row is refused (e.g. a path already stored). */
    public long insert(String table, ContentValues values) {
        return database.insert(table, null, values);
    }

    public int update(String table, ContentValues values, String where, String[] args) {
        return database.update(table, values, where, args);
    }

    public int delete(String table, String where, String[] args) {
        return database.delete(table, where, args);
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    /** Ends the transaction and keeps the writes made since beginTransaction. */
    public void endTransaction() {
        database.setTransactionSuccessful();
        database.endTransaction();
    }
}
