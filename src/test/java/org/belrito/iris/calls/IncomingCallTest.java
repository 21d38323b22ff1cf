/*
 * Tests the incoming VoIP call path, with calls injected through BSVoIPClient.callSignedInClient.
 * The first test fakes ringtone playback and a proximity sensor. It checks the incoming-call
 * notification, the playing ringtone and the app's Accept/Decline dialog, then fires the
 * notification's Accept action. It then checks the connected call screen, the held wake lock, and
 * that the notification and the dialog are gone. The second test answers two calls in a row
 * through the dialog and ends each one. The helpers find the dialog's Accept view by its tag.
 */
package org.belrito.iris.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;

import com.belrito.android.common.calls.CallIntentHelper;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An incoming call rings and shows the call notification with decline and accept; accepting it
 * from the notification opens the connected call screen, with the screen off at the ear.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    @Test
    public void acceptFromNotificationOpensCallScreen() throws Exception {
        // the device's media engine plays the ringtone, and the phone has a proximity sensor
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The list is a CopyOnWriteArrayList so the create listener can add players while the
        // polling lambda streams over the list.
        List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // With EMULATE, a player called in the wrong state reports an error the way the
            // platform does instead of failing the test.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        // The proximity wake lock level is declared supported here; the wake-lock check after
        // answering relies on it.
        shadowOf(power).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        Calls.signedIn();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        BSVoIPClient.callSignedInClient("sip:+41215550102@standin.local", "Ben Keller", false);
        TestApp.idleUntilLater(() -> shadowOf(notifications).getNotification(Calls.INCOMING_CALL_ID) != null);
        Notification ringing = shadowOf(notifications).getNotification(Calls.INCOMING_CALL_ID);
        assertEquals("Ben Keller", ringing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Index 0 is Decline and index 1 is Accept; the send below uses index 1.
        assertEquals("Decline", ringing.actions[0].title.toString());
        assertEquals("Accept", ringing.actions[1].title.toString());
        TestApp.idleUntilLater(() -> players.stream().anyMatch(MediaPlayer::isPlaying));
        // While the call rings, the app's own dialog is shown alongside the notification.
        TestApp.idleUntil(() -> incomingCallDialogShown());

        ringing.actions[1].actionIntent.send();
        // peek, not get, leaves the intent queued so that TestApp.next can start the home screen
        // from it.
        Intent accept = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(CallIntentHelper.ACTION_ACCEPT_AUDIO_CALL, accept.getAction());
        // started as the system would: the home screen it comes to replaces the one under the dialog
        HomeScreenActivity answered = TestApp.next(HomeScreenActivity.class);

        View screen = Calls.connectedCallScreen(answered);
        assertEquals("Ben Keller", Calls.text(screen, R.id.displayName));
        // The most recently created wake lock must be held once the connected call screen is up.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        TestApp.idleUntilLater(() -> shadowOf(notifications).getNotification(Calls.INCOMING_CALL_ID) == null);
        assertFalse(incomingCallDialogShown());
    }

    /** The next caller, answered in the app's dialog soon after the last call ended, connects at once. */
    @Test
    public void callAfterAnEndedOneConnectsWhenAnswered() {
        Calls.signedIn();
        CallController controller = CallController.getInstance();
        // Each caller rings only after the previous call has fully cleared, so the second call
        // comes soon after the first ended.
        for (String caller : new String[]{"sip:+41215550102@standin.local", "sip:+41215550103@standin.local"}) {
            // A null display name is passed; the dialog is found by its tag, not by a name.
            BSVoIPClient.callSignedInClient(caller, null, false);
            View[] accept = new View[1];
            TestApp.idleUntilLater(() -> (accept[0] = incomingCallDialogAccept()) != null);
            accept[0].performClick();
            // Under Robolectric, SystemClock.uptimeMillis is the simulated clock, so the
            // two-second bound measures simulated time spent idling.
            long answered = SystemClock.uptimeMillis();
            TestApp.idleUntilLater(() -> controller.getCurrentCall() != null && controller.getCurrentCall().isAccepted());
            assertTrue(SystemClock.uptimeMillis() - answered < 2000);
            controller.endCall();
            // The test waits for all calls to be gone, not only the current one, before the next
            // caller rings.
            TestApp.idleUntilLater(() -> controller.getAllCalls().isEmpty());
        }
    }

    /** The Accept of the app's own Accept/Decline dialog on screen, or null. */
    private static View incomingCallDialogAccept() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dismissed dialog can stay in getShownDialogs, so only showing dialogs are
            // searched.
            View accept = dialog.isShowing() ? dialog.getWindow().getDecorView().findViewWithTag("call_dialog_accept") : null;
            // isShown also rules out an Accept view that is hidden inside a dialog that is
            // showing.
            if (accept != null && accept.isShown()) {
                return accept;
            }
        }
        return null;
    }

    /** The app's own Accept/Decline dialog is on screen. */
    private static boolean incomingCallDialogShown() {
        return incomingCallDialogAccept() != null;
    }
}
