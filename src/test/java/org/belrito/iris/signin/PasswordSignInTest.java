/*
 * Three tests cover the login form. A correct password reaches the home screen and turns on
 * auto-login. A wrong password reopens the login screen with an error. A user added with a bare
 * user id and no email can still sign in. The last test builds that user by copying a seeded user
 * before the server starts.
 */
package org.belrito.iris.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Password sign-in from the login screen: the app's LoginActivity hands the form to
 * AppInitializer.loginFromForm, which signs in to the telephony server, downloads the config and
 * opens the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordSignInTest {

    @Test
    public void userAndPasswordOpenHomeScreen() {
        HomeScreenActivity home = TestApp.signIn("anna.meier@standin.local", "anna123");

        assertNotNull(home);
        assertEquals("anna.meier@standin.local", PreferenceUtil.getUserName());
        // The default of false means that true proves the sign-in stored the flag.
        assertTrue(PreferenceUtil.getBoolean("autoLogin", false));
    }

    @Test
    public void wrongPasswordShowsLoginErrorAndEmptyFieldIsRefused() {
        Activity login = TestApp.openLogin();
        TestApp.type(login, R.id.username, "anna.meier@standin.local");
        // With only a user name typed, the login button stays disabled, so an empty password is
        // never sent.
        assertFalse(login.findViewById(R.id.login_button).isEnabled());

        TestApp.type(login, R.id.password, "wrong");
        TestApp.click(login, R.id.login_button);

        // A failed sign-in opens a fresh common LoginActivity, so the test reads the error from
        // the next started screen rather than from the first one.
        Activity failed = TestApp.next(com.belrito.android.common.login.LoginActivity.class);
        TextView error = failed.findViewById(R.id.error_text);
        TestApp.idleUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(failed.getString(R.string.invalidpassword), error.getText().toString());
        assertTrue(failed.findViewById(R.id.credentials_form).isShown());
    }

    @Test
    public void userIdWithoutDomainOpensHomeScreen() throws Exception {
        JsonObject seed = StandInServer.loadSeed();
        // deepCopy keeps the new user separate from the second seeded entry, so the edits below do
        // not change that entry.
        JsonObject user = seed.getAsJsonArray("users").get(1).getAsJsonObject().deepCopy();
        user.addProperty("userId", "carl.frey");
        user.addProperty("password", "carl123");
        // Without an email, the user can be found only by the bare "carl.frey" id.
        user.remove("email");
        seed.getAsJsonArray("users").add(user);
        TestApp.server(seed);

        assertNotNull(TestApp.signIn("carl.frey", "carl123"));
    }
}
