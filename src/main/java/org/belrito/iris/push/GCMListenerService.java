/*
 * Handles incoming Firebase push messages: each message is queued on a single-thread executor and
 * processed in arrival order by processMessage. The call and SCF modules get the first chance to
 * consume a message; after that, the type field selects the work. NewText pushes lead to a system
 * notification, built by showNotificationIfNeeded and showNotification, either at once from local
 * counts or after fetching changed messages from the server. Other types trigger syncs, read-state
 * updates or a failure notice, but only while a user session is active. Chat notifications share
 * id 5001 and are tagged by thread, so each thread holds one notification that later pushes
 * replace or cancel.
 */
package org.belrito.iris.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.logging.Logger2;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.swisscom.businesstelephony.android.R;

import app.call.callbacks.CallingModuleManager;
import app.chat.listener.ScfModuleManager;
import app.actions.ContactsManager;
import app.actions.MUCManager;
import app.actions.PermissionManager;
import app.actions.SystemNotificationManager;
import app.actions.XsiSessionManager;
import app.http.HttpManager;

import app.analytics.Analytics;
import app.emoji.EmojiText;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.SyncNotification;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.service.NotificationReplyService;
import org.belrito.iris.util.DynamicBrandingUtil;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

public class GCMListenerService extends FirebaseMessagingService {

    /**
     * Created lazily by initExecutor and shut down in onDestroy; because it has one thread,
     * processMessage calls run one at a time, in the order the messages arrived.
     */
    protected ExecutorService executor;

    private static final String TAG = "GCMListenerService";

    /**
     * Tries a stored avatar for the user first, then a square initials tile. Any exception is
     * logged and yields null, which only leaves the notification without a large icon.
     */
    private Bitmap loadAvatar(String userName, String displayName) {

        Bitmap avatarBitmap;
        try {
            avatarBitmap = IrisUtils.loadAvatarBitmap(userName);

            if (avatarBitmap == null) {
                avatarBitmap = createInitialsAvatar(userName, displayName);
            }
            return avatarBitmap;
        } catch (Exception e) {
            Logger2.error(TAG, e.getMessage(), e);
            return null;
        }
    }


