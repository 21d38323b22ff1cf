/*
 * Checks that a call the telephony server sends by push reaches the app as the incoming-call
 * notification, titled with the caller's display name. The order matters: the test signs in, hands
 * over a push token and waits for a stored push registration id, and only then has the server
 * place the call and delivers the pushes queued for the account.
 */
package org.belrito.iris.calls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import app.calls.prefs.EmergencyPreferences;

import org.belrito.iris.TestApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A call that the telephony server announces by push (NewCall for the device's registration)
 * rings as an incoming call.
 */
@RunWith(RobolectricTestRunner.class)
public class CallPushTest {

    private static final String ANNA = "anna.meier@standin.local";

    @Test
    public void callPushRingsAsIncomingCall() throws Exception {
        Calls.signedIn();
        TestApp.deliverPushToken();
        TestApp.idleUntil(() -> EmergencyPreferences.getPushRegistrationId() != null);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        TestApp.server().callByPush("ben.keller@standin.local", ANNA);
        TestApp.deliverPushes(ANNA);
        TestApp.idleUntilLater(() -> shadowOf(notifications).getNotification(Calls.INCOMING_CALL_ID) != null);
        Notification ringing = shadowOf(notifications).getNotification(Calls.INCOMING_CALL_ID);
        // The title sits in the notification extras as a CharSequence, so it is turned into a
        // String before the comparison.
        assertEquals("Ben Keller", ringing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
