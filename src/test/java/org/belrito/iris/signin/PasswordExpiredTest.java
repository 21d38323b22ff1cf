/*
 * The test changes the first seeded user so that the password is already expired, then starts the
 * server. It enters credentials with TestApp.enterCredentials, which returns no screen, so it
 * fetches the login screen that opens and waits for its error text. The same screen then signs in
 * the second seeded user, and the profile's first name confirms which account is active.
 */
package org.belrito.iris.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.swisscom.businesstelephony.android.R;

import app.actions.XsiSessionManager;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * A user whose password has expired is sent back to the login screen with the password-expired
 * message, and is not signed in automatically next time; a sign-in from there signs in the user typed.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordExpiredTest {

    @Test
    public void expiredPasswordReturnsToLoginWithMessage() throws Exception {
        JsonObject seed = StandInServer.loadSeed();
        // Setting "0" days makes the stored password count as expired at sign-in.
        seed.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("passwordExpiresDays", "0");
        TestApp.server(seed);
        TestApp.enterCredentials("anna.meier@standin.local", "anna123");

        Activity login = TestApp.next(com.belrito.android.common.login.LoginActivity.class);
        TextView error = login.findViewById(R.id.error_text);
        // The error text becomes visible only after the server's answer, so the test polls
        // visibility before reading it.
        TestApp.idleUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.password_expired), error.getText().toString());
        // The default is true, so false proves the flag was actually written off.
        assertFalse(PreferenceUtil.getBoolean("autoLogin", true));

        TestApp.type(login, R.id.username, "ben.keller@standin.local");
        TestApp.type(login, R.id.password, "ben123");
        TestApp.click(login, R.id.login_button);
        TestApp.next(HomeScreenActivity.class);
        assertEquals("Ben", XsiSessionManager.getInstance().getUserProfile().getFirstName());
    }
}
