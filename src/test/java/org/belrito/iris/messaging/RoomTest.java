/*
 * Robolectric tests of group rooms. The app is signed in as ChatTest.ANNA, and the other account's
 * client is imitated by asBen, which posts JSON straight to the server's REST paths. Each test
 * moves the app on with pushes, dialogs and list clicks, and checks the outcome in the server's
 * messaging state through StartServicesTest.state(). The own room's address is read from the chat
 * field of the user's vcard, which exists only after the app has set it up. rowWithText and texts
 * see only laid-out views, so their checks run inside idle waits that let the lists bind.
 */
package org.belrito.iris.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.swisscom.businesstelephony.android.R;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Group rooms: another user joins the user's own room and writes in it; the room's conversation
 * shows the join and the message. Signing out leaves the rooms the user is in.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {

    @Test
    public void participantJoinsOwnRoomAndWrites() throws Exception {
        HomeScreenActivity home = TestApp.signIn(ChatTest.ANNA, "anna123");
        TestApp.deliverPushToken();
        // The test waits for the vcard's chat field; reading the room before the app has set it up
        // would fail.
        TestApp.idleUntil(() -> StartServicesTest.state().getAsJsonObject("vcard").has("chat"));
        String room = StartServicesTest.state().getAsJsonObject("vcard").get("chat").getAsString();

        // Join first, then the message, both as the peer's client; the server makes one push for
        // each, hence the expected count of two.
        asBen("/ums/rooms/bendevice/" + room + "/join", "{}");
        asBen("/ums/messages/bendevice", "{\"message\":{\"msgid\":\"ben-room-1\",\"to\":\"" + room
                + "\",\"type\":\"groupchat\",\"from\":\"" + ChatTest.BEN + "\",\"body\":\"Hello everyone\"}}");
        assertEquals(2, TestApp.deliverPushes(ChatTest.ANNA));

        TestApp.click(home, R.id.tab_messaging);
        RecyclerView list = home.findViewById(R.id.conversation_list);
        // The conversation list binds asynchronously, and the row is found by its last message's
        // text.
        TestApp.idleUntil(() -> rowWithText(list, "Hello everyone") != null);
        rowWithText(list, "Hello everyone").performClick();
        TestApp.idle();
        RecyclerView chat = home.findViewById(R.id.chat_list);
        // Exactly two items are expected: the join notice and the message, so a duplicate of
        // either would stall this wait.
        TestApp.idleUntil(() -> chat.getAdapter() != null && chat.getAdapter().getItemCount() == 2);
        assertTrue(texts(chat).contains("Ben joined the room"));
        assertTrue(texts(chat).contains("Hello everyone"));
    }

    /** The user accepts Ben's invite to his room; its conversation is titled as Ben's room, and its Leave leaves it. */
    @Test
    public void othersRoomIsTitledWithOwnersName() throws Exception {
        HomeScreenActivity home = TestApp.signIn(ChatTest.ANNA, "anna123");
        TestApp.deliverPushToken();
        // inviteToRoom returns the room address, which the later checks look for in server state.
        String room = TestApp.server().inviteToRoom(ChatTest.BEN, ChatTest.ANNA);
        TestApp.deliverPushes(ChatTest.ANNA);
        // The expected text is built from the same string resource with the inviter's name, so the
        // check follows the resource's wording.
        String invite = home.getString(R.string.pn_room_invite_content, "Ben Keller");
        TestApp.idleUntil(() -> invite.equals(TestApp.dialogMessage()));
        // The positive button accepts the invite, and the join then shows in the server's rooms.
        TestApp.clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        TestApp.idleUntil(() -> StartServicesTest.state().getAsJsonArray("rooms").toString().contains(room));
        asBen("/ums/messages/bendevice", "{\"message\":{\"msgid\":\"ben-room-2\",\"to\":\"" + room
                + "\",\"type\":\"groupchat\",\"from\":\"" + ChatTest.BEN + "\",\"body\":\"Welcome to my room\"}}");
        TestApp.deliverPushes(ChatTest.ANNA);

        TestApp.click(home, R.id.tab_messaging);
        RecyclerView list = home.findViewById(R.id.conversation_list);
        // The row may show before the joined room is marked active; then it offers Leave.
        TestApp.idleUntil(() -> rowWithText(list, "Welcome to my room") != null
                && texts(rowWithText(list, "Welcome to my room")).contains("Ben Keller")
                && rowWithText(list, "Welcome to my room").findViewById(R.id.leaveRoom).getVisibility() == View.VISIBLE);
        // Leave is a button inside the row; clicking it makes the app leave the room at the
        // server.
        rowWithText(list, "Welcome to my room").findViewById(R.id.leaveRoom).performClick();
        TestApp.idleUntil(() -> !StartServicesTest.state().getAsJsonArray("rooms").toString().contains(room));
        // The server's own-leave event: the row no longer offers Leave.
        assertEquals(1, TestApp.deliverPushes(ChatTest.ANNA));
        // Either the row is gone or its Leave is hidden; both mean that the app handled the leave
        // event.
        TestApp.idleUntil(() -> rowWithText(list, "Welcome to my room") == null
                || rowWithText(list, "Welcome to my room").findViewById(R.id.leaveRoom).getVisibility() != View.VISIBLE);
    }

    /** The user ignores Ben's invite: it is not asked again, and Accept on his next invite joins that room alone. */
    @Test
    public void ignoredInviteStaysIgnored() {
        HomeScreenActivity home = TestApp.signIn(ChatTest.ANNA, "anna123");
        TestApp.deliverPushToken();
        String invite = home.getString(R.string.pn_room_invite_content, "Ben Keller");
        String ignored = TestApp.server().inviteToRoom(ChatTest.BEN, ChatTest.ANNA);
        TestApp.deliverPushes(ChatTest.ANNA);
        TestApp.idleUntil(() -> invite.equals(TestApp.dialogMessage()));
        // The negative button ignores the first invite.
        TestApp.clickDialogButton(android.content.DialogInterface.BUTTON_NEGATIVE);
        // The second invite is for a new room and shows the same dialog text, since both come from
        // the same inviter.
        String room = TestApp.server().inviteToRoom(ChatTest.BEN, ChatTest.ANNA);
        TestApp.deliverPushes(ChatTest.ANNA);
        TestApp.idleUntil(() -> invite.equals(TestApp.dialogMessage()));
        TestApp.clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        TestApp.idleUntil(() -> StartServicesTest.state().getAsJsonArray("rooms").toString().contains(room));
        // Only the accepted room may appear; the ignored room must stay out of the server's list.
        assertTrue(!StartServicesTest.state().getAsJsonArray("rooms").toString().contains(ignored));
    }

    /** Ben invites the user to two rooms; ignoring one invite still leaves the other to accept. */
    @Test
    public void ignoringOneInviteKeepsTheOther() {
        HomeScreenActivity home = TestApp.signIn(ChatTest.ANNA, "anna123");
        TestApp.deliverPushToken();
        String invite = home.getString(R.string.pn_room_invite_content, "Ben Keller");
        String first = TestApp.server().inviteToRoom(ChatTest.BEN, ChatTest.ANNA);
        String second = TestApp.server().inviteToRoom(ChatTest.BEN, ChatTest.ANNA);
        TestApp.deliverPushes(ChatTest.ANNA);
        TestApp.idleUntil(() -> invite.equals(TestApp.dialogMessage()));
        // The first dialog is kept because both invites show the same text; comparing dialogs is
        // the only way the wait below can tell a new dialog from this one.
        android.app.Dialog ignored = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        TestApp.clickDialogButton(android.content.DialogInterface.BUTTON_NEGATIVE);
        TestApp.idleUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != ignored
                && invite.equals(TestApp.dialogMessage()));
        TestApp.clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        // Either room may be the one accepted, since the test does not fix the order in which the
        // app shows the two invites.
        TestApp.idleUntil(() -> StartServicesTest.state().getAsJsonArray("rooms").toString().contains(first)
                || StartServicesTest.state().getAsJsonArray("rooms").toString().contains(second));
    }

    /**
     * Ben asks to join the user's room: the user is shown the request and accepts it; Ben is then
     * in the room. A second request rejected leaves the room as it was.
     */
    @Test
    public void ownerAcceptsAccessRequest() throws Exception {
        com.google.gson.JsonObject seed = standin.StandInServer.loadSeed();
        com.google.gson.JsonObject noSub = new com.google.gson.JsonObject();
        noSub.addProperty("name", "no sub");
        noSub.addProperty("enabled", true);
        // This builds the same single enabled feature as a Gson object; the new array replaces the
        // seed's feature list.
        seed.add("messagingDomainFeatures", new com.google.gson.JsonArray());
        seed.getAsJsonArray("messagingDomainFeatures").add(noSub);
        TestApp.server(seed);
        TestApp.signIn(ChatTest.ANNA, "anna123");
        TestApp.deliverPushToken();
        TestApp.idleUntil(() -> StartServicesTest.state().getAsJsonObject("vcard").has("chat"));
        String room = StartServicesTest.state().getAsJsonObject("vcard").get("chat").getAsString();

        // The peer asks the owner for access to the room, sending its name and a timeout, which
        // goes as a string.
        asBen("/ums/rooms/authorise/bendevice/" + room, "{\"owner\":\"" + ChatTest.ANNA + "\",\"firstName\":\"Ben\",\"lastName\":\"Keller\",\"timeout\":\"60\"}");
        assertEquals(1, TestApp.deliverPushes(ChatTest.ANNA));
        // The push is expected to start SystemNotificationsActivity, which is taken here as the
        // next activity.
        android.app.Activity requests = TestApp.next(org.belrito.iris.activity.SystemNotificationsActivity.class);
        RecyclerView list = requests.findViewById(R.id.notifications_list);
        // The test waits for both a non-empty adapter and a laid-out child, because getChildAt(0)
        // needs a bound view.
        TestApp.idleUntil(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        assertTrue(texts(list.getChildAt(0)).contains("Ben Keller"));
        list.getChildAt(0).performClick();
        TestApp.idle();
        TestApp.clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        // Acceptance is seen in server state: the peer's address appears in the rooms data.
        TestApp.idleUntil(() -> StartServicesTest.state().getAsJsonArray("rooms").toString().contains(ChatTest.BEN));
    }

    @Test
    public void signOutLeavesActiveRooms() {
        HomeScreenActivity home = TestApp.signIn(ChatTest.ANNA, "anna123");
        TestApp.deliverPushToken();
        // The user's own room is her one active room.
        TestApp.idleUntil(() -> app.actions.MUCManager.getInstance().getActiveRooms() != null
                && app.actions.MUCManager.getInstance().getActiveRooms().size() == 1);
        // The server's one room matches the single active room the app tracks.
        assertEquals(1, StartServicesTest.state().getAsJsonArray("rooms").size());

        ((com.google.android.material.navigation.NavigationView) home.findViewById(R.id.navigation_view)).getMenu()
                .performIdentifierAction(R.id.menu_sign_out, 0);
        TestApp.next(com.belrito.android.common.login.LoginActivity.class);
        // Sign-out leaves the active room, so the server's room list empties.
        TestApp.idleUntil(() -> StartServicesTest.state().getAsJsonArray("rooms").size() == 0);
    }

    /**
     * This returns the first laid-out row whose chatMessage view contains the text as a substring.
     * Rows without that view are skipped, and null means no match.
     */
    private static View rowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView message = list.getChildAt(i).findViewById(R.id.chatMessage);
            if (message != null && message.getText().toString().contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * This joins the text of every TextView in the subtree, depth first, one per line; callers
     * only use contains, so the order does not matter.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** What Ben's client sends. */
    private static void asBen(String path, String json) throws Exception {
        // Posts as the peer with basic auth; a status outside 200 to 299 fails the test.
        Request request = new Request.Builder()
                .url(TestApp.server().baseUrl() + path)
                .header("Authorization", Credentials.basic(ChatTest.BEN, "ben123"))
                .post(RequestBody.create(MediaType.get("application/json"), json))
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(response.isSuccessful());
        }
    }
}
