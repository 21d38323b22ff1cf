package org.belrito.iris.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.swisscom.businesstelephony.android.R;

import app.actions.MessageHistoryManager;
import app.xsi.contacts.ContactInfo;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.MessageDetailsFragment;
import org.belrito.iris.fragments.NewChatFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * New chat from the messaging tab: the recipient is picked from the directory search, the first
 * message opens the conversation. Without a message nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class NewChatTest {

    static final String ANNA = "anna.meier@standin.local";
    static final String CARLA = "carla.rossi@standin.local";

    @Test
    public void newChatWithDirectoryContact() {
        HomeScreenActivity home = TestApp.signIn(ANNA, "anna123");
        TestApp.deliverPushToken();
        TestApp.click(home, R.id.tab_messaging);
        TestApp.click(home, R.id.new_chat_button);
        View newChat = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(NewChatFragment.TAG)).getView();

        AutoCompleteTextView to = newChat.findViewById(R.id.to);
        to.setText("Carla");
        TestApp.runUntil(() -> contactAt(to.getAdapter()) >= 0);
        int position = contactAt(to.getAdapter());
        // The user taps the directory entry in the drop-down.
        to.onCommitCompletion(new CompletionInfo(to.getAdapter().getItemId(position), position, null));
        TestApp.idle();
        View send = newChat.findViewById(R.id.sendMessage);
        assertFalse(send.isEnabled());
        send.performClick();
        TestApp.idle();
        assertTrue(MessageHistoryManager.getInstance().getMessages(CARLA).isEmpty());

        ((TextView) newChat.findViewById(R.id.messageComposeEdtText)).setText("Welcome to the team");
        assertTrue(send.isEnabled());
        send.performClick();
        TestApp.idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MessageDetailsFragment);
        assertEquals(CARLA, ((MessageDetailsFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getMessage().getTo());
        TestApp.idleUntil(() -> ChatTest.bodiesOnServer(ANNA).contains("Welcome to the team"));
    }

    /** The first directory entry among the drop-down's rows, or -1. */
    static int contactAt(ListAdapter adapter) {
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ContactInfo) {
                return i;
            }
        }
        return -1;
    }
}
