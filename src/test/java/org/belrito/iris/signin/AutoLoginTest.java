package org.belrito.iris.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import app.actions.XsiSessionManager;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Auto-login: with the credentials saved by a sign-in, the next start goes straight to the home
 * screen, which signs in again with them and restores the cached config.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

    @Test
    public void restartWithSavedCredentialsGoesStraightHome() {
        TestApp.signIn("anna.meier@standin.local", "anna123").finish();
        // The process ends: the session in memory is gone, the preferences stay.
        IrisApp app = (IrisApp) RuntimeEnvironment.getApplication();
        app.resetSession();
        long signedIn = PreferenceUtil.getUserLong("config_downloaded_timestamp", 0L);
        XsiSessionManager.getInstance().reset(true);

        TestApp.launch();
        HomeScreenActivity home = TestApp.next(HomeScreenActivity.class);

        // Done once the config was downloaded again and the home screen left its boot state.
        TestApp.idleUntil(() -> PreferenceUtil.getUserLong("config_downloaded_timestamp", 0L) > signedIn
                && !home.isBootingApp());
        assertFalse(home.isFinishing());
        assertEquals(IrisApp.AppMode.FULL_MODE, app.getAppMode());
        assertNotNull(XsiSessionManager.getInstance().getUserProfile());
    }
}
