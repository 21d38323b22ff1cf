/*
 * Singleton host that links the app to the chat conversation controller. It signs the controller
 * in from stored credentials, turns its conversations into MessageBean rows for the app's list,
 * posts and cancels chat notifications, and answers the controller's host callbacks for names,
 * avatars, presence and contact status. When the controller asks about a contact the app does not
 * know, its email is pushed into a subject, batched, resolved through subscriber-details lookups
 * or a contact search, and added back, after which the controller refreshes its contacts.
 * Conversation updates run at most once per second and go either to the registered listener or to
 * a rebuild of the list and notification. getInstance creates the object; destroy signs out and
 * drops it so the next getInstance starts over.
 */
package app.chat.listener;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import lib.client.base.spark.conversation.AvatarCallback;
import app.conversation.ConversationController;
import app.conversation.ConversationEntry;
import app.conversation.ChatServiceHost;
import app.conversation.PresenceSubscriber;
import app.conversation.SignInCallback;
import app.conversation.StatusFlags;
import lib.client.base.spark.conversation.UnreadListener;
import app.spark.text.GroupMentionSpan;
import app.spark.text.HtmlFormatter;
import app.sso.MessageTextFormatter;
import app.sso.ThemeColors2;
import app.sso.ViewBranding;
import app.common.AppVersion;
import app.logging.Logger2;
import app.xsi.contacts.ContactInfo;
import app.xsi.contacts.ContactsCallback;
import app.xsi.error.SearchError;
import app.actions.CallCapabilityManager;
import app.actions.ContactsManager;
import app.actions.MUCManager;
import app.actions.PresenceManager2;
import app.actions.RoomManager;
import app.call.callbacks.CallingModuleManager;
import app.cache.AvatarCache;
import app.emoji.EmojiText;
import app.chat.core.events.ConversationListener;
import app.chat.core.events.SearchResultListener;
import app.http.HttpManager;
import app.http.UCaaSManager;

import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.SubscriberDetailsRequest;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.SubscriberDetailsResponse;
import com.belrito.android.xsilibrary.core.u;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.cisco.uc.Attachment;
import com.cisco.uc.Contact;
import com.cisco.uc.Conversation;
import com.cisco.uc.ConversationManager;
import com.cisco.uc.Message;
import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;
import com.cisco.uc.SearchResult;
import com.cisco.uc.impl.SparkClientContext;
import com.google.gson.Gson;
import com.swisscom.businesstelephony.android.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.ScfTextAvatarDrawable;
import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.UCaaSSubscriberEntity;
import org.belrito.iris.util.DynamicBrandingUtil;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.ScfConfigUtil;

public class ScfModuleManager implements ChatServiceHost {

    /**
     * Null before the first getInstance and after destroy. The loops in getScfConversations and
     * toMessageBean check it so they stop early once destroy has run.
     */
    private static ScfModuleManager instance = null;
    /**
     * True for one second after onConversationUpdated runs. Calls that arrive in that window only
     * set pendingUpdate. Both flags are read and written under this object's lock.
     */
    private boolean updating = false;
    private boolean pendingUpdate = false;
    private MucRoomListener presenceListener;
    /**
     * One-shot callback: onAvatarLoaded calls it for the next non-null avatar and then clears it.
     */
    private AvatarCallback avatarCallback;
    private Context context;
    private AvatarDrawableGenerator imageLoader;
    private ConversationController chatService;
    private UnreadListener unreadListener;
    private ConversationListener conversationListener;
    /**
     * Receives the emails of contacts findContact could not resolve; subscribeContactLookups
     * batches them.
     */
    private PublishSubject<String> contactIdSubject;
    /**
     * Emails a contact search found nothing for. searchContact skips them until logout clears the
     * set.
     */
    private HashSet<String> notFoundIds = new HashSet<>();
    /**
     * Emails with a contact search in flight, so the same email is not searched twice at once. An
     * email is removed when final or update results arrive.
     */
    private HashSet<String> pendingSearchIds = new HashSet<>();

    /**
     * Signs out the current instance, if there is one, and drops it. The next getInstance then
     * builds a new instance and initializes the controller again.
     */
    public static void destroy() {
        ScfModuleManager scfModuleManager = instance;
        if (scfModuleManager != null) {
            scfModuleManager.logout();
        }
        instance = null;
    }

    /**
     * Order matters here. The subject exists before the controller is initialized with this host,
     * and the lookup pipeline is subscribed right afterwards. A PublishSubject delivers only to
     * existing subscribers, so ids pushed before subscribeContactLookups runs never reach a batch.
     */
    private ScfModuleManager(Context context) {
        this.context = context;
        imageLoader = new AvatarDrawableGenerator(this.context);
        chatService = ConversationController.getInstance();
        contactIdSubject = PublishSubject.create();
        chatService.init(this, IrisUtils.getChatEnvironment(), ScfConfigUtil.create(this.context), new ScfUiStyle());
        subscribeContactLookups();
    }

    /**
     * Stores the account key first, then signs the controller in with the stored CI client id,
     * secret, refresh token and URL.
     */
    private void initClient(SignInCallback signInCallback, String accountId) {
        IrisUtils.storeAccountKey(accountId);

        String clientId = PreferenceUtil.getInstance().getCiClientId();
        String clientSecret = PreferenceUtil.getInstance().getCiClientSecret();
        String refreshToken = PreferenceUtil.getInstance().getCiRefreshToken();
        String ciUrl = PreferenceUtil.getInstance().getCiUrl();

        // All four stored CI values and the account must be non-empty. Otherwise the SCF flag
        // is reset and only onMissingCredentials is reported.
        if (TextUtils.isEmpty(refreshToken) || TextUtils.isEmpty(clientId) || TextUtils.isEmpty(clientSecret) || TextUtils.isEmpty(ciUrl)
                || TextUtils.isEmpty(accountId)) {
            IrisUtils.setScfEnabled(false);
            if (signInCallback != null) {
                signInCallback.onMissingCredentials();
            }
            return;
        }

        // The device-management URL comes from the branding response. It stays null when no
        // branding response is available.
        DynamicBrandingResponse brandingResponse = DynamicBrandingUtil.getBrandingResponse();
        String wdmUrl = brandingResponse != null ? brandingResponse.getWdmUrl() : null;

        // Client context for sign-in. It holds the credentials, a database path under the app's
        // files directory, and device, app and OS details.
        SparkClientContext sparkContext = new SparkClientContext();
        sparkContext.clientId = clientId;
        sparkContext.clientSecret = clientSecret;
        sparkContext.dbPath = context.getFilesDir().getAbsolutePath();
        // The device type and app type are fixed strings. The OS language is the language code of
        // the default locale.
        sparkContext.wdmDeviceType = "UCONE_ANDROID";
        sparkContext.appVersion = AppVersion.getVersionName(context);
        sparkContext.osVersion = Build.VERSION.RELEASE;
        sparkContext.osLang = Locale.getDefault().getLanguage();
        sparkContext.platformInfo = "";
        sparkContext.appType = "Android";
        sparkContext.productName = context.getString(R.string.app_name);
        sparkContext.wdmUrl = wdmUrl;
        sparkContext.ciUrl = ciUrl;
        sparkContext.userAgent = IrisUtils.getUserAgent();
        // Passes whether chat presence is active. The callback receives the sign-in outcome.
        chatService.signIn(context, sparkContext, refreshToken, accountId, signInCallback, IrisUtils.isScfPresenceActive());
    }

    /**
     * Wraps processSubscriberResponses in a Flowable that emits one list of ContactInfo and then
     * completes. DROP discards items the downstream cannot take.
     */
    private Flowable<List<ContactInfo>> mapSubscriberResponses(List<SubscriberDetailsResponse> detailsResponses) {
        return Flowable.create(e -> processSubscriberResponses(detailsResponses, e), BackpressureStrategy.DROP);
    }

