package com.cynorix.iptvsmarterstvbox.miscelleneious.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.cynorix.iptvsmarterstvbox.model.database.StreamDatabase;
import com.cynorix.iptvsmarterstvbox.model.database.StreamDatabase2;
import com.cynorix.iptvsmarterstvbox.network.RequestManager;
import com.cynorix.iptvsmarterstvbox.view.activity.ImportStreamsActivity;
import com.cynorix.iptvsmarterstvbox.view.activity.LoginActivity;
import com.titanium.tv.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class UrlUtils {
    /** Recordings waiting for the running one to end. */
    private static final ArrayDeque<Runnable> downloadQueue = new ArrayDeque<>();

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

    /** The time now, in the "timeFormat" pattern the login saved. */
    public static String formatClock(Context context) {
        String pattern = context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE).getString("timeFormat", "HH:mm");
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /** A date as Date.toString() writes it, shown as e.g. "Wed, 16 Dec 2026". */
    public static String formatDate(String date) {
        try {
            Date parsed = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(date);
            return new SimpleDateFormat("EEE, dd MMM yyyy").format(parsed);
        } catch (ParseException e) {
            return date;
        }
    }

    /** Opens the stream in the MX or VLC player app; a toast when that app isn't installed. */
    public static void launchPlayer(Context context, String playerLabel, int streamId, String type, String... unused) {
        SharedPreferences login = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        String extension = context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE).getString("allowedFormat", "ts");
        String url = "http://" + login.getString("serverUrl", "") + ":" + login.getString("serverPort", "") + "/" + type + "/"
                + login.getString("username", "") + "/" + login.getString("password", "") + "/" + streamId + "." + extension;
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
                .setPackage(playerLabel.equals(context.getString(R.string.mx_player)) ? "com.mxtech.videoplayer.ad" : "org.videolan.vlc");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(context, playerLabel + context.getString(R.string.not_installed));
        }
    }

    /** Forgets the saved login and goes back to the login screen. */
    public static void logout(Context context) {
        context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences("sharedprefremberme", Context.MODE_PRIVATE).edit().clear().commit();
        context.startActivity(new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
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

    /**
     * Records baseUrl + streamId + "." + ext into the recordings folder as name.ext, off the main
     * thread. Prefs "downloadStatus" read "processing" until it and the queued ones have ended.
     */
    public void startDownload(final Context context, final String name, final String ext, final String baseUrl, final int streamId) {
        final SharedPreferences status = context.getSharedPreferences("downloadStatus", Context.MODE_PRIVATE);
        status.edit().putString("downloadStatus", "processing").commit();
        new Thread(new Runnable() {
            @Override
            public void run() {
                File folder = recordingsFolder();
                folder.mkdirs();
                try (InputStream in = new URL(baseUrl + streamId + "." + ext).openStream();
                     OutputStream out = new FileOutputStream(new File(folder, name + "." + ext))) {
                    RequestManager.copy(in, out);
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
                Runnable next;
                synchronized (downloadQueue) {
                    next = downloadQueue.poll();
                    if (next == null) {
                        status.edit().putString("downloadStatus", "").commit();
                    }
                }
                if (next != null) {
                    next.run();
                }
            }
        }).start();
    }

    /** Records like startDownload once the running recording has ended. */
    public void queueDownload(final Context context, final String name, final String ext, final String baseUrl, final int streamId) {
        synchronized (downloadQueue) {
            if (context.getSharedPreferences("downloadStatus", Context.MODE_PRIVATE).getString("downloadStatus", "").equals("processing")) {
                downloadQueue.add(new Runnable() {
                    @Override
                    public void run() {
                        startDownload(context, name, ext, baseUrl, streamId);
                    }
                });
                return;
            }
        }
        startDownload(context, name, ext, baseUrl, streamId);
    }
}
