/*
 * Places a call to 102, chooses transfer on the connected call screen and types 104 on the dial
 * pad, which completes a blind transfer. The test passes once the controller holds no current call
 * and the latest toast reports the completed transfer.
 */
package org.belrito.iris.calls;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.belrito.android.common.calls.controller.CallController;
import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A blind transfer of the connected call to a typed number: the call ends here.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    @Test
    public void blindTransferEndsTheCallHere() {
        HomeScreenActivity home = Calls.signedIn();
        Calls.dial(home, "102");
        View screen = Calls.connectedCallScreen(home);

        Calls.moreOption(screen, R.id.transferOption);
        Calls.typeOnDialPad(home, "104");
        TestApp.idleUntilLater(() -> CallController.getInstance().getCurrentCall() == null);
        assertEquals("Transfer completed", ShadowToast.getTextOfLatestToast());
    }
}
