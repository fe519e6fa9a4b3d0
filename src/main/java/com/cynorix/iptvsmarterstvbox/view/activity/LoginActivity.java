/*
 * Runs the login screen: it collects a username and password (plus a display name and server URL
 * in multi-user mode) and logs in in two stages. sendLoginRequest posts a device-bound, MD5-signed
 * request through the static RequestManager, and onServerCheckResponse checks the reply's "sc"
 * hash against the same session random id before it calls loginApi.validateLogin. onLoginResult
 * then stores the account details, fills in default settings and opens the dashboard, the stream
 * import screen or the multi-user list. On start, onCreate prepares the version strings and
 * LoginSession.randomId before initState, because initState may auto-login through loginIfSaved
 * using the remembered credentials and the stored upgrade date. State is shared through static
 * LoginSession, RequestManager and AppState fields and several SharedPreferences files.
 */
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cynorix.iptvsmarterstvbox.miscelleneious.common.AppState;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.UrlUtils;
import com.cynorix.iptvsmarterstvbox.model.database.MultiUserDatabase;
import com.cynorix.iptvsmarterstvbox.model.database.StreamDatabase2;
import com.cynorix.iptvsmarterstvbox.network.DeviceIdentity;
import com.cynorix.iptvsmarterstvbox.network.LoginSession;
import com.cynorix.iptvsmarterstvbox.network.RequestManager;
import com.cynorix.iptvsmarterstvbox.network.ResponseCallback;
import com.cynorix.iptvsmarterstvbox.view.interfaces.LoginView;
import com.cynorix.iptvsmarterstvbox.view.utility.ViewUtils;
import com.titanium.tv.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Acts as the screen and as the callback for both login stages: ResponseCallback receives the
 * RequestManager replies and LoginView receives the account-validation outcome.
 */
public class LoginActivity extends AppCompatActivity implements ResponseCallback<String>, LoginView {
    public static boolean isRegistering = false;
    public static boolean isLoggedIn = false;
    public static boolean isAutoLoginEnabled = true;
    @BindView(R.id.activity_login)
    LinearLayout activityLogin;
    @BindView(R.id.iv_logo)
    ImageView ivLogo;
    @BindView(R.id.cb_remember_me)
    CheckBox cbRememberMe;
    @BindView(R.id.bt_submit)
    Button loginBT;
    @BindView(R.id.view_log)
    TextView viewLog;
    @BindView(R.id.tv_login)
    TextView loginTV;
    @BindView(R.id.et_username)
    EditText emailIdET;
    @BindView(R.id.et_name)
    EditText etName;
    @BindView(R.id.et_server_url)
    EditText serverURLET;
    /**
     * Display name typed in the name field on submit; used only to label the stored entry when a
     * user is added in multi-user mode.
     */
    String multiUserName;
    @BindView(R.id.et_password)
    EditText passwordET;
    /**
     * Username and server URL from the last verified login, read from "sharedPreference" in
     * onServerCheckResponse to decide whether cached channel, EPG and stream data must be cleared.
     */
    String savedUsername = "";
    String savedServerUrl = "";
    String enteredUsername = "";
    String responseSuCopy = "";

    /**
     * Epoch milliseconds after which auto-login must contact the server again, or -1 when none is
     * stored or the server date could not be parsed.
     */
    long upgradeDate = -1;
    /**
     * Raw "su" value from the latest server reply.
     */
    String responseSu="";

