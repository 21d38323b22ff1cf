package org.belrito.iris.signin;

import static org.junit.Assert.assertFalse;

import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The daily config refresh: back on the home screen more than a day after the last config
 * download, the app downloads the config again.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigRefreshTest {

    @Test
    public void homeScreenDownloadsConfigAgainAfterADay() {
        HomeScreenActivity home = TestApp.signIn("anna.meier@standin.local", "anna123");
        comeBackADayLaterAndSeeConfigDownloaded(home);
        assertFalse(home.isFinishing());
    }

    /** The last config download was a day ago; the user leaves the app, comes back, and the config is downloaded again. */
    static void comeBackADayLaterAndSeeConfigDownloaded(HomeScreenActivity home) {
        long dayAgo = System.currentTimeMillis() - 25L * 60 * 60 * 1000;
        PreferenceUtil.putUserLong("config_downloaded_timestamp", dayAgo);

        // The user leaves the app and comes back.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(home);
        instrumentation.callActivityOnResume(home);

        TestApp.idleUntil(() -> PreferenceUtil.getUserLong("config_downloaded_timestamp", 0L) > dayAgo + 60000);
    }
}
