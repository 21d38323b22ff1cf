package org.belrito.iris.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.belrito.iris.TestApp;
import org.belrito.iris.calls.Calls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * VoIP-mode sync of forwarding: once calls reach the app by push, the reachable-anywhere location
 * of the phone's own number is switched off at the server (calls ring in the app instead), and
 * the user is told.
 */
@RunWith(RobolectricTestRunner.class)
public class CallSettingsSyncTest {

    @Test
    public void voipModeSwitchesOffForwardingToOwnMobile() {
        Calls.onAnnasMobile();
        TestApp.server().grantClientLicence(Xsi.ANNA);
        TestApp.signIn(Xsi.ANNA, Xsi.ANNA_PASSWORD);
        assertTrue(Xsi.get("/services/BroadWorksAnywhere").contains("<active>true</active>"));

        TestApp.deliverPushToken();
        TestApp.idleUntil(() -> "Reachable anywhere switched off".equals(ShadowToast.getTextOfLatestToast()));
        String anywhere = Xsi.get("/services/BroadWorksAnywhere");
        assertTrue(anywhere, anywhere.contains("<active>false</active>"));
        assertEquals(-1, anywhere.indexOf("<active>true</active>"));
    }
}
