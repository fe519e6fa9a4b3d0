/*
 * Runs as a single Robolectric test. It starts two servers and prints their URLs, builds the login
 * screen and dumps its visible text depth-first. If a username property is set, it makes one login
 * attempt and prints the first field error, otherwise the toast or the screen that opens, before
 * stopping both servers.
 */
package com.cynorix.iptvsmarterstvbox;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.view.activity.LoginActivity;
import com.titanium.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.LicenceServer;
import stubs.PortalServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the licence panel and portal stand-ins, opens LoginActivity
 * as the launcher does and prints the screen; given -Dusername, -Dpassword (and -Dname, -Dserver) it
 * types them, presses the login button and prints the toast or the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        LicenceServer licence = new LicenceServer();
        PortalServer portal = new PortalServer();
        // Set before LoginActivity is built, as the tests also do, so the login screen's licence
        // check goes to this server.
        System.setProperty("licence.url", licence.url());
        System.out.println("Licence panel stand-in: " + licence.url() + "\nPortal stand-in: " + portal.url());
        // An ACTION_MAIN intent matches how the launcher starts the app. setup runs create, start
        // and resume.
        Activity login = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        System.out.println("== " + login.getClass().getSimpleName());
        print(login.getWindow().getDecorView());
        // Only the username property decides whether a login is attempted. Each field is typed
        // only when its own property is present.
        if (System.getProperty("username") != null) {
            type(login, R.id.et_name, "name");
            type(login, R.id.et_username, "username");
            type(login, R.id.et_password, "password");
            type(login, R.id.et_server_url, "server");
            login.findViewById(R.id.bt_submit).performClick();
            CharSequence error = null;
            // The first error in field order wins. If both the name and the password show errors,
            // only the name's is printed.
            for (int id : new int[]{R.id.et_name, R.id.et_username, R.id.et_password, R.id.et_server_url}) {
                error = error != null ? error : ((EditText) login.findViewById(id)).getError();
            }
            // A field error means the form was rejected before any request, so there is nothing to
            // wait for.
            if (error != null) {
                System.out.println("Error: " + error);
            } else {
                // Polls while idling the main looper, and fails with "timed out" after 10 seconds
                // if neither a toast nor a new activity appears.
                TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                        || shadowOf(login).peekNextStartedActivity() != null);
                // The wait only peeks, so the started intent is still there to be taken here.
                Intent next = shadowOf(login).getNextStartedActivity();
                System.out.println(next != null ? "Opens " + next.getComponent().getShortClassName()
                        : "Toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
        licence.stop();
        portal.stop();
    }

    private static void type(Activity a, int id, String property) {
        if (System.getProperty(property) != null) {
            ((EditText) a.findViewById(id)).setText(System.getProperty(property));
        }
    }

    private static void print(View v) {
        // Invisible and gone views are skipped together with all their children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty field prints its hint in square brackets, so blank inputs are still
            // identifiable.
            System.out.println(v.getClass().getSimpleName() + ": " + (t.length() > 0 ? t.getText() : "[" + t.getHint() + "]"));
        }
        // The instanceof test sits in the loop condition, so views that are not groups run no
        // iterations.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            print(((ViewGroup) v).getChildAt(i));
        }
    }
}
