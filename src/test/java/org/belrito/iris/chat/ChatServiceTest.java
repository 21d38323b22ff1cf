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
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.xsilibrary.core.u;
import com.cisco.uc.Conversation;
import com.cisco.uc.ConversationManager;
import com.cisco.uc.SendFile;
import com.cisco.uc.impl.SparkClientImpl;
import com.swisscom.businesstelephony.android.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.actions.ContactsManager;
import app.chat.listener.ScfModuleManager;
import app.conversation.AuthParams;
import app.conversation.ConversationController;
import app.conversation.ConversationEntry;
import app.xsi.contacts.ContactInfo;
import app.xsi.contacts.ContactsCallback;
import app.xsi.error.SearchError;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The chat service client from the app's start: the user signs in (the chat login of the
 * activation portal stored), the home screen signs the chat service in, and the other
 * participants act through the chat service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest {

    static final String ANNA = "anna.meier@standin.local";
    static final String BEN = "ben.keller@standin.local";

    /** Stores the chat login of user: the activation portal's result, the chat account and the chat flag. */
    static void storeChatLogin(String user) throws Exception {
        String payload = Base64.encodeToString(("{\"sub\":\"" + user + "\"}").getBytes("UTF-8"),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        PreferenceUtil.getInstance().saveCiCredentials(new AuthParams("bwjwt=h." + payload + ".s&cirefreshtoken=rt-" + user
                + "&clientid=client1&clientsecret=secret1&ciurl=" + TestApp.server().baseUrl() + "/ci"));
        IrisUtils.storeAccountKey(user);
        PreferenceUtil.getInstance().setScfConfigured(true);
    }

    /** Anna signs in with the chat login stored; returns the home screen once the chat service is in. */
    protected HomeScreenActivity signInWithChat() throws Exception {
        TestApp.server();
        storeChatLogin(ANNA);
        HomeScreenActivity home = TestApp.signIn(ANNA, "anna123");
        TestApp.idleUntil(() -> ConversationController.getInstance().getNetworkStatus() == 7);
        return home;
    }

    /** The chat client is one per process; the next test's app starts signed out of it. */
    @After
    public void signOutOfChat() {
        ScfModuleManager.destroy();
        if (service() != null) {
            TestApp.idleUntil(() -> !service().getAuthenticator().isAuthorized());
        }
    }

    static SparkClientImpl service() {
        return SparkClientImpl.getLatest();
    }

    @Test
    public void signsInWithTheHomeScreenAndOutWithTheUser() throws Exception {
        HomeScreenActivity home = signInWithChat();
        assertEquals(ANNA, ConversationController.getInstance().getUserEmail());
        SparkClientImpl client = service();
        assertTrue(client.getAuthenticator().isAuthorized());

        home.signOut(true);
        TestApp.idleUntil(() -> !client.getAuthenticator().isAuthorized());
        assertFalse(PreferenceUtil.getInstance().isScfConfigured());
    }

    @Test
    public void conversationListCountsUnreadAndNotifies() throws Exception {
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

        chat.setCurrentConversation(id);
        TestApp.idleUntil(() -> chat.getUnreadCount() == 0 && notification(id) == null);

        service().receiveIn(id, BEN, "Are you there?");
        TestApp.idleUntil(() -> chat.getUnreadCount() == 1 && notification(id) != null);
        assertEquals("Are you there?", shadowOf(notification(id)).getContentText().toString());
    }

    static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.first_name);
            if (name != null && title.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static Notification notification(String conversationId) {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(conversationId, 15001);
    }

    @Test
    public void startsAConversationWithAContactFoundBySearchAndChats() throws Exception {
        signInWithChat();
        AtomicReference<ContactInfo> found = new AtomicReference<>();
        ContactsManager.getInstance().searchContacts(true, "Carla", null, new ContactsCallback() {
            @Override
            public void onSearchResults(ArrayList<ContactInfo> list, String query, u source, int total) {
                onResults(list, null, query);
            }

            @Override
            public void onResults(ArrayList<ContactInfo> list, List<u> sources, String query) {
                if (list != null && !list.isEmpty()) {
                    found.set(list.get(0));
                }
            }

            @Override
            public void onSearchError(SearchError error) {
            }
        }, 0, true);
        TestApp.idleUntil(() -> found.get() != null);
        String carla = found.get().getEmail();
        assertEquals("carla.rossi@standin.local", carla);

        AtomicReference<Conversation> created = new AtomicReference<>();
        ScfModuleManager.getInstance().createDirectConversation(carla, "Hello Carla", new ConversationManager.ConversationCreate() {
            @Override
            public void onSuccess(Conversation conversation) {
                created.set(conversation);
            }

            @Override
            public void onError(int errorCode) {
            }
        });
        TestApp.idleUntil(() -> created.get() != null);
        String id = created.get().getConversationId();
        TestApp.idleUntil(() -> ConversationController.getInstance().getMessageCount(id) == 1);
        assertEquals("Hello Carla", ConversationController.getInstance().getMessageAt(id, 0).getMessageText());

        assertTrue(service().receiveIn(id, carla, "Hi Anna!"));
        TestApp.idleUntil(() -> "Hi Anna!".equals(ScfModuleManager.getInstance().getConversation(id).getLastMessage().getMessageText()));
        ConversationEntry entry = ScfModuleManager.getInstance().getConversation(id);
        assertEquals(carla, entry.getLastMessage().getContact().getEmail());
        assertTrue(entry.isUnread());

        ConversationController.getInstance().sendMessage(entry.getConversation(), "Talk soon", new SendFile[0]);
        TestApp.idleUntil(() -> ConversationController.getInstance().getMessageCount(id) == 3);
        assertEquals("Talk soon", ConversationController.getInstance().getMessageAt(id, 2).getMessageText());
    }

    @Test
    public void showsPresenceAndAvatarsOfChatContacts() throws Exception {
        signInWithChat();
        ScfModuleManager chat = ScfModuleManager.getInstance();
        String ben = service().addContact(BEN, "Ben Keller").getContactId();
        Context context = RuntimeEnvironment.getApplication();

        service().setPresence(BEN, 3, new Date(), null);
        PresenceBean away = chat.getPresenceBean(ben);
        assertEquals(context.getString(R.string.internal_status_away), away.getShow());
        assertNotNull(away.getScfDate());
        service().setPresence(BEN, 4, new Date(), new Date(System.currentTimeMillis() + 3600000));
        assertEquals(context.getString(R.string.internal_status_dnd), chat.getPresenceBean(ben).getShow());

        boolean[] avatarLoaded = new boolean[1];
        chat.setAvatarCallback(() -> avatarLoaded[0] = true);
        assertNull(chat.getContactAvatar(ben));
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        service().setAvatar(BEN, picture);
        TestApp.idleUntil(() -> avatarLoaded[0]);
        assertNotNull(chat.getContactAvatar(ben));
    }

    @Test
    public void rendersFormattedMessagesAndAnnouncesOnlyMentionsWhereAsked() throws Exception {
        HomeScreenActivity home = signInWithChat();
        TestApp.click(home, R.id.tab_messaging);
        RecyclerView list = home.findViewById(R.id.conversation_list);
        ScfModuleManager chat = ScfModuleManager.getInstance();
        service().addContact(BEN, "Ben Keller");
        String mention = "<spark-mention data-object-type=\"person\" data-object-id=\"" + chat.getLocalUserId() + "\">Anna</spark-mention>";
        String id = service().receiveFrom(BEN, "<blockquote>Lunch today?</blockquote><b>Yes</b>, " + mention + "!");
        TestApp.idleUntil(() -> row(list, "Ben Keller") != null);
        TextView preview = row(list, "Ben Keller").findViewById(R.id.chatMessage);
        assertEquals("Lunch today? Yes, Anna!", preview.getText().toString());
        chat.setCurrentConversation(id);
        TestApp.idleUntil(() -> chat.getUnreadCount() == 0 && notification(id) == null);

        // The conversation's notifications: mentions only.
        chat.showNotifications(id, home.getSupportFragmentManager());
        TestApp.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        TestApp.idle();
        assertTrue(chat.isMuted(id));

        service().receiveIn(id, BEN, "Anyone?");
        TestApp.idleUntil(() -> chat.getUnreadCount() == 1);
        Thread.sleep(1500);
        TestApp.idle();
        assertNull(notification(id));
        service().receiveIn(id, BEN, mention + ", are you coming?");
        TestApp.idleUntil(() -> notification(id) != null);
        assertEquals("Anna, are you coming?", shadowOf(notification(id)).getContentText().toString());
    }
}
