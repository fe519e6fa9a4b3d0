/*
 * One SQLite helper over the file iptv.db, created at version 1 with seven tables: server_url,
 * categories, streams, epg, favourites, locks and users. Each method opens the database through
 * getReadableDatabase or getWritableDatabase per call. The users, favourites and streams
 * subclasses share this file and these tables. Stream reads all go through streams(), which binds
 * the arguments, orders by the numeric value of num and maps each row to a LiveStream. Category,
 * guide and lock reads build their own cursors and close them after the loop.
 */
package com.cynorix.iptvsmarterstvbox.model.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cynorix.iptvsmarterstvbox.model.Category;
import com.cynorix.iptvsmarterstvbox.model.LiveStream;
import com.cynorix.iptvsmarterstvbox.model.epg.EpgEntry;

import java.util.ArrayList;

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
        // The type column ("live", "movie") filters queries but is not read back into LiveStream.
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

    /**
     * Always inserts, even when the url is already saved; countServerUrl tells how many rows hold
     * a given url.
     */
    public void saveServerUrl(String url) {
        getWritableDatabase().execSQL("INSERT INTO server_url (url) VALUES (?)", new Object[]{url});
    }

    /** Drops the portal's categories and guide and the server they came from. */
    public void clearAll() {
        // Streams, favourites, locks and users stay. StreamRepository overrides this method so
        // that it clears favourites only.
        SQLiteDatabase db = getWritableDatabase();
        db.delete("categories", null, null);
        db.delete("epg", null, null);
        db.delete("server_url", null, null);
    }

    /** Streams of a type ("live", "movie") in channel order: catId "0" all, "-2" those with no category. */
    public ArrayList<LiveStream> getStreamsByCategory(String catId, String type) {
        if (catId.equals("0")) {
            return streams("type = ?", type);
        }
        // "-2" is sent as the empty string, so it matches only rows whose category_id is stored as
        // "". Any other id must match exactly; for example "5" gives type = ? AND category_id =
        // '5'.
        return streams("type = ? AND category_id = ?", type, catId.equals("-2") ? "" : catId);
    }

    public int countStreams(String catId, String type) {
        // Builds every LiveStream just to take the size, so the cost grows with the category.
        return getStreamsByCategory(catId, type).size();
    }

    public ArrayList<LiveStream> getStreamsById(int streamId) {
        return streams("stream_id = ?", String.valueOf(streamId));
    }

    /** The live categories in the portal's order. */
    public ArrayList<Category> getCategories() {
        ArrayList<Category> list = new ArrayList<>();
        // Ordering by rowid keeps the order in which the categories were inserted.
        Cursor c = getReadableDatabase().rawQuery("SELECT category_id, category_name FROM categories ORDER BY rowid", null);
        while (c.moveToNext()) {
            Category category = new Category();
            category.setId(c.getString(0));
            category.setName(c.getString(1));
            list.add(category);
        }
        c.close();
        return list;
    }

    ArrayList<LiveStream> streams(String where, String... args) {
        ArrayList<LiveStream> list = new ArrayList<>();
        // where is pasted into the SQL while the values stay bound as args. The integer cast
        // orders "9" before "10"; text that isn't a number casts to 0 and comes first.
        Cursor c = getReadableDatabase().rawQuery("SELECT num, name, stream_id, category_id, category_name,"
                + " epg_channel_id, logo, extension FROM streams WHERE " + where + " ORDER BY CAST(num AS INTEGER)", args);
        while (c.moveToNext()) {
            list.add(new LiveStream(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getString(4), c.getString(5), c.getString(6), c.getString(7)));
        }
        c.close();
        return list;
    }

    /** How many categories are locked. */
    public int getLockCount() {
        // Only rows with lock_status exactly "1" count; any other value is treated as unlocked.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "locks", "lock_status = ?", new String[]{"1"});
    }

    /** Streams of a type whose number is the typed digits as a number ("007" finds 7). */
    public ArrayList<LiveStream> getStreamsByNumber(String digits, String type) {
        // Leading zeros vanish in the cast. When several streams share the number, all come back
        // in channel order.
        return streams("type = ? AND CAST(num AS INTEGER) = CAST(? AS INTEGER)", type, digits);
    }

    /** The stream with this id in this category, or null. */
    public LiveStream getStreamByCategoryAndId(String catId, String streamId) {
        // No type filter is applied; when more than one row matches, the first in channel order is
        // returned.
        ArrayList<LiveStream> found = streams("category_id = ? AND stream_id = ?", catId, streamId);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The channel's guide programmes by start time. */
    public ArrayList<EpgEntry> getEpgEntries(String epgChannelId) {
        ArrayList<EpgEntry> list = new ArrayList<>();
        // start is compared as text; for "yyyyMMddHHmmss Z" values with the same offset, that is
        // time order.
        Cursor c = getReadableDatabase().rawQuery("SELECT start, stop, title FROM epg WHERE channel_id = ? ORDER BY start",
                new String[]{epgChannelId});
        while (c.moveToNext()) {
            list.add(new EpgEntry(c.getString(0), c.getString(1), c.getString(2)));
        }
        c.close();
        return list;
    }

    public ArrayList<CategoryRecord> getLockStatuses() {
        ArrayList<CategoryRecord> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT category_id, lock_status FROM locks", null);
        while (c.moveToNext()) {
            list.add(new CategoryRecord(c.getString(0), c.getString(1)));
        }
        c.close();
        return list;
    }
}