    /**
     * Builds and posts the notification for one chat push. notificationCount becomes the
     * notification's number, and a count of 0 first cancels the thread's existing notification.
     * notificationUnreadCount of -1 comes from the server-fetch path, and only in that case is
     * msgId put on the launch intent. Also writes display-letters into extras, the same Bundle the
     * caller later passes to the heads-up service.
     */
    private void showNotification(Bundle extras, boolean isSilent, int notificationCount,
                                  int notificationUnreadCount) {

        final String sender = extras.getString("sender");
        Intent intent;

        // One-to-one pushes fall back to the sender. This value is the tag used with id 5001 for
        // both cancel and notify.
        String threadId = extras.getString("threadId", sender);
        NotificationManager notificationManager = ((IrisApp) getApplication())
                .getNotificationManager();
        if (notificationCount == 0 && threadId != null) {
            notificationManager.cancel(threadId, 5001);
        }

        intent = new Intent(this,HomeScreenActivity.class);
        if (notificationUnreadCount == -1) {
            String messageId = extras.getString("msgId");
            if (!TextUtils.isEmpty(messageId)){
                intent.putExtra("msgId", messageId);
            }
        }
        if(threadId!=null){
            intent.putExtra("threadId", threadId);
        }


        String launchType = extras.getString("msg-type");
        String messagetype = extras.getString("customType");

        if (launchType != null) {
            intent.putExtra("launch-type", launchType);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A random request code keeps each PendingIntent distinct. With a fixed code,
        // FLAG_UPDATE_CURRENT would overwrite the extras of an older notification's equal intent
        // with the newest ones.
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                new SecureRandom().nextInt(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String messageBody = extras.getString("body");

        // Only the body field is HTML-unescaped; the content fallback is used as received.
        if (TextUtils.isEmpty(messageBody)) {
            messageBody = extras.getString("content");
        } else {
            messageBody = IrisUtils.unescapeHtml(messageBody);
        }

        boolean isJellyBean;
        // True from API 21 on, which enables the brand colour, the white small icon and the
        // message category below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isJellyBean = true;
        } else {
            isJellyBean = false;
        }

        String channelId = isSilent ?
              "CHAT_NOTIFICATIONS_SILENT" :  "CHAT_NOTIFICATIONS_SOUND";

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this,channelId);

        Bitmap bitmap = null;

        Contact2 contact = ContactsManager.getInstance()
                .findContactByImpId(sender);
        String contactDisplayLetter = "";
        // A known contact gives its display name as the title. Otherwise the title is
        // display-name, then sender, then a generic new-message string. For groupchat, the room
        // resolved from the sender replaces it: the own-room string when the room equals the
        // user's JID, else the others-room format filled with the room contact's name or the
        // sender name.
        if (contact != null) {
            builder.setContentTitle(IrisUtils.getEntityDisplayName(contact));

            contactDisplayLetter = IrisUtils.getEntityContactName(contact);

        } else {
            String senderName = extras.getString("display-name", sender);
            builder.setContentTitle(TextUtils
                    .isEmpty(senderName) ? getString(R.string.notification_new_message) : senderName);

            if (TextUtils.isEmpty(senderName)) {
                senderName = sender;
            }
            contactDisplayLetter = IrisUtils.getFullInitials(senderName, null);

            if ("groupchat".equalsIgnoreCase(launchType)) {
                final String room = MUCManager.getInstance().resolveMyRoomName(sender);

                String title = "";
                if (!TextUtils.isEmpty(room)
                        && room.equalsIgnoreCase(HttpManager.getInstance().getUserJid())) {
                    title = getString(R.string.my_room);
                    contact = ContactsManager.getInstance().findContactByImpId(room);
                } else {

                    contact = ContactsManager.getInstance().findContactByImpId(room);
                    String contactName = contact != null ? IrisUtils.getEntityDisplayName(contact)
                            : senderName;
                    title = String.format(getString(R.string.others_room), contactName);
                }
                builder.setContentTitle(TextUtils.isEmpty(title) ?
                        getString(R.string.notification_new_message) : title);
                if (contact != null) {
                    contactDisplayLetter = IrisUtils.getEntityContactName(contact);
                } else {
                    contactDisplayLetter = IrisUtils.getFullInitials(title, null);
                }
            }

        }

        extras.putString("display-letters", contactDisplayLetter);


        CharSequence emojiCoded = EmojiText.render(messageBody);


        builder.setContentText(emojiCoded);

        builder.setContentIntent(contentIntent);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setLights(0xFFFFFFFF, 500, 500);


        if (isJellyBean) {
            builder.setColor(DynamicBrandingUtil.getBrandedColor(getApplicationContext(),
                    R.color.ContentBackground));
            builder.setSmallIcon(R.drawable.ic_launcher_white);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }


        // Large icon by launch type: groupalias and groupchatad get the fixed group conference
        // drawable. An SMS customType, checked only when a launch type exists, gets the tinted
        // native user icon. groupchat uses the room avatar when a room resolves; every other case,
        // including no launch type, uses the sender's avatar.
        if (!TextUtils.isEmpty(launchType)) {
            if (launchType.equalsIgnoreCase("groupalias")
                    || launchType.equalsIgnoreCase("groupchatad")) {

                AvatarDrawableGenerator adg = new AvatarDrawableGenerator(getApplicationContext());
                Drawable ob= adg.loadResourceDrawable(null,R.drawable.groupconference_12, AvatarDrawableGenerator.Companion.getStyleSquare());


                if(ob!=null){
                    bitmap=IrisUtils.drawableToSizedBitmap(getApplicationContext(),ob);
                }

            } else if (launchType.equalsIgnoreCase("groupbroadcast")
                    || launchType.equalsIgnoreCase("groupalert")) {

                bitmap = loadAvatar(sender, contactDisplayLetter);
            } else if ("SMS".equalsIgnoreCase(messagetype)) {
                Drawable drawable = ContextCompat.getDrawable(getApplicationContext(),R.drawable.native_user_icon);
                if(drawable !=null){
                    // mutate gives this drawable its own state, so the tint does not change other
                    // users of the same resource.
                    drawable = drawable.mutate();
                    IrisUtils.applyTint(drawable,R.color.PrimaryBackground);
                    bitmap = IrisUtils.drawableToSizedBitmap(getApplicationContext(),drawable);
                }
            } else if ("groupchat".equalsIgnoreCase(launchType)) {
                final String room = MUCManager.getInstance().resolveMyRoomName(sender);

                if (!TextUtils.isEmpty(room)) {
                    bitmap = loadAvatar(room, contactDisplayLetter);
                } else {

                    bitmap = loadAvatar(sender, contactDisplayLetter);
                }

            } else {
                bitmap = loadAvatar(sender, contactDisplayLetter);
            }

        } else {
            bitmap = loadAvatar(sender, contactDisplayLetter);
        }

        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
        }

