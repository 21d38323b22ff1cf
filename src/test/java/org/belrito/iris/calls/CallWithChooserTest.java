package org.belrito.iris.calls;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.belrito.android.common.calls.controller.CallController;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * Where the config names no usable default way to call, a dialled number asks how to call: the
 * chooser offers the ways the config enables; call-back has the server call both ends, and while
 * that call runs VoIP is not offered.
 */
@RunWith(RobolectricTestRunner.class)
public class CallWithChooserTest {

    private static final String ANNA = "anna.meier@standin.local";

    @Test
    public void chosenWayPlacesTheCall() throws Exception {
        TestApp.serverWith("config", "callVoipEnabled", "false", "phoneNumberEnabled", "false",
                "nativeCallingEnabled", "false", "mobileCallRoutingEnabled", "true");
        HomeScreenActivity home = Calls.signedIn();
        Calls.onWifi();

        Calls.dial(home, "+41215550103");
        ListView chooser = Calls.dialogList("Call with");
        assertEquals("[VoIP, Callback]", Calls.options(chooser).toString());
        Calls.pick(chooser, "Callback");
        TestApp.idleUntilLater(() -> TestApp.server().activeCalls(ANNA).contains("+41215550103"));

        // While the server's call runs, VoIP is not offered.
        TestApp.idleUntilLater(() -> CallController.getInstance().hasXsiCall());
        Calls.dial(home, "102");
        assertEquals("[Callback]", Calls.options(Calls.dialogList("Call with")).toString());
    }
}
