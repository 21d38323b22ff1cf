package org.belrito.iris.calls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Calls placed through the telephony server: a call-back link makes the server call both ends;
 * a call-through link dials the access number that the server gives.
 */
@RunWith(RobolectricTestRunner.class)
public class CallOptionsTest {

    private static final String ANNA = "anna.meier@standin.local";

    @Test
    public void callBackAndCallThroughGoThroughTheServer() {
        HomeScreenActivity home = Calls.signedIn();
        Calls.onWifi();

        Calls.openLink(home, "iris://call/callback/+41215550102");
        TestApp.idleUntilLater(() -> TestApp.server().activeCalls(ANNA).contains("+41215550102"));

        Calls.openLink(home, "iris://call/callthrough/+41215550102");
        Intent[] dialled = new Intent[1];
        TestApp.idleUntilLater(() -> (dialled[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_CALL.equals(dialled[0].getAction()));
        assertEquals("+41215550999", dialled[0].getData().getSchemeSpecificPart());
    }
}
