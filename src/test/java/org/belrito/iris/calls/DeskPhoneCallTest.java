package org.belrito.iris.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.swisscom.businesstelephony.android.R;

import java.util.Collections;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A call on the user's desk phone comes in over the telephony server's event channel: the
 * ongoing-call notification opens the remote call screen, whose hold and end buttons control the
 * call through the server.
 */
@RunWith(RobolectricTestRunner.class)
public class DeskPhoneCallTest {

    /** Id of the notification of a call on another device (CallNotificationManager). */
    private static final int XSI_CALL_ID = 9;

    private static final String ANNA = "anna.meier@standin.local";

    @Test
    public void deskPhoneCallIsShownAndControlledThroughServer() throws Exception {
        HomeScreenActivity home = Calls.signedIn();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        View screen = openBensCall(home, notifications);
        assertEquals("+41215550102", Calls.text(screen, R.id.phoneNumber));

        View hold = screen.findViewById(R.id.holdButton);
        hold.performClick();
        TestApp.idleUntil(() -> hold.isSelected());
        assertEquals(Collections.singletonList("Held"), TestApp.server().callStates(ANNA));

        screen.findViewById(R.id.endCallButton).performClick();
        TestApp.idleUntil(() -> shadowOf(notifications).getNotification(XSI_CALL_ID) == null);
        assertTrue(TestApp.server().callStates(ANNA).isEmpty());
    }

    /** The next call's event comes over the channel while the ended call's screen is closing. */
    @Test
    public void nextDeskCallDoesNotReachClosedCallScreen() throws Exception {
        HomeScreenActivity home = Calls.signedIn();
        View screen = openBensCall(home, (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));

        XsiCallManager calls = CallController.getInstance().getXsiCallManager();
        home.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewDestroyed(FragmentManager manager, Fragment fragment) {
                // The screen's view is gone and the screen not yet detached: the channel's thread hands on the event.
                Thread channel = new Thread(() -> calls.onCallEvent("next", "Active", "Ben Keller", "+41215550102", false));
                channel.start();
                try {
                    channel.join();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }, true);
        screen.findViewById(R.id.endCallButton).performClick();
        TestApp.idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("calldialogfragment") == null);
        calls.onCallEvent("next", "Released", null, null, false);
    }

    /** Ben calls the desk phone; the ongoing-call notification opens the call screen. */
    private static View openBensCall(HomeScreenActivity home, NotificationManager notifications) throws Exception {
        TestApp.server().callOnDeskPhone(ANNA, "ben.keller@standin.local");
        TestApp.idleUntil(() -> shadowOf(notifications).getNotification(XSI_CALL_ID) != null);
        shadowOf(notifications).getNotification(XSI_CALL_ID).contentIntent.send();
        Calls.deliver(home, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        View screen = Calls.callScreen(home);
        TestApp.idleUntil(() -> "Ben Keller".equals(Calls.text(screen, R.id.displayName)));
        return screen;
    }
}
