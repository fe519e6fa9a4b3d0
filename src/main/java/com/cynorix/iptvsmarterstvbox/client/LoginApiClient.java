/*
 * Asks a portal's player_api.php whether a username and password are valid, on a background
 * thread, and reports back to the LoginView on the main thread. The portal base is read from prefs
 * on each call. The query is built with both values URL-encoded, and the JSON answer is wrapped in
 * a LoginResponse. An I/O failure goes to onNetworkError; any other outcome, including an answer
 * that is not JSON, goes to onLoginResult.
 */
package com.cynorix.iptvsmarterstvbox.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cynorix.iptvsmarterstvbox.model.response.LoginResponse;
import com.cynorix.iptvsmarterstvbox.network.RequestManager;
import com.cynorix.iptvsmarterstvbox.view.interfaces.LoginView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

/** Checks a login at the portal whose URL LoginActivity saved as "serverUrlMAG". */
public class LoginApiClient {
    private final LoginView loginView;
    private final Context context;

    public LoginApiClient(LoginView loginView, Context context) {
        this.loginView = loginView;
        this.context = context;
    }

    public void validateLogin(final String username, final String password) {
        // Read once per call. When nothing is saved the URL has no protocol, so new URL throws
        // MalformedURLException, an IOException, and the view gets onNetworkError.
        final String server = context.getSharedPreferences("loginPrefsserverurl", Context.MODE_PRIVATE)
                .getString("serverUrlMAG", "");
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                LoginResponse response = null;
                String failure = null;
                try {
                    URL url = new URL(server + "/player_api.php?username=" + URLEncoder.encode(username, "UTF-8")
                            + "&password=" + URLEncoder.encode(password, "UTF-8"));
                    response = new LoginResponse(new JSONObject(RequestManager.readAll(url.openStream())));
                } catch (JSONException e) {
                    // A body that isn't JSON ends as onLoginResult with a null response, not as a
                    // network error.
                    response = null; // not a portal's answer
                } catch (IOException e) {
                    // String.valueOf turns a null message into "null", so error is never null
                    // after an IOException and the network-error branch is always taken.
                    failure = String.valueOf(e.getMessage());
                }
                final LoginResponse result = response;
                final String error = failure;
                // The result and error were copied into finals first so this main-thread callback
                // can read them.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error != null) {
                            loginView.onNetworkError(error);
                        } else {
                            loginView.onLoginResult(result, "validateLogin");
                        }
                    }
                });
            }
        }).start();
    }
}
