package org.belrito.iris.calls;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.calls.controller.CallController;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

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
        JsonObject seed = StandInServer.loadSeed();
        JsonObject config = new JsonObject();
        config.addProperty("callVoipEnabled", "false");
        config.addProperty("phoneNumberEnabled", "false");
        config.addProperty("nativeCallingEnabled", "false");
        config.addProperty("mobileCallRoutingEnabled", "true");
        seed.add("config", config);
        TestApp.server(seed);
        HomeScreenActivity home = Calls.signedIn();
        Calls.onWifi();

        Calls.dial(home, "+41215550103");
        ListView chooser = chooser();
        assertEquals("[VoIP, Callback]", options(chooser).toString());
        pick(chooser, "Callback");
        TestApp.idleUntilLater(() -> TestApp.server().activeCalls(ANNA).contains("+41215550103"));

        // While the server's call runs, VoIP is not offered.
        TestApp.idleUntilLater(() -> CallController.getInstance().hasXsiCall());
        Calls.dial(home, "102");
        assertEquals("[Callback]", options(chooser()).toString());
    }

    /** The list of the "Call with" dialog on screen. */
    private static ListView chooser() {
        ListView[] list = new ListView[1];
        TestApp.idleUntilLater(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && Calls.find(dialog.getWindow().getDecorView(), TextView.class, "Call with") != null) {
                    list[0] = (ListView) Calls.find(dialog.getWindow().getDecorView(), ListView.class, null);
                    return true;
                }
            }
            return false;
        });
        return list[0];
    }

    private static List<String> options(ListView chooser) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < chooser.getAdapter().getCount(); i++) {
            texts.add(((TextView) Calls.find(chooser.getAdapter().getView(i, null, chooser), TextView.class, null)).getText().toString());
        }
        return texts;
    }

    private static void pick(ListView chooser, String option) {
        int position = options(chooser).indexOf(option);
        chooser.performItemClick(chooser.getAdapter().getView(position, null, chooser), position, position);
        TestApp.idle();
    }
}
