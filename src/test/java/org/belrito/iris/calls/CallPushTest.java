package org.belrito.iris.calls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.swisscom.businesstelephony.android.R;

import app.calls.prefs.EmergencyPreferences;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A call that the telephony server announces by push (NewCall for the device's registration)
 * rings as an incoming call; answering it opens the call screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CallPushTest {

    /** Id of the incoming-call notification (CallNotificationManager). */
    private static final int INCOMING_CALL_ID = 11;

    private static final String ANNA = "anna.meier@standin.local";

    @Test
    public void callPushRingsAsIncomingCall() throws Exception {
        HomeScreenActivity home = Calls.signedIn();
        TestApp.deliverPushToken();
        TestApp.idleUntil(() -> EmergencyPreferences.getPushRegistrationId() != null);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        TestApp.server().callByPush("ben.keller@standin.local", ANNA);
        TestApp.deliverPushes(ANNA);
        TestApp.idleUntilLater(() -> shadowOf(notifications).getNotification(INCOMING_CALL_ID) != null);
        Notification ringing = shadowOf(notifications).getNotification(INCOMING_CALL_ID);
        assertEquals("Ben Keller", ringing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        ringing.actions[1].actionIntent.send();
        Calls.deliver(home, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        View screen = Calls.connectedCallScreen(home);
        assertEquals("Ben Keller", Calls.text(screen, R.id.displayName));
    }
}
