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

    public void clearAll() {
        getWritableDatabase().delete("favourites", null, null);
    }

    public ArrayList<FavouriteEntry> getFavourites(String type) {
        ArrayList<FavouriteEntry> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT stream_id, category_id FROM favourites WHERE type = ?",
                new String[]{type});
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
