package org.belrito.iris.calls;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;
import android.view.View;

import com.belrito.android.common.calls.controller.CallController;
import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * On a phone with a proximity sensor, the screen may turn off at the ear while a call is up on
 * the handset: the proximity wake lock is held then, and released on speaker, while a dialog is
 * over the call screen, and when the call ends.
 */
@RunWith(RobolectricTestRunner.class)
public class ProximityTest {

    @Test
    public void proximityLockFollowsTheCall() {
        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        HomeScreenActivity home = Calls.signedIn();
        CallController controller = CallController.getInstance();
        Calls.dial(home, "102");
        View screen = Calls.connectedCallScreen(home);
        PowerManager.WakeLock proximity = ShadowPowerManager.getLatestWakeLock();
        assertTrue(proximity.isHeld());

        screen.findViewById(R.id.audioButton).performClick();
        TestApp.idleUntilLater(() -> controller.getSpeakerOn() && !proximity.isHeld());
        screen.findViewById(R.id.audioButton).performClick();
        TestApp.idleUntilLater(() -> !controller.getSpeakerOn() && proximity.isHeld());

        // The transfer choice, with a second call on hold, is a dialog over the call screen.
        Calls.moreOption(screen, R.id.newCallOption);
        Calls.typeOnDialPad(home, "103");
        TestApp.idleUntilLater(() -> controller.hasBackgroundCalls() && proximity.isHeld());
        Calls.moreOption(Calls.connectedCallScreen(home), R.id.transferOption);
        Calls.dialogList("Transfer");
        assertFalse(proximity.isHeld());
        ShadowDialog.getLatestDialog().cancel();
        TestApp.idleUntilLater(proximity::isHeld);

        Calls.callScreen(home).findViewById(R.id.endCallButton).performClick();
        TestApp.idleUntilLater(() -> controller.getAllCalls().size() == 1);
        Calls.callScreen(home).findViewById(R.id.endCallButton).performClick();
        TestApp.idleUntilLater(() -> controller.getCurrentCall() == null);
        assertFalse(proximity.isHeld());
    }
}
