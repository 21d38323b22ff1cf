package org.belrito.iris.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.actions.ContactsManager;
import app.actions.RoomManager;


import org.belrito.iris.TestApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * My room with another conferencing service ("conferenceType" of the config): the room's bridge is
 * fetched once the device is registered for pushes (not before), and the own room's dial-in string
 * is its dial-in number and conference id.
 */
@RunWith(RobolectricTestRunner.class)
public class MyRoomTest {

    @Test
    public void bridgeFetchedAfterPushRegistrationGivesOwnDialInfo() throws Exception {
        TestApp.serverWith("config", "conferenceType", "other");
        TestApp.signIn(ChatTest.ANNA, "anna123");
        assertNull(RoomManager.getInstance().getBridgeInfo());

        TestApp.deliverPushToken();
        TestApp.idleUntil(() -> RoomManager.getInstance().getBridgeInfo() != null);
        assertEquals("5678", RoomManager.getInstance().getBridgeInfo().getSecurityPin());
        assertEquals("+41215550900,90000#", RoomManager.getInstance().getDialInfo(ContactsManager.getInstance().getCurrentUser()));
    }
}