    /**
     * Builds a participant whose phone id is the chat contact id. When findDbContact finds a
     * stored contact, the names come from it; otherwise the chat display name is used, with the
     * email as nickname.
     */
    private MUCParticipant toParticipant(Contact contact) {
        Contact2 contact2 = findDbContact(contact.getContactId());
        MUCParticipant mucParticipant = new MUCParticipant();
        mucParticipant.setPhoneId(contact.getContactId());

        if (contact2 != null) {
            mucParticipant.setFirstName(IrisUtils.buildEntityName(contact2, true));
            mucParticipant.setNickname(contact2.getNickname());
        } else {
            mucParticipant.setFirstName(contact.getDisplayName());
            mucParticipant.setNickname(contact.getEmail());
        }
        return mucParticipant;
    }

    /**
     * Starts a contact search for an email that subscriber details did not resolve. Results that
     * carry a CI id are added as contacts through verifyFoundContacts. An empty final or update
     * result marks the key not found, so later calls return at once.
     */
    private void searchContact(String email) {
        if (notFoundIds.contains(email) || pendingSearchIds.contains(email)) {
            return;
        }

        pendingSearchIds.add(email);
        ContactsManager.getInstance().startSearch(2, email, ContactsManager.getInstance().getEnabledSources(), new SearchResultListener() {
            @Override
            public void onSearchResults(ArrayList<ContactInfo> arrayList, String s, u source, int i) {
                verifyFoundContacts(arrayList);
                if (arrayList == null || arrayList.size() == 0) {
                    Logger2.info("[ SCF ]", "Contact Not Found onSearchUpdated " + s);
                    notFoundIds.add(s);
                }
                pendingSearchIds.remove(s);
            }

            @Override
            public void onResults(ArrayList<ContactInfo> arrayList, List<u> list, String s) {
                verifyFoundContacts(arrayList);
                if (arrayList == null || arrayList.size() == 0) {
                    Logger2.info("[ SCF ]", "Contact Not Found onSearchCompleted " + s);
                    notFoundIds.add(s);
                }
                pendingSearchIds.remove(s);
            }

            @Override
            public void onSearchError(SearchError searchError) {
            }

            @Override
            public void onSearchProgress(ArrayList<ContactInfo> arrayList, String s) {
                verifyFoundContacts(arrayList);
            }
        }, false, 0);
    }

    /**
     * Refreshes the contacts of an existing instance only. Unlike getInstance, it never creates
     * one.
     */
    public static void commitChangesStatic() {
        if (instance != null) {
            instance.chatService.syncContacts();
        }
    }

    /**
     * Creates the instance lazily, using the application context from IrisUtils.
     */
    public static ScfModuleManager getInstance() {
        if (instance == null) {
            instance = new ScfModuleManager(IrisUtils.getAppContext());
        }
        return instance;
    }

    /**
     * Turns search hits into list rows. Each hit is matched to a conversation by its item id and
     * then by its secondary id. Hits that match no conversation are dropped.
     */
    private ArrayList<MessageBean> toMessageBeans(SearchResult[] searchResultArr) {
        ArrayList<MessageBean> messageBeans = new ArrayList<>();

        for (SearchResult searchResult : searchResultArr) {
            ConversationEntry conversationEntry = getConversation(searchResult.getItemId());
            if (conversationEntry == null) {
                conversationEntry = getConversation(searchResult.getSecondaryId());
            }

            if (conversationEntry != null) {
                // A new entry carries the conversation and its unread flag. The matched message
                // can then become its last message without changing the controller's own entry.
                ConversationEntry clonedEntry = new ConversationEntry();
                clonedEntry.setConversation(conversationEntry.getConversation());
                clonedEntry.setUnread(conversationEntry.isUnread());
                // The message is looked up by the same two ids in the same order. If neither
                // matches, the row is built with no last message, so its body stays empty and it
                // counts as sent by the user.
                Message message = findMessage(conversationEntry.getConversation().getConversationId(), searchResult.getItemId());
                if (message == null) {
                    message = findMessage(conversationEntry.getConversation().getConversationId(), searchResult.getSecondaryId());
                }
                if (message != null) {
                    clonedEntry.setLastMessage(message);
                }
                messageBeans.add(toMessageBean(clonedEntry));
            }
        }

        return messageBeans;
    }

    /**
     * Posts or updates one notification per conversation, tagged with the bean's window id and id
     * 15001; cancelNotification and cancelNotifications use the same pair. A count of 0 only
     * cancels and never touches the bean. That is the path taken when getScfConversations passes a
     * null bean, because every unread entry was suppressed.
     */
    private void showNotification(MessageBean messageBean, boolean isSilent, int newMessageCount) {
        IrisApp irisApp = (IrisApp) context;
        NotificationManager notificationManager = irisApp.getNotificationManager();

        if (newMessageCount == 0) {
            Logger2.info("SCF_NOTIFICATION", "canceling notification");
            cancelNotifications();
            return;
        }

        Logger2.info("SCF_NOTIFICATION", "updating notification");

        // Tapping the notification opens the home screen with the thread id, the message type and
        // a message action as extras.
        Intent intent = new Intent(context, HomeScreenActivity.class);
        intent.putExtra("threadId", messageBean.getWindowId());
        if (messageBean.getType() != null) {
            intent.putExtra("launch-type", messageBean.getType());
        }
        intent.putExtra("launch-action", "message");
        // A random request code gives each notification its own PendingIntent. FLAG_UPDATE_CURRENT
        // then does not overwrite the extras of an intent posted for another conversation.
        PendingIntent contentIntent = PendingIntent.getActivity(context, new SecureRandom().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        messageBean.getBody();
        boolean useUniversalIcon = Build.VERSION.SDK_INT >= 21;

        // Silent and sounding notifications use separate channels, because from Android 8 the
        // channel decides the sound.
        String channelId = isSilent ? "CHAT_NOTIFICATIONS_SILENT" : "CHAT_NOTIFICATIONS_SOUND";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);

        // The sender is shown by roster name when the from JID matches a contact, and by the raw
        // from value otherwise.
        Contact2 contact = ContactsManager.getInstance().findContactByJid(messageBean.getFrom());
        String senderName = contact != null ? IrisUtils.getEntityDisplayName(contact) : messageBean.getFrom();

        // Group messages are titled with the conversation title and show the sender and body
        // through the group_msg_body format. Other messages are titled with the sender. An empty
        // title falls back to the generic new-message string.
        if (messageBean.getType().equalsIgnoreCase("groupchat")) {
            ConversationEntry conversation = getInstance().getConversation(messageBean.getWindowId());
            String conversationTitle = getInstance().getConversationTitle(conversation);
            notificationBuilder.setContentTitle(TextUtils.isEmpty(conversationTitle)
                    ? context.getString(com.swisscom.businesstelephony.android.R.string.notification_new_message) : conversationTitle);
            notificationBuilder.setContentText(String.format(context.getString(com.swisscom.businesstelephony.android.R.string.group_msg_body),
                    senderName, EmojiText.render(messageBean.getBody())));
        } else {
            notificationBuilder.setContentTitle(TextUtils.isEmpty(senderName) ?
                    context.getString(com.swisscom.businesstelephony.android.R.string.notification_new_message) : senderName);
            notificationBuilder.setContentText(EmojiText.render(messageBean.getBody()));
        }

        notificationBuilder.setContentIntent(contentIntent);
        // Maximum priority, with white lights blinking 500 ms on and 500 ms off.
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        notificationBuilder.setLights(Color.WHITE, 500, 500);

        // From API 21 the small icon is the white launcher icon, tinted with the branded primary
        // color. Older versions use the full launcher icon.
        if (useUniversalIcon) {
            notificationBuilder.setColor(DynamicBrandingUtil.getBrandedColor(context,
                    com.swisscom.businesstelephony.android.R.color.PrimaryBackground));
            notificationBuilder.setSmallIcon(com.swisscom.businesstelephony.android.R.drawable.ic_launcher_white);
        } else {
            notificationBuilder.setSmallIcon(com.swisscom.businesstelephony.android.R.mipmap.ic_launcher);
        }

        Notification notification = notificationBuilder.build();
        // The badge number is the count of unread conversations that notification settings do not
        // suppress.
        notification.number = newMessageCount;


        if (!isSilent) {
            // A raw resource named after the message type overrides the default sound
            String ringtoneName = messageBean.getType() == null ? null : messageBean.getType().toLowerCase();

            if (ringtoneName != null) {
                String packageName = context.getPackageName();
                // getIdentifier returns 0 when no raw resource has the lowercased type as its
                // name, for example no raw resource called groupchat. The default sound is used in
                // that case.
                int resourceId = context.getResources().getIdentifier(ringtoneName, "raw", packageName);
                if (resourceId != 0) {
                    notification.sound = Uri.parse("android.resource://" + packageName + "/" + resourceId);
                } else {
                    ringtoneName = null;
                }
            }

            if (ringtoneName == null) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }

        // Auto-cancel removes the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        refreshConversation(messageBean.getWindowId());

        notificationManager.notify(messageBean.getWindowId(), 15001, notification);

    }

