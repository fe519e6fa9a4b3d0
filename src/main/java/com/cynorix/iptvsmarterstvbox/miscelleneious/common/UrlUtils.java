package com.cynorix.iptvsmarterstvbox.miscelleneious.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.widget.Toast;

import com.cynorix.iptvsmarterstvbox.model.database.StreamDatabase;
import com.cynorix.iptvsmarterstvbox.model.database.StreamDatabase2;
import com.cynorix.iptvsmarterstvbox.view.activity.ImportStreamsActivity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

public class UrlUtils {

    /** Applies the language saved in prefs "selected_language"; with none saved the locale stays. */
    public static void refreshState(Context context) {
        String language = context.getSharedPreferences("selected_language", Context.MODE_PRIVATE)
                .getString("selected_language", "");
        if (language.isEmpty()) {
            return;
        }
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(new Locale(language));
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /** The stream URL base as given, ending in "/". */
    public static String formatUrl(String base) {
        return base.endsWith("/") ? base : base + "/";
    }

    /** An XMLTV time ("yyyyMMddHHmmss Z") in epoch milliseconds; 0 when it can't be read. */
    public static Long toEpochMillis(String time) {
        try {
            return new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }

    public static boolean isAiring(Long start, Long end, Context context) {
        long now = System.currentTimeMillis();
        return start <= now && now < end;
    }

    /** How much of the programme has run, in percent (0..100). */
    public static int airingProgress(Long start, Long end, Context context) {
        return (int) ((System.currentTimeMillis() - start) * 100 / (end - start));
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Drops the channels and reads them from the portal again. */
    public static void reloadChannels(Context context) {
        new StreamDatabase2(context).clearStreams();
        context.startActivity(new Intent(context, ImportStreamsActivity.class));
    }

    /** Drops the guide and reads it from the portal again. */
    public static void reloadGuide(Context context) {
        new StreamDatabase(context).getWritableDatabase().delete("epg", null, null);
        context.startActivity(new Intent(context, ImportStreamsActivity.class));
    }

    /** Where recordings are kept; the live-TV recorder writes there too. */
    private static File recordingsFolder() {
        return new File(Environment.getExternalStorageDirectory(), "TitaniumTV/Recordings");
    }

    /** The recorded files, by name (listFiles' order depends on the file system); no folder: none. */
    public static File[] getRecordedFiles() {
        File[] files = recordingsFolder().listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }
}