    /**
     * Raw "ndd" value from the latest server reply, parsed by parseUpgradeDate.
     */
    String nextDueDate="";
    long nowMillis=-1;
    String osVersion;
    String deviceModel=android.os.Build.MODEL;
    /**
     * scHash signs the outgoing request in sendLoginRequest; serverAuthHash is the value the
     * reply's "sc" must match in onServerCheckResponse.
     */
    String appVersionName, scHash, serverAuthHash;
    /**
     * Session number from generateRandomId; its string form in LoginSession.randomId goes into
     * both hashes and the "r" parameter.
     */
    int randomId;
    /**
     * Applied to the username field in onCreate; it rejects a whole inserted chunk if any
     * character in it is a UTF-16 surrogate, which characters outside the Basic Multilingual
     * Plane, such as most emoji, are made of.
     */
    public static InputFilter noEmojiFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                int type = Character.getType(source.charAt(i));
                // Returning "" replaces the entire inserted range with nothing, so pasting "ab"
                // followed by such a character inserts neither; returning null below keeps the
                // input unchanged.
                if (type == Character.SURROGATE) {
                    return "";
                }
            }
            return null;
        }
    };

    /**
     * Second-stage client, called from onServerCheckResponse after the hash check and, in
     * multi-user mode, directly from onViewClicked.
     */
    private com.cynorix.iptvsmarterstvbox.client.LoginApiClient loginApi;
    private Context context;
    private String username;
    private String password;
    private String serverUrl;
    private ProgressDialog progressDialog;

    /**
     * Preference files and editors opened in initState; they must exist before loginIfSaved,
     * onViewClicked or the server callbacks use them.
     */
    private SharedPreferences appPrefs;
    private SharedPreferences rememberMePrefs;
    private SharedPreferences loginPrefs;
    private SharedPreferences languagePrefs;
    private SharedPreferences serverUrlPrefs;
    private SharedPreferences.Editor rememberMeEditor;
    private SharedPreferences.Editor appPrefsEditor;

    /**
     * Remember-me flag read once in initState, before loginIfSaved decides whether to auto-login.
     */
    private Boolean saveLogin;
    private String loginWith;

    private SharedPreferences.Editor serverUrlEditor;

    /**
     * Local caches that are cleared together when the user or server changes, so no data from
     * another account is left behind.
     */
    private com.cynorix.iptvsmarterstvbox.model.database.StreamDatabase channelDb;
    private StreamDatabase2 streamDb;

    /**
     * Settings files opened only after a successful login, to seed their defaults.
     */
    private SharedPreferences allowedFormatPrefs;
    private SharedPreferences timeFormatPrefs;
    private SharedPreferences epgUpdatePrefs;
    private SharedPreferences automationChannelsPrefs;
    private SharedPreferences automationEpgPrefs;
    private SharedPreferences.Editor timeFormatEditor;
    private SharedPreferences.Editor epgUpdateEditor;
    private SharedPreferences.Editor allowedFormatEditor;
    private SharedPreferences.Editor automationChannelsEditor;
    private SharedPreferences.Editor automationEpgEditor;
    private SharedPreferences.Editor upgradeDateEditor;
    private SharedPreferences upgradeDatePrefs;
    /**
     * Stored multi-user entries; initState uses the count to show the "view log" link, and
     * onLoginResult adds new users.
     */
    private MultiUserDatabase userDb;
    private com.cynorix.iptvsmarterstvbox.model.database.StreamRepository epgDb;

    private Dialog termsDialog;
    private SharedPreferences multiDnsPrefs;
    private SharedPreferences.Editor multiDnsEditor;
    private SharedPreferences multiDnsValidPrefs;
    private SharedPreferences.Editor multiDnsValidEditor;
    private SharedPreferences serverUrlDnsPrefs;

    /**
     * Returns the MD5 digest of the string's default-charset bytes as 32 lowercase hex characters,
     * or "" if the platform has no MD5 provider.
     */
    public static String md5(String input) {
        final int zero = 0xFF;
        MessageDigest messageDigest = null;
        String hashtext = "";
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(input.getBytes());
            byte[] resultByte = messageDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (final byte b : resultByte) {
                // Masking with 0xFF stops sign extension, so byte -1 becomes 255 and prints "ff"
                // rather than "ffffffff"; the loop then pads, turning byte 10 from "a" into "0a".
                String s = Integer.toHexString(b & zero);
                while (s.length() < 2) {
                    s = "0" + s;
                }
                sb.append(s);
            }
            hashtext = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hashtext;
    }

    /**
     * Builds the device label sent in the "d" parameter and in the request hash; for example,
     * manufacturer "acme" and model "X1" gives "Acme X1", while a model that already begins with
     * the manufacturer (the check is case-sensitive) is returned alone, capitalized.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases the first letter of each whitespace-separated word and leaves everything else as
     * is; null or empty input is returned unchanged.
     */
    private static String capitalizeWords(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            // A non-letter does not clear the flag, so "1st place" becomes "1St Place".
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

    /**
     * Switches the status bar from translucent to the app's dark primary colour.
     */
    private void setStatusBarStyle() {
        Window w = getWindow();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // A solid status bar colour only shows when the window draws system bar backgrounds and
        // the translucent flag above has been cleared.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            w.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
    }

    /**
     * Must run after ButterKnife.bind because it touches bound views; it opens the databases, the
     * spinner dialog and the preference files, then either pre-fills the multi-user form or tries
     * auto-login.
     */
    private void initState() {
        try {
            context = this;
            userDb = new MultiUserDatabase(context);
            channelDb = new com.cynorix.iptvsmarterstvbox.model.database.StreamDatabase(context);
            streamDb = new StreamDatabase2(context);
            // In multi-user mode the button adds a user instead of logging in, remember-me is
            // hidden, and the "view log" link appears only when at least one user is stored.
            if (AppState.isMultiUser == true) {
                loginBT.setText(getResources().getString(R.string.add_user));
                cbRememberMe.setVisibility(View.GONE);
                if (userDb.getAllUsers().size() > 0)
                    viewLog.setVisibility(View.VISIBLE);
                else
                    viewLog.setVisibility(View.GONE);
            }
            epgDb = new com.cynorix.iptvsmarterstvbox.model.database.StreamRepository(context);
            if (context != null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(getResources().getString(R.string.please_wait));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            etName.requestFocus();
            // These starting values are replaced with trimmed field text when the submit button is
            // pressed.
            username = emailIdET.getText().toString();
            password = passwordET.getText().toString();
            serverUrl = serverURLET.getText().toString();
            // Built with this activity, which also serves as its LoginView.
            loginApi = new com.cynorix.iptvsmarterstvbox.client.LoginApiClient(this, context);
            // Shared Prefs
            appPrefs = getSharedPreferences("sharedPreference", Context.MODE_PRIVATE);
            rememberMePrefs = getSharedPreferences("sharedprefremberme", Context.MODE_PRIVATE);
            loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            languagePrefs = getSharedPreferences("selected_language", MODE_PRIVATE);
            serverUrlPrefs = getSharedPreferences("loginPrefsserverurl", MODE_PRIVATE);
            serverUrlEditor = serverUrlPrefs.edit();

            upgradeDatePrefs = getSharedPreferences("upgradeDatePref",Context.MODE_PRIVATE);
            upgradeDateEditor = upgradeDatePrefs.edit();
            rememberMeEditor = rememberMePrefs.edit();
            appPrefsEditor = appPrefs.edit(); // Shared editor prefs.
            // Written as true only after a successful single-user login with the box ticked, and
            // removed when a submit is made with the box unticked.
            saveLogin = rememberMePrefs.getBoolean("savelogin", false);// Boolean for RememberME.
            multiDnsPrefs = getSharedPreferences("multiDNS",Context.MODE_PRIVATE);
            multiDnsEditor = multiDnsPrefs.edit();
            multiDnsValidPrefs = getSharedPreferences("multiDNSValid",Context.MODE_PRIVATE);
            multiDnsValidEditor = multiDnsValidPrefs.edit();
            serverUrlDnsPrefs=getSharedPreferences("serverUrlDNS",Context.MODE_PRIVATE);
            //SharedPreference Ends

            if (AppState.isMultiUser) {
                etName.setText("Demo Portal");
                passwordET.setText("");
                serverURLET.setText("http://portal.example:8080");
                cbRememberMe.setChecked(false);
            } else {
                loginIfSaved();
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showTermsDialog() {
        termsDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        termsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        termsDialog.setContentView(R.layout.activity_terms_condition_page);
        termsDialog.setCancelable(false);
        Window window = termsDialog.getWindow();

        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);

        termsDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        termsDialog.show();
        termsDialog.setCanceledOnTouchOutside(false);
        WebView webView = termsDialog.findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/terms.html");
        Button accept = termsDialog.findViewById(R.id.accept);
        accept.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void onClick(View view) {
                getSharedPreferences("Accept_clicked", MODE_PRIVATE).edit().putString("Accept_clicked", "true").commit();
                termsDialog.dismiss();
            }
        });
        termsDialog.show();
    }

    /**
     * Acts only when "loginWith" is "loginWithDetails", which every submit writes. With
     * remember-me on and credentials saved by a past successful login, it skips the network while
     * the stored upgrade date is still ahead or absent and contacts the server again once it has
     * passed; otherwise it just fills in the fields.
     */
    void loginIfSaved() {
        loginWith = rememberMePrefs.getString("loginWith", ""); //Get the value of loginWith from the sharedPrefs
        //Checking for the LoginActivity details
        if (loginWith.equals("loginWithDetails")) {
            if (saveLogin) {  //If true Autofill the details and Auto login as well
                // The presence check reads loginPrefs, which onLoginResult fills, while the text
                // put into the fields comes from the remember-me file.
                if (!loginPrefs.getString("username", "").equals("") && !loginPrefs.getString("password", "").equals("")) {   //Autofill and Login
                    nowMillis=System.currentTimeMillis();
                    if(upgradeDatePrefs!=null) {
                        upgradeDate = upgradeDatePrefs.getLong("upgradeDate", -1);
                    }
                    // Before the upgrade date, a non-empty channel database leads to the dashboard
                    // and an empty one to the import screen.
                    if (upgradeDate!=-1 && nowMillis < upgradeDate) {
                        if (context != null && channelDb != null && channelDb.getStreamCount() > 0) {
                            startActivity(new Intent(this, NewDashboardActivity.class));
                            finish();
                        } else if (context != null) {
                            startActivity(new Intent(this, ImportStreamsActivity.class));
                            finish();
                        }
                    }else if(upgradeDate==-1){
                        if (context != null && channelDb != null && channelDb.getStreamCount() > 0) {
                            startActivity(new Intent(this, NewDashboardActivity.class));
                            finish();
                        } else if (context != null) {
                            startActivity(new Intent(this, ImportStreamsActivity.class));
                            finish();
                        }
                    }else {
                        if (progressDialog != null) {
                            progressDialog.show();
                        }
                        emailIdET.setText(rememberMePrefs.getString("username", ""));
                        passwordET.setText(rememberMePrefs.getString("password", ""));
                        // Only the username is needed now, because sendLoginRequest sends no real
                        // password.
                        username = rememberMePrefs.getString("username", "");
                        sendLoginRequest(); //login the Auto fill details
                    }
                } else {
                    emailIdET.setText(rememberMePrefs.getString("username", ""));
                    passwordET.setText(rememberMePrefs.getString("password", ""));
                    cbRememberMe.setChecked(true);
                }
            } else { //If Remember Me is Disabled then Autofill the details without Auto Login
                emailIdET.setText(rememberMePrefs.getString("username", ""));
                passwordET.setText(rememberMePrefs.getString("password", ""));
                cbRememberMe.setChecked(false);
            }
        }
    }

    /**
     * Failure of the first-stage request; the error type is not used.
     */
    @Override
    public void onRequestFailed(int errorType) {
        if (context != null) {
            hideLoading();
            Toast.makeText(this, context.getResources().getString(R.string.could_not_connect), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On auth 1 with status "Active" it persists the account, seeds defaults, clears caches for a
     * new server and routes onward. A null result or missing user info ends with an
     * invalid-response message.
     */
    @Override
    public void onLoginResult(com.cynorix.iptvsmarterstvbox.model.response.LoginResponse result, String error) {

        // Checked first so that none of the getUserInfo calls below run on a missing object.
        if (result == null || result.getUserInfo() == null) {
            hideLoading();
            showMessage(getResources().getString(R.string.invalid_server_response));
            return;
        }

        // An auth value of 1 marks a correct login; the status must then also be exactly "Active".
        if (result.getUserInfo().getAuth() == 1) {//means correct auth
            String status = result.getUserInfo().getStatus();
            if (status.equals("Active")) {
                String username = result.getUserInfo().getUsername();
                String password = result.getUserInfo().getPassword();
                String serverPort = result.getServerInfo().getPort();
                String serverInfoUrl = result.getServerInfo().getUrl();
                String expDate = result.getUserInfo().getExpDate();
                String isTrial = result.getUserInfo().getIsTrial();
                String activeCons = result.getUserInfo().getActiveCons();
                String createdAt = result.getUserInfo().getCreatedAt();
                String maxConnections = result.getUserInfo().getMaxConnections();
                // commit rather than apply writes the file synchronously, so the next activity
                // sees the new values as soon as it starts.
                SharedPreferences prefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("username", username);
                editor.putString("password", password);
                editor.putString("serverPort", serverPort);
                editor.putString("serverUrl", serverInfoUrl);
                editor.putString("expDate", expDate);
                editor.putString("isTrial", isTrial);
                editor.putString("activeCons", activeCons);
                editor.putString("createdAt", createdAt);
                editor.putString("maxConnections", maxConnections);
                // Stores the lowercased URL typed on submit, not the URL the server reported,
                // which is saved under "serverUrl".
                editor.putString("serverUrlMAG", serverUrl);
                // The defaults below are written only when the stored value is "", the getString
                // default, so existing user choices are kept.
                editor.commit();
                allowedFormatPrefs = context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);
                timeFormatPrefs = context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
                epgUpdatePrefs = context.getSharedPreferences("epgchannelupdate", Context.MODE_PRIVATE);
                automationChannelsPrefs = context.getSharedPreferences("automation_channels", Context.MODE_PRIVATE);
                automationEpgPrefs = context.getSharedPreferences("automation_epg", Context.MODE_PRIVATE);
                allowedFormatEditor = allowedFormatPrefs.edit();
                timeFormatEditor = timeFormatPrefs.edit();
                epgUpdateEditor = epgUpdatePrefs.edit();
                automationChannelsEditor = automationChannelsPrefs.edit();
                automationEpgEditor = automationEpgPrefs.edit();
                // Defaults: both automation flags "checked", format "ts", time format "HH:mm", and
                // EPG update "all".
                if(automationChannelsPrefs.getString("automation_channels", "").equals("")) {
                    automationChannelsEditor.putString("automation_channels", "checked");
                    automationChannelsEditor.apply();
                }
                if(automationEpgPrefs.getString("automation_epg", "").equals("")) {
                    automationEpgEditor.putString("automation_epg", "checked");
                    automationEpgEditor.apply();
                }
                AppState.refreshNeeded = false;
                String mf = allowedFormatPrefs.getString("allowedFormat", "");
                if (mf != null && mf.equals("")) {
                    allowedFormatEditor.putString("allowedFormat", "ts");
                    allowedFormatEditor.apply();
                }
                String tf = timeFormatPrefs.getString("timeFormat", "");
                if (tf != null && tf.equals("")) {
                    timeFormatEditor.putString("timeFormat", "HH:mm");
                    timeFormatEditor.apply();
                }
                String ep = epgUpdatePrefs.getString("epgchannelupdate", "");
                if (ep != null && ep.equals("")) {
                    epgUpdateEditor.putString("epgchannelupdate", "all");
                    epgUpdateEditor.apply();
                }
                // A server URL not yet recorded means new data, so channels, streams and EPG are
                // wiped before the URL is saved; logging in again to the same server keeps the
                // cache.
                if (channelDb != null) {
                    if (channelDb.countServerUrl(serverInfoUrl) == 0) {
                        channelDb.clearAll();
                        streamDb.clearStreams();
                        if (epgDb != null)
                            epgDb.clearAll();
                        channelDb.saveServerUrl(serverInfoUrl);
                    }
                }
                // The remember-me flag is only set after a successful single-user login, so
                // loginIfSaved never auto-logs into credentials that failed.
                if (!AppState.isMultiUser && cbRememberMe.isChecked()) {
                    rememberMeEditor.putBoolean("savelogin", true);
                    rememberMeEditor.commit();
                }
                userDb = new MultiUserDatabase(context);
                if (AppState.isMultiUser) {
                    AppState.isAddingUser = true;
                    // A duplicate must match name, username, password and portal; AppState.portal
                    // was set to the typed server URL in onViewClicked. Either way the flow
                    // returns to the multi-user list.
                    if (!userDb.userExists(multiUserName, username, password, AppState.portal)) {
                        userDb.addUser(multiUserName, username, password, AppState.portal);
                        Toast.makeText(this,
                                getResources().getString(R.string.user_added),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        hideLoading();
                        Toast.makeText(this,
                                "LOG Already Exists with NAME: " + multiUserName + ",Username: " + username + " and Portal " + AppState.portal, Toast.LENGTH_SHORT).show();
                    }
                    startActivity(new Intent(this, MultiUserActivity.class));
                    finish();
                } else if (context != null && channelDb != null && channelDb.getStreamCount() > 0) {
                    startActivity(new Intent(this, NewDashboardActivity.class));
                    finish();
                } else if (context != null) {
                    startActivity(new Intent(this, ImportStreamsActivity.class));
                    finish();
                }
            } else {
                hideLoading();
                Toast.makeText(this, getResources().getString(R.string.invalid_status) + status, Toast.LENGTH_SHORT).show();
            }
        } else if (error == "validateLogin") {
            hideLoading();
            // Invalid username/password combination.
            Toast.makeText(this, getResources().getString(R.string.invalid_details), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Network failure of a request: hides the spinner and shows the error code with the network
     * message, but only if the dialog was created.
     */
    @Override
    public void onNetworkError(String errorType) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            Toast.makeText(this, context.getResources().getString(R.string.error_code_2)
                    + getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the first-stage reply. With status true and code 1, the JSON "status" must be
     * "true"; the reply's "ndd" sets the upgrade date, a changed user or server clears the caches,
     * and the login moves on to validateLogin only if "sc" matches md5(su*deviceKey*randomId).
     */
    @Override
    public void onServerCheckResponse(String result, int statusCode, boolean status) {

        // A false status means the request itself failed, so the user sees the connection error.
        if(status) {
            if (statusCode == 1) {
                try {
                    // Kept in the static LoginSession for use beyond this method.
                    LoginSession.response = new JSONObject(result);
                    if (LoginSession.response.getString("status").equalsIgnoreCase("true")) {
                        responseSu=LoginSession.response.getString("su");
                        nextDueDate = LoginSession.response.getString("ndd");
                        nowMillis=System.currentTimeMillis();
                        try {
                            // The formatter needs the full time, so a yyyy-MM-dd value is extended
                            // to midnight; parseUpgradeDate then adds one day.
                            upgradeDate = parseUpgradeDate(nextDueDate + " 00:00:00.000");
                            // An unparsable date stores -1, which loginIfSaved treats as a reason
                            // to skip the server check.
                            if (upgradeDate != -1 && upgradeDatePrefs != null) {
                                upgradeDateEditor.putLong("upgradeDate", upgradeDate);
                                upgradeDateEditor.commit();
                            }
                            else {
                                upgradeDateEditor.putLong("upgradeDate", -1);
                                upgradeDateEditor.commit();
                            }
                            // Values written at the end of the last verified check in this method.
                            if (appPrefs != null) {
                                savedUsername = appPrefs.getString("username", "");
                                savedServerUrl = appPrefs.getString("serverUrlMAG", "");
                            }
                            // With the box ticked the credentials come from the remember-me file
                            // that onViewClicked writes; otherwise they come from the fields.
                            if (rememberMePrefs != null && cbRememberMe.isChecked()) {
                                username = rememberMePrefs.getString("username", "");
                                password = rememberMePrefs.getString("password", "");
                            } else {
                                username = emailIdET.getText().toString().trim();
                                password = passwordET.getText().toString().trim();
                            }
                            // Only compared once a server has been saved, so a first login never
                            // clears anything. For example, saved username "user1" with "user2"
                            // typed, or a saved server differing from the new "su", wipes all
                            // three caches.
                            if(!savedServerUrl.equals("")) {
                                enteredUsername = emailIdET.getText().toString().trim();
                                responseSuCopy = LoginSession.response.optString("su");
                                // a different user or server invalidates the cached data
                                if (!savedUsername.equals(enteredUsername) || !savedServerUrl.equals(responseSuCopy)) {
                                    if (channelDb != null) {
                                        channelDb.clearAll();
                                    }
                                    if (epgDb != null) {
                                        epgDb.clearAll();
                                    }
                                    if (streamDb != null) {
                                        streamDb.clearStreams();
                                    }
                                }
                            }
                            // Stored first so the two getSu calls below read back this reply's
                            // value.
                            DeviceIdentity.storeSu(this, LoginSession.response.optString("su"));
                            // Uses the same LoginSession.randomId that was sent as "r", which ties
                            // the expected hash to this session's request.
                            serverAuthHash = LoginActivity.md5(LoginSession.response.optString("su")+"*"+DeviceIdentity.getDeviceKey(this)+"*"+LoginSession.randomId);
                            // Compared case-insensitively because md5 produces lowercase hex.
                            if (LoginSession.response.getString("sc").equalsIgnoreCase(serverAuthHash)){
                                serverUrlEditor.putString("serverUrlMAG", DeviceIdentity.getSu(this));
                                serverUrlEditor.commit();
                                appPrefsEditor.putString("serverUrlMAG", DeviceIdentity.getSu(this));
                                appPrefsEditor.putString("username", username);
                                appPrefsEditor.commit();
                                // Second stage: the account itself is checked with the chosen
                                // username and password.
                                loginApi.validateLogin(username, password);
                            }else {
                                hideLoading();
                                Toast.makeText(this, context.getResources().getString(R.string.could_not_connect), Toast.LENGTH_SHORT).show();
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                            hideLoading();
                            Toast.makeText(this, context.getResources().getString(R.string.could_not_connect), Toast.LENGTH_SHORT).show();
                        }



                    } else {
                        hideLoading();
                        Toast.makeText(this, context.getResources().getString(R.string.could_not_connect), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Log.e("Login check", e.getMessage());
                    hideLoading();
                    Toast.makeText(this, context.getResources().getString(R.string.could_not_connect), Toast.LENGTH_SHORT).show();
                }
            }
        }
        else {
            hideLoading();
            Toast.makeText(this, context.getResources().getString(R.string.could_not_connect), Toast.LENGTH_SHORT).show();
        }

    }





    /**
     * The version name goes into both the request hash and the "av" parameter, so it must be
     * loaded before sendLoginRequest; on failure it stays null.
     */
    public void loadAppVersion() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-empty text is shown as given; an empty one falls back to a generic invalid-or-expired
     * message.
     */
    @Override
    public void showAccountError(String expDate) {
        hideLoading();
        if (!expDate.equals(""))
            UrlUtils.showToast(context, expDate);
        else
            UrlUtils.showToast(context, "Your Account is invalid or expired !");
    }


    /**
     * The suffix is the name of the Build.VERSION_CODES field at index SDK_INT in getFields(); the
     * result feeds the hash and the "do" parameter.
     */
    public void loadOsVersion() {
        osVersion = Build.VERSION.RELEASE
                + " " + Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName();
    }

    /**
     * Empty messages are ignored.
     */
    @Override
    public void showMessage(String message) {
        if (context != null && !message.isEmpty()) {
            UrlUtils.showToast(context, message);
        }
    }

    /**
     * Hides the soft keyboard when a touch ends outside the EditText that had focus before the
     * event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        // The event is dispatched first; the focused view is then read again, since the touch may
        // have moved focus.
        boolean ret = super.dispatchTouchEvent(ev);

        if (v instanceof EditText) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Converts the raw screen point into the view's parent frame. With left 100, screen x
            // 120 and a raw x of 50, x = 50 + 100 - 120 = 30, which is below left, so the touch is
            // outside.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];

            Log.d("Activity", "Touch event " + ev.getRawX() + "," + ev.getRawY() + " " + x + "," + y + " rect " + w.getLeft() + "," + w.getTop() + "," + w.getRight() + "," + w.getBottom() + " coords " + scrcoords[0] + "," + scrcoords[1]);
            // Only a finger lift outside the view's bounds hides the keyboard.
            if (ev.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
            }
        }
        return ret;
    }

    /**
     * Parses the text as UTC in "yyyy-MM-dd HH:mm:ss.SSS" form and returns epoch milliseconds plus
     * one day, or -1 if parsing fails.
     */
    public long parseUpgradeDate(String str){
        //converting nextDueDate to epoch format and add one day to epoch time.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // Fixing UTC makes the result independent of the device's time zone.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = formatter.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
            return Long.parseLong(String.valueOf(-1));
        }
        // 86400000 ms is one day, so a string that parses to epoch 0 returns 86400000.
        return date.getTime() + 86400000L;
    }

    /**
     * Both spinner methods do nothing if initState never created the dialog.
     */
    @Override
    public void showLoading() {
        if (progressDialog != null)
            progressDialog.show();
    }

    @Override
    public void hideLoading() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Called once per onCreate, so retries within the same activity reuse the same id.
     */
    public void generateRandomId(){
        final Random random=new SecureRandom();
        // nextInt(8378600) yields 0 to 8378599, so the id ranges from 10000 to 8388599 inclusive.
        randomId=random.nextInt(8378600)+10000;
        LoginSession.randomId=String.valueOf(randomId);
    }

    /**
     * Checks the fields in screen order and stops at the first blank one, giving it focus and an
     * error; whitespace-only text counts as blank, and name and server URL are required only in
     * multi-user mode.
     */
    public boolean validateInputs() {
        if (AppState.isMultiUser && etName.getText().toString().trim().length() == 0) {
            etName.requestFocus();
            etName.setError(getResources().getString(R.string.enter_any_name));
            return false;
        } else if (emailIdET.getText().toString().trim().length() == 0) {
            emailIdET.requestFocus();
            emailIdET.setError(getResources().getString(R.string.enter_username_error));
            return false;
        } else if (passwordET.getText().toString().trim().length() == 0) {
            passwordET.requestFocus();
            passwordET.setError(getResources().getString(R.string.enter_password_error));
            return false;
        } else if (AppState.isMultiUser && serverURLET.getText().toString().trim().length() == 0) {
            serverURLET.requestFocus();
            serverURLET.setError(getResources().getString(R.string.enter_server_url_error));
            return false;
        }
        return true;
    }

    /**
     * First login stage: signs the device, user and session details and sends them as parameters
     * through the shared RequestManager, with this activity as the callback.
     */
    public void sendLoginRequest() {
        // The hashed text repeats the values sent below (MAC, username, random id, version,
        // "unknown", device name, OS), joined by "*" once and by "-" after that; a null version or
        // OS string is concatenated as "null".
        scHash= LoginActivity.md5(DeviceIdentity.getMacAddress(this)+"*"+DeviceIdentity.getDeviceKey(this)+"-"+username +"-"+LoginSession.randomId+"-"+appVersionName+"-unknown-"+getDeviceName()+"-"+osVersion);
        // The static parameter list is replaced on each call, so no parameters from an earlier
        // request remain.
        RequestManager.params = new ArrayList<>();
        RequestManager.params.add(RequestManager.createParam("m","gu"));
        RequestManager.params.add(RequestManager.createParam("k", DeviceIdentity.getMacAddress(this)));
        RequestManager.params.add(RequestManager.createParam("sc",scHash));
        RequestManager.params.add(RequestManager.createParam("u",username));
        // The real password is not sent in this stage; it is used only by validateLogin.
        RequestManager.params.add(RequestManager.createParam("pw","no_password"));
        RequestManager.params.add(RequestManager.createParam("r",LoginSession.randomId));
        RequestManager.params.add(RequestManager.createParam("av",appVersionName));
        RequestManager.params.add(RequestManager.createParam("dt","unknown"));
        RequestManager.params.add(RequestManager.createParam("d",getDeviceName()));
        RequestManager.params.add(RequestManager.createParam("do",osVersion));

        // RequestManager.instance is created at the start of onCreate, before any path can reach
        // this call.
        RequestManager.instance.sendRequest(this);
    }

    /**
     * Sends the task to the background, then finishes this screen with a fade.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
    }

    /**
     * The order matters: the version strings and the random id must exist before initState,
     * because initState may reach sendLoginRequest through loginIfSaved, and ButterKnife.bind must
     * precede any use of the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate so any request started during creation finds an instance.
        RequestManager.instance= new RequestManager(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_new);
        ButterKnife.bind(this);
        loadAppVersion();
        loadOsVersion();
        getDeviceName();
        generateRandomId();
        // Status bar styling and the focus listeners follow setup; every bound control scales up
        // while it has focus.
        initState();
        setStatusBarStyle();
        etName.setOnFocusChangeListener(new FocusScaleListener(etName));
        emailIdET.setOnFocusChangeListener(new FocusScaleListener(emailIdET));
        passwordET.setOnFocusChangeListener(new FocusScaleListener(passwordET));
        serverURLET.setOnFocusChangeListener(new FocusScaleListener(serverURLET));
        loginBT.setOnFocusChangeListener(new FocusScaleListener(loginBT));
        cbRememberMe.setOnFocusChangeListener(new FocusScaleListener(cbRememberMe));
        viewLog.setOnFocusChangeListener(new FocusScaleListener(viewLog));
        ViewUtils.applyFocusStyle(passwordET);
        // Only the username field gets the emoji filter.
        emailIdET.setFilters(new InputFilter[]{noEmojiFilter});
    }

    /**
     * Releasing D-pad up is consumed without default handling; other keys go to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                handled = true;
                break;
            default:
                handled = super.onKeyUp(keyCode, event);
                break;
        }
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        UrlUtils.refreshState(context);
    }

    /**
     * Submit validates the form, saves or clears the remember-me data and starts the login: the
     * two-stage request in single-user mode, or validateLogin directly in multi-user mode. The log
     * link opens the multi-user list.
     */
    @OnClick({R.id.bt_submit, R.id.view_log})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.bt_submit:
                username = emailIdET.getText().toString().trim();
                password = passwordET.getText().toString().trim();
                // The server URL is lowercased before it is stored or used as the portal.
                serverUrl = serverURLET.getText().toString().trim().toLowerCase();
                multiUserName = etName.getText().toString().trim();
                serverUrlEditor = serverUrlPrefs.edit();

                if (validateInputs()) {
                    showLoading();
                    // The first-stage request is sent before the remember-me file is updated in
                    // either branch.
                    if (cbRememberMe.isChecked()) { //If RememberCheckBox is checked than value will be stored in sharedPrefs
                        if(!AppState.isMultiUser){
                            sendLoginRequest();
                        }
                        rememberMeEditor.putString("username", username);
                        rememberMeEditor.putString("password", password);
                        rememberMeEditor.putString("serverUrlMAG", serverUrl);
                        rememberMeEditor.putString("activationCode", "");
                        rememberMeEditor.putString("loginWith", "loginWithDetails");
                        rememberMeEditor.commit();
                    } else {
                        if(!AppState.isMultiUser){
                            sendLoginRequest();
                        }
                        // clear also removes "savelogin", so the next launch fills the fields
                        // without auto-login; "loginWith" is written again so loginIfSaved still
                        // acts.
                        rememberMeEditor.clear();
                        rememberMeEditor.putString("loginWith", "loginWithDetails");
                        rememberMeEditor.commit();
                    }
                    // Saved on every submit; a verified first stage later overwrites it with the
                    // server's "su" value.
                    serverUrlEditor.putString("serverUrlMAG", serverUrl);
                    serverUrlEditor.apply();
                    // Multi-user mode skips the signed request and goes straight to account
                    // validation, with the typed URL as the portal; exceptions from it are
                    // ignored.
                    if (AppState.isMultiUser) {
                        AppState.portal = serverUrl;
                        try {
                            loginApi.validateLogin(username, password);
                        } catch (Exception e) {

                        }
                    }
                }
                break;

            // Opens the stored user list and closes this screen.
            case R.id.view_log:
                startActivity(new Intent(this, MultiUserActivity.class));
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Scales the given view to 1.15 over 150 ms when it gains focus and back to 1.0 when it loses
     * focus; tagged fields also get their cursor moved to the end.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {
        private final View targetView;

        public FocusScaleListener(View targetView) {
            this.targetView = targetView;
        }

        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                try {
                    // Within this branch hasFocus is true, so both scales are 1.15.
                    float scaleX = hasFocus ? 1.15f : 1.0f;
                    float scaleY = hasFocus ? 1.15f : 1.0f;
                    animateScaleX(scaleX);
                    animateScaleY(scaleY);
                    Log.e("id is", "" + targetView.getTag());
                    // Tags "1", "2" and "3" put the cursor at the end of the username, password
                    // and server URL fields; a view without a tag throws here, and the catch below
                    // swallows it after the scale animations have started.
                    if (targetView.getTag().equals("1")) {
                        emailIdET.setSelection(emailIdET.length());
                    } else if (targetView.getTag().equals("2")) {
                        passwordET.setSelection(passwordET.length());
                    } else if (targetView.getTag().equals("3")) {
                        serverURLET.setSelection(serverURLET.length());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (!hasFocus) {
                {
                    // In this branch hasFocus is false, so both scales return to 1.0.
                    float scaleX = hasFocus ? 1.09f : 1.0f;
                    float scaleY = hasFocus ? 1.09f : 1.0f;
                    animateScaleX(scaleX);
                    animateScaleY(scaleY);
                    animateAlpha(hasFocus);
                }
            }
        }

        private void animateAlpha(boolean hasFocus) {
            if (hasFocus) {
                float alphaValue = hasFocus ? 0.6f : 0.5f;
                ObjectAnimator animator = ObjectAnimator.ofFloat(targetView, "alpha", alphaValue);
                animator.setDuration(150);
                animator.start();
            }

        }

        /**
         * With a single value, ObjectAnimator animates from the current scale, so a quick focus
         * change reverses smoothly from wherever the last animation stopped.
         */
        private void animateScaleX(float scale) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(targetView, "scaleX", scale);
            animator.setDuration(150);
            animator.start();
        }

        private void animateScaleY(float scale) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(targetView, "scaleY", scale);
            animator.setDuration(150);
            animator.start();
        }

    }
}
