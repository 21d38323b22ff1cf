/*
 * Drives the call controller with incoming calls injected into the signed-in VoIP client, and
 * watches both the incoming-call notification and the app's own dialog. One test runs three phases
 * in order, each waiting for the last to settle. First, a ring is declined from the notification.
 * Second, a call arrives during a dialled, connected call and is declined from the dialog. Third,
 * the same caller rings again and is accepted. The helper scans the shown dialogs for a visible
 * button with a given tag.
 */
package org.belrito.iris.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.BSVoIPClient;
import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Incoming calls beside the first: declining one from its notification ends it; a call that
 * arrives during a connected call waits, declining it from the app's dialog ends it, and answering
 * the next puts the first call on hold behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class CallWaitingTest {

    @Test
    public void declineAndAnswerWaitingCall() throws Exception {
        HomeScreenActivity home = Calls.signedIn();
        CallController controller = CallController.getInstance();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        BSVoIPClient.callSignedInClient("sip:+41215550103@standin.local", "Carla Rossi", false);
        TestApp.idleUntilLater(() -> shadowOf(notifications).getNotification(Calls.INCOMING_CALL_ID) != null);
        Notification ringing = shadowOf(notifications).getNotification(Calls.INCOMING_CALL_ID);
        // The first notification action is fired straight through its PendingIntent, and the wait
        // below expects it to leave the controller with no calls and the notification removed.
        ringing.actions[0].actionIntent.send();
        TestApp.idleUntilLater(() -> controller.getAllCalls().isEmpty()
                && shadowOf(notifications).getNotification(Calls.INCOMING_CALL_ID) == null);

        // The dialled call becomes the connected call that the later rings arrive during; the last
        // assertions expect it to be the held background call.
        Calls.dial(home, "102");
        View screen = Calls.connectedCallScreen(home);
        BSVoIPClient.callSignedInClient("sip:+41215550103@standin.local", "Carla Rossi", false);
        TestApp.idleUntilLater(() -> controller.getIncomingCall() != null);
        // 4: waiting
        assertEquals(4, controller.getIncomingCall().getState());
        // declined from the app's dialog, it ends as from the notification
        View[] decline = new View[1];
        // Lookup and assignment share one lambda, so the button clicked is the one found on the
        // pass that ended the wait; the one-element array lets the lambda store it.
        TestApp.idleUntil(() -> (decline[0] = incomingCallDialogButton("call_dialog_decline")) != null);
        decline[0].performClick();
        TestApp.idleUntilLater(() -> controller.getIncomingCall() == null
                && shadowOf(notifications).getNotification(Calls.INCOMING_CALL_ID) == null);

        BSVoIPClient.callSignedInClient("sip:+41215550103@standin.local", "Carla Rossi", false);
        View[] accept = new View[1];
        TestApp.idleUntil(() -> (accept[0] = incomingCallDialogButton("call_dialog_accept")) != null);
        accept[0].performClick();
        // Success shows on the call screen itself: the name field shows the answered caller, and
        // the background-call view appears for the call now held.
        TestApp.idleUntilLater(() -> "Carla Rossi".equals(Calls.text(screen, R.id.displayName))
                && screen.findViewById(R.id.backgroundCallView).getVisibility() == View.VISIBLE);
        Call first = controller.getBackgroundCall();
        assertEquals("Ben Keller", first.getDisplayName());
        assertTrue(first.isOnHold());
        TestApp.idleUntilLater(() -> controller.getIncomingCall() == null);
    }

    /** The button with the tag on the incoming-call dialog on screen, or null. */
    private static View incomingCallDialogButton(String tag) {
        // A dialog is searched only while isShowing, and a found view must also be isShown, so
        // buttons in hidden or closed dialogs are skipped; null lets the callers keep idling.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View accept = dialog.isShowing() ? dialog.getWindow().getDecorView().findViewWithTag(tag) : null;
            if (accept != null && accept.isShown()) {
                return accept;
            }
        }
        return null;
    }
}
