/*
 * Reads and writes the users table of the shared iptv.db through the helper's connections. It
 * lists saved display names, tests for an exact four-field match, and inserts a new row.
 */
package com.cynorix.iptvsmarterstvbox.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

/** The saved portal users (name, username, password, portal). */
public class MultiUserDatabase extends StreamDatabase {
    public MultiUserDatabase(Context context) {
        super(context);
    }

    public List<String> getAllUsers() {
        List<String> names = new ArrayList<>();
        // No ORDER BY, so names come back in whatever order SQLite returns them, and equal names
        // appear once per row.
        Cursor c = getReadableDatabase().rawQuery("SELECT name FROM users", null);
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    public boolean userExists(String name, String username, String password, String portal) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "users",
                "name = ? AND username = ? AND password = ? AND portal = ?",
                new String[]{name, username, password, portal}) > 0;
    }

    /**
     * Inserts without checking for an existing match; calling userExists first is what keeps the
     * same four values from being stored twice.
     */
    public void addUser(String name, String username, String password, String portal) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("username", username);
        values.put("password", password);
        values.put("portal", portal);
        getWritableDatabase().insert("users", null, values);
    }
}
