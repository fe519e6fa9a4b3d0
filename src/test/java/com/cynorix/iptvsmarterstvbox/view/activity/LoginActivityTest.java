/*
 * Tests LoginActivity against a licence server and the shared portal server, whose URL the
 * licence.url property sets. Each test builds the screen, types into fields, clicks with the main
 * looper idled, then waits for a toast or a started activity. AppState.isMultiUser selects the
 * multi-user path and is reset after every test, so it cannot leak into the next one.
 */
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.cynorix.iptvsmarterstvbox.TestSupport;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.AppState;
import com.cynorix.iptvsmarterstvbox.model.database.MultiUserDatabase;
import com.cynorix.iptvsmarterstvbox.network.RequestManager;
import com.titanium.tv.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.LicenceServer;
import stubs.PortalServer;

import static com.cynorix.iptvsmarterstvbox.TestSupport.click;
import static com.cynorix.iptvsmarterstvbox.TestSupport.app;
import static com.cynorix.iptvsmarterstvbox.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Created once for the class and stopped after it. The portal comes from TestSupport, is
     * shared with other test classes and is not stopped here.
     */
    private static LicenceServer licence;
    private static PortalServer portal;

    @BeforeClass
    public static void startServers() throws Exception {
        licence = new LicenceServer();
        portal = TestSupport.portal();
        System.setProperty("licence.url", licence.url());
    }

    @AfterClass
    public static void stopLicence() {
        licence.stop();
    }

    @After
    public void resetState() {
        AppState.isMultiUser = false;
    }

    private static LoginActivity start() {
        // An ACTION_MAIN intent matches a launch from the launcher, which the remembered-login
        // test relies on.
        return Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static Class<?> waitForNextActivity(Activity a) throws Exception {
        // Peeking leaves the intent in place; the following get takes it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return Class.forName(shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private static void waitForToast() throws Exception {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void newUserIsRefusedByTheLicencePanelAndNothingIsSaved() throws Exception {
        LoginActivity a = start();
        type(a, R.id.et_username, "demo");
        type(a, R.id.et_password, "demo");
        // No multi-user flag is set here, so this goes through the licence check, which refuses
        // the user.
        click(a, R.id.bt_submit);
        waitForToast();
        assertEquals(a.getString(R.string.could_not_connect), ShadowToast.getTextOfLatestToast());
        // The username key is absent, so a refused login writes nothing to the login prefs.
        assertFalse(app().getSharedPreferences("loginPrefs", 0).contains("username"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsShowTheirErrorAndSendNothing() {
        // A static field cleared first, so a null value at the end proves that no request was
        // prepared.
        RequestManager.params = null;
        LoginActivity a = start();
        click(a, R.id.bt_submit);
        EditText username = a.findViewById(R.id.et_username);
        // The username is checked before the password, so an all-empty form shows only the
        // username error first.
        assertEquals(a.getString(R.string.enter_username_error), username.getError().toString());
        type(a, R.id.et_username, "demo");
        click(a, R.id.bt_submit);
        EditText password = a.findViewById(R.id.et_password);
        assertEquals(a.getString(R.string.enter_password_error), password.getError().toString());
        assertNull(RequestManager.params);
    }

    private LoginActivity addUser(String username, String password, String server) {
        // The multi-user path adds a portal user directly, without the licence check.
        AppState.isMultiUser = true;
        LoginActivity a = start();
        type(a, R.id.et_username, username);
        type(a, R.id.et_password, password);
        type(a, R.id.et_server_url, server);
        click(a, R.id.bt_submit);
        return a;
    }

    @Test
    public void addingAPortalUserSavesTheLoginAndOpensTheUserList() throws Exception {
        LoginActivity a = addUser("demo", "demo", portal.url());
        assertEquals(MultiUserActivity.class, waitForNextActivity(a));
        assertEquals(a.getString(R.string.user_added), ShadowToast.getTextOfLatestToast());
        SharedPreferences login = app().getSharedPreferences("loginPrefs", 0);
        assertEquals("demo", login.getString("username", ""));
        assertEquals("127.0.0.1", login.getString("serverUrl", ""));
        assertEquals(String.valueOf(portal.port()), login.getString("serverPort", ""));
        MultiUserDatabase users = new MultiUserDatabase(app());
        // The test expects the user saved under the name "Demo Portal", even though no name was
        // typed.
        assertTrue(users.userExists("Demo Portal", "demo", "demo", portal.url()));
        // A second server on another port, so the same credentials on a different server must be
        // added as a new user.
        PortalServer other = new PortalServer();
        // Cleared so that the toast checked next is the second one.
        ShadowToast.reset();
        LoginActivity b = addUser("demo", "demo", other.url());
        assertEquals(MultiUserActivity.class, waitForNextActivity(b));
        assertEquals(a.getString(R.string.user_added), ShadowToast.getTextOfLatestToast());
        assertTrue(users.userExists("Demo Portal", "demo", "demo", other.url()));
        other.stop();
    }

    @Test
    public void portalRefusalsShowTheirToasts() throws Exception {
        addUser("demo", "wrong", portal.url());
        waitForToast();
        assertEquals(app().getString(R.string.invalid_details), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        LoginActivity a = addUser("old", "old", portal.url());
        waitForToast();
        // For an account whose status is not active, the status text is appended to
        // invalid_status, giving "...Expired" here.
        assertEquals(app().getString(R.string.invalid_status) + "Expired", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    private static void saveRememberedLogin() {
        // Prefs as left by an earlier login with remember-me on.
        app().getSharedPreferences("sharedprefremberme", 0).edit()
                .putString("loginWith", "loginWithDetails").putBoolean("savelogin", true).commit();
        app().getSharedPreferences("loginPrefs", 0).edit()
                .putString("username", "demo").putString("password", "demo").commit();
    }

    @Test
    public void rememberedLoginOpensTheImportOrTheDashboard() throws Exception {
        saveRememberedLogin();
        // Each start() builds a new activity. With an empty streams table it opens the import;
        // after one stream row is added, it opens the dashboard.
        assertEquals(ImportStreamsActivity.class, waitForNextActivity(start()));
        new com.cynorix.iptvsmarterstvbox.model.database.StreamDatabase(app()).getWritableDatabase()
                .execSQL("INSERT INTO streams (num, name, stream_id, type) VALUES ('1', 'News One', '101', 'live')");
        assertEquals(NewDashboardActivity.class, waitForNextActivity(start()));
    }

    @Test
    public void viewLogOpensTheUserList() throws Exception {
        AppState.isMultiUser = true;
        new MultiUserDatabase(app()).addUser("Home", "demo", "demo", "http://home");
        new MultiUserDatabase(app()).addUser("Work", "demo", "demo", "http://work");
        LoginActivity a = start();
        // Expected to be visible in multi-user mode once users are saved.
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.view_log).getVisibility());
        click(a, R.id.view_log);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MultiUserActivity.class.getName(), next.getComponent().getClassName());
        MultiUserActivity users = Robolectric.buildActivity(MultiUserActivity.class, next).setup().get();
        // MultiUserActivity's list is its whole content view.
        ListView list = (ListView) ((ViewGroup) users.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getCount());
        assertEquals("Home", list.getItemAtPosition(0));
        assertEquals("Work", list.getItemAtPosition(1));
    }

    @Test
    public void aLicenceReplyThatIsNotJsonEndsTheWaitWithItsToast() throws Exception {
        // Points the licence check at the portal's XMLTV reply, which is not JSON. The original
        // URL is restored in finally so later tests reach the licence server again.
        System.setProperty("licence.url", portal.url() + "/xmltv.php?username=demo&password=demo");
        try {
            LoginActivity a = start();
            type(a, R.id.et_username, "demo");
            type(a, R.id.et_password, "demo");
            click(a, R.id.bt_submit);
            waitForToast();
            assertEquals(a.getString(R.string.could_not_connect), ShadowToast.getTextOfLatestToast());
            // The loading dialog must be dismissed, not left waiting.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            System.setProperty("licence.url", licence.url());
        }
    }
}
