/*
 * Runs one connected VoIP call through the call screen's controls. Each step clicks a view and
 * polls until the view, the CallController or the log reflects the change. Hold is clicked twice,
 * so the second click resumes the call. The keypad tone is confirmed only by its "DTMF 5" log
 * line. Typing a second extension turns the call into a conference. Ending the conference leaves
 * no current call.
 */
package org.belrito.iris.calls;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The call screen's controls on a connected call: mute, speaker, hold and resume, tones from the
 * keypad, a conference with a typed number; then the call ends.
 */
@RunWith(RobolectricTestRunner.class)
public class InCallControlsTest {

    @Test
    public void controlsReachTheCall() {
        HomeScreenActivity home = Calls.signedIn();
        CallController controller = CallController.getInstance();
        Calls.dial(home, "102");
        View screen = Calls.connectedCallScreen(home);

        screen.findViewById(R.id.muteButton).performClick();
        TestApp.idleUntilLater(() -> screen.findViewById(R.id.muteButton).isSelected());
        assertTrue(controller.getCurrentCall().isMuted());

        screen.findViewById(R.id.audioButton).performClick();
        // The speaker state is read from the controller, not from the call.
        TestApp.idleUntilLater(controller::getSpeakerOn);

        screen.findViewById(R.id.holdButton).performClick();
        // The hold icon becoming visible is the screen's sign that the call is on hold.
        TestApp.idleUntilLater(() -> screen.findViewById(R.id.holdIcon).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.holdButton).performClick();
        // Resuming requires both the call's own hold flag to be cleared and the timer to be
        // visible again.
        TestApp.idleUntilLater(() -> !controller.getCurrentCall().isOnHold()
                && screen.findViewById(R.id.timer).getVisibility() == View.VISIBLE);

        Calls.moreOption(screen, R.id.dialpadOption);
        Calls.find(Calls.dialPad(home), Button.class, "5").performClick();
        TestApp.idleUntilLater(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("DTMF 5")));
        Calls.find(Calls.dialPad(home), Button.class, "OK").performClick();

        Calls.moreOption(screen, R.id.conferenceOption);
        Calls.typeOnDialPad(home, "103");
        // The screen is looked up again for the conference rather than reusing the earlier view.
        View conference = Calls.connectedCallScreen(home);
        TestApp.idleUntilLater(() -> "Conference call".equals(Calls.text(conference, R.id.displayName)));
        // The current call is read only after the display name changed, so it is the conference
        // call.
        Call call = controller.getCurrentCall();
        assertTrue(call.isConference());

        conference.findViewById(R.id.endCallButton).performClick();
        TestApp.idleUntilLater(() -> controller.getCurrentCall() == null);
    }
}
