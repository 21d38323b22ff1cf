package org.belrito.iris.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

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

        TestApp.server().callOnDeskPhone(ANNA, "ben.keller@standin.local");
        TestApp.idleUntil(() -> shadowOf(notifications).getNotification(XSI_CALL_ID) != null);
        Notification ongoing = shadowOf(notifications).getNotification(XSI_CALL_ID);
        ongoing.contentIntent.send();
        Calls.deliver(home, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        View screen = Calls.callScreen(home);
        TestApp.idleUntil(() -> "Ben Keller".equals(Calls.text(screen, R.id.displayName)));
        assertEquals("+41215550102", Calls.text(screen, R.id.phoneNumber));

        View hold = screen.findViewById(R.id.holdButton);
        hold.performClick();
        TestApp.idleUntil(() -> hold.isSelected());
        assertEquals(Collections.singletonList("Held"), TestApp.server().callStates(ANNA));

        screen.findViewById(R.id.endCallButton).performClick();
        TestApp.idleUntil(() -> shadowOf(notifications).getNotification(XSI_CALL_ID) == null);
        assertTrue(TestApp.server().callStates(ANNA).isEmpty());
    }
}
