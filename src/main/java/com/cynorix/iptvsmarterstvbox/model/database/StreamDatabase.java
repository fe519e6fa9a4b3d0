package com.cynorix.iptvsmarterstvbox.model.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's one SQLite file: the portal's categories, streams and guide, and what the user keeps. */
public class StreamDatabase extends SQLiteOpenHelper {
    private static final String NAME = "iptv.db";

    public StreamDatabase(Context context) {
        super(context, NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE server_url (url TEXT)");
        db.execSQL("CREATE TABLE categories (category_id TEXT, category_name TEXT)");
        db.execSQL("CREATE TABLE streams (num TEXT, name TEXT, stream_id TEXT, category_id TEXT,"
                + " category_name TEXT, epg_channel_id TEXT, logo TEXT, extension TEXT, type TEXT)");
        db.execSQL("CREATE TABLE epg (channel_id TEXT, start TEXT, stop TEXT, title TEXT)");
        db.execSQL("CREATE TABLE favourites (stream_id INTEGER, category_id TEXT, type TEXT)");
        db.execSQL("CREATE TABLE locks (category_id TEXT, lock_status TEXT)");
        db.execSQL("CREATE TABLE users (name TEXT, username TEXT, password TEXT, portal TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long getStreamCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "streams");
    }

    public long countServerUrl(String url) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "server_url", "url = ?", new String[]{url});
    }

    public void saveServerUrl(String url) {
        getWritableDatabase().execSQL("INSERT INTO server_url (url) VALUES (?)", new Object[]{url});
    }

    /** Drops the portal's categories and guide and the server they came from. */
    public void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("categories", null, null);
        db.delete("epg", null, null);
        db.delete("server_url", null, null);
    }
}
