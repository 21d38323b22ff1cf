package org.belrito.iris.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;


import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.telephony.Xsi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * With dual persona in the user's config, a call-through call first asks which number the callee
 * sees; the choice is set at the server (business: the mobile identity is not presented) and the
 * call goes on through the call-through number.
 */
@RunWith(RobolectricTestRunner.class)
public class DualPersonaTest {

    @Test
    public void callThroughAsksForTheCallingId() throws Exception {
        TestApp.serverWith("config", "callVoipEnabled", "false", "mobileCallRoutingEnabled", "true",
                "dualPersonaEnabled", "true");
        Calls.onAnnasMobile();
        HomeScreenActivity home = TestApp.signIn("anna.meier@standin.local", "anna123");

        Calls.dial(home, "102");
        ListView ids = Calls.dialogList("Caller ID");
        assertEquals("[Business number (+41215550101), Mobile number (+41795550101)]", Calls.options(ids).toString());
        Calls.pick(ids, "Business number (+41215550101)");

        Intent[] dialled = new Intent[1];
        TestApp.idleUntilLater(() -> (dialled[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_CALL.equals(dialled[0].getAction()));
        assertEquals("+41215550999", dialled[0].getData().getSchemeSpecificPart());
        String identities = Xsi.get("/services/BroadWorksMobility/MobileIdentity");
        assertTrue(identities, identities.contains("<active>false</active>"));
    }
}
