/*
 * Stores and reads the user's favourites in the favourites table of the shared iptv.db, keyed by
 * stream id, category id and type. Writes go straight to SQL with bound values. Reads go through
 * favourites(), which maps each row to a FavouriteEntry.
 */
package com.cynorix.iptvsmarterstvbox.model.database;

import android.content.Context;
import android.database.Cursor;

import com.cynorix.iptvsmarterstvbox.model.FavouriteEntry;

import java.util.ArrayList;

/** The user's favourites, kept in the app's database. */
public class StreamRepository extends StreamDatabase {
    public StreamRepository(Context context) {
        super(context);
    }

    /**
     * Overrides StreamDatabase.clearAll, so on this class it empties favourites only and leaves
     * categories, guide and server url in place.
     */
    public void clearAll() {
        getWritableDatabase().delete("favourites", null, null);
    }

    /**
     * No duplicate check: adding the same entry twice stores two rows.
     */
    public void addFavourite(FavouriteEntry entry, String type) {
        getWritableDatabase().execSQL("INSERT INTO favourites (stream_id, category_id, type) VALUES (?, ?, ?)",
                new Object[]{entry.getStreamId(), entry.getCategoryId(), type});
    }

    /**
     * Deletes every row matching all three values, so duplicates go together.
     */
    public void removeFavourite(int streamId, String categoryId, String type) {
        getWritableDatabase().delete("favourites", "stream_id = ? AND category_id = ? AND type = ?",
                new String[]{String.valueOf(streamId), categoryId, type});
    }

    /**
     * An empty list means the stream is not a favourite in that category for that type.
     */
    public ArrayList<FavouriteEntry> findFavourites(int streamId, String categoryId, String type) {
        return favourites("stream_id = ? AND category_id = ? AND type = ?", String.valueOf(streamId), categoryId, type);
    }

    public ArrayList<FavouriteEntry> getFavourites(String type) {
        return favourites("type = ?", type);
    }

    private ArrayList<FavouriteEntry> favourites(String where, String... args) {
        ArrayList<FavouriteEntry> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT stream_id, category_id FROM favourites WHERE " + where, args);
        while (c.moveToNext()) {
            FavouriteEntry entry = new FavouriteEntry();
            entry.setStreamId(c.getInt(0));
            entry.setCategoryId(c.getString(1));
            list.add(entry);
        }
        c.close();
        return list;
    }
}