        builder.setVibrate(new long[]{0, 600});

        if (isJellyBean) {
            builder.setCategory("msg");
        }

        boolean isAndroid7 = Build.VERSION.SDK_INT >= 24;
        // API 24 and up get an inline reply action, except for broadcast and alert pushes. The
        // reply goes to NotificationReplyService with the content intent's extras filled in, plus
        // msgId and sender; the typed text arrives under the KEY_REPLY remote input key.
        if (isAndroid7
                && !"groupbroadcast".equalsIgnoreCase(launchType)
                && !"groupalert".equalsIgnoreCase(launchType)) {
            String replyLabel = getString(R.string.notification_reply);
            RemoteInput remoteInput = new RemoteInput.Builder("KEY_REPLY").setLabel(replyLabel).build();

            Intent replyIntent = new Intent(this, NotificationReplyService.class);
            replyIntent.fillIn(intent, 0);
            replyIntent.putExtra("msgId", extras.getString("msgId"));
            replyIntent.putExtra("sender", sender);

            PendingIntent replyPendingIntent = PendingIntent.getService(this, new SecureRandom().nextInt(), replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Create the reply action and add the remote input
            NotificationCompat.Action action =
                    new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_share, replyLabel, replyPendingIntent)
                            .addRemoteInput(remoteInput)
                            .build();

            builder.addAction(action);
        }

        final Notification notification = builder.build();
        notification.number = notificationCount;


        // Sound only matters for audible pushes, which are always of type NewText. Example: type
        // NewText looks up a raw resource named newtext. If the package has one, its
        // android.resource URI becomes the sound; otherwise getIdentifier returns 0 and the
        // default sound flag is set instead.
        if (!isSilent) {
            String type = extras.getString("type");
            // a raw resource named after the push type overrides the default sound
            String soundUri = (type == null) ? null : type.toLowerCase();
            if (soundUri != null) {
                String packageName = getApplicationContext()
                        .getPackageName();
                int resId = getResources().getIdentifier(soundUri, "raw",
                        packageName);
                if (resId != 0) {
                    soundUri = "android.resource://" + packageName + "/"
                            + resId;
                    notification.sound = Uri.parse(soundUri);
                } else {
                    soundUri = null;
                }
            }
            if (soundUri == null) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }

        notification.flags |= Notification.FLAG_AUTO_CANCEL;


