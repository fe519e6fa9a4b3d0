/*
 * Saves login prefs pointing at the portal server, runs ImportStreamsActivity until it finishes,
 * then checks the resulting row counts and columns in the stream database. It also checks the
 * failure path and a reload that empties and reimports the streams.
 */
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.cynorix.iptvsmarterstvbox.miscelleneious.common.UrlUtils;
import com.cynorix.iptvsmarterstvbox.model.database.StreamDatabase;
import com.titanium.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.cynorix.iptvsmarterstvbox.TestSupport.app;
import static com.cynorix.iptvsmarterstvbox.TestSupport.saveLogin;
import static com.cynorix.iptvsmarterstvbox.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportStreamsActivityTest {

    private static SQLiteDatabase db() {
        // Each call opens a new helper, so reads see whatever the import committed.
        return new StreamDatabase(app()).getReadableDatabase();
    }

    private static long count(String table, String where, String... args) {
        // A null where clause counts every row in the table.
        return DatabaseUtils.queryNumEntries(db(), table, where, args);
    }

    private static Activity runImport(Intent intent) throws Exception {
        Activity a = Robolectric.buildActivity(ImportStreamsActivity.class, intent).setup().get();
        // The import finishes on success and on failure alike. waitFor idles the main looper so
        // the posted UI Runnable can run.
        waitFor(a::isFinishing);
        return a;
    }

    @Test
    public void importFillsTheDatabaseAndOpensTheDashboard() throws Exception {
        // The counts below come from the data the portal server returns for demo/demo.
        saveLogin("demo", "demo");
        Activity a = runImport(null);
        assertEquals(NewDashboardActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, count("categories", null));
        assertEquals(4, count("streams", "type = ?", "live"));
        assertEquals(3, count("streams", "type = ?", "movie"));
        assertEquals(5, count("epg", "channel_id = ?", "news1.tv"));
        Cursor c = db().rawQuery("SELECT num, name, category_id, category_name, epg_channel_id, extension"
                + " FROM streams WHERE stream_id = ?", new String[]{"103"});
        assertTrue(c.moveToFirst());
        // Checks one stream row end to end. The category name "Sports" was filled in from the
        // categories array, not from the stream itself.
        assertEquals("3|Sport One|2|Sports|sport1.tv|ts", c.getString(0) + "|" + c.getString(1) + "|"
                + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4) + "|" + c.getString(5));
        c.close();
    }

    @Test
    public void wrongPasswordImportsNothing() throws Exception {
        // With a wrong password the test expects the failure path: a toast and no next activity.
        saveLogin("demo", "wrong");
        Activity a = runImport(null);
        assertEquals(a.getString(R.string.could_not_connect), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        // A sum of zero proves that all three tables are empty.
        assertEquals(0, count("streams", null) + count("categories", null) + count("epg", null));
    }

    @Test
    public void reloadChannelsReplacesWhatWasThere() throws Exception {
        saveLogin("demo", "demo");
        // A row that the reload must remove.
        db().execSQL("INSERT INTO streams (num, name, stream_id, type) VALUES ('9', 'Old Channel', '999', 'live')");
        Activity screen = Robolectric.buildActivity(NewDashboardActivity.class).setup().get();
        // The test expects the streams to be emptied at once and an import screen to be started,
        // and runs that screen's intent below.
        UrlUtils.reloadChannels(screen);
        assertEquals(0, count("streams", null));
        runImport(shadowOf(screen).getNextStartedActivity());
        assertEquals(0, count("streams", "name = ?", "Old Channel"));
        // 7 is the 4 live and 3 movie streams counted in the first test.
        assertEquals(7, count("streams", null));
    }
}
