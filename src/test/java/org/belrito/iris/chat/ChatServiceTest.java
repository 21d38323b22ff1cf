/*
 * Signs a user in through the browser sign-in, waits for the chat side to come up, and exercises
 * conversations through the app's screens while messages, contacts, presence and avatars are fed
 * in through the latest chat client. The static helpers row, notification, openMessageFromBen and
 * openConversation read the conversation list, the posted notices and the open message fragment.
 * The chat client lives for the whole process, so the after-method destroys the chat module and
 * waits for sign-out, and each test starts with its own sign-in.
 */
package org.belrito.iris.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.giphy.GiphyClient;
import com.cisco.uc.ChatStore;
import com.cisco.uc.impl.SparkClientImpl;
import com.facebook.drawee.view.SimpleDraweeView;
import com.swisscom.businesstelephony.android.R;

import java.util.Date;

import app.chat.listener.ScfModuleManager;
import app.conversation.ConversationController;
import app.conversation.ConversationEntry;
import app.xsi.contacts.ContactInfo;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.MessageDetailsFragment;
import org.belrito.iris.fragments.NewChatFragment;
import org.belrito.iris.signin.BrowserSignInTest;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The chat service client from the app's start (sign-in page brings the chat login); others act through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest {

    /**
     * Address of the user who signs in; the two below are peers who write or are added through the
     * chat client.
     */
    static final String ANNA = "anna.meier@standin.local";
    static final String BEN = "ben.keller@standin.local";
    static final String CARLA = "carla.rossi@standin.local";

    /**
     * Every test calls this first, so each starts only after the conversation controller reports
     * network status 7.
     */
    protected HomeScreenActivity signInWithChat() throws Exception {
        HomeScreenActivity home = BrowserSignInTest.signInThroughBrowser(ANNA, "anna123");
        TestApp.idleUntil(() -> ConversationController.getInstance().getNetworkStatus() == 7);
        return home;
    }

    /** The chat client is one per process; the next test's app starts signed out of it. */
    @After
    public void signOutOfChat() {
        ScfModuleManager.destroy();
        // getLatest can return null when no client was made yet; then there is nothing to wait
        // for.
        if (service() != null) {
            TestApp.idleUntil(() -> !service().getAuthenticator().isAuthorized());
        }
    }

    /**
     * All peer actions and client checks go through the most recently created client.
     */
    static SparkClientImpl service() {
        return SparkClientImpl.getLatest();
    }

    @Test
    public void signsInWithTheHomeScreenAndOutWithTheUser() throws Exception {
        HomeScreenActivity home = signInWithChat();
        assertEquals(ANNA, ConversationController.getInstance().getUserEmail());
        SparkClientImpl client = service();
        assertTrue(client.getAuthenticator().isAuthorized());

        // Signing out with true ends the chat authorization and clears the chat-configured
        // preference.
        home.signOut(true);
        TestApp.idleUntil(() -> !client.getAuthenticator().isAuthorized());
        assertFalse(PreferenceUtil.getInstance().isScfConfigured());
    }

    @Test
    public void conversationListCountsUnreadAndNotifies() throws Exception {
        // A message from a known contact makes a row, one unread count and a notice titled with
        // the sender's name; making the conversation current clears both, and a further message
        // counts and notifies again with its own text.
        HomeScreenActivity home = signInWithChat();
        TestApp.click(home, R.id.tab_messaging);
        RecyclerView list = home.findViewById(R.id.conversation_list);
        ScfModuleManager chat = ScfModuleManager.getInstance();
        service().addContact(BEN, "Ben Keller");
        String id = service().receiveFrom(BEN, "Hi Anna, do you have a minute?");
        TestApp.idleUntil(() -> row(list, "Ben Keller") != null);
        TextView preview = row(list, "Ben Keller").findViewById(R.id.chatMessage);
        assertEquals("Hi Anna, do you have a minute?", preview.getText().toString());
        TestApp.idleUntil(() -> chat.getUnreadCount() == 1 && notification(id) != null);
        assertEquals("Ben Keller", shadowOf(notification(id)).getContentTitle().toString());

        // Setting the conversation current acts as reading it, without opening it on screen.
        chat.setCurrentConversation(id);
        TestApp.idleUntil(() -> chat.getUnreadCount() == 0 && notification(id) == null);

        service().receiveIn(id, BEN, "Are you there?");
        TestApp.idleUntil(() -> chat.getUnreadCount() == 1 && notification(id) != null);
        assertEquals("Are you there?", shadowOf(notification(id)).getContentText().toString());
    }

    @Test
    public void unreadConversationIsBoldAndCountedInTheMessagesBadge() throws Exception {
        HomeScreenActivity home = signInWithChat();
        TestApp.click(home, R.id.tab_messaging);
        RecyclerView list = home.findViewById(R.id.conversation_list);
        TextView badge = home.findViewById(R.id.badge_unread_messages);
        service().addContact(BEN, "Ben Keller");
        service().receiveFrom(BEN, "Lunch at noon?");
        // Waits for the row and the badge together, as they update separately.
        TestApp.idleUntil(() -> row(list, "Ben Keller") != null && badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        // The name in an unread row is bold.
        assertEquals(Typeface.BOLD, ((TextView) row(list, "Ben Keller").findViewById(R.id.first_name)).getTypeface().getStyle());

        // Opened with a tap, the conversation is read: it leaves the badge.
        TestApp.tapItem(list, list.getChildAdapterPosition(row(list, "Ben Keller")));
        // The details fragment is in place right after the tap, while the badge only clears after
        // idling.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MessageDetailsFragment);
        TestApp.idleUntil(() -> badge.getVisibility() != View.VISIBLE);
    }

    @Test
    public void openingAConversationClearsItsNoticeAndLeavesTheOthers() throws Exception {
        // Two conversations each post their own notice; opening one must remove only its own,
        // found by conversation id.
        HomeScreenActivity home = signInWithChat();
        TestApp.click(home, R.id.tab_messaging);
        RecyclerView list = home.findViewById(R.id.conversation_list);
        service().addContact(BEN, "Ben Keller");
        service().addContact(CARLA, "Carla Rossi");
        String ben = service().receiveFrom(BEN, "Lunch at noon?");
        TestApp.idleUntil(() -> notification(ben) != null);
        String carla = service().receiveFrom(CARLA, "Call me back?");
        TestApp.idleUntil(() -> notification(carla) != null && row(list, "Ben Keller") != null);

        TestApp.tapItem(list, list.getChildAdapterPosition(row(list, "Ben Keller")));
        TestApp.idleUntil(() -> notification(ben) == null);
        assertNotNull(notification(carla));
    }

    @Test
    public void openConversationShowsTheParticipantsNameAndPresence() throws Exception {
        HomeScreenActivity home = signInWithChat();
        service().addContact(BEN, "Ben Keller");
        service().setPresence(BEN, 2, new Date(), null);
        openMessageFromBen(home, "Coffee?");

        MessageDetailsFragment details = (MessageDetailsFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The subtitle appears later than the title, so its visibility is the signal to read both.
        TestApp.idleUntil(() -> details.getSubtitleView().getVisibility() == View.VISIBLE);
        assertEquals("Ben Keller", details.getTitleView().getText().toString());
        // Online at the chat service (state 2) reads as on mobile, as ScfModuleManager maps it.
        assertEquals("On mobile", details.getSubtitleView().getText().toString());
    }

    @Test
    public void leavesAConversationFromItsRow() throws Exception {
        HomeScreenActivity home = signInWithChat();
        TestApp.click(home, R.id.tab_messaging);
        RecyclerView list = home.findViewById(R.id.conversation_list);
        service().addContact(BEN, "Ben Keller");
        String id = service().receiveFrom(BEN, "Still in this chat?");
        TestApp.idleUntil(() -> row(list, "Ben Keller") != null);
        // The row's swipe button is labelled leave; clicking it removes the row and drops the
        // conversation from the client's manager.
        Button leave = row(list, "Ben Keller").findViewById(R.id.swipeDelete);
        assertEquals(home.getString(R.string.action_leave), leave.getText().toString());
        leave.performClick();
        TestApp.idleUntil(() -> row(list, "Ben Keller") == null);
        assertNull(service().getConversationManager().getConversationByID(id));
    }

    @Test
    public void renamesASpaceFromItsToolbar() throws Exception {
        HomeScreenActivity home = signInWithChat();
        TestApp.click(home, R.id.tab_messaging);
        RecyclerView list = home.findViewById(R.id.conversation_list);
        // A space Anna made on her other device, with Ben and Carla.
        String[] id = new String[1];
        // The group is made through the client's conversation manager, as from another device of
        // the same user; the callback stores the id in a one-slot array so the anonymous class can
        // hand it out, and an error leaves it null.
        service().getConversationManager().getGroupConversation("Team", new String[]{BEN, "carla.rossi@standin.local"}, false,
                new com.cisco.uc.ConversationManager.ConversationCreate() {
                    @Override
                    public void onSuccess(com.cisco.uc.Conversation conversation) {
                        id[0] = conversation.getConversationId();
                    }

                    @Override
                    public void onError(int errorCode) {
                    }
                });
        TestApp.idleUntil(() -> row(list, "Team") != null);
        TestApp.tapItem(list, list.getChildAdapterPosition(row(list, "Team")));

        // Asserting the result checks that the edit item was found in the toolbar menu.
        assertTrue(openConversation(home).getToolbar().getMenu().performIdentifierAction(R.id.action_scf_space_edit, 0));
        TestApp.idle();
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first text field in the editor dialog holds the current title.
        EditText title = titleField(editor.getWindow().getDecorView());
        assertEquals("Team", title.getText().toString());
        title.setText("Sales team");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The rename is checked on the client's copy of the conversation, not on the screen.
        TestApp.idleUntil(() -> "Sales team".equals(service().getConversationManager().getConversationByID(id[0]).getTitle()));
    }

    /**
     * Depth-first search returning the first EditText, the view itself included; leaves that are
     * not view groups end the loop, and null means the tree has none.
     */
    private static EditText titleField(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            EditText found = titleField(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Casts whatever fills the content frame, so callers must have opened a conversation first.
     */
    static MessageDetailsFragment openConversation(HomeScreenActivity home) {
        return (MessageDetailsFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Ben writes; Anna opens his conversation from the messaging tab. Returns its id. */
    static String openMessageFromBen(HomeScreenActivity home, String text) {
        // The messaging tab comes first so the list exists; the contact is added before the
        // message so the row carries the name rather than the bare address.
        TestApp.click(home, R.id.tab_messaging);
        RecyclerView list = home.findViewById(R.id.conversation_list);
        service().addContact(BEN, "Ben Keller");
        String id = service().receiveFrom(BEN, text);
        TestApp.idleUntil(() -> row(list, "Ben Keller") != null);
        TestApp.tapItem(list, list.getChildAdapterPosition(row(list, "Ben Keller")));
        return id;
    }

    /**
     * Looks only among the list's laid-out child views, so a row off screen reads as absent; the
     * title must equal the first_name text exactly.
     */
    static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.first_name);
            if (name != null && title.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Looks up the notice posted with the conversation id as tag and the fixed id 15001; null when
     * none is posted or it was cancelled.
     */
    static Notification notification(String conversationId) {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(conversationId, 15001);
    }

    @Test
    public void startsAConversationWithAContactFoundBySearchAndChats() throws Exception {
        HomeScreenActivity home = signInWithChat();
        View newChat = org.belrito.iris.messaging.NewChatTest.openNewChat(home, 2);

        // The enterprise directory of the provisioning server answers, page by page.
        AutoCompleteTextView to = newChat.findViewById(R.id.to);
        // Typing a name starts the directory search; the wait goes on until some suggestion is a
        // contact, since contactAt skips entries of other kinds.
        to.setText("Carla");
        TestApp.runUntil(() -> contactAt(to.getAdapter()) >= 0);
        int position = contactAt(to.getAdapter());
        assertEquals("carla.rossi@standin.local", ((ContactInfo) to.getAdapter().getItem(position)).getEmail());
        // Committing the completion picks the contact as a tap on that suggestion would.
        to.onCommitCompletion(new CompletionInfo(to.getAdapter().getItemId(position), position, null));
        TestApp.idle();
        ((TextView) newChat.findViewById(R.id.messageComposeEdtText)).setText("Hello Carla");
        newChat.findViewById(R.id.sendMessage).performClick();

        TestApp.idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MessageDetailsFragment);
        String id = ((MessageDetailsFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getMessage().getWindowId();
        ConversationEntry entry = ScfModuleManager.getInstance().getConversation(id);
        // A chat started with one contact is a one-to-one conversation.
        assertTrue(entry.getConversation().getOneToOne());
        TestApp.idleUntil(() -> ConversationController.getInstance().getMessageCount(id) == 1);
        assertEquals("Hello Carla", ConversationController.getInstance().getMessageAt(id, 0).getMessageText());
        // Named from the directory once the batched lookup has her, in the open conversation too.
        TestApp.idleUntil(() -> "Carla Rossi".contentEquals(openConversation(home).getTitleView().getText()), 40000);

        assertTrue(service().receiveIn(id, "carla.rossi@standin.local", "Hi Anna!"));
        TestApp.idleUntil(() -> "Hi Anna!".equals(ScfModuleManager.getInstance().getConversation(id).getLastMessage().getMessageText()));
        // Arrived in the open conversation, it is read there.
        assertFalse(ScfModuleManager.getInstance().getConversation(id).isUnread());
    }

    /** -1 when none. */
    static int contactAt(android.widget.ListAdapter adapter) {
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ContactInfo) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void sendsAGifFoundBySearchAndShowsItInTheChat() throws Exception {
        // The GIF search address points at the test server before sign-in; the next test leaves it
        // unset and gets no GIF button.
        PreferenceUtil.putGlobalString(GiphyClient.KEY_SEARCH_URL, TestApp.server().baseUrl() + "/gifs/");
        HomeScreenActivity home = signInWithChat();
        String id = openMessageFromBen(home, "Coffee?");
        TestApp.idle();
        TestApp.idleUntil(() -> home.findViewById(R.id.gif_button) != null);

        // The text in the compose field is the search term; the picker then lists a single result.
        TestApp.type(home, R.id.messageComposeEdtText, "thumbs");
        TestApp.click(home, R.id.gif_button);
        TestApp.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, picker.getListView().getCount());
        assertEquals("Thumbs up", picker.getListView().getItemAtPosition(0));
        // Picking the first entry sends it, so the conversation holds two messages: the peer's and
        // the GIF.
        picker.getListView().performItemClick(null, 0, 0);

        ConversationController chat = ConversationController.getInstance();
        TestApp.idleUntil(() -> chat.getMessageCount(id) == 2);
        com.cisco.uc.Attachment gif = chat.getMessageAt(id, 1).getAttachments().get(0);
        // Type 5 is the same attachment type the next test gives a received GIF.
        assertEquals(5, gif.getType());
        assertEquals("Thumbs up.gif", gif.getDisplayName());
        // ISO-8859-1 maps each byte to one character, so the prefix check matches the file's
        // GIF89a signature exactly.
        assertTrue(new String(java.nio.file.Files.readAllBytes(new java.io.File(java.net.URI.create(gif.getFileUrl())).toPath()),
                "ISO-8859-1").startsWith("GIF89a"));
        // The message shows the GIF itself (animated: it is small), not a file to download.
        TestApp.idleUntil(() -> home.findViewById(R.id.THUMBNAIL_IMAGE) instanceof SimpleDraweeView);
        // A controller on the drawee view means the image was handed to the loader.
        assertNotNull(((SimpleDraweeView) home.findViewById(R.id.THUMBNAIL_IMAGE)).getController());
        assertNull(home.findViewById(R.id.file_name));
    }

    @Test
    public void showsAGifAsAFileWhereNoGifServiceIsSet() throws Exception {
        HomeScreenActivity home = signInWithChat();
        String id = openMessageFromBen(home, "Look at this");
        TestApp.idleUntil(() -> home.findViewById(R.id.messageComposeEdtText) != null);
        assertNull(home.findViewById(R.id.gif_button));

        // A file holding only the six-byte signature serves as the received GIF.
        java.io.File file = java.io.File.createTempFile("party", ".gif");
        java.nio.file.Files.write(file.toPath(), "GIF89a".getBytes("ISO-8859-1"));
        service().receiveIn(id, BEN, "", new com.cisco.uc.Attachment(5, "Party.gif", file.length(), file.toURI().toString()));
        TestApp.idleUntil(() -> home.findViewById(R.id.file_name) != null);
        // Without a GIF search address the attachment is offered as a download, and no thumbnail
        // view exists.
        assertEquals("Download Party.gif", ((TextView) home.findViewById(R.id.file_name)).getText().toString());
        assertNull(home.findViewById(R.id.THUMBNAIL_IMAGE));
    }

    @Test
    public void namesChatContactsFromTheDirectoryAndShowsTheirAvatars() throws Exception {
        HomeScreenActivity home = signInWithChat();
        TestApp.click(home, R.id.tab_messaging);
        RecyclerView list = home.findViewById(R.id.conversation_list);
        // The chat service knows Carla by her e-mail address only.
        String carla = "carla.rossi@standin.local";
        // No contact is added, so until the directory answers, the row is titled with the bare
        // address.
        String id = service().receiveFrom(carla, "Hi Anna, Carla here");
        TestApp.idleUntil(() -> row(list, carla) != null);

        // Unknown contacts are looked up in batches (every 15 s) in the provisioning server's
        // subscriber details; the list then names her from the directory.
        TestApp.idleUntil(() -> row(list, "Carla Rossi") != null, 40000);
        ScfModuleManager chat = ScfModuleManager.getInstance();
        // The directory lookup also supplies the peer's phone number.
        assertEquals("+41215550103", chat.getPeerContact(id).getNumber());
        assertEquals("Carla Rossi", chat.getDisplayName(ChatStore.identityId(carla), carla));

        // An 8 by 8 bitmap set as her avatar must reach the row's photo view as a bitmap drawable.
        service().setAvatar(carla, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        TestApp.idleUntil(() -> row(list, "Carla Rossi") != null
                && ((ImageView) row(list, "Carla Rossi").findViewById(R.id.userPhoto)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void rendersFormattedMessagesAndAnnouncesOnlyMentionsWhereAsked() throws Exception {
        HomeScreenActivity home = signInWithChat();
        TestApp.click(home, R.id.tab_messaging);
        RecyclerView list = home.findViewById(R.id.conversation_list);
        ScfModuleManager chat = ScfModuleManager.getInstance();
        service().addContact(BEN, "Ben Keller");
        // A mention whose object id is the local user's id, so it addresses the signed-in user.
        String mention = "<spark-mention data-object-type=\"person\" data-object-id=\"" + chat.getLocalUserId() + "\">Anna</spark-mention>";
        String id = service().receiveFrom(BEN, "<blockquote>Lunch today?</blockquote><b>Yes</b>, " + mention + "!");
        TestApp.idleUntil(() -> row(list, "Ben Keller") != null);
        TextView preview = row(list, "Ben Keller").findViewById(R.id.chatMessage);
        // The list preview flattens the quote and the bold text into one line, with the mention
        // shown as its text.
        assertEquals("Lunch today? Yes, Anna!", preview.getText().toString());
        TestApp.tapItem(list, list.getChildAdapterPosition(row(list, "Ben Keller")));
        TestApp.idleUntil(() -> chat.getUnreadCount() == 0 && notification(id) == null);

        // The conversation's notifications (its toolbar entry): mentions only.
        assertTrue(openConversation(home).getToolbar().getMenu().performIdentifierAction(R.id.action_scf_notifications, 0));
        TestApp.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        TestApp.idle();
        assertTrue(chat.isMuted(id));
        // Left, so that the messages below are not read in the open conversation.
        home.getOnBackPressedDispatcher().onBackPressed();

        // A plain message still counts as unread while muted.
        service().receiveIn(id, BEN, "Anyone?");
        TestApp.idleUntil(() -> chat.getUnreadCount() == 1);
        // The real-time sleep gives a notice posted after a delay the chance to appear, so the
        // null check below means there is none.
        Thread.sleep(1500);
        TestApp.idle();
        assertNull(notification(id));
        // A message mentioning the user notifies even while muted, with the mention rendered as
        // the name.
        service().receiveIn(id, BEN, mention + ", are you coming?");
        TestApp.idleUntil(() -> notification(id) != null);
        assertEquals("Anna, are you coming?", shadowOf(notification(id)).getContentText().toString());
    }
}
