package org.belrito.iris.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.swisscom.businesstelephony.android.R;

import app.actions.XsiSessionManager;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign out from the home screen's menu: the telephony and messaging sessions end, the device is
 * deregistered from push, the session state is cleared and the login screen opens. The same
 * sign-out follows when the telephony server refuses the session.
 */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    @Test
    public void signOutEndsSessionAndOpensLoginScreen() {
        HomeScreenActivity home = TestApp.signIn("anna.meier@standin.local", "anna123");
        TestApp.deliverPushToken();
        assertEquals(1, devices().size());

        NavigationView menu = home.findViewById(R.id.navigation_view);
        menu.getMenu().performIdentifierAction(R.id.menu_sign_out, 0);

        TestApp.next(com.belrito.android.common.login.LoginActivity.class);
        assertTrue(home.isFinishing());
        assertFalse(PreferenceUtil.getBoolean("autoLogin", true));
        assertNull(PreferenceUtil.getSecureString("RAW_UCAAS_CONFIG_DATA", null));
        assertNull(XsiSessionManager.getInstance().getUserProfile());
        // The device no longer gets the user's pushes.
        assertEquals(0, devices().size());
    }

    @Test
    public void sessionRefusedByServerSignsOut() {
        HomeScreenActivity home = TestApp.signIn("anna.meier@standin.local", "anna123");
        // The administrator sets a new password: the session's next request (the call settings'
        // sign-on) is refused.
        TestApp.server().changePassword("anna.meier@standin.local", "anna456");
        NavigationView menu = home.findViewById(R.id.navigation_view);
        menu.getMenu().performIdentifierAction(R.id.menu_call_settings, 0);

        TestApp.next(com.belrito.android.common.login.LoginActivity.class);
        assertTrue(home.isFinishing());
        assertFalse(PreferenceUtil.getBoolean("autoLogin", true));
        assertNull(XsiSessionManager.getInstance().getUserProfile());
    }

    private static JsonObject devices() {
        return TestApp.server().messagingState("anna.meier@standin.local").getAsJsonObject("devices");
    }
}
