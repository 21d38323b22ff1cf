/*
 * Two tests follow TestApp.launch, and TestApp.next picks up each screen that opens. On a fresh
 * install, declining the licence ends the app with no further screen. Accepting it leads through
 * the tour to the access-code screen and clears the "EULA" and "key_welcome_screen" flags. Once
 * openLogin has stored a server, launching opens the common login screen. A saved session together
 * with the user flag "continue_login" instead starts the app's LoginActivity with ACTION_DO_LOGIN,
 * and that start uses up the flag.
 */
package org.belrito.iris.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.EulaActivity;
import org.belrito.iris.activity.IrisTourActivity;
import org.belrito.iris.activity.LoginActivity;
import org.belrito.iris.activity.PreLoginActivity;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher's routing: licence agreement, welcome tour, then the access-code screen; once a
 * server is known, the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupRoutingTest {

    @Test
    public void freshInstallWalksLicenceAndTourToAccessCode() {
        TestApp.launch();
        EulaActivity declined = TestApp.next(EulaActivity.class);
        TestApp.click(declined, R.id.eula_decline);
        assertTrue(declined.isFinishing());
        // No intent was started after declining, so nothing follows the licence screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        TestApp.launch();
        TestApp.click(TestApp.next(EulaActivity.class), R.id.eula_accept);
        // The default of true makes false proof that accepting recorded the choice.
        assertFalse(PreferenceUtil.getBoolean("EULA", true));
        IrisTourActivity tour = TestApp.next(IrisTourActivity.class);
        assertEquals(tour.getString(R.string.tour_page_1), ((TextView) tour.findViewById(R.id.tour_text)).getText().toString());
        TestApp.click(tour, R.id.tour_next);
        TestApp.click(tour, R.id.tour_next);
        // The tour starts on page 1, and three taps on next leave it.
        TestApp.click(tour, R.id.tour_next);

        TestApp.next(PreLoginActivity.class);
        assertFalse(PreferenceUtil.getBoolean("key_welcome_screen", true));
    }

    @Test
    public void knownServerOpensLoginScreenAndContinueLoginSignsIn() {
        TestApp.openLogin();
        TestApp.launch();
        TestApp.next(com.belrito.android.common.login.LoginActivity.class);

        // After "update later" the next start goes on with the stored sign-in, once.
        PreferenceUtil.getInstance().saveSession("anna.meier@standin.local", "anna123", 0, -1L, null);
        // This flag is stored per user, unlike the global "EULA" flag read above.
        PreferenceUtil.putUserBoolean("continue_login", true);
        TestApp.launch();
        // The raw intent is read instead of calling TestApp.next so that its action can be
        // checked.
        Intent signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(LoginActivity.ACTION_DO_LOGIN, signIn.getAction());
        // The flag reads false after one launch, so the stored sign-in is resumed only once.
        assertFalse(PreferenceUtil.getUserBoolean("continue_login", true));
    }
}
