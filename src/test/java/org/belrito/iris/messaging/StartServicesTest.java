/*
 * Robolectric tests of what sign-in sets up at the server, each read back from the user's
 * messaging state through state(). They check the own room, which is recorded in the vcard, owned
 * by the user and also stored locally; the hub heartbeat count; and the device registration that
 * follows from the server's feature flags.
 */
package org.belrito.iris.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.actions.FeatureManager;
import app.actions.HubManager;
import app.http.HttpManager;

import org.belrito.iris.TestApp;
import org.belrito.iris.app.IrisApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the app sets up with the servers after sign-in: the own profile card with the own room,
 * the hub login with its daily heartbeat, and the server's feature flags.
 */
@RunWith(RobolectricTestRunner.class)
public class StartServicesTest {

    static final String ANNA = ChatTest.ANNA;

    @Test
    public void ownCardCarriesOwnRoom() {
        TestApp.signIn(ANNA, "anna123");
        TestApp.deliverPushToken();
        TestApp.idleUntil(() -> state().getAsJsonObject("vcard").has("chat"));
        String room = state().getAsJsonObject("vcard").get("chat").getAsString();
        // If no room's jid matches, own stays null and the owner check throws.
        JsonObject own = null;
        for (JsonElement r : state().getAsJsonArray("rooms")) {
            if (room.equals(r.getAsJsonObject().get("jid").getAsString())) {
                own = r.getAsJsonObject();
            }
        }
        assertEquals(ANNA, own.get("owner").getAsString());
        IrisApp app = (IrisApp) RuntimeEnvironment.getApplication();
        // The room must also reach the local database: the vcard stored for the user's own jid
        // carries the same chat address.
        TestApp.idleUntil(() -> room.equals(app.getDatabaseManager().getVCard(HttpManager.getInstance().getUserJid()).getChat()));
    }

    @Test
    public void hubLoginAndOneHeartbeatADay() {
        TestApp.signIn(ANNA, "anna123");
        // Sign-in sends the first heartbeat; a second call on the same day must not add one, so
        // the count stays at 1.
        TestApp.idleUntil(() -> state().get("heartbeats").getAsInt() == 1);
        HubManager.getInstance().sendHeartbeatIfNeeded();
        TestApp.idle();
        assertEquals(1, state().get("heartbeats").getAsInt());
    }

    @Test
    public void serverFeatureFlagsShapeRegistration() {
        TestApp.signIn(ANNA, "anna123");
        TestApp.deliverPushToken();
        assertTrue(FeatureManager.getInstance().supportsRegistrationV3());
        assertTrue(FeatureManager.getInstance().hasExtendedPersonalAssistant());
        // The device entry's value is a JSON string and is parsed again here to read the
        // registration's fields.
        JsonObject registration = com.google.gson.JsonParser.parseString(
                state().getAsJsonObject("devices").entrySet().iterator().next().getValue().getAsString()).getAsJsonObject();
        assertTrue(registration.get("room").getAsBoolean());
        assertEquals("standin-push-token", registration.get("token").getAsString());
    }

    /**
     * RoomTest reads the same state for ANNA through this method.
     */
    static JsonObject state() {
        return TestApp.server().messagingState(ANNA);
    }
}
