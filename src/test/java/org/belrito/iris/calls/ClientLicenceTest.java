package org.belrito.iris.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.BSVoIPClient;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * An account without the client licence (the telephony server lists it for no user the test has
 * not granted it to): VoIP calls are off, so a call to the user does not ring in the app; it
 * shows as a missed call, and the user's own calls do not go out over VoIP.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientLicenceTest {

    /** Id of the missed-call notification (CallNotificationManager). */
    private static final int MISSED_CALL_ID = 8;

    @Test
    public void callToUnlicensedUserShowsAsMissed() {
        HomeScreenActivity home = TestApp.signIn("anna.meier@standin.local", "anna123");
        TestApp.idleUntil(() -> CallController.getInstance().getSipConnectionManager().isConnected());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        BSVoIPClient.callSignedInClient("sip:+41215550102@standin.local", "Ben Keller", false);
        TestApp.idleUntilLater(() -> shadowOf(notifications).getNotification(MISSED_CALL_ID) != null);
        Notification missed = shadowOf(notifications).getNotification(MISSED_CALL_ID);
        assertEquals("Missed call from Ben Keller", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(shadowOf(notifications).getNotification(Calls.INCOMING_CALL_ID));
        assertNull(home.getSupportFragmentManager().findFragmentByTag("calldialogfragment"));
    }

    @Test
    public void unlicensedUserPlacesNoVoipCall() {
        HomeScreenActivity home = TestApp.signIn("anna.meier@standin.local", "anna123");
        TestApp.idleUntil(() -> CallController.getInstance().getSipConnectionManager().isConnected());

        Calls.dial(home, "104");
        TestApp.idleUntilLater(() -> "Unable to place the call".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(CallController.getInstance().getCurrentCall());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("calldialogfragment"));
    }
}
