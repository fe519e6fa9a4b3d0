package com.cynorix.iptvsmarterstvbox.model.database;

import android.content.Context;

/** The streams table of the app's database. */
public class StreamDatabase2 extends StreamDatabase {
    public StreamDatabase2(Context context) {
        super(context);
    }

    public void clearStreams() {
        getWritableDatabase().delete("streams", null, null);
    }
}
