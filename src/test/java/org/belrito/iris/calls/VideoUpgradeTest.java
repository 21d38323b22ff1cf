/*
 * Has the VoIP client report that the far end wants video on a connected call, then answers the
 * call screen's dialog by its button text. The same call is asked twice: the decline must leave it
 * on audio, and the accept must make it a video call.
 */
package org.belrito.iris.calls;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.BSVoIPClient;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The far end asks to add video to a connected call: the call screen asks; declining keeps the
 * call on audio, accepting makes it a video call.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoUpgradeTest {

    @Test
    public void declineThenAcceptVideo() {
        HomeScreenActivity home = Calls.signedIn();
        Calls.dial(home, "102");
        Calls.connectedCallScreen(home);
        Call call = CallController.getInstance().getCurrentCall();

        BSVoIPClient.farEndRequestsVideo(call.getId());
        answerVideoRequest("DECLINE");
        // A decline changes no state to wait for, so the test idles a fixed 500 and then checks
        // the call is still audio only.
        TestApp.idleFor(500);
        assertFalse(CallController.getInstance().getCurrentCall().isVideo());

        BSVoIPClient.farEndRequestsVideo(call.getId());
        answerVideoRequest("ACCEPT");
        TestApp.idleUntilLater(() -> CallController.getInstance().getCurrentCall().isVideo());
        assertTrue(CallController.getInstance().getCurrentCall().isVideo());
    }

    /** Taps the button of the call screen's video request, once it shows who asks. */
    private static void answerVideoRequest(String button) {
        // A one-slot array lets the lambda hand out the dialog it found, since captured locals
        // must be effectively final.
        Dialog[] asked = new Dialog[1];
        TestApp.idleUntilLater(() -> {
            // The shown-dialogs list keeps dialogs that were already answered, so the isShowing
            // check makes the second request match its own dialog, not the first.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && Calls.find(dialog.getWindow().getDecorView(), TextView.class,
                        "Ben Keller wants to add video to the call") != null) {
                    asked[0] = dialog;
                    return true;
                }
            }
            return false;
        });
        Calls.find(asked[0].getWindow().getDecorView(), Button.class, button).performClick();
        TestApp.idle();
    }
}
