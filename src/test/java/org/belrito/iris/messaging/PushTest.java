package org.belrito.iris.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.belrito.iris.TestApp;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.home.DeepLinkTest;
import org.belrito.iris.service.NotificationReplyService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push: the device registers with its push token, a new message arrives as a push and shows a
 * notification with a Reply action, and replying from it sends the answer and marks the message
 * read.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    static final String ANNA = "anna.meier@standin.local";
    static final String BEN = "ben.keller@standin.local";
    static final String CARLA = "carla.rossi@standin.local";

    @Test
    public void pushedMessageShowsNotificationAndReplyIsSent() {
        HomeScreenActivity home = TestApp.signIn(ANNA, "anna123");
        TestApp.deliverPushToken();
        JsonObject devices = TestApp.server().messagingState(ANNA).getAsJsonObject("devices");
        assertEquals(1, devices.size());
        assertTrue(devices.entrySet().iterator().next().getValue().getAsString().contains("standin-push-token"));

        TestApp.server().sendChat(BEN, ANNA, "Lunch today?");
        assertEquals(1, TestApp.deliverPushes(ANNA));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        TestApp.idleUntil(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Lunch today?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A tap on the notification opens the conversation.
        DeepLinkTest.deliver(home, shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(home.isChatOpen(BEN));
        reply(notification, "Yes, at noon");

        TestApp.idleUntil(() -> ChatTest.bodiesOnServer(BEN).contains("Yes, at noon"));
        TestApp.idleUntil(() -> ChatTest.readOnServer(ANNA, "Lunch today?"));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void replyToAGroupMessageFromItsNoticeReachesTheGroup() {
        TestApp.signIn(ANNA, "anna123");
        TestApp.deliverPushToken();
        TestApp.server().sendGroupMessage(BEN, java.util.Arrays.asList(ANNA, CARLA), "groupalias", "Meeting at three?");
        assertEquals(1, TestApp.deliverPushes(ANNA));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        TestApp.idleUntil(() -> shadowOf(manager).getAllNotifications().size() == 1);
        // The reply reads the message back from the database, as after a new start of the app.
        ((IrisApp) RuntimeEnvironment.getApplication()).getDatabaseManager().getSession().getMessageDao().detachAll();
        reply(shadowOf(manager).getAllNotifications().get(0), "Fine by me");

        // Carla has no messaging account on the stand-in server, so Ben, the sender, is the member that can be seen.
        TestApp.idleUntil(() -> ChatTest.bodiesOnServer(BEN).contains("Fine by me"));
        // The reply stays in the thread of the message it answers, so the list keeps one conversation.
        java.util.Map<String, String> threads = new java.util.HashMap<>();
        for (JsonElement m : TestApp.server().messagingState(ANNA).getAsJsonArray("messages")) {
            threads.put(m.getAsJsonObject().get("body").getAsString(), m.getAsJsonObject().get("thread_id").getAsString());
        }
        assertEquals(threads.get("Meeting at three?"), threads.get("Fine by me"));
    }

    /** The user types the answer into the notification's reply field; the system hands it to the reply service. */
    private static void reply(Notification notification, String text) {
        Notification.Action reply = notification.actions[0];
        Intent intent = shadowOf(reply.actionIntent).getSavedIntent();
        Bundle typed = new Bundle();
        typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), text);
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), intent, typed);
        Robolectric.buildService(NotificationReplyService.class, intent).create().startCommand(0, 1);
    }
}
