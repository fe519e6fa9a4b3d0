/*
 * Sends the static params list as a URL-encoded form POST to the licence URL on a background
 * thread, then calls the callback on the main thread. The URL comes from the "licence.url" system
 * property, falling back to a string resource. A body is read only on HTTP 200, and any exception
 * is printed and swallowed. The static readAll and copy helpers are also used by LoginApiClient
 * and UrlUtils to stream bytes.
 */
package com.cynorix.iptvsmarterstvbox.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.titanium.tv.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/** Posts the login's params to the licence panel and answers on the main thread. */
public class RequestManager {
    public static RequestManager instance;
    /**
     * Shared across callers; it must be set before sendRequest, which reads it at call time.
     */
    public static List<Pair<String, String>> params;
    private final String url;

    public RequestManager(Context context) {
        url = System.getProperty("licence.url", context.getString(R.string.licence_url));
    }

    public static Pair<String, String> createParam(String key, String value) {
        return new Pair<>(key, value);
    }

    public void sendRequest(final ResponseCallback<String> callback) {
        // Captured now, so later changes to params don't affect this request. If params is null,
        // the loop throws inside the try and the callback gets onRequestFailed(-1).
        final List<Pair<String, String>> sent = params;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = -1;
                String body = null;
                try {
                    StringBuilder form = new StringBuilder();
                    for (Pair<String, String> p : sent) {
                        if (form.length() > 0) form.append('&');
                        form.append(URLEncoder.encode(p.first, "UTF-8")).append('=')
                                .append(URLEncoder.encode(p.second == null ? "" : p.second, "UTF-8"));
                    }
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = conn.getOutputStream();
                    out.write(form.toString().getBytes("UTF-8"));
                    out.close();
                    // A non-200 status leaves body null. That status is passed to onRequestFailed,
                    // while an exception before this line keeps -1.
                    code = conn.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        body = readAll(conn.getInputStream());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final int status = code;
                final String result = body;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Success is judged only by having a body; the status code is not
                        // forwarded then.
                        if (result != null) {
                            callback.onServerCheckResponse(result, 1, true);
                        } else {
                            callback.onRequestFailed(status);
                        }
                    }
                });
            }
        }).start();
    }

    public static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        copy(in, buf);
        // The stream is closed here after the copy; copy itself closes neither stream.
        in.close();
        return buf.toString("UTF-8");
    }

    public static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] chunk = new byte[8192];
        // read returns -1 at end of stream, which ends the loop; each chunk is written with its
        // actual length n.
        for (int n; (n = in.read(chunk)) > 0; ) {
            out.write(chunk, 0, n);
        }
    }
}
