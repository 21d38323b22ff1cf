/*
 * Exercises the appearance choice and the About page from the settings fragment, before sign-in on
 * the access-code screen and after sign-in on the home screen. Each appearance switch destroys the
 * current activity, so the tests find the replacement in the RESUMED stage through the lifecycle
 * monitor. Night mode is read from the night bits of the configuration's uiMode. The home test
 * opens settings from the drawer menu, switches to dark and back to light, and checks that the
 * final instance still shows the voicemail badge and still has the messaging tab selected.
 */
package org.belrito.iris.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.EulaActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.IrisTourActivity;
import org.belrito.iris.activity.PreLoginActivity;
import org.belrito.iris.fragments.AboutFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Settings from the access-code screen: About shows the app's version; the dark appearance
 * applies to the app's screens. From the home screen: the rebuilt home keeps its voicemail badge
 * and selected tab.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void darkAppearanceAndAboutFromAccessCodeScreen() {
        TestApp.launch();
        // The first-run screens are passed in order, the EULA and then the tour, before the
        // access-code screen is reached.
        TestApp.click(TestApp.next(EulaActivity.class), R.id.eula_accept);
        TestApp.click(TestApp.next(IrisTourActivity.class), R.id.tour_skip);
        PreLoginActivity preLogin = TestApp.next(PreLoginActivity.class);
        // The screen starts in light mode, so the dark assertion later shows a real change.
        assertEquals(Configuration.UI_MODE_NIGHT_NO, nightMode(preLogin));

        TestApp.click(preLogin, R.id.settingsAndAbout);
        SettingsFragment settings = (SettingsFragment) preLogin.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        settings.getView().findViewById(R.id.settings_about).performClick();
        TestApp.idle();
        AboutFragment about = (AboutFragment) preLogin.getSupportFragmentManager().findFragmentByTag(AboutFragment.TAG);
        TextView version = about.getView().findViewById(R.id.version_name);
        assertEquals("Version 1.0.0", version.getText().toString());
        // About is dismissed first, leaving the settings dialog on top for the appearance click.
        about.dismiss();

        settings.getView().findViewById(R.id.appearance_dark).performClick();
        TestApp.idle();
        assertTrue(preLogin.isDestroyed());
        // A new launch gets a configuration that carries dark mode, so the choice outlasts the
        // destroyed screen.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, nightMode(TestApp.launch()));
    }

    @Test
    public void appearanceSwitchesToDarkAndBackToLight() {
        PreLoginActivity preLogin = TestApp.openAccessCode();
        chooseAppearance(preLogin, R.id.appearance_dark);
        // The old preLogin reference is destroyed at this point; later steps must use the rebuilt
        // instance that resumed returns.
        PreLoginActivity dark = resumed();
        assertTrue(preLogin.isDestroyed());
        assertEquals(Configuration.UI_MODE_NIGHT_YES, nightMode(dark));

        // Settings is opened again on the rebuilt screen, because the dialog belonged to the
        // destroyed one.
        chooseAppearance(dark, R.id.appearance_light);
        PreLoginActivity light = resumed();
        assertTrue(dark.isDestroyed());
        assertFalse(light.isDestroyed());
        assertEquals(Configuration.UI_MODE_NIGHT_NO, nightMode(light));
    }

    @Test
    public void homeKeepsBadgeAndTabThroughDarkAndLight() {
        HomeScreenActivity home = TestApp.signIn(HomeScreenTest.ANNA, "anna123");
        TestApp.click(home, R.id.tab_messaging);
        // The badge must be visible before the switches, or the visibility check at the end would
        // not prove it was kept.
        TestApp.idleUntil(() -> home.findViewById(R.id.badge_voicemail).getVisibility() == View.VISIBLE);
        HomeScreenTest.openMenu(home, R.id.menu_settings);
        HomeScreenActivity dark = switchAppearance(home, R.id.appearance_dark);
        HomeScreenActivity light = switchAppearance(dark, R.id.appearance_light);
        assertEquals(Configuration.UI_MODE_NIGHT_NO, nightMode(light));
        assertEquals(View.VISIBLE, light.findViewById(R.id.badge_voicemail).getVisibility());
        assertTrue(light.findViewById(R.id.tab_messaging).isSelected());
    }

    /** In the open settings dialog; the switch rebuilds the screen, which is returned. */
    private static HomeScreenActivity switchAppearance(HomeScreenActivity home, int option) {
        ((SettingsFragment) home.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG)).getView().findViewById(option).performClick();
        // Idling lets the rebuild finish, so the old instance is destroyed and the new one is
        // resumed before the lookup.
        TestApp.idle();
        assertTrue(home.isDestroyed());
        return resumed(HomeScreenActivity.class);
    }

    private static void chooseAppearance(PreLoginActivity preLogin, int option) {
        // Each call opens settings afresh on the given activity, since the earlier instance and
        // its dialog are gone after a switch.
        TestApp.click(preLogin, R.id.settingsAndAbout);
        SettingsFragment settings = (SettingsFragment) preLogin.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        settings.getView().findViewById(option).performClick();
        TestApp.idle();
    }

    /** The access-code screen shown now (the switch rebuilds it). */
    private static PreLoginActivity resumed() {
        return resumed(PreLoginActivity.class);
    }

    private static <T extends Activity> T resumed(Class<T> type) {
        // findFirst().get() throws NoSuchElementException when no resumed activity of the type
        // exists, so a switch that does not rebuild the screen fails here.
        return type.cast(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
                .stream().filter(type::isInstance).findFirst().get());
    }

    private static int nightMode(Activity activity) {
        // The mask keeps only the night bits of uiMode, so a dark configuration gives
        // UI_MODE_NIGHT_YES whatever the type bits hold.
        return activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }
}
