package org.belrito.iris.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.actions.ContactsManager;

import org.belrito.iris.TestApp;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.util.IrisUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The server-side address book: read at the start, and read again when another of the user's
 * clients changes it (the server's ContactStore push); a favourite set on a stored contact writes
 * the document back with the contact whole.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactStorageTest {

    @Test
    public void storedContactsAreReadAndChangesReadBack() throws Exception {
        TestApp.signIn(ChatTest.ANNA, "anna123");
        TestApp.deliverPushToken();
        // The app keeps the document it read for its own later edits.
        TestApp.idleUntil(() -> stored().contains("Plumber Frei"));

        String changed = "<contacts timestamp=\"1\"><contact id=\"c1\"><display_name>Plumber Frei AG</display_name>"
                + "<communication type=\"home_phone\">+41445550180</communication></contact>"
                + "<contact id=\"c3\"><display_name>Notary Graf</display_name>"
                + "<communication type=\"home_phone\">+41445550182</communication></contact></contacts>";
        putStorage(changed);
        assertEquals(1, TestApp.deliverPushes(ChatTest.ANNA));
        TestApp.idleUntil(() -> stored().contains("Notary Graf"));
        assertTrue(stored().contains("Plumber Frei AG"));
        // Doctor Wyss, dropped from the document, is no longer found (the dial pad's quick matches).
        TestApp.idleUntil(() -> !ContactsManager.getInstance().findSavedContacts("Notary Graf").isEmpty());
        assertTrue(ContactsManager.getInstance().findSavedContacts("Wyss").isEmpty());
    }

    @Test
    public void favouriteRewritesStoredContactAndKeepsOthers() throws Exception {
        TestApp.signIn(ChatTest.ANNA, "anna123");
        TestApp.deliverPushToken();
        TestApp.idleUntil(() -> stored().contains("Plumber Frei"));
        // Another client adds a contact that has no number yet.
        putStorage("<contacts timestamp=\"1\"><contact id=\"c1\"><display_name>Plumber Frei</display_name>"
                + "<communication type=\"home_phone\">+41445550180</communication></contact>"
                + "<contact id=\"c9\"><display_name>Notary Graf</display_name></contact></contacts>");
        assertEquals(1, TestApp.deliverPushes(ChatTest.ANNA));
        TestApp.idleUntil(() -> ContactsManager.getInstance().findContactById("c9") != null);

        // The profile screen's favourite toggle on the plumber.
        favouritePlumber();
        assertTrue(ContactsManager.getInstance().isFavoriteById("c1"));
        String onServer = TestApp.server().messagingState(ChatTest.ANNA).get("contactStorage").getAsString();
        assertTrue(onServer, onServer.contains("<contact id=\"c1\"><display_name>Plumber Frei</display_name>"
                + "<communication type=\"home_phone\">+41445550180</communication></contact>"));
        assertTrue(onServer, onServer.contains("<contact id=\"c9\"><display_name>Notary Graf</display_name>"));
    }

    @Test
    public void favouriteKeepsANameWithAnAmpersandWhole() throws Exception {
        TestApp.signIn(ChatTest.ANNA, "anna123");
        TestApp.deliverPushToken();
        TestApp.idleUntil(() -> stored().contains("Plumber Frei"));
        putStorage("<contacts timestamp=\"1\"><contact id=\"c1\"><display_name>Frei &amp; Sons</display_name>"
                + "<communication type=\"home_phone\">+41445550180</communication></contact></contacts>");
        assertEquals(1, TestApp.deliverPushes(ChatTest.ANNA));
        TestApp.idleUntil(() -> stored().contains("Frei &amp; Sons"));

        favouritePlumber();
        String onServer = TestApp.server().messagingState(ChatTest.ANNA).get("contactStorage").getAsString();
        assertTrue(onServer, onServer.contains("<display_name>Frei &amp; Sons</display_name>"));
    }

    /** The profile screen's favourite toggle on the plumber; the server accepts the rewrite. */
    private static void favouritePlumber() {
        Contact2 plumber = ContactsManager.getInstance().findContactById("+41445550180");
        int[] state = new int[1];
        ContactsManager.getInstance().updateFavorite(ContactsManager.getInstance().toContactProfile(plumber), true,
                result -> state[0] = result);
        TestApp.idleUntil(() -> state[0] != 0);
        assertEquals(200, state[0]);
    }

    private static String stored() {
        byte[] xml = IrisUtils.loadContactStorage();
        return xml == null ? "" : new String(xml, StandardCharsets.UTF_8);
    }

    /** What another of Anna's clients sends when she edits her address book there. */
    static void putStorage(String xml) throws Exception {
        String body = "{\"contactStorage\":\"" + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)) + "\"}";
        Request request = new Request.Builder()
                .url(TestApp.server().baseUrl() + "/ums/contactstorage/" + ChatTest.ANNA)
                .header("Authorization", Credentials.basic(ChatTest.ANNA, "anna123"))
                .put(RequestBody.create(MediaType.get("application/json"), body))
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(response.isSuccessful());
        }
    }
}
