/*
 * Checks a VoIP call from the dial pad through the call screen's texts, and that signing out ends
 * a call that kept running after its screen was left. Each check idles until the screen or the
 * call controller agrees, as both change some time after the triggering click.
 */
package org.belrito.iris.calls;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.belrito.android.common.calls.controller.CallController;
import com.google.android.material.navigation.NavigationView;
import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A VoIP call from the dial pad: it rings, connects, shows the callee, the state and the timer,
 * and ends.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipCallTest {

    @Test
    public void callFromDialPadConnectsAndEnds() {
        HomeScreenActivity home = Calls.signedIn();

        Calls.dial(home, "102");
        View screen = Calls.callScreen(home);
        // Just after dialling, before the call connects, the message line reads Calling; once
        // connected it is hidden.
        assertEquals("Calling", Calls.text(screen, R.id.message));

        Calls.connectedCallScreen(home);
        // A timer beginning with 00:0 means the connected call is under ten seconds old.
        TestApp.idleUntilLater(() -> Calls.text(screen, R.id.timer).startsWith("00:0"));
        TestApp.idleUntilLater(() -> "Ben Keller".equals(Calls.text(screen, R.id.displayName)));
        assertEquals("102", Calls.text(screen, R.id.phoneNumber));
        assertEquals(View.GONE, screen.findViewById(R.id.message).getVisibility());

        screen.findViewById(R.id.endCallButton).performClick();
        // The call is over only when the controller has no current call and the call screen
        // fragment, found by its tag, is gone.
        TestApp.idleUntilLater(() -> CallController.getInstance().getCurrentCall() == null
                && home.getSupportFragmentManager().findFragmentByTag("calldialogfragment") == null);
    }

    @Test
    public void signOutEndsTheCall() {
        HomeScreenActivity home = Calls.signedIn();
        Calls.dial(home, "102");
        View screen = Calls.connectedCallScreen(home);
        CallController calls = CallController.getInstance();
        // the toolbar's back leaves the call screen, the call going on
        TestApp.tapNavigation(screen.findViewById(R.id.toolbar));
        TestApp.idleUntilLater(() -> home.getSupportFragmentManager().findFragmentByTag("calldialogfragment") == null);
        // Leaving the screen keeps the call: the controller still holds exactly one.
        assertEquals(1, calls.getAllCalls().size());

        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.menu_sign_out, 0);
        TestApp.idleUntilLater(() -> calls.getAllCalls().isEmpty());
    }
}
