package com.cynorix.iptvsmarterstvbox.model.database;

import android.content.Context;

/** The user's favourites, kept in the app's database. */
public class StreamRepository extends StreamDatabase {
    public StreamRepository(Context context) {
        super(context);
    }

    public void clearAll() {
        getWritableDatabase().delete("favourites", null, null);
    }
}
