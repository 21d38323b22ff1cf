/*
 * serverWithVersion edits the seed's versionControl section and starts the server. Both tests then
 * enter credentials and wait for the update dialog on the login screen. For a mandatory version,
 * the test checks the mandatory message and that auto-login is off. For a recommended version, the
 * dialog is dismissed with its negative button and the home screen still opens.
 */
package org.belrito.iris.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.DialogInterface;

import com.google.gson.JsonObject;
import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.LoginActivity;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * The upgrade gate of the sign-in: the downloaded config names the app versions; a mandatory
 * update signs out with its message, an optional one can be put off and the sign-in goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeGateTest {

    /**
     * The edit must come before TestApp.server(seed), which starts the server with the changed
     * seed.
     */
    private static void serverWithVersion(String key, String version) throws Exception {
        JsonObject seed = StandInServer.loadSeed();
        JsonObject versions = seed.getAsJsonObject("versionControl");
        // Both tests set automaticUpdate together with exactly one version key; they expect "99.0"
        // to bring up the update dialog.
        versions.addProperty("automaticUpdate", "true");
        versions.addProperty(key, version);
        TestApp.server(seed);
    }

    @Test
    public void mandatoryUpdateSignsOutWithItsMessage() throws Exception {
        serverWithVersion("mandatoryAppVersion", "99.0");
        TestApp.enterCredentials("anna.meier@standin.local", "anna123");

        Activity login = TestApp.next(com.belrito.android.common.login.LoginActivity.class);
        TestApp.idleUntil(() -> TestApp.dialogMessage() != null);
        assertEquals(login.getString(R.string.mandatory_update_message), TestApp.dialogMessage());
        assertFalse(PreferenceUtil.getBoolean("autoLogin", true));
    }

    @Test
    public void optionalUpdateCanBePutOffAndSignInGoesOn() throws Exception {
        serverWithVersion("recommendedAppVersion", "99.0");
        TestApp.enterCredentials("anna.meier@standin.local", "anna123");

        // Here the app's own LoginActivity is expected, not the common one that the mandatory case
        // ends on.
        Activity login = TestApp.next(LoginActivity.class);
        // This test passes its own, longer bound to idleUntil before the optional dialog has to
        // appear.
        TestApp.idleUntil(() -> TestApp.dialogMessage() != null, 30000);
        assertEquals(login.getString(R.string.optional_update_message), TestApp.dialogMessage());
        // The negative button puts the update off, and the sign-in then carries on to the home
        // screen.
        TestApp.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);

        TestApp.next(HomeScreenActivity.class);
    }
}
