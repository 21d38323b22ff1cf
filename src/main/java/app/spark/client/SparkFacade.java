/*
 * Wraps one SparkClientImpl and forwards conversation, message, presence, image, contact,
 * authentication and push calls to its managers. initialize has to run first: it builds the
 * client, installs an error-only sink on the shared SparkLogging and sends a first power event of
 * 1. If construction throws, client stays null. Only isInitialized, isAuthorized2,
 * updatePowerState and getSelfEmail test for a null client. The rest dereference it directly,
 * except that authorize2 and tryFastSignIn2 turn the resulting exception into complete(false). The
 * conversation, message and image delegates are registered with the main Looper.
 */
package app.spark.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import app.logging.Logger2;

import com.cisco.uc.Authenticator;
import com.cisco.uc.Contact;
import com.cisco.uc.Conversation;
import com.cisco.uc.ConversationManager;
import com.cisco.uc.Image;
import com.cisco.uc.ImageManager;
import com.cisco.uc.Message;
import com.cisco.uc.MessagesManager;
import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;
import com.cisco.uc.SearchHelper;
import com.cisco.uc.SendFile;
import com.cisco.uc.SparkClient;
import com.cisco.uc.VersionInfo;
import com.cisco.uc.impl.SparkClientContext;
import com.cisco.uc.impl.SparkClientImpl;
import com.cisco.uc.impl.SparkLogging;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SparkFacade
{
    /**
     * Null until initialize succeeds, and set back to null if the constructor throws;
     * isInitialized reports exactly this.
     */
    private SparkClientImpl client = null;
    /**
     * Last power state passed to the client. It starts at 1, the value initialize sends, so
     * updatePowerState(1) right after initialize sends nothing.
     */
    private int powerState = 1;
    /**
     * Shared logging hook whose sink is replaced twice: initialize forwards error messages, and
     * handleDeauthorized discards everything.
     */
    private SparkLogging logging = new SparkLogging();
    /**
     * Created on the first getSearchHelper call and reused after that, even if initialize later
     * replaces the client.
     */
    private SearchHelper searchHelper;

    /**
     * Runs as the deauthorize callback. It swaps the log sink for one that ignores every message,
     * so nothing reaches Logger2 until initialize installs the error sink again, then records the
     * flag it was given.
     */
    private void handleDeauthorized(boolean wasRemoveInvoked)
    {
        logging.setLogging((type, tag, message) ->
        {
        });
        Logger2.logDebug("deauthorize", "onDeauthorized " + wasRemoveInvoked);
    }

    public SearchHelper getSearchHelper()
    {
        if (searchHelper == null)
        {
            searchHelper = client.createSearchHelper();
        }
        return searchHelper;
    }

    /**
     * Forwards a change only when it differs from the last value. For example 1 to 2 sends 2, and
     * a second 2 is dropped. While client is null nothing is sent and powerState is not updated
     * either.
     */
    public void updatePowerState(int newPowerState)
    {
        if (client != null && powerState != newPowerState)
        {
            powerState = newPowerState;
            client.handlePowerEvent(newPowerState);
        }
    }

    /**
     * Returns the client's answer on whether the push payload was handled.
     */
    public boolean handlePushNotification(HashMap<String, String> dataMap, String token)
    {
        return client.handlePushNotification(dataMap, token);
    }

    /**
     * Builds the client with a new Authenticator. A construction failure is logged and leaves
     * client null instead of propagating. The version line and the log sink are still set up in
     * both cases.
     */
    public void initialize(Context context, SparkClientContext clientContext)
    {
        try
        {
            client = new SparkClientImpl(context, new Authenticator(), clientContext);
        }
        catch (Exception error)
        {
            Logger2.logError("SCFApplication", "Error: " + error.toString());
            client = null;
        }

        Logger2.logDebug("SCFApplication", "Version: " + VersionInfo.formatVersion());
        logging.setLogging((type, tag, message) ->
        {
            // only error-level messages (level 6) are forwarded
            if (type == 6)
            {
                Logger2.logError(tag, message);
            }
        });
        if (client != null)
        {
            // Sends 1 to match powerState's initial value, so the client and the facade agree
            // before the first updatePowerState.
            client.handlePowerEvent(1);
        }
    }

    /**
     * False both before initialization and when the authenticator reports no authorization.
     */
    public boolean isAuthorized2()
    {
        return client != null && client.getAuthenticator().isAuthorized();
    }

    public boolean isInitialized()
    {
        return client != null;
    }

    /**
     * Passes false for the flag that getFreshAvatar sets to true; the two methods differ only in
     * that argument.
     */
    public Image getAvatar2(String contactId)
    {
        return client.getImageManager().getAvatar(contactId, false);
    }

    public void markConversationAsRead2(String conversationId)
    {
        client.getConversationManager().markConversationAsRead(conversationId);
    }

    public void registerPushNotificationToken(String token)
    {
        Logger2.logDebug("registerPushNotificationToken", "start");
        client.registerPushNotificationToken(token);
        Logger2.logDebug("registerPushNotificationToken", "end");
    }

    public void removeParticipant2(String conversationId, String contactId, ConversationManager.GenericCallback callback)
    {
        client.getConversationManager().removeParticipant(conversationId, contactId, callback);
    }

    public void renameConversation2(String conversationId, String newName)
    {
        client.getConversationManager().renameConversation(conversationId, newName);
    }

    public void postMessage(String conversationID,
                            String messageBody,
                            SendFile[] sendFileAttachments,
                            MessagesManager.SendMessageComplete callback)
    {
        client.getMessagesManager().postMessageToConversation(conversationID, messageBody, sendFileAttachments, callback);
    }

    /**
     * Registers the delegate with a null second argument, unlike the manager delegates, which get
     * the main Looper.
     */
    public void setClientDelegate(SparkClient.SparkClientDelegate delegate)
    {
        client.registerDelegate(delegate, null);
    }

    public void setConversationDelegate(ConversationManager.ConversationManagerDelegate delegate)
    {
        client.getConversationManager().setDelegate(delegate, Looper.getMainLooper());
    }

    public void setConversationNotifications(String conversationId, int newState)
    {
        client.getConversationManager().setConversationNotificationsSettings(conversationId, newState);
    }


    public void setMessagesDelegate(MessagesManager.MessagesManagerDelegate delegate)
    {
        client.getMessagesManager().setDelegate(delegate, Looper.getMainLooper());
    }

    public void setGlobalNotifications(int newState)
    {
        client.getConversationManager().setGlobalNotificationsSettings(newState);
    }

    public void setImageDelegate(ImageManager.ImageManagerDelegate delegate)
    {
        client.getImageManager().setDelegate(delegate, Looper.getMainLooper());
    }

    public void setPresence2(int mode, int timeToLive, Date dateTimeToLive, PresenceManager.SetPresenceCallback callback)
    {
        client.getPresenceManager().setPresence(mode, timeToLive, dateTimeToLive, callback);
    }

    /**
     * The returned token identifies this watch and is what stopWatchingPresence takes to end it.
     */
    public String startWatchingPresence(List<String> contacts, PresenceManager.PresenceNotification callback)
    {
        return client.getPresenceManager().startWatching(contacts, callback);
    }

    public void stopWatchingPresence(String token)
    {
        client.getPresenceManager().stopWatching(token);
    }

    public void addParticipant2(String conversationId, String contactId, ConversationManager.GenericCallbackWithError callback)
    {
        client.getConversationManager().addParticipant(conversationId, contactId, callback);
    }

    /**
     * Reads the current state through isFavorite and sends its negation. An unknown conversation
     * counts as not favorite, so the call asks to mark it favorite.
     */
    public void toggleConversationFavorite2(String conversationId)
    {
        boolean isFavorite = isFavorite(conversationId);
        client.getConversationManager().toggleConversationFavorite(conversationId, !isFavorite);
    }

    /**
     * Any exception thrown while starting authorization is reported as callback.complete(false)
     * instead of being rethrown. This includes the NullPointerException raised when client is
     * null.
     */
    public void authorize2(String refreshToken, String account, Authenticator.Complete callback)
    {
        try
        {
            client.getAuthenticator().authorizeWithRefreshToken(refreshToken, account, callback);
        }
        catch (Exception e)
        {
            callback.complete(false);
        }
    }

    public void toggleMessageFlag2(String conversationId, String messageId)
    {
        client.getMessagesManager().toggleMessageFlag(conversationId, messageId);
    }

    public void getGroupConversation2(String title, String[] participants, boolean secure, ConversationManager.ConversationCreate callback)
    {
        client.getConversationManager().getGroupConversation(title, participants, secure, callback);
    }

    /**
     * Same failure path as authorize2: an exception becomes
     * callback.complete(false).
     */
    public void tryFastSignIn2(Authenticator.Complete callback)
    {
        try
        {
            client.getAuthenticator().tryFastSignIn(callback);
        }
        catch (Exception e)
        {
            callback.complete(false);
        }
    }

    /**
     * handleDeauthorized runs only when the authenticator invokes this lambda, so the log sink
     * stays unchanged until then.
     */
    public void deauthorize2()
    {
        client.getAuthenticator().deauthorize(wasRemoveInvoked -> {
            handleDeauthorized(wasRemoveInvoked);
        });
    }

    public Image getFreshAvatar(String contactId)
    {
        return client.getImageManager().getAvatar(contactId, true);
    }

    /**
     * The callback ignores success and error, so the caller gets no result for the leave.
     */
    public void leaveConversation2(String conversationId)
    {
        client.getConversationManager().leaveConversation(conversationId, (success, errorCode, errorDescription) ->
                {
                }
        );
    }

    public void uploadAvatar2(Bitmap bitmap, ImageManager.UploadAvatarProgress callback)
    {
        client.getImageManager().uploadAvatar(bitmap, callback);
    }

    public void deleteMessage2(String messageId)
    {
        client.getMessagesManager().deleteMessage(messageId);
    }

    public void downloadAttachment2(String messageId, String extension, int cacheWidth, String quality)
    {
        client.getMessagesManager().downloadAttachment(messageId, extension, cacheWidth, quality);
    }

    public void fetchMoreOldMessages2(String conversationID)
    {
        client.getMessagesManager().fetchMoreOldMessages(conversationID);
    }

    public Contact getContactById2(String contactId)
    {
        return client.getContactManager().getContactById(contactId);
    }

    public Image getConversationAvatar2(String conversationId)
    {
        return client.getImageManager().getConversationAvatar(conversationId);
    }

    public void getConversationByContact2(String contactId,
                                          boolean secure,
                                          ConversationManager.ConversationCreate callback)
    {
        client.getConversationManager().getConversationByContact(contactId, secure, callback);
    }

    public void getConversationByEmail2(String emailId,
                                        boolean secure,
                                        ConversationManager.ConversationCreate callback)
    {
        client.getConversationManager().getConversationByEmail(emailId, secure, callback);
    }

    public Conversation getConversationById(String conversationId)
    {
        return client.getConversationManager().getConversationByID(conversationId);
    }

    /**
     * A missing conversation yields false instead of an exception.
     */
    public boolean isFavorite(String conversationId)
    {
        Conversation conversation = getConversationById(conversationId);
        return conversation != null && conversation.getIsFavorite();
    }

    public Date getConversationLastSeen2(String conversationId)
    {
        return client.getConversationManager().getConversationLastSeen(conversationId);
    }

    public Conversation[] getConversations()
    {
        return client.getConversationManager().getList();
    }

    public int getConversationNotifications(String conversationID)
    {
        return client.getConversationManager().getConversationNotificationsSettings(conversationID);
    }

    public int getGlobalNotifications()
    {
        return client.getConversationManager().getGlobalNotificationsSettings();
    }

    public Message getLastMessage2(String conversationId)
    {
        return client.getMessagesManager().getLastMessage(conversationId);
    }

    public Message getMessageAt2(String conversationId, int index)
    {
        return client.getMessagesManager().getMessageAt(conversationId, index);
    }

    public Image getMessageAttachmentThumbnail2(String messageId, String extension, int cacheWidth)
    {
        return client.getImageManager().getMessageAttachmentThumbnail(messageId, extension, cacheWidth);
    }

    public int getMessagesCount2(String conversationId)
    {
        return client.getMessagesManager().getMessagesCount(conversationId);
    }

    /**
     * Returns an empty string when the client, the contact manager or the self contact is missing;
     * otherwise it returns the contact's email.
     */
    public String getSelfEmail()
    {
        if (client != null && client.getContactManager() != null)
        {
            Contact contactMe = client.getContactManager().getSelfContact();
            if (contactMe != null)
            {
                return contactMe.getEmail();
            }
        }
        return "";
    }

    /**
     * Unlike getSelfEmail, this checks only the self contact, so it needs an initialized client. A
     * missing self contact gives an empty string.
     */
    public String getSelfContactId()
    {
        Contact contactMe = client.getContactManager().getSelfContact();
        if (contactMe != null)
        {
            return contactMe.getContactId();
        }
        return "";
    }

    public Presence getCachedPresence2(String contactId)
    {
        return client.getPresenceManager().getCachedPresence(contactId);
    }

    public Message getRealTimeMessage2(String conversationId, String messageId)
    {
        return client.getMessagesManager().getRealTimeMessage(conversationId, messageId);
    }

    /**
     * True only for an existing one-to-one conversation. An unknown id or a group conversation
     * gives false.
     */
    public boolean checkConversation2(String conversationId)
    {
        Conversation conversation = getConversationById(conversationId);
        return conversation != null && conversation.getOneToOne();
    }
}