    /**
     * Builds a bean for every conversation with at least one contact, counts unread conversations
     * and decides whether to notify. The notified bean is the unread, non-suppressed one with the
     * largest created time. Sound is wanted only when such an entry should alert and its last
     * message has type 1.
     */
    private ArrayList<MessageBean> getScfConversations() {
        ArrayList<MessageBean> messageBeans = new ArrayList<>();
        ArrayList<ConversationEntry> conversationEntries = chatService.getConversations();
        boolean shouldPlaySound = false;
        int unreadCount = 0;
        int suppressedCount = 0;
        MessageBean latestBeanWithNewMessage = null;
        long latestTimestamp = 0;

        for (ConversationEntry conversationEntry : conversationEntries) {
            // Stops early if destroy ran during the loop.
            if (instance == null) {
                break;
            }

            // Conversations with no contacts are left out of the list.
            if (conversationEntry.getConversation().getContactList().isEmpty()) {
                continue;
            }

            MessageBean bean = toMessageBean(conversationEntry);

            // Applies to conversations with at least two messages. If the newest message has type
            // 1 and a sent time later than the bean's time stamp, the bean's created and updated
            // times move up to that sent time. Example: a bean at 1000 and a message sent at 1500
            // give 1500 for both.
            if (!TextUtils.isEmpty(bean.getWindowId())) {
                int messageCount = ConversationController.getInstance().getMessageCount(bean.getWindowId()) - 1;
                if (messageCount > 0) {
                    Message message = ConversationController.getInstance().getMessageAt(bean.getWindowId(), messageCount);
                    if (message != null && message.getType() == 1 &&
                            message.getSentTime() != null &&
                            message.getSentTime().getTime() > bean.getTimeStamp()) {
                        bean.setCreatedTs(message.getSentTime().getTime());
                        bean.setUpdatedTs(message.getSentTime().getTime());
                    }
                }
            }

            // Fall back to the newest earlier message that has text or attachments
            if (TextUtils.isEmpty(bean.getBody()) && !TextUtils.isEmpty(bean.getWindowId())) {
                // Starts at the second-newest index and walks down to index 1. The first message
                // with a description or attachments becomes the entry's last message, and the bean
                // is rebuilt from it.
                int messageCount = ConversationController.getInstance().getMessageCount(bean.getWindowId()) - 2;

                for (int i = messageCount; i > 0; i--) {
                    Message message = ConversationController.getInstance().getMessageAt(bean.getWindowId(), i);
                    if (message != null && (!TextUtils.isEmpty(MessageTextFormatter.getMessageDescription(message, context)) || message.getAttachments() != null && message.getAttachments().size() > 0)) {
                        conversationEntry.setLastMessage(message);
                        bean = toMessageBean(conversationEntry);
                        break;
                    }
                }
            }

            // View type 1 marks chat rows. getConversationsSorted puts type 2 rows ahead of them.
            bean.setMessageViewType(1);
            messageBeans.add(bean);
            // Only unread entries that have a last message count toward the unread total.
            if (conversationEntry.isUnread() && conversationEntry.getLastMessage() != null) {
                unreadCount++;
                if (!isSuppressed(conversationEntry.getConversation().getConversationId(), conversationEntry.getLastMessage().getMessageText())) {
                    if (latestBeanWithNewMessage == null || latestBeanWithNewMessage.getCreatedTs() < bean.getCreatedTs()) {
                        latestTimestamp = bean.getCreatedTs();
                        latestBeanWithNewMessage = bean;
                    }

                    // markAlerted follows every positive shouldAlert, whatever the message type.
                    // Only a type 1 message asks for sound.
                    if (conversationEntry.shouldAlert(context)) {
                        if (conversationEntry.getLastMessage().getType() == 1) {
                            shouldPlaySound = true;
                        }
                        conversationEntry.markAlerted();
                    }
                } else {
                    suppressedCount++;
                }
            }
        }

        // Notifies when the controller's shouldNotify accepts the unread count and latest time
        // stamp, or when sound is wanted. Without sound the notification goes to the silent
        // channel. Example: 3 unread conversations with 1 suppressed give a badge of 2.
        if (!conversationEntries.isEmpty() && (chatService.shouldNotify(context, unreadCount, latestTimestamp) || shouldPlaySound)) {
            showNotification(latestBeanWithNewMessage, !shouldPlaySound, unreadCount - suppressedCount);
        }
        // Unread listeners are told on every rebuild, whether or not a notification was shown.
        onUnreadChanged();

        Logger2.info("[scf]", "getSCFConversations: " + messageBeans.size());
        return messageBeans;
    }

    /**
     * Adds each result that has a CI id as a contact keyed by that id, skipping null entries and
     * entries without an id. It then refreshes the controller's contacts once for every non-null
     * list, even an empty one.
     */
    private void verifyFoundContacts(ArrayList<ContactInfo> arrayList) {
        if (arrayList != null) {
            for (ContactInfo contactInfo : arrayList) {
                if (contactInfo != null) {
                    if (contactInfo.getCiId() == null) {
                        continue;
                    }

                    Logger2.info("[ SCF ]", "Contact Found verifyCIFound " + contactInfo.getCiEmail());
                    ContactsManager.getInstance().addCiContact(contactInfo, contactInfo.getCiId());
                }
            }
            chatService.refreshContacts();
        }
    }

    private Message findMessage(String conversationId, String messageId) {
        return chatService.findMessage(conversationId, messageId);
    }

