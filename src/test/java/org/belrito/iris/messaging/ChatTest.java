/*
 * Tests of a single conversation, plus shared helpers that ChatActionsTest, ConversationListTest,
 * HeadsUpTest and NewChatTest also call. The tests sign in as Anna, open Ben's chat through the
 * messaging tab and drive the input field and send button. The outcome is then checked in three
 * places: the local history from MessageHistoryManager, the chat list's adapter, and the server's
 * messaging state as JSON. The lookup helpers re-read their source on every call, so they can sit
 * inside TestApp.idleUntil polls.
 */
package org.belrito.iris.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.swisscom.businesstelephony.android.R;

import app.actions.MessageHistoryManager;
import app.actions.SystemNotificationManager;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.MessageDetailsFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A conversation opened from the messaging tab's list: sending a message, and the rules of
 * sending (an empty message is not sent, a failed one shows its error).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * These addresses are both the server's user ids and the keys that MessageHistoryManager files
     * a conversation under.
     */
    static final String ANNA = "anna.meier@standin.local";
    static final String BEN = "ben.keller@standin.local";

    @Test
    public void sendMessageFromConversation() {
        Fragment details = openChatWithBen();
        RecyclerView chat = details.getView().findViewById(R.id.chat_list);
        // Two messages are already in Ben's conversation before anything is typed, so every count
        // below starts from 2.
        TestApp.idleUntil(() -> chat.getAdapter().getItemCount() == 2);
        // Ben's message, now on screen, is reported read.
        TestApp.idleUntil(() -> readOnServer(ANNA, "Hi Anna, do you have a minute?"));

        type(details, "See you at three");
        details.getView().findViewById(R.id.chat_send).performClick();
        // Stored and shown at once, pending until the server has it; then sent.
        assertNotNull(stored("See you at three"));
        TestApp.idleUntil(() -> chat.getAdapter().getItemCount() == 3);
        // stored() fetches the bean again on each poll, so the status change is seen even if the
        // history hands out new objects.
        TestApp.idleUntil(() -> stored("See you at three").getMsgStatus() == 2);
        assertTrue(bodiesOnServer(BEN).contains("See you at three"));
        // The input is expected to be cleared once the send has gone through.
        assertEquals("", ((TextView) details.getView().findViewById(R.id.chat_input)).getText().toString());
    }

    @Test
    public void emptyMessageIsNotSentAndFailedSendShowsError() {
        Fragment details = openChatWithBen();
        RecyclerView chat = details.getView().findViewById(R.id.chat_list);
        TestApp.idleUntil(() -> chat.getAdapter().getItemCount() == 2);

        // A message of only spaces counts as empty: after the click the local history must still
        // hold just the two earlier messages.
        type(details, "   ");
        details.getView().findViewById(R.id.chat_send).performClick();
        TestApp.idle();
        assertEquals(2, MessageHistoryManager.getInstance().getMessages(BEN).size());

        // With the server stopped, the next send cannot reach it, so the message is expected to
        // reach status 8, show the row's error mark and raise the notification with id 1004.
        TestApp.server().stop();
        type(details, "Anyone there?");
        details.getView().findViewById(R.id.chat_send).performClick();
        TestApp.idleUntil(() -> stored("Anyone there?").getMsgStatus() == 8);
        TestApp.idleUntil(() -> errorMarkShown(chat));
        assertNotNull(SystemNotificationManager.getInstance().getNotificationById(1004));
    }

    /**
     * Ben, a directory user who is no stored contact, writes: the notification, the list row and
     * the chat are titled with his name, not his address.
     */
    @Test
    public void directoryUserIsNamed() {
        HomeScreenActivity home = TestApp.signIn(ANNA, "anna123");
        TestApp.deliverPushToken();
        TestApp.server().sendChat(BEN, ANNA, "Are you in today?");
        TestApp.deliverPushes(ANNA);
        android.app.NotificationManager manager = (android.app.NotificationManager) home.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Waits for exactly one posted notification, the one for Ben's message, before reading its
        // title.
        TestApp.idleUntil(() -> org.robolectric.Shadows.shadowOf(manager).getAllNotifications().size() == 1);
        assertEquals("Ben Keller", org.robolectric.Shadows.shadowOf(manager).getAllNotifications().get(0)
                .extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        // Reuses the activity already signed in, so the overload that signs in again is not used
        // here.
        MessageDetailsFragment details = (MessageDetailsFragment) openChatWithBen(home);
        assertEquals("Ben Keller", details.getTitleView().getText().toString());

        // The toolbar's back closes the chat; the list shows again.
        TestApp.tapNavigation(home.findViewById(R.id.content_tool_bar));
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof org.belrito.iris.fragments.ConversationListFragment);
    }

    /** Signs in, registers for push, opens the messaging tab and Ben's conversation. */
    static Fragment openChatWithBen() {
        HomeScreenActivity home = TestApp.signIn(ANNA, "anna123");
        TestApp.deliverPushToken();
        return openChatWithBen(home);
    }

    static Fragment openChatWithBen(HomeScreenActivity home) {
        tapConversation(home, "Ben Keller");
        Fragment details = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Callers cast the result to MessageDetailsFragment, so this assertion fails early if the
        // tap opened anything else.
        assertTrue(details instanceof MessageDetailsFragment);
        return details;
    }

    /** Taps the peer's row (by its title) on the messaging tab's conversation list. */
    public static void tapConversation(HomeScreenActivity home, String title) {
        // The conversation list lives on the messaging tab, so the tab is selected before the list
        // is looked up.
        TestApp.click(home, R.id.tab_messaging);
        RecyclerView list = home.findViewById(R.id.conversation_list);
        // Rows are filled in asynchronously; the row is looked up again after the wait rather than
        // kept from the poll.
        TestApp.idleUntil(() -> row(list, title) != null);
        row(list, title).performClick();
        TestApp.idle();
    }

    /**
     * Sets the text directly, without key events, so only listeners that react to the text
     * changing are triggered.
     */
    static void type(Fragment details, String text) {
        ((TextView) details.getView().findViewById(R.id.chat_input)).setText(text);
    }

    /**
     * Linear search of Ben's local history for an exact body; returns the first match, or null
     * when none exists.
     */
    static MessageBean stored(String body) {
        for (MessageBean bean : MessageHistoryManager.getInstance().getMessages(BEN)) {
            if (body.equals(bean.getBody())) {
                return bean;
            }
        }
        return null;
    }

    /**
     * Reads the server's "messages" array for the user and keeps the bodies in the order the
     * server returns them.
     */
    static java.util.List<String> bodiesOnServer(String user) {
        java.util.List<String> bodies = new java.util.ArrayList<>();
        for (JsonElement m : TestApp.server().messagingState(user).getAsJsonArray("messages")) {
            bodies.add(m.getAsJsonObject().get("body").getAsString());
        }
        return bodies;
    }

    /**
     * The first message with this body decides; the result is false both when it is unread and
     * when it has not arrived, so a poll on it also waits for arrival.
     */
    static boolean readOnServer(String user, String body) {
        for (JsonElement m : TestApp.server().messagingState(user).getAsJsonArray("messages")) {
            if (body.equals(m.getAsJsonObject().get("body").getAsString())) {
                return m.getAsJsonObject().get("read").getAsBoolean();
            }
        }
        return false;
    }

    /**
     * Only attached rows are scanned, and rows without the error image are skipped through the
     * null check.
     */
    private static boolean errorMarkShown(RecyclerView chat) {
        for (int i = 0; i < chat.getChildCount(); i++) {
            View mark = chat.getChildAt(i).findViewById(R.id.msgSendErrorImg);
            if (mark != null && mark.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /** The conversation list's row of a peer (by its title), or null. */
    static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.first_name);
            if (name != null && title.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
