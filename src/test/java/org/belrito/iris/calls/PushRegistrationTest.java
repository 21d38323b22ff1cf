package org.belrito.iris.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.material.navigation.NavigationView;
import com.swisscom.businesstelephony.android.R;

import java.util.List;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.push.GCMListenerService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The push token that the push service hands the signed-in app is registered for call pushes
 * with the telephony server, and again when it changes; signing out deletes the registration.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    private static final String ANNA = "anna.meier@standin.local";

    @Test
    public void signInRegistersAndSignOutDeregistersCallPushes() {
        HomeScreenActivity home = TestApp.signIn(ANNA, "anna123");
        TestApp.deliverPushToken();
        TestApp.idleUntil(() -> registrations().size() == 1);
        assertTrue(registrations().get(0), registrations().get(0).endsWith("-Android-" + ANNA));
        // a new token from the push service replaces the one the server pushes to
        Robolectric.setupService(GCMListenerService.class).onNewToken("standin-push-token-2");
        TestApp.idleUntil(() -> TestApp.server().callPushRegistrationBodies(ANNA).toString().contains("standin-push-token-2"));
        assertEquals(1, registrations().size());

        NavigationView menu = home.findViewById(R.id.navigation_view);
        menu.getMenu().performIdentifierAction(R.id.menu_sign_out, 0);
        TestApp.next(com.belrito.android.common.login.LoginActivity.class);

        TestApp.idleUntil(() -> registrations().isEmpty());
        assertEquals(0, registrations().size());
    }

    private static List<String> registrations() {
        return TestApp.server().callPushRegistrations(ANNA);
    }
}