    // Batches requested contact ids (15 s or 50 ids) and resolves them through subscriber details
    private void subscribeContactLookups() {
        // A batch is emitted every 15 seconds, or as soon as 50 ids arrive. The HashSet removes
        // duplicates within a batch before the email lookup.
        contactIdSubject.buffer(15, TimeUnit.SECONDS, 50).toFlowable(BackpressureStrategy.DROP)
                .filter(contactIds -> contactIds.size() > 0)
                .observeOn(Schedulers.io())
                .flatMap(contactIds -> {
                    Logger2.info("SCFModuleManager", "subContactIds size " + contactIds.size());
                    return UCaaSManager.getInstance().fetchSubscriberDetails(new HashSet<>(contactIds), SubscriberDetailsRequest.SearchType.EMAIL).toFlowable(BackpressureStrategy.DROP)
                            .onErrorResumeNext(error -> {
                                Logger2.info("SCFModuleManager", error.getMessage() != null ? error.getMessage() : "");
                                return Flowable.empty();
                            });
                })
                .observeOn(Schedulers.io())
                .flatMap(details -> mapSubscriberResponses(details))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io()).subscribe(contacts -> processSearchResults(contacts), e -> Logger2.info("SCFModuleManager", e.getMessage() != null ? e.getMessage() : ""));
    }

    // Applies the conversation's notification setting, or the global one when it is 0
    private boolean isSuppressed(String conversationId, String messageText) {
        // A mention counts when the text has the mention marker plus either the local user's
        // object id attribute or the mention-all group attribute.
        boolean hasMention = messageText != null && messageText.contains("spark-mention") && (messageText.contains(HtmlFormatter.objectIdAttribute(getLocalUserId())) ||
                messageText.contains(HtmlFormatter.groupTypeAttribute(GroupMentionSpan.mentionAll)));
        // Returns true when the message should not notify. With setting 0 the default applies: a
        // mention is suppressed only if the default is 2, and other text is suppressed unless the
        // default is 0. Otherwise a mention is suppressed only under 3, and other text under
        // anything but 1. Example: setting 2 lets mentions through and holds everything else.
        int conversationType = chatService.getNotificationSetting(conversationId);
        if (conversationType == 0) {
            if (hasMention) {
                return chatService.getDefaultNotificationSetting() == 2;
            }
            return chatService.getDefaultNotificationSetting() != 0;
        } else if (hasMention) {
            return conversationType == 3;
        } else {
            return conversationType != 1;
        }
    }

    /**
     * Callback for addParticipant. On success, a contact known to the chat client is reported to
     * the presence listener as a participant of the group.
     */
    private void onPresenceUpdate(String contact, String groupJid, boolean success, int resultCode, String errorMessage) {
        if (success && presenceListener != null) {
            Contact appContact = getContact(contact);
            if (appContact != null) {
                MUCParticipant participant = toParticipant(appContact);
                presenceListener.onParticipantChanged(groupJid, participant);
            }
        }
    }


    /**
     * Converts subscriber-details responses to ContactInfo. A response goes to searchContact only
     * when its message is Not Found (any case) and it still carries CI details; their email is
     * then searched. Every other response becomes a contact, with the CI email and id copied when
     * present. The list is emitted once and the stream completes.
     */
    private void processSubscriberResponses(List list, FlowableEmitter<List<ContactInfo>> emitter) throws Exception {
        List<ContactInfo> contacts = new ArrayList<>();

        for (SubscriberDetailsResponse response : (List<SubscriberDetailsResponse>) list) {
            if (response.getMessage() == null || !"Not Found".equalsIgnoreCase(response.getMessage()) || response.getCiDetails() == null) {
                ContactInfo contact = new ContactInfo();
                contact.setImpId(response.getImpid());
                contact.setUserId(response.getBwuserid());
                contact.setFirstName(response.getFirstname());
                contact.setLastName(response.getLastname());
                contact.setEmailAddress(response.getEmailAddress());
                contact.setExtension(response.getExtension());
                contact.setPhoneNumber(response.getPrimaryphonenumber());

                if (response.getCiDetails() != null) {
                    contact.setCiEmail(response.getCiDetails().getEmail());
                    contact.setCiId(response.getCiDetails().getId());
                }
                contacts.add(contact);
            } else {
                Logger2.info("[ SCF ]", "Contact Not Found on subscriberDetails" + response.getCiDetails().getEmail());
                searchContact(response.getCiDetails().getEmail());
            }
        }

        emitter.onNext(contacts);
        emitter.onComplete();
    }

    /**
     * Adds each contact that has a CI id or CI email, keyed by the id when present and by the
     * email otherwise. An empty list skips the contact refresh.
     */
    private void processSearchResults(List list) throws Exception {
        Logger2.info("SCFModuleManager", "processed result " + list.size());
        if (list.size() > 0) {
            for (ContactInfo contact : (List<ContactInfo>) list) {
                if (contact.getCiId() != null || contact.getCiEmail() != null) {
                    ContactsManager.getInstance().addCiContact(contact, contact.getCiId() == null ? contact.getCiEmail() : contact.getCiId());
                }
            }
            chatService.refreshContacts();
        }
    }

    /**
     * Result of a presence subscription. On success, the listener is told that the room for that
     * JID changed.
     */
    private void notifyContactUpdate(String jid, String groupJid, boolean success) {
        if (success && presenceListener != null) {
            presenceListener.onRoomUpdated(jid, groupJid);
        }
    }

    /**
     * Cancels every notification tagged with a conversation id the controller reports as notified.
     * It uses the same id 15001 as showNotification.
     */
    private void cancelNotifications() {
        Set<String> roomIds = chatService.getNotifiedConversationIds(context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        for (String roomId : roomIds) {
            notificationManager.cancel(roomId, 15001);
        }
    }

    /**
     * Maps the chat presence state to a PresenceBean with a fixed priority and status label. The
     * mapping is: 2 online (-10), 3 away with last active time (-30), 4 do not disturb with expiry
     * time (100), 5 away (105), and 6, 7 and 8 do not disturb (80, 60, 128). Any other state, or
     * no presence, gives null.
     */
    public PresenceBean getPresenceBean(String str) {
        Presence presence = chatService.getPresence(str);
        if (presence != null) {
            switch (presence.getPresenceState()) {
                case 2:
                    PresenceBean bean = new PresenceBean();
                    bean.setPriority(-10);
                    bean.setShow(context.getString(com.swisscom.businesstelephony.android.R.string.internal_status_online));
                    return bean;
                case 3:
                    PresenceBean bean2 = new PresenceBean();
                    bean2.setPriority(-30);
                    bean2.setShow(context.getString(com.swisscom.businesstelephony.android.R.string.internal_status_away));
                    bean2.setScfDate(presence.getLastActiveTime());
                    return bean2;
                case 4:
                    PresenceBean bean3 = new PresenceBean();
                    bean3.setPriority(100);
                    bean3.setShow(context.getString(com.swisscom.businesstelephony.android.R.string.internal_status_dnd));
                    bean3.setScfDate(presence.getExpiresTime());
                    return bean3;
                case 5:
                    PresenceBean bean4 = new PresenceBean();
                    bean4.setPriority(105);
                    bean4.setShow(context.getString(com.swisscom.businesstelephony.android.R.string.internal_status_away));
                    return bean4;
                case 6:
                    PresenceBean bean5 = new PresenceBean();
                    bean5.setPriority(80);
                    bean5.setShow(context.getString(com.swisscom.businesstelephony.android.R.string.internal_status_dnd));
                    return bean5;
                case 7:
                    PresenceBean bean6 = new PresenceBean();
                    bean6.setPriority(60);
                    bean6.setShow(context.getString(com.swisscom.businesstelephony.android.R.string.internal_status_dnd));
                    return bean6;
                case 8:
                    PresenceBean bean7 = new PresenceBean();
                    bean7.setPriority(128);
                    bean7.setShow(context.getString(com.swisscom.businesstelephony.android.R.string.internal_status_dnd));
                    return bean7;
            }
        }
        return null;
    }

    /**
     * Clears the stored account key, the not-found cache and the session, then signs the
     * controller out. destroy calls this before dropping the instance.
     */
    public void logout() {
        IrisUtils.storeAccountKey(null);
        notFoundIds.clear();
        PreferenceUtil.getInstance().clearSession();
        chatService.signOut(context);
    }

    public void refreshConversations() {
        chatService.refreshConversations();
    }

    /**
     * Cancels one conversation's notification. The tag must be the window id that showNotification
     * used.
     */
    public void cancelNotification(String tag) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(tag, 15001);
    }

    public void createConversation(String externalId, String[] emailAddresses, String message, ConversationManager.ConversationCreate conversationCreate) {
        chatService.createConversation(externalId, emailAddresses, message, conversationCreate);
    }

    public void setActive() {
        chatService.setActive(true);
    }

    public void leaveConversation(String s) {
        chatService.leaveConversation(s);
    }

    public void setInactive() {
        chatService.setActive(false);
    }

    public void commitChanges() {
        chatService.refreshContacts();
    }

    /**
     * Requests the local user's avatar. onAvatarLoaded fires the callback once, for the next
     * non-null avatar it receives, whatever that avatar's contact id.
     */
    public void setAvatarCallback(AvatarCallback callback) {
        avatarCallback = callback;
        chatService.requestAvatar(getLocalUserId());
    }

    /**
     * Looks the id up in the contacts manager and then in the database. On a miss, the second
     * argument is queued for a batched lookup and null is returned; callers in this class pass the
     * contact's email there. A later call can find the contact once the lookup adds it.
     */
    public Contact2 findContact(String contactId, String domain) {
        Contact2 contact = ContactsManager.getInstance().findContactById(contactId);

        if (contact == null) {
            contact = findDbContact(contactId);
        }

        if (contact != null) {
            return contact;
        }

        // Unknown contacts are queued for a batched subscriber lookup
        contactIdSubject.onNext(domain);
        return null;
    }

    public void setConversationListener(ConversationListener listener) {
        this.conversationListener = listener;
    }

    /**
     * Builds the list row for a conversation. The window id is the last message's id, or a fresh
     * random UUID when there is no last message. The last readable activity date serves as both
     * the created and the updated time.
     */
    public MessageBean toMessageBean(ConversationEntry conversationEntry) {
        String contactId = chatService.getUserEmail();
        String conversationId = conversationEntry.getConversation().getConversationId();
        String conversationTitle = null;
        String sender = null;
        String body = "";
        String sendContactId = contactId;
        List<Contact> contactList = conversationEntry.getConversation().getContactList();
        String from = null;
        int contactType = 2;
        boolean fromSelf = true;
        String id;
        long timeStamp = conversationEntry.getConversation().getLastReadableActivityDate().getTime();
        String windowId = UUID.randomUUID().toString();
        Message message = conversationEntry.getLastMessage();

        // A one-to-one row is named after the other participant. A roster name keeps the loop
        // going; an empty one takes the contact's own display name and stops. No name at all gives
        // Unknown.
        if (conversationEntry.getConversation().getOneToOne()) {
            for (Contact contact : contactList) {
                if (instance == null) {
                    break;
                }

                if (!contact.getEmail().equals(contactId)) {
                    sender = getDisplayName(contact.getContactId(), contact.getEmail());
                    if (TextUtils.isEmpty(sender)) {
                        sender = contact.getDisplayName();
                        break;
                    }
                }
            }

            if (TextUtils.isEmpty(sender)) {
                sender = "Unknown";
            }

            id = "chat";
            conversationTitle = sender;
        } else {
            // Group rows use the conversation title and the type groupchat.
            sender = getConversationTitle(conversationEntry);
            id = "groupchat";
        }

        if (message != null) {
            windowId = message.getMessageId();
            // For the user's own message, the row's contact becomes the conversation title and
            // from is the user's email. For any other message, from is the sender's roster name or
            // display name, and fromSelf becomes false.
            if (contactId.equals(message.getContact().getEmail())) {
                sendContactId = conversationEntry.getConversation().getOneToOne() ? conversationTitle : getConversationTitle(conversationEntry);
                from = contactId;
            } else {
                from = getDisplayName(message.getContact().getContactId(), message.getContact().getEmail());
                if (TextUtils.isEmpty(from)) {
                    from = message.getContact().getDisplayName();
                }
                fromSelf = false;
            }

            // The body is the message description with highlighting applied, turned into plain
            // text.
            body = HtmlFormatter.formatHighlighted(context, MessageTextFormatter.getMessageDescription(message, context), false, null).toString();

            // An empty body with attachments, where the first attachment is not type 5, becomes
            // the single or multiple attachment label.
            if (TextUtils.isEmpty(body) && message.getAttachments() != null && message.getAttachments().size() > 0
                    && ((Attachment) message.getAttachments().get(0)).getType() != 5) {
                if (message.getAttachments().size() != 1) {
                    body = context.getString(com.swisscom.businesstelephony.android.R.string.attachment_default_multiple);
                } else {
                    body = context.getString(com.swisscom.businesstelephony.android.R.string.attachment_default);
                }
            }

            // Contact type 4 marks an unread conversation with a last message. All other rows keep
            // type 2.
            if (conversationEntry.isUnread()) {
                contactType = 4;
            }
        } else {
            // Without a last message the row counts as the user's own, with the sender name as its
            // contact.
            from = contactId;
            sendContactId = sender;
        }

        return new MessageBean(windowId, conversationId, id, sendContactId, from, IrisUtils.getLanguage2(), body, conversationTitle, contactType,
                fromSelf, "", "", timeStamp, timeStamp);
    }

    public void onPresenceNotification(PresenceManager.PresenceNotification notification) {
        chatService.onPresenceNotification(notification);
    }

    public Fragment getFragment() {
        return chatService.createFragment();
    }


    public void sendPresenceSubscription(String eluxId, String impId) {
        // The result goes to notifyContactUpdate with the same two ids.
        chatService.sendPresenceSubscription(eluxId, impId, result -> notifyContactUpdate(eluxId, impId, result));
    }



    /**
     * Uses the conversation title when one is set. Otherwise it joins every participant other than
     * the user with " + ". Each name is the roster short name, else the built entity name, else
     * the first word of the chat display name; for example, "first last" gives "first". Unknown
     * participants are also queued for lookup through findContact.
     */
    public String getConversationTitle(ConversationEntry conversationEntry) {
        if (!TextUtils.isEmpty(conversationEntry.getConversation().getTitle())) {
            return (conversationEntry.getConversation().getTitle());
        }

        StringBuilder conversationTitle = new StringBuilder();

        for (Contact contact : conversationEntry.getConversation().getContactList()) {
            if (!contact.getEmail().equals(chatService.getUserEmail())) {
                Contact2 rosterContact = findContact(contact.getContactId(), contact.getEmail());
                if (conversationTitle.length() != 0) {
                    conversationTitle.append(" + ");
                }
                if (rosterContact != null) {
                    if (!TextUtils.isEmpty(rosterContact.getShortName())) {
                        conversationTitle.append(rosterContact.getShortName());
                    } else {
                        conversationTitle.append(IrisUtils.buildEntityName(rosterContact, true));
                    }
                    continue;
                }

                conversationTitle.append(contact.getDisplayName().trim().split(" ")[0]);
            }
        }

        return conversationTitle.toString();
    }

    public void clearPresenceListener() {
        presenceListener = null;
    }

    public Contact getContact(String contactId) {
        return chatService.getContact(contactId);
    }

    /**
     * Subscribes the given subscriber to the contact's UCaaS id and pushes the current presence
     * right away. When the database has no UCaaS id, a contact search runs first. The impId and
     * userId of the first result are then used to look again, or the original id if the search
     * finds nothing.
     */
    public void requestContactPresence(String contactId, PresenceSubscriber presenceSubscriber) {
        Logger2.info("[scf presence]", "requestContactPresence");
        UCaaSSubscriberEntity contact = IrisUtils.findContact(null, contactId);
        if (contact != null && !TextUtils.isEmpty(contact.getUcaasId())) {
            List<String> eluxIds = new ArrayList<>();
            eluxIds.add(contact.getUcaasId());
            presenceSubscriber.subscribe(eluxIds);
            presenceSubscriber.onPresenceChanged(chatService.getPresence(contact.getUcaasId()));
        } else {
            ContactsManager.getInstance().searchContacts(true, contactId, ContactsManager.getInstance().getEnabledSources(),
                    new ContactsCallback() {
                        @Override
                        public void onSearchResults(ArrayList<ContactInfo> arrayList, String searchId, u source, int profileId) {
                            // Incremental results are handled as final ones, with the single
                            // source wrapped in a list.
                            onResults(arrayList, Arrays.asList(source), searchId);
                        }

                        @Override
                        public void onSearchError(SearchError searchError) {

                        }

                        @Override
                        public void onResults(ArrayList<ContactInfo> arrayList, List<u> list, String str) {
                            UCaaSSubscriberEntity entity;
                            if (arrayList != null && arrayList.size() > 0) {
                                entity = IrisUtils.findContact(arrayList.get(0).getImpId(), arrayList.get(0).getUserId());
                            } else {
                                entity = IrisUtils.findContact(null, contactId);
                            }

                            if (entity != null && !TextUtils.isEmpty(entity.getUcaasId())) {
                                List<String> eluxIds = new ArrayList<>();
                                eluxIds.add(entity.getUcaasId());
                                presenceSubscriber.subscribe(eluxIds);
                                presenceSubscriber.onPresenceChanged(chatService.getPresence(entity.getUcaasId()));
                            } else {
                                // Without a UCaaS id, no subscription is made and only a warning
                                // is logged.
                                Logger2.warn("[scf presence]", "Can't monitor presence!");
                            }
                        }

                    }, -1, true);
        }
    }

    /**
     * Maps the id to an impId through the app database, then maps that impId to a roster contact.
     * An empty impId gives null, and so does any exception on the way.
     */
    public Contact2 findDbContact(String contactId) {
        try {
            IrisApp app = (IrisApp) IrisUtils.getAppContext().getApplicationContext();
            String impId = app.getDatabaseManager().getContact(contactId).getImpId();
            if (!TextUtils.isEmpty(impId)) {
                return ContactsManager.getInstance().findContactByImpId(impId);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    public void clearCache() {
        chatService.clearCache();
    }

    public void createDirectConversation(String str, String str2, ConversationManager.ConversationCreate conversationCreate) {
        chatService.createDirectConversation(str, str2, conversationCreate);
    }

    public void removeConversation(String s) {
        chatService.removeConversation(s);
    }

    public void createGroupConversation(String str, String str2, ConversationManager.ConversationCreate conversationCreate) {
        chatService.createGroupConversation(str, str2, conversationCreate);
    }

    public void setUnreadListener(UnreadListener listener) {
        unreadListener = listener;
    }

    @NonNull
    public List<MessageBean> getConversationsSorted(List<MessageBean> list) {
        // Rebuilds the chat rows, which may also post a notification, then appends the caller's
        // rows and sorts them together.
        List<MessageBean> arrayList = getScfConversations();

        if (list != null) {
            arrayList.addAll(list);
        }

        // View type 2 goes first, otherwise newest first
        Collections.sort(arrayList, (o1, o2) -> {
            if (o1.getMessageViewType() == o2.getMessageViewType()) {
                return Long.compare(o2.getTimeStamp(), o1.getTimeStamp());
            } else if (o1.getMessageViewType() == 2) {
                return -1;
            } else if (o2.getMessageViewType() == 2) {
                return 1;
            } else {
                return Long.compare(o2.getTimeStamp(), o1.getTimeStamp());
            }
        });

        return arrayList;
    }

    public void setPresenceListener(MucRoomListener listener) {
        presenceListener = listener;
    }

    public int getConversationCount() {
        return chatService.getDefaultNotificationSetting();
    }

    /**
     * Matches the bean's show label against the duration labels. The controller receives 1800,
     * 3600, 7200, 14400, 28800 or 86400, which are half an hour through a day in seconds, matching
     * the label names. Any other label passes 0.
     */
    public void setPresenceWithExpiry(PresenceBean presenceBean, PresenceManager.SetPresenceCallback setPresenceCallback) {
        int expiryDuration = 0;

        if (presenceBean.getShow().equals(context.getString(com.swisscom.businesstelephony.android.R.string.scf_presence_time_half))) {
            expiryDuration = 1800;
        } else if (presenceBean.getShow().equals(context.getString(com.swisscom.businesstelephony.android.R.string.scf_presence_time_one))) {
            expiryDuration = 3600;
        } else if (presenceBean.getShow().equals(context.getString(com.swisscom.businesstelephony.android.R.string.scf_presence_time_two))) {
            expiryDuration = 7200;
        } else if (presenceBean.getShow().equals(context.getString(com.swisscom.businesstelephony.android.R.string.scf_presence_time_four))) {
            expiryDuration = 14400;
        } else if (presenceBean.getShow().equals(context.getString(com.swisscom.businesstelephony.android.R.string.scf_presence_time_eight))) {
            expiryDuration = 28800;
        } else if (presenceBean.getShow().equals(context.getString(com.swisscom.businesstelephony.android.R.string.scf_presence_time_day))) {
            expiryDuration = 86400;
        }

        chatService.setPresenceExpiry(expiryDuration, setPresenceCallback);
    }

    public void showSpaceEdit(String str, FragmentManager fragmentManager) {
        chatService.showInviteDialog(str, fragmentManager);
    }

    public boolean isContactAvailable(String str) {
        return chatService.isContactAvailable(str);
    }

    public void showNotifications(String str, FragmentManager fragmentManager) {
        chatService.showDetailsDialog(str, fragmentManager);
    }

    public void setCurrentConversation(String str) {
        chatService.setCurrentConversation(str);
    }

    public int getUnreadCount() {
        return chatService.getUnreadCount(context);
    }

    public String getLocalUserId() {
        return chatService.getSelfId();
    }

    public void setSelfAvatar(Bitmap bitmap) {
        // Uploads the bitmap with a progress callback that does nothing.
        chatService.uploadSelfAvatar(bitmap, (position, itemCount) -> {});
    }

    public Bitmap getAvatar(String contactId) {
        return chatService.getAvatarBitmap(contactId);
    }

    public ConversationEntry getConversation(String str) {
        return chatService.getConversation(str);
    }

    // Runs at most once per second; a call during that time is replayed afterwards
    @Override
    public synchronized void onConversationUpdated() {
        // Example: calls at 0, 0.3 and 0.6 s run once at 0. When the helper thread has slept 1 s,
        // they run once more, because the two later calls collapse into a single replay.
        if (!updating) {
            this.updating = true;
            Logger2.info("[scf]", "onConversationUpdated");
            // With a listener registered, the listener handles the update. Otherwise
            // getScfConversations runs, so the notification is still recomputed.
            if (conversationListener != null) {
                conversationListener.onConversationUpdated();
            } else {
                getScfConversations();
            }
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                    // The flag is cleared under the same lock. The replay re-enters
                    // onConversationUpdated, which holds that lock and starts a new one-second
                    // window.
                    synchronized (ScfModuleManager.this) {
                        updating = false;
                        if (pendingUpdate) {
                            pendingUpdate = false;
                            onConversationUpdated();
                        }
                    }
                }
            }.start();
        } else {
            pendingUpdate = true;
        }
    }

    public int getPendingCount() {
        return chatService.getPendingCount();
    }

    @Override
    public void onConversationsLoaded() {
        if (conversationListener != null) {
            conversationListener.onConversationsLoaded();
        }
    }

    /**
     * For a one-to-one conversation, returns the id of the first participant who is not the user.
     * In every other case, including an unknown conversation, returns the argument unchanged.
     */
    public String getPeerContactId(String conversationId) {
        String contactId = conversationId;
        ConversationEntry entry = getConversation(conversationId);
        if (entry != null) {

            Conversation conversation = entry.getConversation();
            if (conversation != null && conversation.getOneToOne()) {
                for (Contact contact : conversation.getContactList()) {
                    if (!contact.getContactId().equals(chatService.getSelfId())) {
                        return contact.getContactId();
                    }
                }
            }
        }
        return contactId;
    }

    @Override
    public void onUnreadCountChanged(int newCount) {
        if (conversationListener != null) {
            conversationListener.onUnreadCountChanged(newCount);
        }
    }

    /**
     * Resolves the first participant whose email differs from the user's. A miss queues an email
     * lookup and returns null.
     */
    public Contact2 getPeerContact(String conversationId) {
        ConversationEntry entry = getConversation(conversationId);
        if (entry != null) {
            for (Contact contact : entry.getConversation().getContactList()) {
                if (!contact.getEmail().equals(ConversationController.getInstance().getUserEmail())) {
                    return findContact(contact.getContactId(), contact.getEmail());
                }
            }
        }
        return null;
    }

    @Override
    public boolean isArcDevice() {
        return IrisUtils.isArcDevice();
    }

    @Override
    public boolean isCallAvailable() {
        return CallCapabilityManager.getInstance().isCallAvailable(context);
    }

    /**
     * Reports every participant of the room to the presence listener and marks the local user as
     * owner. Nothing is sent while no listener is set.
     */
    public void updateParticipants(String roomId) {
        ConversationEntry entry = getConversation(roomId);
        if (entry != null) {
            for (Contact contact : entry.getConversation().getContactList()) {
                MUCParticipant mucParticipant = toParticipant(contact);
                if (contact.getContactId().equals(getLocalUserId())) {
                    mucParticipant.setAffiliation("owner");
                }

                if (presenceListener != null) {
                    presenceListener.onParticipantChanged(roomId, mucParticipant);
                }
            }
        }
    }

    /**
     * Uploads the user's cached avatar, keyed by the user's JID. Nothing happens when the cache
     * has none.
     */
    @Override
    public void loadSelfAvatar() {
        BitmapDrawable avatar = AvatarCache.getInstance(context).getAvatar(HttpManager.getInstance().getUserJid());
        if (avatar != null) {
            setSelfAvatar(avatar.getBitmap());
        }
    }

    /**
     * Merges the map into the controller's contacts. When nothing changed and the client is not
     * ready yet, a sign-in from the stored profile starts without a callback. The method is
     * synchronized, so merges and their sign-in checks run one at a time.
     */
    public synchronized boolean mergeContactMap(HashMap<String, String> contactMap, String tag) {
        boolean update = chatService.mergeContactMap(contactMap, tag);

        if (!update && !chatService.isClientReady()) {
            loginWithStoredProfile(null);
        }

        return update;
    }

    /**
     * When z is true, draws an avatar decorated with presence: chat presence when it is active,
     * else the app presence cached for the contact's nickname or computed for the contact. A
     * bitmap is wrapped as it is; without one, initials from str are drawn on the branded avatar
     * color. When z is false, a circular bitmap or a name-based avatar is shown, without presence.
     */
    @Override
    public void setAvatar(ImageView imageView, String str, Bitmap bitmap, String str2, String str3, boolean z) {
        Contact2 contact2 = findContact(str2, str3);
        int style = AvatarDrawableGenerator.Companion.getStyleDefault();

        ScfTextAvatarDrawable avatarDrawable;
        String fullInitials;
        PresenceBean bean = null;

        if (z) {
            if (IrisUtils.isScfPresenceActive()) {
                bean = getPresenceBean(str2);
            } else if (contact2 != null) {
                bean = PresenceManager2.getInstance().getCachedPresence(contact2.getNickname());
                if (bean == null) {
                    bean = PresenceManager2.getInstance().getPresenceForContact(contact2, null);
                }
            }

            if (bitmap != null) {
                ScfTextAvatarDrawable.Builder builder = ScfTextAvatarDrawable.bitmapBuilder(new BitmapDrawable(context.getResources(), bitmap));
                builder.setPresence(bean);
                builder.setStyle(style);
                avatarDrawable = builder.build();
            } else {
                fullInitials = IrisUtils.getFullInitials(str, null);
                ScfTextAvatarDrawable.Builder builder = ScfTextAvatarDrawable.textBuilder(context.getResources()
                        .getDimensionPixelSize(com.swisscom.businesstelephony.android.R.dimen.RestrictiveLabelStyle));
                builder.setPresence(bean);
                builder.setStyle(style);
                avatarDrawable = builder.buildText(fullInitials, DynamicBrandingUtil.getBrandedColor(IrisUtils.getAppContext(),
                        com.swisscom.businesstelephony.android.R.color.AvatarBackground));
            }

            imageView.setImageDrawable(avatarDrawable);
        } else {
            if (bitmap != null) {
                imageView.setImageBitmap(IrisUtils.toCircleBitmap(bitmap));
            } else {
                imageLoader.loadAvatarFromNames(null, imageView, str, null, style, null);
            }
        }
    }

    public boolean isOneToOne(String str) {
        return chatService.isOneToOne(str);
    }

    /**
     * Checks the cache first. On a miss the participant avatar is fetched and cached when it is
     * not null, so a null result is fetched again on the next call.
     */
    @Override
    public Bitmap getConversationAvatar(String contactId) {
        BitmapDrawable avatar = AvatarCache.getInstance(context).getAvatar(contactId);
        if (avatar == null) {
            Bitmap bitmap = chatService.getParticipantAvatar(contactId);

            if (bitmap != null) {
                AvatarCache.getInstance(context).put(contactId, new BitmapDrawable(context.getResources(), bitmap), null, null, null);
            }
            return bitmap;
        }

        return avatar.getBitmap();
    }

    /**
     * Caches every non-null avatar under its contact id and fires the pending avatar callback
     * once.
     */
    @Override
    public void onAvatarLoaded(String contactId, Bitmap avatar) {
        if (avatar != null) {
            AvatarCache.getInstance(context).put(contactId, new BitmapDrawable(context.getResources(), avatar), null, null, null);
            if (avatarCallback != null) {
                avatarCallback.onAvatarLoaded();
                avatarCallback = null;
            }
        }
    }

    /**
     * Returns the roster-built name, or null when findContact misses; the second argument is then
     * queued for lookup. Callers in this class fall back to the chat display name.
     */
    @Override
    public String getDisplayName(String str, String str2) {
        Contact2 contact2 = findContact(str, str2);
        if (contact2 != null) {
            return IrisUtils.buildEntityName(contact2, true);
        }
        return null;
    }

    /**
     * Settings 2 and 3 count as muted. Under isSuppressed, setting 2 still lets mentions through,
     * while setting 3 holds mentions too.
     */
    public boolean isMuted(String contactId) {
        int role = chatService.getNotificationSetting(contactId);
        return role == 3 || role == 2;
    }

    /**
     * The flags stay at their defaults when the contact is unknown. For a known contact, chat is
     * available and VoIP follows the calling module. The room flags come from the chat room for
     * the contact's nickname and domain: inactive or active when a room id exists, and whether the
     * room status is 1.
     */
    @Override
    public StatusFlags getContactStatus(String contactId, String domain) {
        StatusFlags statusFlags = new StatusFlags();
        Contact2 contact = findContact(contactId, domain);

        if (contact != null) {
            statusFlags.setHasContact(true);
            statusFlags.setVoipAvailable(CallingModuleManager.getInstance().isVoipEnabled());
            statusFlags.setChatAvailable(true);

            String roomId = RoomManager.getInstance().getChatRoomId(contact.getNickname(), contact.getDomain());
            statusFlags.setHasInactiveRoom(!TextUtils.isEmpty(roomId) && !MUCManager.getInstance().isRoomActive(roomId));
            statusFlags.setHasActiveRoom(!TextUtils.isEmpty(roomId) && MUCManager.getInstance().isRoomActive(roomId));
            statusFlags.setRoomStatusActive(RoomManager.getInstance().getRoomStatusFor(contact.getNickname()) == 1);
        }
        return statusFlags;
    }

    public boolean isSynced() {
        return chatService.isClientReady();
    }

    /**
     * Hits are converted by toMessageBeans, and they are dropped when no listener is set.
     */
    @Override
    public void onSearchResults(String str, SearchResult[] searchResultArr) {
        if (conversationListener != null) {
            conversationListener.onSearchResults(str, toMessageBeans(searchResultArr));
        }
    }

    @Override
    public void onUnreadChanged() {
        if (unreadListener != null) {
            unreadListener.onUnreadChanged();
        }
    }

    /**
     * True when the user's own presence state is 4, the state getPresenceBean also shows as do not
     * disturb.
     */
    public boolean isDoNotDisturb() {
        Presence presence = chatService.getPresence(chatService.getSelfId());
        return presence != null && presence.getPresenceState() == 4;
    }

    @Override
    public Bitmap getContactAvatar(String conversationId) {
        BitmapDrawable avatar = AvatarCache.getInstance(context).getAvatar(conversationId);
        if (avatar == null) {
            Bitmap bitmap = chatService.getImageBitmap(conversationId);
            if (bitmap != null) {
                AvatarCache.getInstance(context).put(conversationId, new BitmapDrawable(context.getResources(), bitmap), null, null, null);
            }
            return bitmap;
        }
        return avatar.getBitmap();
    }

    @Override
    public String getPushToken() {
        // Returns the stored push token, or null if none was saved.
        return PreferenceUtil.getString("KEY_GCM_TOKEN", null);
    }

    /**
     * Starts the home screen with the logout action. FLAG_ACTIVITY_NEW_TASK is needed because
     * context is the application context, not an activity.
     */
    @Override
    public void onReAuthRequired() {
        Logger2.info("ScfModuleManager", " onReAuthRequired");

        Intent intent = new Intent(context, HomeScreenActivity.class);
        intent.setAction("action_logout");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    @Override
    public boolean hasNetwork() {
        return CallCapabilityManager.isNetworkAvailable(context);
    }

    /**
     * Syncing lasts until the controller reports the signed-in state (7).
     */
    @Override
    public boolean isSyncing() {
        return chatService.getNetworkStatus() != 7;
    }

    /**
     * State 7 (signed in) means the conversations are loaded.
     */
    @Override
    public void onNetworkChanged(int status) {
        if (status == 7) {
            onConversationsLoaded();
        }
    }

    @Override
    public void onRefresh() {
        onConversationUpdated();
    }

    /**
     * Names in titles and previews come from contacts, so the list is rebuilt.
     */
    @Override
    public void onContactsUpdated() {
        onConversationUpdated();
    }

    /**
     * Avatars of chat contacts can be fetched once the chat client is ready.
     */
    public boolean isAvatarEnabled() {
        return chatService.isClientReady();
    }

    /**
     * Searches conversations and messages for text; results arrive through onSearchResults.
     */
    public void search(String text) {
        chatService.startDelayedSearch(text);
    }

    public void refreshConversation(String str) {
        chatService.refreshConversation(context, str);
    }

    public void onPresenceChanged(PresenceManager.PresenceNotification presenceNotification) {
        chatService.onPresenceChanged(presenceNotification);
    }

    /**
     * Adds each contact to the group given by str, with one controller call per contact. Each
     * successful add is reported through onPresenceUpdate.
     */
    public void subscribeContacts(String str, ArrayList<String> arrayList) {
        for (String contact : arrayList) {
            chatService.addParticipant(str, contact, (success, resultCode, errorMessage) -> onPresenceUpdate(contact, str, success, resultCode, errorMessage));
        }
    }

    /**
     * Signs in with the stored account, or with the CI email from the PROFILE_DATA JSON when no
     * account is stored. With a callback, a missing email gives onMissingCredentials and a parse
     * failure gives onFailure. Without a callback, both cases fall through to initClient with the
     * empty value, which stops at its credentials check.
     */
    public void loginWithStoredProfile(SignInCallback signInCallback) {
        String ciEmail = IrisUtils.getStoredAccount();
        if (TextUtils.isEmpty(ciEmail)) {
            try {
                UserProfileData userProfileData = null;

                String str = PreferenceUtil.getString("PROFILE_DATA", null);
                if (!TextUtils.isEmpty(str)) {
                    Gson gson = new Gson();
                    userProfileData = gson.fromJson(str, UserProfileData.class);
                }
                if (userProfileData != null && userProfileData.getCiEmail() != null) {
                    ciEmail = userProfileData.getCiEmail();
                } else if (signInCallback != null) {
                    IrisUtils.setScfEnabled(false);
                    signInCallback.onMissingCredentials();
                    return;
                }

            } catch (Exception e) {
                if (signInCallback != null) {
                    signInCallback.onFailure();
                    return;
                }
            }
        }

        initClient(signInCallback, ciEmail);
    }

    /**
     * Theme handed to the controller at init. Each color role returns the branded color for a
     * fixed app color resource. Edit texts and buttons get the app's tinting, and the default
     * drawable is a tinted dial-pad icon.
     */
    public static class ScfUiStyle extends ThemeColors2 {

        @Override
        public void styleEditText(EditText editText) {
            ViewBranding.tintEditText(editText);
        }

        @Override
        public void styleButton(Button button) {
            ViewBranding.tintOutlinedButton(button.getContext(), button);
        }

        @Override
        public Drawable getDefaultDrawable() {
            return IrisUtils.getTintedDrawable(com.swisscom.businesstelephony.android.R.drawable.dialpad_call,
                    com.swisscom.businesstelephony.android.R.color.ContentBackground);
        }

        @Override
        public int getPrimaryColor(Context context) {
            return DynamicBrandingUtil.getBrandedColor(context, com.swisscom.businesstelephony.android.R.color.ChatBackground);
        }

        @Override
        public int getSecondaryColor(Context context) {
            return DynamicBrandingUtil.getBrandedColor(context, com.swisscom.businesstelephony.android.R.color.ContentBackground);
        }

        @Override
        public int getTertiaryColor(Context context) {
            return DynamicBrandingUtil.getBrandedColor(context, com.swisscom.businesstelephony.android.R.color.DimmedText);
        }

        @Override
        public int getHighlightColor(Context context) {
            return DynamicBrandingUtil.getBrandedColor(context, com.swisscom.businesstelephony.android.R.color.SymbolicOrange);
        }

        @Override
        public int getBackgroundColor(Context context) {
            return DynamicBrandingUtil.getBrandedColor(context, com.swisscom.businesstelephony.android.R.color.IncomingChatBalloonBackground);
        }

        @Override
        public int getSelectedColor(Context context) {
            return DynamicBrandingUtil.getBrandedColor(context, com.swisscom.businesstelephony.android.R.color.OutgoingChatBalloonBackground);
        }

        @Override
        public int getBorderColor(Context context) {
            return DynamicBrandingUtil.getBrandedColor(context, com.swisscom.businesstelephony.android.R.color.PrimaryBackground);
        }

        @Override
        public int getBaseColor(Context context) {
            return DynamicBrandingUtil.getBrandedColor(context, com.swisscom.businesstelephony.android.R.color.PrimaryButton);
        }

        @Override
        public int getErrorColor(Context context) {
            return DynamicBrandingUtil.getBrandedColor(context, com.swisscom.businesstelephony.android.R.color.PrimaryContentText);
        }

        @Override
        public int getHintColor(Context context) {
            return DynamicBrandingUtil.getBrandedColor(context, com.swisscom.businesstelephony.android.R.color.PrimaryText);
        }

        @Override
        public int getDividerColor(Context context) {
            return DynamicBrandingUtil.getBrandedColor(context, com.swisscom.businesstelephony.android.R.color.SecondaryContentText);
        }

        @Override
        public int getShadowColor(Context context) {
            return DynamicBrandingUtil.getBrandedColor(context, com.swisscom.businesstelephony.android.R.color.Separators);
        }

        @Override
        public int getLinkColor(Context context) {
            return DynamicBrandingUtil.getBrandedColor(context, com.swisscom.businesstelephony.android.R.color.TertiaryContentText);
        }
    }


}
