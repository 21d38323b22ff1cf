package org.belrito.iris.calls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.belrito.android.common.calls.CallIntentHelper;
import com.belrito.voipclient.BSVoIPClient;
import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An incoming call shows the call notification with decline and accept; accepting it from the
 * notification opens the connected call screen.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    /** Id of the incoming-call notification (CallNotificationManager). */
    private static final int INCOMING_CALL_ID = 11;

    @Test
    public void acceptFromNotificationOpensCallScreen() throws Exception {
        HomeScreenActivity home = Calls.signedIn();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        BSVoIPClient.callSignedInClient("sip:+41215550102@standin.local", "Ben Keller", false);
        TestApp.idleUntilLater(() -> shadowOf(notifications).getNotification(INCOMING_CALL_ID) != null);
        Notification ringing = shadowOf(notifications).getNotification(INCOMING_CALL_ID);
        assertEquals("Ben Keller", ringing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Decline", ringing.actions[0].title.toString());
        assertEquals("Accept", ringing.actions[1].title.toString());

        ringing.actions[1].actionIntent.send();
        Intent accept = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallIntentHelper.ACTION_ACCEPT_AUDIO_CALL, accept.getAction());
        Calls.deliver(home, accept);

        View screen = Calls.connectedCallScreen(home);
        assertEquals("Ben Keller", Calls.text(screen, R.id.displayName));
        TestApp.idleUntilLater(() -> shadowOf(notifications).getNotification(INCOMING_CALL_ID) == null);
    }
}
