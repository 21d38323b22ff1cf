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

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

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
        HomeScreenActivity home = signedIn();
        View newChat = openNewChat(home, 2);

        AutoCompleteTextView to = newChat.findViewById(R.id.to);
        pick(to, "Carla");
        View send = newChat.findViewById(R.id.sendMessage);
        assertFalse(send.isEnabled());
        send.performClick();
        TestApp.idle();
        assertTrue(MessageHistoryManager.getInstance().getMessages(CARLA).isEmpty());

        ((TextView) newChat.findViewById(R.id.messageComposeEdtText)).setText("Welcome to the team");
        assertTrue(send.isEnabled());
        // The directory's answer is held until the chat is open, as when it comes late.
        CountDownLatch chatOpen = new CountDownLatch(1);
        ExecutorService io = Executors.newSingleThreadExecutor();
        io.execute(() -> {
            try {
                chatOpen.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(io));
        try {
            send.performClick();
            TestApp.idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MessageDetailsFragment);
            MessageDetailsFragment chat = (MessageDetailsFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            assertEquals(CARLA, chat.getMessage().getTo());
            assertEquals(CARLA, chat.getTitleView().getText().toString());
            chatOpen.countDown();
            // Carla is no contact yet: the directory names her.
            TestApp.idleUntil(() -> "Carla Rossi".contentEquals(chat.getTitleView().getText()));
        } finally {
            RxJavaPlugins.reset();
            io.shutdown();
        }
        TestApp.idleUntil(() -> ChatTest.bodiesOnServer(ANNA).contains("Welcome to the team"));
    }

    /** Broadcast: ticking "New broadcast" on the new message; each recipient gets it. */
    @Test
    public void broadcastReachesEachRecipient() {
        HomeScreenActivity home = signedIn();
        View newChat = openNewChat(home, 2);
        TextView title = newChat.findViewById(R.id.toolbar_title);
        // The closed kind selector is out of sight, not drawn over the title.
        assertFalse(newChat.findViewById(R.id.slidingLayer).getGlobalVisibleRect(new android.graphics.Rect()));
        title.performClick();
        newChat.findViewById(R.id.new_broadcast).performClick();
        TestApp.idle();
        assertEquals(home.getString(R.string.new_broadcast), title.getText().toString());

        AutoCompleteTextView to = newChat.findViewById(R.id.to);
        pick(to, "Ben");
        pick(to, "Carla");
        ((TextView) newChat.findViewById(R.id.messageComposeEdtText)).setText("Team meeting at three");
        newChat.findViewById(R.id.sendMessage).performClick();
        TestApp.idleUntil(() -> ChatTest.bodiesOnServer(ChatTest.BEN).contains("Team meeting at three"));
        TestApp.idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MessageDetailsFragment);
        // The list's row names the recipients (a contact by name, others by address), not the user.
        home.getOnBackPressedDispatcher().onBackPressed();
        TestApp.idleUntil(() -> ChatTest.row(home.findViewById(R.id.conversation_list), "Ben Keller, " + CARLA) != null);
    }

    /** SMS from the new-chat entry: the text goes to the server for the typed number. */
    @Test
    public void smsIsSent() {
        send(16, R.id.smsTo, "+41795550199", "Your parcel is here");
        TestApp.idleUntil(() -> ChatTest.bodiesOnServer(ANNA).contains("Your parcel is here"));
        String to = TestApp.server().messagingState(ANNA).getAsJsonArray("messages").get(2).getAsJsonObject().get("to").getAsString();
        assertTrue(to, to.matches("\\+41795550199@[a-z.]+"));
    }

    /** A typed recipient with letters is no number: refused, nothing stored or sent. */
    @Test
    public void typedRecipientWithLettersIsRefused() {
        HomeScreenActivity home = send(2, R.id.to, "12ab#", "Hello there");
        assertEquals(home.getString(R.string.chat_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(ChatTest.bodiesOnServer(ANNA).stream().noneMatch("Hello there"::equals));
        assertTrue(home.getSupportFragmentManager().findFragmentByTag(NewChatFragment.TAG) != null);
    }

    /** Signed in, a new chat of the kind with the recipient typed into the field, and Send. */
    static HomeScreenActivity send(int kind, int field, String recipient, String text) {
        HomeScreenActivity home = signedIn();
        View newChat = openNewChat(home, kind);
        ((TextView) newChat.findViewById(field)).setText(recipient);
        ((TextView) newChat.findViewById(R.id.messageComposeEdtText)).setText(text);
        newChat.findViewById(R.id.sendMessage).performClick();
        TestApp.idle();
        return home;
    }

    static HomeScreenActivity signedIn() {
        HomeScreenActivity home = TestApp.signIn(ANNA, "anna123");
        TestApp.deliverPushToken();
        return home;
    }

    /** The messaging tab's new-chat button, then the kind of chat (2, 4, 8, 16) from its menu. */
    public static View openNewChat(HomeScreenActivity home, int kind) {
        TestApp.click(home, R.id.tab_messaging);
        TestApp.click(home, R.id.new_chat_button);
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(kind, 0);
        TestApp.idle();
        return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(NewChatFragment.TAG)).getView();
    }

    /** Types a name and taps its directory entry in the drop-down. */
    static void pick(AutoCompleteTextView to, String name) {
        to.append(name);
        TestApp.runUntil(() -> contactAt(to.getAdapter(), name) >= 0);
        int position = contactAt(to.getAdapter(), name);
        to.onCommitCompletion(new CompletionInfo(to.getAdapter().getItemId(position), position, null));
        TestApp.idle();
    }

    static int contactAt(ListAdapter adapter, String name) {
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ContactInfo && String.valueOf(((ContactInfo) adapter.getItem(i)).getDisplayName()).contains(name)) {
                return i;
            }
        }
        return -1;
    }
}
