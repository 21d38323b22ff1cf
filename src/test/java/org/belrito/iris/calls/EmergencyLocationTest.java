/*
 * Tests the emergency location flow against the local test server. After sign-in the app opens a
 * browser page for the address. The page's URL carries the user's credentials and a session id.
 * The test plays the browser by posting a form for that session straight to the server. A rejected
 * address brings up a failure dialog whose RETRY button opens the page again. A confirmed address
 * is logged as verified and stored at the server.
 */
package org.belrito.iris.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.swisscom.businesstelephony.android.R;
import app.calls.prefs.EmergencyPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;


/**
 * The emergency location update after sign-in where the config asks for a verified location: the browser
 * address page, the retry dialog for an unconfirmed address, and the end of the wait on a confirmed one.
 */
@RunWith(RobolectricTestRunner.class)
public class EmergencyLocationTest {

    private static final String ANNA = "anna.meier@standin.local";

    @Test
    public void locationIsVerifiedAfterSignIn() throws Exception {
        TestApp.serverWith("emergency", "locationUpdateEnabled", "true", "verifyLocation", "true");
        HomeScreenActivity home = Calls.signedIn();

        tap(dialogWith("Your emergency location is updated automatically"), "OK");
        Uri page = addressPage();
        // The sign-in name and password travel as query parameters of the page URL.
        assertEquals(ANNA, page.getQueryParameter("user"));
        assertEquals("anna123", page.getQueryParameter("pass"));
        // The wait dialog is kept here, while it is showing, so the test can later check that it
        // closed when the rejection arrived.
        Dialog waiting = dialogWith("Updating…");

        answerAddressPage(page, "reject", "Bahnhofstrasse 1");
        Dialog failed = dialogWith("Emergency location update failed");
        // The failure dialog takes the place of the wait dialog rather than showing on top of it.
        assertFalse(waiting.isShowing());
        tap(failed, "RETRY");

        page = addressPage();
        answerAddressPage(page, "confirm", "Limmatquai 2");
        // The confirmation can only be seen through the app's log line, so ShadowLog is polled for
        // it.
        TestApp.idleUntilLater(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Emergency location verified")));
        assertEquals("Limmatquai 2", TestApp.server().emergencyAddress(ANNA).get("street"));
        // The user parameter is joined to the configured redirect URL with "&", so that URL must
        // already carry a query.
        assertTrue(page.toString().startsWith(EmergencyPreferences.getEmergencyRedirectUrl() + "&user="));
        // The config doesn't offer the update at will.
        assertFalse(menu(home).findItem(R.id.menu_emergency_location).isVisible());
    }

    @Test
    public void userUpdatesTheAddressFromTheMenu() throws Exception {
        TestApp.serverWith("emergency", "locationUpdateEnabled", "true", "verifyLocation", "true",
                "locationUpdateAtWill", "true");
        HomeScreenActivity home = Calls.signedIn();
        tap(dialogWith("Your emergency location is updated automatically"), "OK");
        answerAddressPage(addressPage(), "confirm", "Limmatquai 2");
        TestApp.idleUntilLater(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Emergency location verified")));

        assertTrue(menu(home).findItem(R.id.menu_emergency_location).isVisible());
        // performIdentifierAction runs the item's handler the way a tap would, without opening the
        // drawer first.
        menu(home).performIdentifierAction(R.id.menu_emergency_location, 0);
        Uri page = addressPage();
        assertEquals("anna123", page.getQueryParameter("pass"));
        answerAddressPage(page, "confirm", "Seestrasse 3");
        // The street is read back from the server right after the post returned 200, with no wait
        // in between.
        assertEquals("Seestrasse 3", TestApp.server().emergencyAddress(ANNA).get("street"));
    }

    private static Menu menu(HomeScreenActivity home) {
        return ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu();
    }

    /** The location session answers on its own thread. */
    private static Dialog dialogWith(String text) {
        // A one-element array carries the matching dialog out of the polling lambda.
        Dialog[] found = new Dialog[1];
        TestApp.idleUntilLater(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // getShownDialogs also lists dialogs that were shown and later dismissed, so only
                // dialogs still showing count. The text can be anywhere in the dialog's view tree.
                if (dialog.isShowing() && Calls.find(dialog.getWindow().getDecorView(), TextView.class, text) != null) {
                    found[0] = dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Its buttons show their text in capitals. */
    private static void tap(Dialog dialog, String button) {
        Calls.find(dialog.getWindow().getDecorView(), Button.class, button).performClick();
        // The test idles after the click so that whatever the click starts runs before the caller
        // looks for the next dialog or page.
        TestApp.idle();
    }

    private static Uri addressPage() {
        Intent[] opened = new Intent[1];
        // Started activities that are not a view of the /e911/address page are skipped.
        // getNextStartedActivity removes each one, so a skipped activity is not seen again.
        TestApp.idleUntilLater(() -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(opened[0].getAction()) && opened[0].getData().getPath().endsWith("/e911/address"));
        return opened[0].getData();
    }

    /** Confirms with a street, or cancels. */
    private static void answerAddressPage(Uri page, String action, String street) throws Exception {
        // The form goes to the same /e911/address path that the opened page points to.
        HttpURLConnection post = (HttpURLConnection) new URL(TestApp.server().baseUrl() + "/e911/address").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The session id is copied from the opened page, which ties this answer to the app's
        // pending update. Only the street is URL-encoded.
        String form = "session=" + page.getQueryParameter("session") + "&street=" + URLEncoder.encode(street, "UTF-8")
                + "&action=" + action;
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test here, before anything in the app is checked.
        assertEquals(200, post.getResponseCode());
        post.disconnect();
    }
}
