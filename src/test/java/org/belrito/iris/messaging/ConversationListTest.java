/*
 * One test walks the messaging tab's list through its states. A second conversation is seeded by
 * sending Carla's chat on the server and delivering Anna's pushes. The test then checks the row
 * order, filters with the search field, uses the mark-all-read row and deletes Carla's
 * conversation. Rows are found by title through ChatTest.row, and order is judged by child index,
 * so only rows currently attached count.
 */
package org.belrito.iris.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.swisscom.businesstelephony.android.R;

import app.actions.MessageHistoryManager;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The messaging tab's list of conversations: newest first, search, mark all read, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {

    static final String ANNA = "anna.meier@standin.local";
    static final String BEN = "ben.keller@standin.local";
    static final String CARLA = "carla.rossi@standin.local";

    @Test
    public void listSearchMarkAllReadAndDelete() {
        HomeScreenActivity home = TestApp.signIn(ANNA, "anna123");
        TestApp.deliverPushToken();
        TestApp.server().sendChat(CARLA, ANNA, "Budget figures attached");
        TestApp.click(home, R.id.tab_messaging);
        TestApp.deliverPushes(ANNA);
        RecyclerView list = home.findViewById(R.id.conversation_list);
        // Newest first, under the mark-all-read row while any message is unread.
        TestApp.idleUntil(() -> ChatTest.row(list, "Carla Rossi") != null && ChatTest.row(list, "Ben Keller") != null);
        // Child 0 is the mark-all-read header, present because Carla's new message is unread.
        assertNotNull(list.getChildAt(0).findViewById(R.id.markAllReadButton));
        // A lower child index is higher on screen: Carla's newer conversation must sit above
        // Ben's.
        assertTrue(list.indexOfChild(ChatTest.row(list, "Carla Rossi")) < list.indexOfChild(ChatTest.row(list, "Ben Keller")));

        TextView search = home.findViewById(R.id.conversation_search);
        // "call me" matches text from Ben's conversation and no title, so the search filters on
        // message content as well as names.
        search.setText("call me");
        TestApp.idleUntil(() -> ChatTest.row(list, "Carla Rossi") == null);
        assertNotNull(ChatTest.row(list, "Ben Keller"));
        search.setText("");
        TestApp.idleUntil(() -> ChatTest.row(list, "Carla Rossi") != null);

        list.getChildAt(0).findViewById(R.id.markAllReadButton).performClick();
        // The header is expected to vanish once no unread message remains.
        TestApp.idleUntil(() -> list.getChildAt(0).findViewById(R.id.markAllReadButton) == null);
        // Reading is confirmed on the server first, then through the local unread count for Ben.
        TestApp.idleUntil(() -> allReadOnServer(ANNA));
        assertEquals(0, MessageHistoryManager.getInstance().getUnreadCount(BEN));

        // The delete control inside the row is clicked directly, without performing a swipe
        // gesture.
        ChatTest.row(list, "Carla Rossi").findViewById(R.id.swipeDelete).performClick();
        TestApp.idleUntil(() -> ChatTest.row(list, "Carla Rossi") == null);
        // Deletion must also clear Carla's local history, while Ben's row stays in the list.
        assertTrue(MessageHistoryManager.getInstance().getMessages(CARLA).isEmpty());
        assertNotNull(ChatTest.row(list, "Ben Keller"));
    }

    /**
     * Returns true as soon as no message is unread, which includes an empty "messages" array.
     */
    private static boolean allReadOnServer(String user) {
        for (JsonElement m : TestApp.server().messagingState(user).getAsJsonArray("messages")) {
            if (!m.getAsJsonObject().get("read").getAsBoolean()) {
                return false;
            }
        }
        return true;
    }
}
