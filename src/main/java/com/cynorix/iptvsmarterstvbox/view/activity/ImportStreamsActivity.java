/*
 * Builds the portal address and credential query from the saved login prefs, then on a background
 * thread downloads three JSON arrays and the XMLTV guide and hands all four to store, which
 * rewrites the database inside one transaction. The outcome goes back to the UI thread. On success
 * the dashboard starts, and on any exception a could-not-connect toast is shown. The screen
 * finishes in both cases, so it never stays open after an import attempt.
 */
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Xml;

import com.cynorix.iptvsmarterstvbox.miscelleneious.common.UrlUtils;
import com.cynorix.iptvsmarterstvbox.model.database.StreamDatabase;
import com.cynorix.iptvsmarterstvbox.network.RequestManager;
import com.titanium.tv.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/** Reads the portal's categories, live and VOD streams and guide into the database, then opens the dashboard. */
public class ImportStreamsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences login = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        final String base = "http://" + login.getString("serverUrl", "") + ":" + login.getString("serverPort", "");
        // Encoding keeps reserved characters from splitting the query: a password "a&b" is sent as
        // "a%26b". The string starts with "?", so it goes straight after a path.
        final String auth = "?username=" + URLEncoder.encode(login.getString("username", ""))
                + "&password=" + URLEncoder.encode(login.getString("password", ""));
        // Network and database work must stay off the main thread, because Android refuses network
        // calls made on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean imported;
                try {
                    // Appending an action name gives, for example,
                    // ".../player_api.php?username=...&password=...&action=get_live_streams".
                    String api = base + "/player_api.php" + auth + "&action=";
                    // Arguments are evaluated left to right, so all four downloads and the
                    // JSONArray parses finish before store runs. A failed fetch or a reply that is
                    // not a JSON array throws before the database is touched.
                    store(new JSONArray(fetch(api + "get_live_categories")), new JSONArray(fetch(api + "get_live_streams")),
                            new JSONArray(fetch(api + "get_vod_streams")), fetch(base + "/xmltv.php" + auth));
                    imported = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    imported = false;
                }
                // The Runnable below can capture only an effectively final local, and imported is
                // assigned on two paths, so it is copied.
                final boolean done = imported;
                // Starting an activity and showing a toast both belong on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (done) {
                            startActivity(new Intent(ImportStreamsActivity.this, NewDashboardActivity.class));
                        } else {
                            UrlUtils.showToast(ImportStreamsActivity.this, getString(R.string.could_not_connect));
                        }
                        // Reached on both outcomes; the tests wait for isFinishing as the sign
                        // that the import is over.
                        finish();
                    }
                });
            }
        }).start();
    }

    private static String fetch(String url) throws Exception {
        // Opens the URL's stream and reads the whole reply into one string.
        return RequestManager.readAll(new URL(url).openStream());
    }

    /** Replaces the categories, streams and guide with the portal's, in one transaction. */
    private void store(JSONArray categories, JSONArray live, JSONArray vod, String xmltv) throws Exception {
        SQLiteDatabase db = new StreamDatabase(this).getWritableDatabase();
        // If anything throws before setTransactionSuccessful, endTransaction rolls back the
        // deletes as well as the inserts, so the old rows survive a failed import.
        db.beginTransaction();
        try {
            db.delete("categories", null, null);
            db.delete("streams", null, null);
            db.delete("epg", null, null);
            // Lets each stream row carry its category name without a join. If category IDs repeat,
            // the last name wins in the map, while both rows are still inserted.
            Map<String, String> names = new HashMap<>();
            for (int i = 0; i < categories.length(); i++) {
                JSONObject c = categories.getJSONObject(i);
                names.put(c.optString("category_id"), c.optString("category_name"));
                ContentValues row = new ContentValues();
                row.put("category_id", c.optString("category_id"));
                row.put("category_name", c.optString("category_name"));
                db.insert("categories", null, row);
            }
            // Live and VOD streams share one table and differ only by the type value, "live" or
            // "movie".
            storeStreams(db, live, "live", names);
            storeStreams(db, vod, "movie", names);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xmltv));
            // Holds the guide row being built between a programme's start and end tags, and is
            // null outside one.
            ContentValues programme = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("programme")) {
                    programme = new ContentValues();
                    // A missing attribute yields null, which is stored as a NULL column.
                    programme.put("channel_id", parser.getAttributeValue(null, "channel"));
                    programme.put("start", parser.getAttributeValue(null, "start"));
                    programme.put("stop", parser.getAttributeValue(null, "stop"));
                } else if (event == XmlPullParser.START_TAG && parser.getName().equals("title") && programme != null) {
                    // Only titles inside a programme are kept. nextText returns the element's text
                    // and leaves the parser on its end tag.
                    programme.put("title", parser.nextText());
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("programme")) {
                    db.insert("epg", null, programme);
                    // Clearing the row makes titles that appear after this programme be skipped
                    // until the next programme starts.
                    programme = null;
                }
            }
            // Set only after every insert has run; without it endTransaction discards everything.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void storeStreams(SQLiteDatabase db, JSONArray streams, String type, Map<String, String> categoryNames) throws Exception {
        for (int i = 0; i < streams.length(); i++) {
            JSONObject s = streams.getJSONObject(i);
            // A missing or JSON-null category becomes "", because optString would turn a JSON null
            // into the text "null".
            String categoryId = s.isNull("category_id") ? "" : s.optString("category_id");
            ContentValues row = new ContentValues();
            row.put("num", s.optString("num"));
            row.put("name", s.optString("name"));
            row.put("stream_id", s.optString("stream_id"));
            row.put("category_id", categoryId);
            // Falls back to "" when the ID has no category. For example, category_id "2" with
            // categories mapping "2" to "Sports" stores "Sports".
            row.put("category_name", categoryNames.containsKey(categoryId) ? categoryNames.get(categoryId) : "");
            // Uses the same null handling as the category ID, so guide lookups never see the text
            // "null".
            row.put("epg_channel_id", s.isNull("epg_channel_id") ? "" : s.optString("epg_channel_id"));
            row.put("logo", s.optString("stream_icon"));
            row.put("extension", s.optString("container_extension"));
            row.put("type", type);
            db.insert("streams", null, row);
        }
    }
}