        // Same tag and id as the cancel above, so a new push for the thread replaces that thread's
        // earlier notification.
        notificationManager.notify(threadId, 5001, notification);

    }

    /**
     * Starts app initialisation on the io scheduler and only logs the outcome. processMessage does
     * not wait for it, so the message is handled while initialisation may still be running.
     */
    private void initializeInBackground() {
        Logger2.debug(TAG, "doInitializationInBackground");
        ((IrisApp) getApplicationContext()).getAppInitializer().initialize()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(value -> Logger2.debug(TAG, "Initialization done"),
                        e -> {
                            Logger2.debug(TAG, "Initialization error");
                            Logger2.error(TAG, e.getMessage(),
                                    e);
                        }
                );
    }


    /**
     * Each data entry becomes a string extra; an empty map gives an empty Bundle.
     */
    private Bundle toBundle(Map<String, String> data) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    /**
     * With no display name, initials are built from the trimmed user name; when both are empty
     * there is no avatar and null is returned. A null drawable from the generator also yields
     * null.
     */
    private Bitmap createInitialsAvatar(String userName, String displayName) {

        if (TextUtils.isEmpty(displayName)) {
            if (TextUtils.isEmpty(userName)) {
                return null;
            }
            userName = userName.trim();
            displayName = IrisUtils.getFullInitials(userName, null);
        }

        AvatarDrawableGenerator adg = new AvatarDrawableGenerator(getApplicationContext());
        Drawable letterDrawable = adg.createLetterDrawable(displayName, AvatarDrawableGenerator.Companion.getStyleSquare());

        return letterDrawable != null
                ? IrisUtils.drawableToSizedBitmap(getApplicationContext(), letterDrawable) : null;
    }



    // replaces the given group of every match with the replacement
    private String replaceGroup(String source, String regex, int groupToReplace,
                                String replacement) {
        Matcher m = Pattern.compile(regex).matcher(source);
        StringBuffer result = new StringBuffer();
        int lastEnd = 0;
        // Copies the text between matches and swaps only the chosen group. Example: source "a1b2",
        // regex "(\\d)", group 1, replacement "#". The first match copies "a", appends "#" and
        // sets lastEnd=2; the second copies "b", appends "#" and sets lastEnd=4. The empty tail
        // then gives "a#b#".
        while (m.find()) {
            result.append(source.substring(lastEnd, m.start(groupToReplace)));
            lastEnd = m.end(groupToReplace);
            result.append(replacement);
        }
        return result.append(source.substring(lastEnd)).toString();
    }


    // hides the value of every content= field before logging
    private String maskContent(String response) {
        // Example: "content=hello, type=x" becomes "content=h...o, type=x". Group 3 keeps the
        // first character and group 5 keeps the last character and the comma or closing brace.
        String maskRegex ="(?i)(\\s*content\\s*)(\\s*=\\s*)(\\s*.)(.*?)(.[,}])";
        // Group 4 is the lazy middle of the value, the only part that is replaced.
        int maskgrp = 4;
        String maskStr = "...";
        response = replaceGroup(response, maskRegex, maskgrp, maskStr);
        return response;
    }

    /**
     * Runs on the executor thread. Order matters: logged-out check, optional background init, then
     * hand-off to the call module and the SCF module, either of which can consume the message. An
     * exception there is logged and processing goes on. Badge bookkeeping and dispatch on the type
     * field come last.
     */
    private void processMessage(RemoteMessage message){
        Logger2.debug(TAG, "processMessageReceived");
        Bundle data = toBundle(message.getData());
        String password = PreferenceUtil.getPassword();
        // A missing stored password is treated as logged out, so nothing in the push is processed.
        if (TextUtils.isEmpty(password)) {
            Logger2.debug(TAG, "user logged out in offline mode");
            return;
        }
        try {

            if(!CallingModuleManager.getInstance().hasConfig()){
                initializeInBackground();
            }

            // A mutable HashMap copy of the data for the call and SCF handlers below.
            HashMap<String,String> newData = new HashMap<>(message.getData());

            if(CallController.getInstance().onNewPushNotification(newData)){
                Logger2.debug(TAG,"Call Related PN received and processed by CallPushNotificationsManager");
                return;
            }

            if(IrisUtils.isScfEnabled() && ScfModuleManager.getInstance().mergeContactMap(newData,message.getMessageId())) {
                Logger2.debug(TAG,"SCF Related PN received and processed by ScfModuleManager");
                return;
            }
        }catch (Exception e){
            Logger2.error(TAG, e.getMessage(), e);
        }

        // The bundle text is built only for logging, with content values masked.
        String from = message.getFrom();
        String bundle = null;
        if (data != null) {
            bundle = data.toString();
            if (!TextUtils.isEmpty(bundle)) {
                bundle = maskContent(bundle);
            }
        }

        // badge carries the total unread count; it is parsed with 0 as the fallback, and the
        // preference is written only when the field is present.
        String prevUnreadCount = data.getString("badge", null);
        Logger2.debug(TAG,"onMessageReceived updated badge count received " + prevUnreadCount);
        int badgeCount = IrisUtils.parseIntOrDefault(prevUnreadCount,0);
        if(prevUnreadCount!=null) {
            PreferenceUtil.putUserInt("notification_unread_count", badgeCount);
        }


        Logger2.info(TAG, "Received Push message from:" + from + "\t Bundle" + bundle);
        String notificationType = data.getString("type");
        if (notificationType==null) {
            Logger2.debug(TAG, "Received Push message without type. Ignoring");
            return;
        }

        // MUC events are consumed here and go no further.
        if(MUCManager.getInstance().handleMucEvent(notificationType,data)){
            return;
        }

        Logger2.debug(TAG, "Received Push message. Data : " + bundle);
        final IrisApp app = (IrisApp) getApplication();
        final HttpManager httpManager = HttpManager.getInstance();
        final String silentAlert = data.getString("silent-alert");
        // A push is audible only when its type is NewText and silent-alert is not exactly "true".
        // Examples: NewText with no silent-alert is audible. NewText with "TRUE" is audible too,
        // because the comparison is case-sensitive. MsgRead is always silent.
        boolean isSilent = !("NewText".equalsIgnoreCase(notificationType)
                && (silentAlert == null || !"true".equals(silentAlert)));



        Analytics.getInstance().getTracker().trackPushReceived(notificationType, isSilent);
        if ("NewText".equalsIgnoreCase(notificationType)) {
            // In the foreground the raw data is also broadcast locally, in addition to the
            // notification handling below.
            if (((IrisApp) getApplication()).isInForeground()) {
                broadcastMessage(data);
            }

            final long lastSyncTime = PreferenceUtil.getLastMhSyncTime();
            // The thread id, or the sender for one-to-one pushes, keys the per-owner unread
            // preference, the stored unread count and the open-chat check.
            final String owner = data.getString("threadId",
                    data.getString("sender"));
            // Whether the server fetch succeeds or fails, the notification is shown with -1, so
            // its launch intent carries msgId. Then -1 is stored as this owner's notification
            // unread count.
            final Callback<MessageResponse> callback = new Callback<MessageResponse>() {
                @Override
                public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                    showNotificationIfNeeded(isSilent, data, owner, -1, badgeCount);
                    PreferenceUtil.putUserInt("notification_unread_count_"
                            + owner, -1);
                }

                @Override
                public void onFailure(Call<MessageResponse> call, Throwable t) {
                    showNotificationIfNeeded(isSilent, data, owner, -1, badgeCount);
                    PreferenceUtil.putUserInt("notification_unread_count_"
                            + owner, -1);
                }
            };

            final long temp = System.currentTimeMillis();
            long diff = temp - lastSyncTime;
            String userId = XsiSessionManager.getInstance().getUserId();
            DatabaseManager dbManager = ((IrisApp) getApplication())
                    .getDatabaseManager();

            // With no database manager, nothing is shown for this push beyond the log line.
            if (dbManager == null) {
                Logger2.debug(TAG, "DatabaseManager is NULL and Logged in UserName : " + userId);
            }

            if (dbManager != null) {
                Logger2.debug(TAG, "DatabaseManager is NOT NULL and Logged in UserName : " + userId);
                final int storedUnreadCount = dbManager.getUnreadMessageCount(owner);
                // Posts at once when HTTP is unavailable or not ready, or when the last message
                // sync is at most a minute old and the owner already has stored unread messages.
                // Otherwise it fetches first. Example: last sync 30 s ago with 2 stored unread
                // posts now; last sync 90 s ago, or 30 s ago with 0 stored unread, fetches changes
                // since lastSyncTime.
                if (httpManager == null || !httpManager.isServiceReady()
                        || (diff <= TimeUnit.MINUTES.toMillis(1) && storedUnreadCount != 0)) {
                    int notificationUnreadCount = PreferenceUtil
                            .getUserInt(
                                    "notification_unread_count_"
                                            + owner,
                                    0);
                    Logger2.debug(TAG, "Reading notificationUnreadCount from databaseManager" + notificationUnreadCount);
                    // A -1 left by the fetch path means no local count is known, so it is shown as
                    // 0. Left as -1, it would make showNotification put msgId on the intent.
                    if (notificationUnreadCount == -1) {
                        notificationUnreadCount = 0;
                    }
                    PreferenceUtil.setGlobalBoolean(
                            "FORCE_MH", true);
                    showNotificationIfNeeded(isSilent, data, owner,
                            notificationUnreadCount, badgeCount);

                } else {
                    httpManager.getChangedMessages(lastSyncTime, callback);
                }
            }

        } else if (app.isUserSessionActive()) {
            if ("vCard".equalsIgnoreCase(notificationType)) {
                if (httpManager != null) {
                    httpManager.refreshOwnVCardNow();
                }

            }

            else if ("ContactStore".equalsIgnoreCase(notificationType)) {
                Logger2.debug(TAG, "SyncIssue::getContactStorage in the GCM Listener");
                if (httpManager != null) {
                    long contactsLastSyncTime = PreferenceUtil
                            .getLastContactSyncTime();
                    httpManager.syncContactStorage(contactsLastSyncTime);

                }
            } else if ("SelfPresence".equalsIgnoreCase(notificationType)) {
                if (httpManager != null) {
                    httpManager.getUserPresence(null);
                }
            } else if ("MsgRead".equalsIgnoreCase(notificationType)) {
                final long lastSync = PreferenceUtil.getLastMhSyncTime();
                final long currentTime = System.currentTimeMillis();
                long diff = currentTime - lastSync;
                // A sync older than a minute refreshes messages from the server; a more recent one
                // only marks the given message in the local database.
                if (diff > TimeUnit.MINUTES.toMillis(1)) {
                    if (httpManager != null) {

                        httpManager.getChangedMessages(lastSync, new Callback<MessageResponse>() {
                            @Override
                            public void onResponse(final Call<MessageResponse> call, final Response<MessageResponse> response) {
                                Logger2.debug(TAG, "Get all messages success");
                            }

                            @Override
                            public void onFailure(final Call<MessageResponse> call, final Throwable t) {
                                Logger2.debug(TAG, "Get all message failed :" + t.getMessage());
                            }
                        });
                    }
                } else {
                    String messageId = data.getString("msgId");
                    ((IrisApp) getApplication()).getDatabaseManager().updateMessageStatusById(messageId);
                }
                // After either branch, the app's unread count becomes the pushed badge value and
                // the heads-up badge is refreshed. The read message's notification is then
                // cancelled by its window id tag with the shared id 5001.
                refreshBadge(badgeCount);
                String messageId = data.getString("msgId");
                if (!TextUtils.isEmpty(messageId)) {
                    Message message1 = ((IrisApp) getApplication()).getDatabaseManager().getMessageById(messageId);
                    if (message1 != null && !TextUtils.isEmpty(message1.getWindowId())) {
                        Logger2.debug(TAG, "Remove notification :" + message1.getWindowId());
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(message1.getWindowId(), 5001);
                    }
                }

            } else if ("MucInvite".equalsIgnoreCase(notificationType)) {

            } else if ("VmUpdate".equalsIgnoreCase(notificationType)) {

            }else if ("PersonalAssistantFailure".equalsIgnoreCase(notificationType)) {

                Logger2.debug(TAG, "Personal Assistant Failure");

                String failureMessage = data.getString("message");
                // Queued as an in-app system notification carrying the pushed failure text and the
                // time it was received.
                SyncNotification syncNotification = new SyncNotification(1020, failureMessage, System.currentTimeMillis());
                SystemNotificationManager.getInstance().addNotification(syncNotification);
            }
        }
    }


    /**
     * Sends the push Bundle, under the message extra, to in-process receivers registered for the
     * push event name.
     */
    private void broadcastMessage(Bundle data) {
        Intent intent = new Intent(getString(R.string.gcm_broadcast_event_name));
        intent.putExtra("message", data);
        LocalBroadcastManager.getInstance(GCMListenerService.this).sendBroadcast(intent);
    }

    /**
     * Called at the start of every onMessageReceived, so the executor exists before any message is
     * queued.
     */
    protected void initExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    @Override
    public void onDestroy() {
        // shutdown refuses new tasks but lets messages already queued finish.
        if (executor != null) {
            executor.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Skips notifying when the app is in the foreground, its activity is alive and the owner's
     * chat is open. Otherwise it records totalUnreadCount on the app and sets the global alert
     * flag from isSilent. It then lets the app update the per-owner count, posts the notification
     * and, with heads-up enabled, starts the overlay service.
     */
    void showNotificationIfNeeded(final boolean isSilent, final Bundle data,
                                  final String owner, final int notificationUnreadCount, final int totalUnreadCount) {

        if (((IrisApp) getApplication()).isInForeground()) {
            if (!CallingModuleManager.getInstance().isActivityGone()) {

                HomeScreenActivity mainActivity = (HomeScreenActivity) CallingModuleManager.getInstance().getActivity();

                if (mainActivity.isChatOpen(owner)) {
                    return;
                }
            }
        }
        ((IrisApp) getApplication()).setUnreadCount(totalUnreadCount);
        int notificationCount;
        IrisUtils.notificationAlertEnabled = !isSilent;

        notificationCount = ((IrisApp) getApplication()).updateNotificationCount(owner,
                notificationUnreadCount, 5001);

        showNotification(data, isSilent, notificationCount,
                notificationUnreadCount);
        boolean headsUp = PreferenceUtil.getGlobalFlag("IS_HEADSUP",
                false);
        if (headsUp) {
            data.putInt("unreadcount", notificationCount);
            // On the local-count path, anything but -1, msgId is dropped from the heads-up data,
            // matching the launch intent built in showNotification.
            if (notificationUnreadCount != -1) {
                data.remove("msgId");
            }
            startHeadsUp(data);
        }
    }

    /**
     * Starts the overlay service with the push data only when overlay drawing is permitted and the
     * heads-up flag is set; a failure to start the service is ignored.
     */
    public void startHeadsUp(Bundle data) {
        if (!PermissionManager.canDrawOverlays(getApplicationContext())) {
            return;
        }
        boolean isHeaded = PreferenceUtil.getGlobalFlag("IS_HEADSUP",
                false);
        if (isHeaded) {
            try {
                Intent i = new Intent(this, IMHeadService.class);
                i.putExtras(data);


                startService(i);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        initExecutor();
        Logger2.debug(TAG, "onMessageReceived");
        // Moves the work to the single executor, so pushes are processed in order, one at a time.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Logger2.debug(TAG, "Run inside executor");
                processMessage(message);
            }
        });
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Each new token is passed to a new PushRegistrationThread, started right away.
        new PushRegistrationThread(token)
                .start();
    }

    /**
     * Asks the overlay service to update its unread count, with empty extras. This happens only
     * when overlays are allowed, heads-up is on and the app is in the background.
     */
    public void updateHeadsUpBadge() {
        if (!PermissionManager.canDrawOverlays(getApplicationContext())) {
            return;
        }
        boolean isHeaded = PreferenceUtil.getGlobalFlag("IS_HEADSUP",
                false);
        if (isHeaded) {
            try {
                if (!((IrisApp) getApplication()).isInForeground()) {
                    Intent i = new Intent(this, IMHeadService.class);
                    i.setAction(getString(R.string.imhead_update_unreadcount));
                    i.putExtras(new Bundle());
                    startService(i);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Used by the MsgRead path: sets the app's unread count, then updates the heads-up badge.
     */
    void refreshBadge(int unreadCount) {
        ((IrisApp) getApplication()).setUnreadCount(unreadCount);
        updateHeadsUpBadge();

    }

}
