package com.cynorix.iptvsmarterstvbox;

import android.content.Context;
import android.os.Looper;

import com.cynorix.iptvsmarterstvbox.model.database.StreamDatabase;

import org.robolectric.RuntimeEnvironment;

import stubs.PortalServer;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper until what the app does off it has come back. */
public class TestSupport {
    private static PortalServer portal;

    public static PortalServer portal() throws Exception {
        if (portal == null) {
            portal = new PortalServer();
        }
        return portal;
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The prefs a successful login at the portal stand-in writes. */
    public static void saveLogin(String username, String password) throws Exception {
        app().getSharedPreferences("loginPrefs", 0).edit().putString("username", username)
                .putString("password", password).putString("serverUrl", "127.0.0.1")
                .putString("serverPort", String.valueOf(portal().port())).commit();
        app().getSharedPreferences("allowedFormat", 0).edit().putString("allowedFormat", "ts").commit();
        app().getSharedPreferences("timeFormat", 0).edit().putString("timeFormat", "HH:mm").commit();
    }

    /** A row as the import writes it. */
    public static void addStream(String type, String num, String name, String streamId, String categoryId,
                                 String categoryName, String epgChannelId, String extension) {
        new StreamDatabase(app()).getWritableDatabase().execSQL("INSERT INTO streams (num, name, stream_id,"
                + " category_id, category_name, epg_channel_id, logo, extension, type) VALUES (?, ?, ?, ?, ?, ?, '', ?, ?)",
                new Object[]{num, name, streamId, categoryId, categoryName, epgChannelId, extension, type});
    }

    /** A guide programme as the import writes it, its times in minutes from now. */
    public static void addProgramme(String channelId, int startMinutes, int endMinutes, String title) {
        java.text.SimpleDateFormat xmltv = new java.text.SimpleDateFormat("yyyyMMddHHmmss Z");
        long now = System.currentTimeMillis();
        new StreamDatabase(app()).getWritableDatabase().execSQL("INSERT INTO epg (channel_id, start, stop, title)"
                + " VALUES (?, ?, ?, ?)", new Object[]{channelId, xmltv.format(now + startMinutes * 60000L),
                xmltv.format(now + endMinutes * 60000L), title});
    }

    /** A click as the user makes it; the main looper then runs what it posted (ButterKnife's debounce too). */
    public static void click(android.app.Activity a, int id) {
        a.findViewById(id).performClick();
        idleFor(0);
    }

    /** A tap on a view, as the finger gives it. */
    public static void tap(android.view.View view) {
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
    }

    public static String text(android.app.Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
