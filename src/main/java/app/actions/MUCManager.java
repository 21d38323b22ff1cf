/*
 * Keeps the client's multi-user chat room state and turns server queue data, push events and
 * notification taps into room actions. A lazily created singleton holds several pieces of state:
 * the active room list, stored as JSON in user preferences; a cached room configuration;
 * participants per room; and a list of pending join and leave markers. Observers registered
 * through ContentObservable receive change URIs when these update. Push events enter through
 * handleMucEvent, which usually cancels the five-second queue timer and refetches the queue;
 * handleQueueResponse then saves infos to the database, refreshes the active room list and sends
 * local broadcasts. Join, leave, accept and reject calls go through HttpManager with Retrofit
 * callbacks and are wrapped in RxJava Observables, and a request that waits on a push arms the
 * timer so the queue is fetched anyway.
 */
package app.actions;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObservable;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.model.MUCBaseInfo;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.request.AuthoriseMUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.MUCGuestRequest;
import com.belrito.android.umslibrary.request.MUCJoinRoomRequest;
import com.belrito.android.umslibrary.response.MUCParticipantList;
import com.belrito.android.umslibrary.response.MUCQueueResponse;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.umslibrary.response.MUCRoomListResponse;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.swisscom.businesstelephony.android.R;

import app.chat.listener.ScfModuleManager;
import app.emoji.EmojiText;
import app.http.HttpManager;

import com.belrito.core.Logger;
import app.xsi.contacts.ContactInfo;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.SyncNotification;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.util.DynamicBrandingUtil;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.ParticipantComparator;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.TimeFormat;

public class MUCManager extends ContentObservable {

    /**
     * Preference key for the room jid list as a Gson JSON array. fetchActiveRoomList writes it,
     * loadActiveRoomList reads it and leaveAllRooms removes it at logout.
     */
    private static final String KEY_ACTIVE_ROOM_LIST = "MUC_ACTIVE_ROOM_LIST";

    /**
     * Preference key for the Gson JSON of the last MUCRoomConfigResponse. saveRoomConfig writes
     * it, and getRoomConfig falls back to it when the in-memory config is null.
     */
    private static final String KEY_ROOM_CONFIG = "KEY_ROOM_CONFIG";

    /**
     * Created on the first getInstance call and cleared by reset. After a reset, the next
     * getInstance builds a new manager that reloads the stored room list.
     */
    private static MUCManager instance;

    private final Context context;
    /**
     * Filled by fetchParticipants with sorted lists keyed by room jid, and read by
     * getParticipants2 and by the kick handling to find the room owner's name. Entries are
     * replaced on each successful fetch and are never removed here.
     */
    private Hashtable<String, List<MUCParticipant>> participantsByRoom = new Hashtable<>();
    /**
     * Null until a non-empty stored value is loaded, then replaced as a whole by
     * loadActiveRoomList after each accepted fetchActiveRoomList response. The loops over it in
     * this class check for null first.
     */
    private ArrayList<String> activeRoomList;

    private static final String TAG = "MUCManager";

    /**
     * Maps the hex segment of a "-myroom-" jid to the text IrisUtils.hexToString returns for it,
     * so resolveMyRoomName decodes each segment only once.
     */
    private Hashtable<String, String> roomNameCache = new Hashtable<String, String>();

    /**
     * Weak, so the singleton does not keep an activity alive. getForegroundActivity returns null
     * once the activity has been collected or is finishing.
     */
    private WeakReference<FragmentActivity> activityRef;

    /**
     * Holds at most one pending fallback queue fetch, because scheduleQueueTimeout cancels the
     * previous timer before it creates a new one.
     */
    private Timer queueTimer;
    /**
     * Set by fetchActiveRoomList to the first room in the server list that was missing from the
     * previous list. It is reset to null at the start of every fetch.
     */
    private String newRoomJid = null;
    /**
     * In-memory room config. While it is non-null, fetchRoomConfiguration makes no network call.
     */
    private MUCRoomConfigResponse roomConfig;

    /**
     * Markers keyed by room jid and action, compared ignoring case. "MUC_JOIN_REQUEST" entries act
     * as a per-room join lock that expires after 60 seconds. "MUC_SELF_JOIN" and "MUC_SELF_LEAVE"
     * entries mark requests that wait for a queue confirmation. The list is copy-on-write, so
     * network callbacks and UI calls can add and remove entries while others iterate.
     */
    private List<PendingJoinRequest> pendingJoinRequests;

    /**
     * Picks the message and button text of showAccessConfirmDialog: REQUEST asks for access for
     * the first time, while DECLINED and TIMEOUT offer a retry.
     */
    public enum AccessRequestState {
        REQUEST,
        DECLINED,
        TIMEOUT
    }

    /**
     * Private, so only getInstance creates a manager. It loads the stored room list at once, so
     * isActiveRoom and isRoomActive can answer before the first network refresh.
     */
    private MUCManager(Context context) {
        this.context = context;
        this.pendingJoinRequests = new CopyOnWriteArrayList<PendingJoinRequest>();
        loadActiveRoomList();
    }

    /**
     * The host activity must call this for foreground-bound work. Without a live activity,
     * fetchActiveRoomList drops its response and fetchMucQueueForeground with foreground=true does
     * nothing.
     */
    public void setActivity(FragmentActivity activity) {
        this.activityRef = new WeakReference<FragmentActivity>(activity);
    }


    /**
     * Returns the stored activity only while it still exists and is not finishing. Callers use the
     * null result to skip UI work.
     */
    private FragmentActivity getForegroundActivity() {
        if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
            return activityRef.get();
        }

        return null;
    }

    /**
     * The first call builds the manager with the application context from IrisUtils, so the stored
     * context outlives any single activity.
     */
    public static MUCManager getInstance() {
        if (instance == null) {
            instance = new MUCManager(IrisUtils.getAppContext());
        }

        return instance;
    }

    /**
     * Static, so it does nothing when no manager was ever created. Otherwise it sends leave
     * requests for every stored active room and removes the stored list.
     */
    public static void onLogout() {
        if (instance != null) {
            instance.leaveAllRooms();
        }
    }


    /**
     * Asks the room owner for access. The join slot is taken first with acquire=true, which
     * replaces any existing "MUC_JOIN_REQUEST" marker and restarts its 60-second window. The slot
     * is taken when this method runs, even though the request is only sent when the returned
     * Observable is subscribed. The request carries the owner, the user's first name (or nickname
     * when the first name is empty), the last name, and the timeout string "60".
     */
    private Observable<String> requestJoinAuthorisation(String roomOwner, String roomJid) {
        Logger.i(TAG, "send request to authorise the join room " + roomOwner);
        tryAcquireJoinSlot(roomJid, true);

        String cid = PreferenceUtil.getInstance().getCid(HttpManager.getInstance().getUserJid());

        AuthoriseMUCJoinRoomRequest request = new AuthoriseMUCJoinRoomRequest();
        request.setOwner(roomOwner);
        ContactInfo currentUser = ContactsManager.getInstance().getCurrentUser();
        if (currentUser != null) {
            request.setFirstName(!TextUtils.isEmpty(currentUser.getFirstName()) ? currentUser.getFirstName() : currentUser.getNickname());
            request.setLastName(currentUser.getLastName());
        }
        request.setTimeout("60");

        // Observable.create defers the HTTP call until subscription, and each new subscription
        // sends another request.
        return Observable.create(emitter -> sendAuthoriseJoinRequest(cid, roomJid, request, emitter));
    }

    /**
     * Emits "success" and completes only when the body's status code equals "0000303", ignoring
     * case. A null body, any other code or a transport failure all end in onError with a generic
     * exception that drops the original cause.
     */
    private void sendAuthoriseJoinRequest(String cid, String roomJid, AuthoriseMUCJoinRoomRequest request, ObservableEmitter emitter) throws Exception {
        HttpManager.getInstance().authoriseJoinRoom(cid, roomJid, request, new Callback< UMSResponse >() {

            @Override
            public void onResponse(Call< UMSResponse > call, Response< UMSResponse > response) {
                if (response.body() != null) {
                    UMSResponse result = response.body();
                    if (result.getStatus() != null && "0000303".equalsIgnoreCase(result.getStatus().getCode())) {
                        Logger.i(TAG, "Muc join room access request sent");
                        emitter.onNext("success");
                        emitter.onComplete();
                        return;
                    }
                }
                // Sends a non-matching response down the failure path with a null throwable, so
                // the log line carries no exception and the emitter gets the generic error.
                onFailure(call, null);
            }

            @Override
            public void onFailure(Call< UMSResponse > call, Throwable error) {
                Logger.e(TAG, "Failed to send request to authorise the join room", error);
                emitter.onError(new Exception("error"));
            }
        });
    }


    /**
     * Keeps the in-app notification with id 1012 in step with the stored guest join invites. It
     * removes the notification when no invites are pending. It adds one only when no notification
     * under that id already has the key "1012", so repeated calls do not stack copies.
     */
    public void updateRoomBadge() {
        List< MUCInfo > joinInvites = MUCManager.getInstance().getPendingGcJoinInvites();
        // Here add first means the invite list is null or empty. Below it is reused to mean that
        // no matching notification exists yet.
        boolean add = (joinInvites == null || joinInvites.size() == 0);
        if (add) {
            SystemNotificationManager.getInstance().removeNotification(1012, true);
        }
        else {
            SyncNotification notification = SystemNotificationManager.getInstance().getNotificationById(1012);
            add = !(notification != null && !TextUtils.isEmpty(notification.getKey()) && notification.getKey().equals(Integer.toString(1012)));
            if (add) {
                notification = new SyncNotification(1012, context.getString(R.string.guest_pending_request), System.currentTimeMillis());
                notification.setKey(Integer.toString(1012));
                SystemNotificationManager.getInstance().addNotification(notification);
            }
        }
    }

    /**
     * Sends one leave per active room, counting down so that only the last room gets
     * refreshUI=true. With three rooms, length goes 2, 1, 0, giving the flags false, false, true.
     * In leaveRoom a false flag enables handling of the response (a queue wait or a list refresh),
     * and true skips it.
     */
    public void leaveAllActiveRooms() {
        if (activeRoomList != null) {
            int length = activeRoomList.size();
            for (String roomJid : activeRoomList) {
                leaveRoom(roomJid, (--length) <= 0);
            }
        }
    }

    /**
     * Logout path: fires leave requests whose callbacks only log, then removes the stored list at
     * once without waiting for any response.
     */
    private void leaveAllRooms() {
        if (activeRoomList != null) {
            Logger.i(TAG, "onLogout");
            for (String roomJid : activeRoomList) {
                leaveRoomRequest(roomJid, null);
            }

            PreferenceUtil.removeUserValue(KEY_ACTIVE_ROOM_LIST);
        }
    }

    /**
     * A null listener is replaced by one that only logs, so HttpManager always gets a callback.
     */
    private void leaveRoomRequest(String roomJid, Callback< UMSResponse > listener) {
        Logger.i(TAG, "Called leaveRoom method");
        if (listener == null) {
            listener = new Callback< UMSResponse >() {

                @Override
                public void onResponse(Call< UMSResponse > call, Response< UMSResponse > response) {
                    Logger.i(TAG, "Left the room " + roomJid);
                }

                @Override
                public void onFailure(Call< UMSResponse > call, Throwable error) {
                    Logger.e(TAG, "Unable to leave room ", error);
                }
            };
        }
        HttpManager.getInstance().leaveRoom(roomJid, listener);
    }

    /**
     * Cancels the system notification posted under this tag with id 0. This matches
     * showNotification, which posts each notification with a jid as tag and id 0.
     */
    public void cancelNotification(String tag) {
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(tag, 0);
    }

    /**
     * Fetches and handles the queue whether or not an activity is showing.
     */
    public void fetchMucQueue(final Bundle bundle) {
        fetchMucQueueForeground(bundle, false);
    }

    /**
     * With foreground=true, the fetch is skipped when no live activity is set or when the home
     * screen reports that it is in the background. The check is repeated in onResponse because the
     * app can leave the foreground while the call runs. The stored activity must be a
     * HomeScreenActivity, since it is cast to one.
     */
    public void fetchMucQueueForeground(final Bundle bundle, final boolean foreground) {
        Logger.i(TAG, "fetchMUCQueue Called " + getForegroundActivity());
        if (foreground && (getForegroundActivity() == null || ((HomeScreenActivity) getForegroundActivity()).isInBackground())) {
            return;
        }

        HttpManager.getInstance().getMucQueue(new Callback< MUCQueueResponse >() {
            @Override
            public void onResponse(Call< MUCQueueResponse > call, Response< MUCQueueResponse > response) {
                if (foreground && (getForegroundActivity() == null || ((HomeScreenActivity) getForegroundActivity()).isInBackground())) {
                    return;
                }
                MUCQueueResponse result = response.body();
                if (response.isSuccessful() && result != null) {
                    // Queue handling compares participant nicks with the profile's impId, so a
                    // missing profile is loaded first on the io scheduler, and the same result is
                    // handled once it arrives.
                    UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfile();

                    if (userProfileData != null) {
                        handleQueueResponse(bundle, result);
                    }
                    else {
                        Logger.i(TAG, "userProfileData is null fetch");

                        // Each profile emission from this stream calls onProfileLoaded, which
                        // handles the same queue result again. Errors are only logged, and in that
                        // case the queue is not handled.
                        XsiSessionManager.getInstance().observeUserProfile(true).subscribeOn(Schedulers.io()).subscribe(profile -> onProfileLoaded(bundle, result, profile), error -> Logger.e(TAG, "Error while reload avatar", error));
                    }
                }
            }

            // Stores a non-null profile in the session manager, then handles the queue even when
            // the Optional holds null.
            private void onProfileLoaded(Bundle bundle, MUCQueueResponse result, IrisUtils.Optional< UserProfileData > profile) throws Exception {
                UserProfileData userProfileData = profile.get();
                if (userProfileData != null) {
                    XsiSessionManager.getInstance().setUserProfile(userProfileData);
                }
                handleQueueResponse(bundle, result);
            }

            @Override
            public void onFailure(Call< MUCQueueResponse > call, Throwable error) {
                Logger.e(TAG, "fetchMUCQueue.onFailure", error);
            }
        });
    }

    /**
     * Loads the config for the user's own room. It returns without a call when a config is already
     * in memory, when rooms are disabled in the call configuration, when there is no current user,
     * or when RoomManager gives no room jid. A successful body is saved to memory and preferences
     * through saveRoomConfig. Failures are only logged, so the next call tries again.
     */
    public void fetchRoomConfiguration() {
        Logger.i(TAG, "[CreateRoom]  Calling fetchRoomConfiguration");

        if (roomConfig != null) {
            Logger.i(TAG, "[CreateRoom]  RoomConfiguration already fetched");
            return;
        }

        if (!CallController.getInstance().getUCConfiguration().isRoomsEnabled()) {
            Logger.i(TAG, "[CreateRoom]  fetchRoomConfiguration.roomsEnabled = false or Guest link is empty");
            return;
        }

        String cid = PreferenceUtil.getInstance().getCid(HttpManager.getInstance().getUserJid());
        ContactInfo contact = ContactsManager.getInstance().getCurrentUser();
        if (contact == null) {
            return;
        }

        String roomJid = RoomManager.getInstance().getChatRoomId(contact.getUserId(), contact.getDomain());
        if (TextUtils.isEmpty(roomJid)) {
            return;
        }

        HttpManager.getInstance().fetchRoomConfiguration(cid, roomJid, new Callback< MUCRoomConfigResponse >() {

            @Override
            public void onResponse(Call< MUCRoomConfigResponse > call, Response< MUCRoomConfigResponse > response) {
                Logger.i(TAG, "[CreateRoom]  RoomConfiguration onResponse");
                if (response.isSuccessful() && response.body() != null) {
                    Logger.i(TAG, "[CreateRoom]  RoomConfiguration isSuccessful");
                    saveRoomConfig(response.body());
                }
            }

            @Override
            public void onFailure(Call< MUCRoomConfigResponse > call, Throwable error) {
                    Logger.e(TAG, "[CreateRoom]  getActiveRoomList.onFailure", error);
            }
        });
    }

    /**
     * Overwrites both the in-memory config and its stored JSON, so getRoomConfig returns the same
     * values after a restart.
     */
    public void saveRoomConfig(MUCRoomConfigResponse roomConfig) {
        this.roomConfig = roomConfig;

        String responseString = new Gson().toJson(this.roomConfig);
        Logger.i(TAG, "[CreateRoom]  RoomConfiguration responseString " + responseString);
        PreferenceUtil.putUserString(KEY_ROOM_CONFIG, responseString);
    }

    /**
     * With no config in memory, it parses the stored JSON and returns that copy without keeping
     * it. Each such call parses again, and fetchRoomConfiguration still sees null. It returns null
     * when neither a memory copy nor a stored copy exists.
     */
    public MUCRoomConfigResponse getRoomConfig() {
        if (this.roomConfig == null) {
            String configString = PreferenceUtil.getUserString(KEY_ROOM_CONFIG, null);
            if (configString != null) {
                return new Gson().fromJson(configString, MUCRoomConfigResponse.class);
            }
        }

        return this.roomConfig;
    }

    /**
     * The response matters only when refreshUI is false. Status "0000201" records a pending
     * "MUC_SELF_LEAVE" and arms the queue timer, so the queue is fetched within five seconds even
     * if no push arrives. Status "0000202" refreshes the active room list at once. Other codes and
     * a null body are ignored, and a failure dismisses any progress dialog.
     */
    public void leaveRoom(String roomJid, boolean refreshUI) {
        Logger.i(TAG, "Called leaveRoom method");

        leaveRoomRequest(roomJid, new Callback< UMSResponse >() {

            @Override
            public void onResponse(Call< UMSResponse > call, Response< UMSResponse > response) {
                if (refreshUI == false) {
                    UMSResponse umsResponse = response.body();
                    if (umsResponse != null) {
                        if (umsResponse.getStatus().getCode().equalsIgnoreCase("0000201")) {
                            addPendingRequest(roomJid, "MUC_SELF_LEAVE");
                            scheduleQueueTimeout();
                        } else if (umsResponse.getStatus().getCode().equalsIgnoreCase("0000202")) {
                            fetchActiveRoomList();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call< UMSResponse > call, Throwable error) {
                IrisUtils.dismissProgressDialog();
                Logger.e(TAG, "Unable to leave room ", error);
            }
        });
    }

    /**
     * The queue is written to the database first, so the counts read below already include it. The
     * room list refresh then starts in the background. The reads and broadcasts run only while the
     * app is in the foreground. Stored invites of type 3 send "MucInvite", guest join invites send
     * "GcJoin", and stored join_rejected and join_accepted infos send their events. Only the
     * accepted event carries the push bundle.
     */
    private void handleQueueResponse(Bundle bundle, MUCQueueResponse queue) {

        processQueueResponse(queue);

        // refresh active room list
        fetchActiveRoomList();

        if (((IrisApp) context).isInForeground()) {
            // broadcast pending room invites
            List invites = ((IrisApp) context.getApplicationContext()).getDatabaseManager().getMucInfos(3, null);
            if (invites != null && invites.size() > 0) {
                broadcastMucEvent("MucInvite", null);
            }

            // Observers of the guest join URI are told to reload on every foreground queue pass,
            // whether or not anything changed.
            Uri uri = Uri.parse(context.getString(R.string.mucgcjoinupdate));

            dispatchChange(false, uri);

            // broadcast pending guest join requests
            List groupInvites = getPendingGcJoinInvites();
            if (groupInvites != null && groupInvites.size() > 0) {
                broadcastMucEvent("GcJoin", null);
            }

            List joinrejected = getJoinInfosByStatus("join_rejected");
            if (joinrejected != null && joinrejected.size() > 0) {
                broadcastMucEvent("MUC_JOIN_REJECTED", null);
            }
            List joinAccepted = getJoinInfosByStatus("join_accepted");
            if (joinAccepted != null && joinAccepted.size() > 0) {
                broadcastMucEvent("MUC_JOIN_ACCEPTED", bundle);
            }
        }
    }

    /**
     * Merges three lists from the queue into one batch for a single saveMucInfos call: group chat
     * join infos as type 2, room event infos as type 1 or 4, and room invites as type 3. Each of
     * them gets a default timeout when it has none. Room events are first cleared of duplicate
     * create and self-join entries. Failures, creates and skipped join requests are left out of
     * the batch. A null queue does nothing.
     */
    private void processQueueResponse(MUCQueueResponse queue) {
        DatabaseManager dbManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
        if (queue != null) {
            List< MUCBaseInfo > baseInfos = new ArrayList< MUCBaseInfo >();
            List< MUCBaseInfo > mucGcInfos = queue.getMucGCInfo();
            if (mucGcInfos != null && mucGcInfos.size() > 0) {
                for (MUCBaseInfo mucGcInfo : mucGcInfos) {
                    mucGcInfo.setMucInfoType(2);
                    ensureTimeout(mucGcInfo);
                    baseInfos.add(mucGcInfo);
                }
            }

            List< MUCBaseInfo > mucInfos = queue.getMucInfo();
            if (mucInfos != null && mucInfos.size() > 0) {
                // Keeps only "created" and "join" actions for duplicate detection, using
                // isCreatedOrSelfJoin. blockingGet returns at once because the source is a list in
                // memory.
                List< MUCBaseInfo > filteredInfos = (List< MUCBaseInfo >) Observable.fromIterable(mucInfos).filter(info -> isCreatedOrSelfJoin(info)).toList().blockingGet();
                if (filteredInfos != null && filteredInfos.size() > 0) {
                    // Sorts newest first by createdTs, with null treated as 0. For example, the
                    // stamps 5000, null and 9000 sort to 9000, 5000, null.
                    Collections.sort(filteredInfos, new Comparator< MUCBaseInfo >() {
                        @Override
                        public int compare(MUCBaseInfo leftInfo, MUCBaseInfo rightInfo) {
                            long leftTs = leftInfo.getCreatedTs() != null ? leftInfo.getCreatedTs() : 0L;
                            long rightTs = rightInfo.getCreatedTs() != null ? rightInfo.getCreatedTs() : 0L;
                            return leftTs > rightTs ? -1 : (leftTs == rightTs ? 0 : 1);
                        }
                    });

                    // find duplicates
                    List< MUCBaseInfo > duplicateListCreate = new ArrayList< MUCBaseInfo >();
                    List< MUCBaseInfo > duplicateListJoin = new ArrayList< MUCBaseInfo >();
                    MUCBaseInfo dupliactesCreate = null;
                    MUCBaseInfo dupliactesJoin = null;

                    // Because the list is newest first, the first "created" entry and the first
                    // self join become the reference entries. A later entry counts as a duplicate
                    // only when it has the reference's room, status and participant nick, all
                    // compared ignoring case. Entries for other rooms are kept.
                    for (MUCBaseInfo mucInfo : filteredInfos) {
                        String joinLeave_type = toMucEventType(true, mucInfo.getAction());
                        if (mucInfo.getAction().equalsIgnoreCase("created")) {
                            if (dupliactesCreate == null) {
                                dupliactesCreate = mucInfo;
                            } else if (dupliactesCreate.getRoomJid().equalsIgnoreCase(mucInfo.getRoomJid())) {
                                if (dupliactesCreate.getStatus().equalsIgnoreCase(mucInfo.getStatus()) && dupliactesCreate.getParticipantNick().equalsIgnoreCase(mucInfo.getParticipantNick())) {
                                    duplicateListCreate.add(mucInfo);
                                }
                            }
                        } else if (joinLeave_type.equalsIgnoreCase("MUC_SELF_JOIN")) {
                            if (dupliactesJoin == null) {
                                dupliactesJoin = mucInfo;
                            } else if (dupliactesJoin.getRoomJid().equalsIgnoreCase(mucInfo.getRoomJid())) {
                                if (dupliactesJoin.getStatus().equalsIgnoreCase(mucInfo.getStatus()) && dupliactesJoin.getParticipantNick().equalsIgnoreCase(mucInfo.getParticipantNick())) {
                                    duplicateListJoin.add(mucInfo);
                                }
                            }
                        }
                    }

                    // Only runs when both reference entries have positive stamps. The gap is
                    // checked in both directions against 60000 ms. For example, a room created at
                    // 1,000,000 and joined at 1,030,000 has a gap of 30,000, which is within [0,
                    // 60000), so the join is removed and a leave with refreshUI=false is sent. A
                    // gap of exactly 60000 keeps the join.
                    if (dupliactesCreate != null && dupliactesJoin != null && dupliactesCreate.getCreatedTs() != null && dupliactesJoin.getCreatedTs() != null && dupliactesCreate.getCreatedTs() > 0 && dupliactesJoin.getCreatedTs() > 0) {
                        if ((dupliactesJoin.getCreatedTs() - dupliactesCreate.getCreatedTs() < 60000 && dupliactesJoin.getCreatedTs() - dupliactesCreate.getCreatedTs() >= 0) || (dupliactesCreate.getCreatedTs() - dupliactesJoin.getCreatedTs() < 60000 && dupliactesCreate.getCreatedTs() - dupliactesJoin.getCreatedTs() >= 0)) {
                            // A self join within a minute of the room creation is dropped
                            mucInfos.remove(dupliactesJoin);

                            // and the self user leaves that room again
                            MUCManager.getInstance().leaveRoom(dupliactesJoin.getRoomJid(), false);
                        }
                    }

                    // Remove duplicate items
                    for (MUCBaseInfo mucInfo : duplicateListCreate) {
                        // Removes the duplicates from the original list. The filtered copy holds
                        // the same objects, so removal finds them.
                        mucInfos.remove(mucInfo);
                    }
                    for (MUCBaseInfo mucInfo : duplicateListJoin) {
                        mucInfos.remove(mucInfo);
                    }
                }

                // Sorts each remaining event by its action. Failures are logged, with a toast only
                // for a "leave" action, and dropped. A "created" action starts a config fetch and
                // is dropped. join_request, join_accepted and join_rejected become type 4. Every
                // other action becomes type 1, and a "kick" for an active room may also show a
                // dismissal dialog.
                for (MUCBaseInfo mucInfo : mucInfos) {
                    String joinLeave_type = toMucEventType(true, mucInfo.getAction());
                    if ("failure".equalsIgnoreCase(mucInfo.getStatus())) {
                        Logger.i(TAG, "Error Code : " + mucInfo.getErrorCode() + "Error Type : " + mucInfo.getErrorType());
                        if ("MUC_SELF_LEAVE".equalsIgnoreCase(joinLeave_type)) {
                            Toast.makeText(context, context.getString(R.string.unable_to_process), Toast.LENGTH_LONG).show();
                        }
                        continue;
                    }
                    else if ("created".equals(mucInfo.getAction())) {
                        Logger.i(TAG, "[CreateRoom] Muc Room create action");
                        if (!TextUtils.isEmpty(mucInfo.getRoomJid())) {
                            fetchRoomConfiguration();
                        }
                        continue;
                    }

                    boolean skipInfo = false;
                    if ("join_request".equals(mucInfo.getAction()) || "join_accepted".equals(mucInfo.getAction()) || "join_rejected".equals(mucInfo.getAction())) {
                        // join_accepted and join_rejected always pass this check. join_request
                        // passes only when FeatureManager reports presence subscription with no
                        // sub; otherwise skipInfo keeps it out of the batch and out of the
                        // matching below.
                        if (!"join_request".equals(mucInfo.getAction()) || FeatureManager.getInstance().isPresenceSubscriptionWithNoSub()) {
                            mucInfo.setMucInfoType(4);
                        }
                        else {
                            skipInfo = true;
                        }
                    }
                    else {
                        mucInfo.setMucInfoType(1);

                        // The dialog needs three things: the room is in the active list, an
                        // activity is showing, and a profile exists. If the room is the user's own
                        // room, found through RoomManager by impId, the text names the kicked
                        // participant. Otherwise the dialog appears only when the kicked nick is
                        // the user's impId, and it names the last cached participant with the
                        // Owner affiliation. fullName stays null when none is cached.
                        if ("kick".equalsIgnoreCase(mucInfo.getAction())) {
                            if (activeRoomList != null && activeRoomList.contains(mucInfo.getRoomJid())) {
                                FragmentActivity activity = getForegroundActivity();
                                if (activity != null && XsiSessionManager.getInstance().getUserProfile() != null) {
                                    UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfile();
                                    String chatRoomJid = RoomManager.getInstance().getChatRoomId(null, userProfileData.getImpId());
                                    String roomJid = mucInfo.getRoomJid();
                                    List< MUCParticipant > mParticipants = getParticipants2(roomJid);
                                    String fullName = null;
                                    if (mParticipants != null) {
                                        for (MUCParticipant rParticipant : mParticipants) {
                                            if ("Owner".equalsIgnoreCase(rParticipant.getAffiliation())) {
                                                fullName = IrisUtils.formatFullName(rParticipant.getFirstName(), rParticipant.getLastName());
                                            }
                                        }
                                    }
                                    String title = context.getString(R.string.room_dismissal_title);
                                    // check whether the room is the current user's own room
                                    if (!TextUtils.isEmpty(chatRoomJid) && chatRoomJid.equalsIgnoreCase(roomJid)) {
                                        String userName = IrisUtils.formatFullName(mucInfo.getFirstName(), mucInfo.getLastName());
                                        String content = context.getResources().getString(R.string.room_dismissal_content_owner, userName);
                                        IrisUtils.showDialog(activity, title, content, context.getString(R.string.ok), null, null);
                                    }
                                    else {
                                        // check the jid is current user or not
                                        if (userProfileData.getImpId().equalsIgnoreCase(mucInfo.getParticipantNick())) {
                                            String content = context.getResources().getString(R.string.room_dismissal_content, fullName);
                                            IrisUtils.showDialog(activity, title, content, context.getString(R.string.ok), null, null);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // For events about the user, where the nick equals the profile's impId
                    // ignoring case, an own join loads participants, which later saves this info
                    // again with a list of names. The matching pending marker is removed, which
                    // clears what joinRoom or leaveRoom added for join and leave actions. Other
                    // actions map to "", which matches no marker.
                    if (!skipInfo) {
                        UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfile();
                        if (mucInfo != null && userProfileData != null && !TextUtils.isEmpty(userProfileData.getImpId())
                                && userProfileData.getImpId().equalsIgnoreCase(mucInfo.getParticipantNick())) {
                            if ("MUC_SELF_JOIN".equalsIgnoreCase(joinLeave_type)) {
                                loadParticipants(mucInfo, mucInfo.getRoomJid());
                            }
                            removePendingRequest(mucInfo.getRoomJid(), joinLeave_type);
                        }

                        ensureTimeout(mucInfo);
                        baseInfos.add(mucInfo);
                    }
                }
            }

            // An invite is dropped when its room jid contains "-unique-" or when the room is
            // already active (compared ignoring case). All others are stored as type 3.
            // showRoomInviteNotification applies the same filter, so the push path and the queue
            // path agree.
            List< MUCBaseInfo > mucRoomInvites = queue.getMucInviteInfo();
            if (mucRoomInvites != null && mucRoomInvites.size() > 0) {

                for (MUCBaseInfo mucInfo : mucRoomInvites) {
                    if (!TextUtils.isEmpty(mucInfo.getRoomJid()) && (mucInfo.getRoomJid().contains("-unique-") || isActiveRoom(mucInfo.getRoomJid()))) {
                        Logger.i(TAG, "Ignore room invite " + mucInfo.getRoomJid());
                        continue;
                    }
                    Logger.i(TAG, mucInfo.getCreatedTs() + "  :   " + System.currentTimeMillis());

                    mucInfo.setMucInfoType(3);
                    baseInfos.add(mucInfo);
                    ensureTimeout(mucInfo);
                }
            }

            // insert info list
            dbManager.saveMucInfos(baseInfos);
        }

    }

    /**
     * A missing or non-positive timeout becomes 3600. For example, 0 or -5 becomes 3600, while 120
     * stays 120.
     */
    private void ensureTimeout(MUCBaseInfo mucInfo) {
        if (mucInfo != null && (mucInfo.getTimeout() == null || mucInfo.getTimeout() <= 0)) {
            mucInfo.setTimeout(3600L);
        }
    }

    /**
     * Returns true for a "created" or a "join" action. The action must be non-null, since
     * equalsIgnoreCase is called on it directly.
     */
    private boolean isCreatedOrSelfJoin(MUCBaseInfo info) throws Exception {
        String type = toMucEventType(true, info.getAction());
        return info.getAction().equalsIgnoreCase("created") || type.equalsIgnoreCase("MUC_SELF_JOIN");
    }

    /**
     * Maps leave, join and kick, in any case, to SELF_ or PARTICIPANT_ names depending on isOwn,
     * and every call in this class passes true. Any other, empty or null action gives "", which
     * matches none of the names it is compared with.
     */
    private String toMucEventType(boolean isOwn, String action) {
        if (!TextUtils.isEmpty(action)) {
            if (action.equalsIgnoreCase("leave")) {
                return isOwn ? "MUC_SELF_LEAVE" : "MUC_PARTICIPANT_LEAVE";
            } else if (action.equalsIgnoreCase("join")) {
                return isOwn ? "MUC_SELF_JOIN" : "MUC_PARTICIPANT_JOIN";
            }
            else if (action.equalsIgnoreCase("kick")) {
                return isOwn ? "MUC_SELF_KICK" : "MUC_PARTICIPANT_KICK";
            }
        }
        return "";
    }

    /**
     * For a jid that contains "-myroom-", returns the decoded text of the part between that marker
     * and the next "@". The result is cached by the encoded part. Empty input, other jids and a
     * marker with no following "@" come back unchanged. isMyRoomActive compares the decoded text
     * with the user's jid.
     */
    public String resolveMyRoomName(String roomJid) {
        if (!TextUtils.isEmpty(roomJid)) {
            String suffix = "-myroom-";

            int start = roomJid.indexOf(suffix);
            if (start != -1) {
                String userName = null;
                start += suffix.length();
                int end = roomJid.indexOf("@", start);
                if (end != -1) {
                    userName = roomJid.substring(start, end);
                }
                if (userName != null) {
                    roomJid = roomNameCache.get(userName);
                    if (roomJid == null) {
                        roomJid = IrisUtils.hexToString(userName);
                        roomNameCache.put(userName, roomJid);
                    }
                }
            }
        }

        return roomJid;
    }

    /**
     * Reads the group chat list from the database. It returns null only when the app has no
     * database manager, and callers treat null and an empty list alike.
     */
    public List< MUCInfo > getPendingGcJoinInvites() {
        DatabaseManager dbManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
        if (dbManager != null) {
            return dbManager.getGroupChatList();
        }

        return null;
    }

    /**
     * Builds three home screen intents with the same launch type. A tap on the body carries the
     * invite under "mucinvite", and the Accept and Reject actions carry it under the keys
     * handleIntent checks. Invites for "-unique-" or already active rooms are dropped. The inviter
     * is shown by the push display name, then a contact lookup, then the raw inviter jid. The
     * notification is tagged with the room jid, which the accept and reject handlers use to cancel
     * it.
     */
    private void showRoomInviteNotification(String launchType, Bundle extras) {
        Intent intent = new Intent(context, HomeScreenActivity.class);
        intent.putExtra("launch-type", launchType);
        intent.putExtra("mucinvite", extras);

        String jid = extras.getString("jid");
        String displayName = extras.getString("room-inviter");
        String entity = extras.getString("room-inviter-jid");
            
        if (!TextUtils.isEmpty(jid)) {
            if (jid.contains("-unique-") || isActiveRoom(jid)) {
                Logger.i(TAG, "Ignore room invite");
                return;
            }
        }
        
        Intent acceptIntent = new Intent(context, HomeScreenActivity.class);
        acceptIntent.putExtra("launch-type", launchType);
        acceptIntent.putExtra("mucAcceptInviteNotification", extras);

        Intent rejectIntent = new Intent(context, HomeScreenActivity.class);
        rejectIntent.putExtra("launch-type", launchType);
        rejectIntent.putExtra("mucRejectInviteNotification", extras);

        String silentAlert = extras.getString("silent-alert");
        // Only the exact string "true" selects the silent channel; "TRUE" or a missing value gets
        // sound.
        boolean silent = silentAlert != null && "true".equals(silentAlert);

        if (TextUtils.isEmpty(displayName)) {
            Contact2 contact = ContactsManager.getInstance().findContactById(entity);
            if (contact != null) {
                displayName = IrisUtils.getEntityDisplayName(contact);
            }
        }

        String message = context.getResources().getString(R.string.pn_room_invite_content, !TextUtils.isEmpty(displayName) ? displayName : entity);
        showNotification(intent, acceptIntent, rejectIntent, jid, launchType, context.getResources().getString(R.string.pn_room_invite_title), message, null, silent);
    }

    /**
     * Exact match against the stored list, ignoring case. isRoomActive is looser and also accepts
     * prefixes.
     */
    private boolean isActiveRoom(String jid) {
        if (activeRoomList != null) {
            for (String roomJid : activeRoomList) {
                if (roomJid.equalsIgnoreCase(jid)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Body-only notification for a guest's access request, with no title and no actions, tagged by
     * the sender jid. Its extras go under "mucAccessRequest", and handleIntent uses the launch
     * type to decide how to react.
     */
    public void showPendingRequestNotification(String launchType, Bundle extras) {
        Intent intent = new Intent(context, HomeScreenActivity.class);
        intent.putExtra("launch-type", launchType);
        intent.putExtra("mucAccessRequest", extras);

        extras.getString("display-name");
        String jid = extras.getString("sender");
        String silentAlert = extras.getString("silent-alert");
        boolean silent = silentAlert != null && "true".equals(silentAlert);
        String message = context.getResources().getString(R.string.guest_pending_request);
        showNotification(intent, null, null, jid, launchType, null, message, null, silent);
    }

    /**
     * handleMucEvent posts this only in the background. A tap delivers "mucAccessRequest" with
     * launch type "MUC_JOIN_REJECTED", which handleIntent turns into the retry dialog after 500
     * ms.
     */
    public void showAccessDeclinedNotification(String launchType, Bundle extras) {
        Intent intent = new Intent(context, HomeScreenActivity.class);
        intent.putExtra("launch-type", launchType);
        intent.putExtra("mucAccessRequest", extras);

        String jid = extras.getString("sender");
        String silentAlert = extras.getString("silent-alert");
        boolean silent = silentAlert != null && "true".equals(silentAlert);
        String message = context.getString(R.string.access_to_room_declined);
        showNotification(intent, null, null, jid, launchType, null, message, null, silent);
    }

    /**
     * A tap delivers launch type "MUC_JOIN_ACCEPTED", which handleIntent turns into a join with
     * the room key after 500 ms.
     */
    public void showAccessAcceptedNotification(String launchType, Bundle extras) {
        Intent intent = new Intent(context, HomeScreenActivity.class);
        intent.putExtra("launch-type", launchType);
        intent.putExtra("mucAccessRequest", extras);

        String jid = extras.getString("sender");
        String silentAlert = extras.getString("silent-alert");
        boolean silent = silentAlert != null && "true".equals(silentAlert);
        String message = context.getString(R.string.access_to_room_accepted);
        showNotification(intent, null, null, jid, launchType, null, message, null, silent);
    }

    /**
     * Guest join request from "sender" with Accept and Reject actions. Their extras lead
     * handleIntent to handleGcJoinResponse. Unlike room invites, handleMucEvent posts this whether
     * or not the app is in the foreground.
     */
    private void showGcJoinNotification(String launchType, Bundle extras) {
        Intent intent = new Intent(context, HomeScreenActivity.class);
        intent.putExtra("launch-type", launchType);
        intent.putExtra("mucgcjoin", extras);

        String displayName = extras.getString("displayName");
        String jid = extras.getString("sender");

        Intent acceptIntent = new Intent(context, HomeScreenActivity.class);
        acceptIntent.putExtra("launch-type", launchType);
        acceptIntent.putExtra("mucAcceptGcJoinInviteNotification", extras);

        Intent rejectIntent = new Intent(context, HomeScreenActivity.class);
        rejectIntent.putExtra("launch-type", launchType);
        rejectIntent.putExtra("mucRejectGcJoinInviteNotification", extras);

        String silentAlert = extras.getString("silent-alert");
        boolean silent = silentAlert != null && "true".equals(silentAlert);
        String message = context.getResources().getString(R.string.guest_request_join_message, displayName);
        showNotification(intent, acceptIntent, rejectIntent, jid, launchType, context.getResources().getString(R.string.guest_request_join_title), message, null, silent);
    }

    /**
     * Each PendingIntent gets a random request code from SecureRandom. With FLAG_UPDATE_CURRENT,
     * intents to the same activity would otherwise match one another and share their extras, so
     * the body, Accept and Reject intents of one notification stay apart. Posting with the jid as
     * tag and id 0 makes a new notification for the same jid replace the old one.
     */
    private void showNotification(Intent intent, Intent acceptIntent, Intent rejectIntent, String jid, String launchType, String title, String message, Bitmap icon, boolean silent) {
        PendingIntent pendingContentIntent = PendingIntent.getActivity(context, new SecureRandom().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = (silent ? "CHAT_NOTIFICATIONS_SILENT" : "CHAT_NOTIFICATIONS_SOUND");
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(EmojiText.render(message));
        mBuilder.setContentIntent(pendingContentIntent);
        mBuilder.setLights(Color.WHITE, 500, 500);

        if (acceptIntent != null) {
            PendingIntent pendingAcceptIntent = PendingIntent.getActivity(context, new SecureRandom().nextInt(), acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(0, context.getString(R.string.accept), pendingAcceptIntent);
        }

        if (rejectIntent != null) {
            PendingIntent pendingRejectIntent = PendingIntent.getActivity(context, new SecureRandom().nextInt(), rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(0, context.getString(R.string.reject), pendingRejectIntent);
        }

        // From Lollipop on, small icons are drawn as silhouettes, so the white icon and a brand
        // colour are used there. Older versions get the full launcher icon.
        boolean VERSION_LOLLIPOP_OR_NEWER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        if (VERSION_LOLLIPOP_OR_NEWER) {
            mBuilder.setColor(DynamicBrandingUtil.getBrandedColor(context, R.color.PrimaryBackground));
            mBuilder.setSmallIcon(R.drawable.ic_launcher_white);
        } else {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }

        if (icon != null) {
            mBuilder.setLargeIcon(icon);
        }

        mBuilder.setVibrate(new long[] { 0, 600 });
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        if (VERSION_LOLLIPOP_OR_NEWER) {
            mBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        }

        Notification notification = mBuilder.build();
        // For sound, a raw resource named after the lowercased launch type is used when one
        // exists; for example, "MucInvite" looks up "mucinvite". When none exists, the default
        // sound flag is set instead.
        if (!silent) {
            String soundResourceName = (launchType == null ? null : launchType.toLowerCase());
            boolean playWithDefaultSound = true;

            if (soundResourceName != null) {
                String packageName = context.getPackageName();
                int soundResourceId = context.getResources().getIdentifier(soundResourceName, "raw", packageName);
                if (soundResourceId != 0) {
                    notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" + soundResourceId);
                    playWithDefaultSound = false;
                }
            }

            if (playWithDefaultSound) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }

        // Auto cancel removes the notification when its body is tapped. A tap on an action button
        // does not remove it, so the invite and guest handlers cancel by tag themselves.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        ((IrisApp) context).getNotificationManager().notify(jid, 0, notification);
    }

    /**
     * Builds the guest join URL from the configured guest client URL and the room config. In UCaaS
     * mode the configured URL is returned unchanged. It returns null when there is no config or no
     * guest URL, and on any exception, such as a missing profile, which is logged.
     */
    public String getGuestLink() {
        try {
            MUCRoomConfigResponse roomConfiguration = getRoomConfig();
            if (roomConfiguration != null) {
                UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfile();
                StringBuilder joinNote = new StringBuilder();
                String joinUrl = null;
                String guestLink = IrisUtils.getConfigBean().getGuestClientUrl();
                if (guestLink != null) {
                    if (IrisUtils.isUcaasMode()) {
                        return guestLink;
                    }

                    // Makes the URL end in a join parameter. For example, "g" becomes "g?join=",
                    // "g?x=1" becomes "g?x=1join=", and "g?join" becomes "g?join=". A URL that
                    // already ends in "=" is kept as it is.
                    if (!guestLink.endsWith("=")) {
                        if (!guestLink.contains("?")) {
                            guestLink = guestLink + "?join=";
                        }
                        else if (!guestLink.contains("join")) {
                            guestLink = guestLink + "join=";
                        }
                        else {
                            guestLink = guestLink + "=";
                        }
                    }

                    // The note is "First Last,id,mucSeed,hashedRoomName", where id is the user id
                    // or, when that is empty, the impId. It is Base64-encoded with NO_WRAP, so the
                    // URL holds no line breaks.
                    joinNote.append(userProfileData.getFirstName() + " " + userProfileData.getLastName())
                        .append(",")
                        .append((TextUtils.isEmpty(userProfileData.getUserId())) ? userProfileData.getImpId() : userProfileData.getUserId())
                        .append(",")
                        .append(roomConfiguration.getMucSeed())
                        .append(",")
                        .append(roomConfiguration.getHashedRoomName());
                    joinUrl = new String(Base64.encode(joinNote.toString().getBytes(), Base64.NO_WRAP));

                    joinUrl =  guestLink + joinUrl;

                    return joinUrl;
                }
                else {
                    Logger.i(TAG, "Guest Link not found in Config");
                }
            }
            else {
                Logger.i(TAG, "Room Configuration is null");
            }
        }
        catch (Exception ex) {
            Logger.e(TAG, ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Shows one invite at a time and returns if the home screen already has an invite dialog
     * showing. The inviter is named by first and last name, or by whichever is present, then by
     * contact display name, then by jid. Accept shows a loading dialog and joins with the invite's
     * mucKey. Any emitted value, "processing" included, passes the invite to insertMucInfo and
     * shows the next stored invite. On error only the loading dialog is dismissed. Ignore stores
     * the invite and shows the next one without joining.
     */
    public void showRoomInviteDialog(final Activity activity, final MUCInfo mucInfo) {
        if (mucInfo != null) {
            Logger.i(TAG, "Invite Room :: " + mucInfo.getInviterJid());

            Dialog dialog = null;

            if (activity instanceof HomeScreenActivity) {
                dialog = ((HomeScreenActivity) activity).getInviteDialog();
            }

            if (dialog != null && dialog.isShowing()) {
                Logger.i(TAG, "Dialog is already shown ");
                return;
            }

            String ownerName = mucInfo.getFirstName();

            if (!TextUtils.isEmpty(ownerName) && !TextUtils.isEmpty(mucInfo.getLastName())) {
                ownerName = ownerName + " " +  mucInfo.getLastName();
            }
            else if (!TextUtils.isEmpty(mucInfo.getLastName())) {
                ownerName = mucInfo.getLastName();
            }

            if (TextUtils.isEmpty(ownerName)) {

                Contact2 contact = ContactsManager.getInstance().findContactById(mucInfo.getInviterJid());
                if (contact != null) {
                    ownerName = IrisUtils.getEntityDisplayName(contact);
                }
            }

            String message = context.getString(R.string.pn_room_invite_content, TextUtils.isEmpty(ownerName) ? mucInfo.getInviterJid() : ownerName);
            Dialog eulaDialog = IrisUtils.showDialog(activity, context.getString(R.string.pn_room_invite_title), message, context.getString(R.string.eula_accept), context.getString(R.string.ignore),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        if (activity instanceof HomeScreenActivity) {
                            ((HomeScreenActivity) activity).setInviteDialog(null);
                        }

                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            IrisUtils.showLoadingDialog(activity, "");
                            Observable< String > observable = joinRoomAsync(null, mucInfo.getInviterJid(), mucInfo.getRoomJid(), mucInfo.getMucKey());
                            observable.subscribe(roomJid ->  { onAccepted(mucInfo, activity, roomJid); }, error ->  {
                                IrisUtils.dismissProgressDialog();
                            });
                        }
                        else if (button == DialogInterface.BUTTON_NEGATIVE) {
                            ((IrisApp) context.getApplicationContext()).getDatabaseManager().insertMucInfo(mucInfo);
                            showFirstRoomInvite(activity);
                        }
                    }

                    private void onAccepted(MUCInfo mucInfo, Activity activity, String roomJid) throws Exception {
                        ((IrisApp) context.getApplicationContext()).getDatabaseManager().insertMucInfo(mucInfo);
                        IrisUtils.dismissProgressDialog();
                        showFirstRoomInvite(activity);
                    }
                });

            // Storing the dialog on the home screen lets the next call detect it. Every button tap
            // clears it again.
            if (activity instanceof HomeScreenActivity) {
                ((HomeScreenActivity) activity).setInviteDialog(eulaDialog);
            }
        }
    }

    /**
     * Offers to ask the room owner for access. The title names the owner by contact display name
     * or raw jid, and the text and positive button depend on requestState. On success the queue
     * timer is armed and the "MUC_JOIN_REQUEST" slot stays held. An error releases the slot.
     * Cancel releases the slot and notifies observers of the cancel-join URI, using the database
     * reached through the stored activity.
     */
    private void showAccessConfirmDialog(final Activity activity, final String roomOwner, final String roomJid, AccessRequestState requestState) {
        Logger.i(TAG, "show confirmation dialog to join room access :: " + roomOwner);
        IrisUtils.dismissProgressDialog();

        Contact2 contact = ContactsManager.getInstance().findContactById(roomOwner);
        String displayName = roomOwner;
        if (contact != null) {
            displayName = IrisUtils.getEntityDisplayName(contact);
        }

        String buttonMessage;
        String message;
        String title = context.getString(R.string.access_to_room_title, displayName);
        if (requestState == AccessRequestState.DECLINED) {
            message = context.getString(R.string.access_to_room_declined);
            buttonMessage = context.getString(R.string.retry);
        } else if (requestState == AccessRequestState.TIMEOUT) {
            message = context.getString(R.string.access_to_room_time_out);
            buttonMessage = context.getString(R.string.retry);
        } else {
            message = context.getString(R.string.access_to_room_content);
            buttonMessage = context.getString(R.string.request_access);
        }
        IrisUtils.showDialog(activity, title, message, buttonMessage, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Observable< String > observable = requestJoinAuthorisation(roomOwner, roomJid);
                    IrisUtils.showLoadingDialog(activity, "");
                    observable.subscribe(response -> onAuthorised(response), error -> onAuthoriseError(roomJid, error));
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    removePendingRequest(roomJid, "MUC_JOIN_REQUEST");
                    DatabaseManager dbManager = ((IrisApp) activityRef.get().getApplicationContext()).getDatabaseManager();
                    if (dbManager != null) {
                        dbManager.dispatchChange(false, Uri.parse(context.getString(R.string.canceljoinroomupdate)));
                    }
                }
            }

            private void onAuthorised(String response) throws Exception {
                IrisUtils.dismissProgressDialog();
                scheduleQueueTimeout();
            }

            private void onAuthoriseError(String roomJid, Throwable error) throws Exception {
                removePendingRequest(roomJid, "MUC_JOIN_REQUEST");
                IrisUtils.dismissProgressDialog();
            }
        });
    }

    /**
     * After an own join, fetches the participants and saves the info again with a list of names. A
     * participant with an empty first name uses the contact's name when the contact is known; one
     * with neither is left out. fetchParticipants has already cached the list and notified
     * observers before this callback runs.
     */
    private void loadParticipants(final MUCBaseInfo muMUCInfo, String roomJid) {
        fetchParticipants(roomJid, new Callback< MUCParticipantList >() {

            @Override
            public void onResponse(Call< MUCParticipantList > call, Response< MUCParticipantList > response) {
                MUCParticipantList participantList = response.body();
                if (participantList != null && (participantList.getStatus().getCode().equalsIgnoreCase("0000004") || participantList.getStatus().getCode().equalsIgnoreCase("1000601"))) {
                    List< MUCParticipant > participants = participantList.getParticipants();
                    if (participants != null && participants.size() > 0) {
                        StringBuilder participantNames = new StringBuilder();
                        for (MUCParticipant mParticipant : participants) {
                            if (TextUtils.isEmpty(mParticipant.getFirstName())) {
                                Contact2 contact = ContactsManager.getInstance().getContactByContactId(mParticipant.getJid());
                                if (contact != null) {
                                   participantNames.append(contact.getName());
                                   participantNames.append(", ");
                                }
                            }
                            else {
                                 participantNames.append(mParticipant.getFirstName());
                                 participantNames.append(", ");
                            }
                        }

                        // Every appended name is followed by ", ", so a non-empty builder always
                        // ends with it, and the two deletions remove the space and then the comma.
                        // For example, "Ann, Bob, " becomes "Ann, Bob".
                        if (participantNames.length() > 0) {
                            participantNames.deleteCharAt(participantNames.length() - 1);
                            participantNames.deleteCharAt(participantNames.length() - 1);
                        }
                        String participants2 = participantNames.toString();

                        muMUCInfo.setParticipants(participants2);
                        List< MUCBaseInfo > baseInfos = new ArrayList< MUCBaseInfo >();
                        baseInfos.add(muMUCInfo);
                        ((IrisApp) context.getApplicationContext()).getDatabaseManager().saveMucInfos(baseInfos);
                    }
                }
            }

            @Override
            public void onFailure(Call< MUCParticipantList > call, Throwable error) {

            }
        });
    }

    /**
     * Replaces activeRoomList with the stored JSON array. A missing or empty value leaves the
     * current list, possibly null, as it is, and so does a parse failure, which is logged. When
     * IrisUtils.isScfEnabled() is true, ScfModuleManager commits its changes after each load.
     */
    private void loadActiveRoomList() {
        // Get the stored json
        try {
            Gson gson = new Gson();
            String json = PreferenceUtil.getUserString(KEY_ACTIVE_ROOM_LIST, "");
            if (!TextUtils.isEmpty(json)) {
                activeRoomList = gson.fromJson(json, new TypeToken< ArrayList< String > >() {}.getType());
                if (IrisUtils.isScfEnabled()) {
                    ScfModuleManager.getInstance().commitChanges();
                }
            }
        }
        catch (Exception error) {
            Logger.e(TAG, "Error while get stored room list", error);
        }
    }

    /**
     * Also starts fetchRoomConfiguration. The response is dropped unless a live home screen that
     * is not in the background is set. Status "0000004" or "0000005" is accepted, and a null room
     * list counts as empty. An empty list is stored as "[]", which loads as an empty list, unlike
     * an empty preference, which loadActiveRoomList ignores. Observers of the room list URI are
     * then notified.
     */
    public void fetchActiveRoomList() {
       newRoomJid = null;
       getInstance().fetchRoomConfiguration();
       HttpManager.getInstance().getActiveRoomList(new Callback< MUCRoomListResponse >() {
            @Override
            public void onResponse(Call< MUCRoomListResponse > call, Response< MUCRoomListResponse > response) {

                if (getForegroundActivity() == null || ((HomeScreenActivity) getForegroundActivity()).isInBackground()) {
                    return;
                }

                MUCRoomListResponse roomList = response.body();
                if (roomList != null && roomList.getStatus() != null && !TextUtils.isEmpty(roomList.getStatus().getCode()) && (roomList.getStatus().getCode().equalsIgnoreCase("0000004") || roomList.getStatus().getCode().equalsIgnoreCase("0000005"))) {
                    List< String > roomArrayList = response.body().getRoomList();
                    if (roomArrayList == null) {
                        roomArrayList = new ArrayList< String >();
                    }

                    if (activeRoomList != null) {
                        // New rooms are those in the server list that were not in the old one. For
                        // example, old [a, b] and new [b, c, d] give c. When nothing was loaded
                        // before, no room counts as new and onNewRoomAdded is not called.
                        List< String > roomInfoUriList = new ArrayList< String >(roomArrayList);
                        roomInfoUriList.removeAll(activeRoomList);

                        if (roomInfoUriList.size() > 0) {
                            newRoomJid = roomInfoUriList.get(0);
                        }
                    }

                    Gson myGson = new Gson();
                    String roomListJson = myGson.toJson(roomArrayList);
                    PreferenceUtil.putUserString(KEY_ACTIVE_ROOM_LIST, roomListJson);

                    loadActiveRoomList();

                    DatabaseManager dbManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
                    if (dbManager != null) {
                        Uri uri = Uri.parse(context.getString(R.string.mucroomlistupdate));

                        Logger.i(TAG, "getActiveRoomList->dispatch for mucroomlist update");
                        dbManager.dispatchChange(false, uri);
                    }

                    if (!TextUtils.isEmpty(newRoomJid)) {
                        ((HomeScreenActivity) getForegroundActivity()).onNewRoomAdded();
                    }
                }
            }

            @Override
            public void onFailure(Call< MUCRoomListResponse > call, Throwable error) {
                Logger.e(TAG, "getActiveRoomList.onFailure", error);
            }
        });
    }

    /**
     * Returns the manager's own list, not a copy, so changes made by callers alter the manager's
     * state until the next load. It is null before any load.
     */
    public List< String > getActiveRooms() {
        return activeRoomList;
    }

    /**
     * Returns stored type 4 infos with the given subtype string, such as "join_accepted" or
     * "join_rejected", or null when there is no database manager.
     */
    public List<MUCInfo> getJoinInfosByStatus(String subType) {
        DatabaseManager dbManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
        if (dbManager != null) {
            return dbManager.getMucInfos(4, subType);
        }
        return null;
    }

    /**
     * Joins with no activity, owner or key. A locked room therefore cannot take the access request
     * path, and the join ends in an error.
     */
    public Observable<String> joinRoomById(String roomId) {
        return joinRoomAsync(null, null, roomId, null);
    }

    /**
     * Cold Observable whose every subscription calls joinRoom. activity and roomOwner are needed
     * only for the locked-room path.
     */
    public Observable<String> joinRoomAsync(Activity activity, String roomOwner, String roomJid, String roomKey) {
         return Observable.create(emitter -> joinRoom(roomJid, activity, roomKey, roomOwner, emitter));
    }

    /**
     * Takes the room's join slot first. If another join for the room started less than 60 s ago,
     * it shows a toast when an activity is live and emits "processing" as a normal value. Status
     * "0000101" marks a pending self join and arms the queue timer, and "0000102" refreshes the
     * room list; both count as success. The phone sent is the user's own number, or the extension
     * when that is empty.
     */
    private void joinRoom(String roomJid, Activity activity, String roomKey, String roomOwner, ObservableEmitter emitter) throws Exception {
        if (!tryAcquireJoinSlot(roomJid, false)) {
            Logger.i(TAG, "Join room request is processing");
            if (activity != null && !activity.isFinishing()) {
                Toast.makeText(activity, activity.getString(R.string.request_processing), Toast.LENGTH_SHORT).show();
            }
            emitter.onNext("processing");
            emitter.onComplete();
            return;
        }

        UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfile();
        MUCJoinRoomRequest joinRoomRequest = new MUCJoinRoomRequest();
        joinRoomRequest.setFirstName(userProfileData.getFirstName());
        joinRoomRequest.setLastName(userProfileData.getLastName());
        String phone = ((!TextUtils.isEmpty(userProfileData.getOwnPhoneNumber())) ? userProfileData.getOwnPhoneNumber() : userProfileData.getExtension());

        joinRoomRequest.setPhoneId(phone);
        joinRoomRequest.setMucKey(roomKey);

        HttpManager.getInstance().joinRoomWithRequest(roomJid, joinRoomRequest, new Callback< UMSResponse >() {
            @Override
            public void onResponse(Call< UMSResponse > call, Response< UMSResponse > response) {
                UMSResponse umsResponse = response.body();
                boolean success = false;
                boolean skip = false;
                if (umsResponse != null && umsResponse.getStatus() != null && !TextUtils.isEmpty(umsResponse.getStatus().getCode())) {
                    if (umsResponse.getStatus().getCode().equalsIgnoreCase("0000101")) {
                        addPendingRequest(roomJid, "MUC_SELF_JOIN");
                        scheduleQueueTimeout();
                        success = true;
                    } else if (umsResponse.getStatus().getCode().equalsIgnoreCase("0000102")) {
                        fetchActiveRoomList();
                        success = true;
                    } else if ("mucKey Is Missing or empty field".equalsIgnoreCase(umsResponse.getStatus().getMessage())) {
                        Logger.i(TAG, "JoinRoom is locked, request for access");
                        if (activity != null && !TextUtils.isEmpty(roomOwner)) {
                            skip = true;
                            // Replace any pending join request for the room.
                            tryAcquireJoinSlot(roomJid, true);
                            fetchRoomConfigForJoin(activity, roomOwner, roomJid, emitter);
                        }
                    }
                }

                if (!skip) {
                    removePendingRequest(roomJid, "MUC_JOIN_REQUEST");
                    if (success) {
                        emitter.onNext("success");
                        emitter.onComplete();
                    }
                    else {
                        emitter.onError(new Exception("error"));
                    }
                }
            }

            @Override
            public void onFailure(Call< UMSResponse > call, Throwable error) {
                removePendingRequest(roomJid, "MUC_JOIN_REQUEST");
                emitter.onError(error);
            }
        });
    }

    /**
     * Per-room lock held by a "MUC_JOIN_REQUEST" marker. With acquire false, an existing marker
     * younger than 60 s blocks the caller: it returns false and changes nothing. For example, a
     * marker made 20 s ago blocks, while one 61 s old is replaced. With acquire true, any old
     * marker is replaced. Whenever this returns true, the list holds a fresh marker stamped now.
     */
    private boolean tryAcquireJoinSlot(String roomJid, boolean acquire) {
        PendingJoinRequest joinRequest = new PendingJoinRequest(roomJid, "MUC_JOIN_REQUEST");
        int index = pendingJoinRequests.indexOf(joinRequest);
        if (index != -1) {
            PendingJoinRequest oldRequest = pendingJoinRequests.get(index);
            long elapsed = System.currentTimeMillis() - oldRequest.getTimestamp();
            if (elapsed > TimeUnit.SECONDS.toMillis(60) || acquire) {
                pendingJoinRequests.remove(index);
            }
            else {
                return false;
            }
        }
        pendingJoinRequests.add(joinRequest);
        return true;
    }

    /**
     * Adds a marker unless one with the same room and action already exists, in which case the
     * older marker keeps its timestamp.
     */
    private boolean addPendingRequest(String roomJid, String type) {
        PendingJoinRequest joinRequest = new PendingJoinRequest(roomJid, type);
        if (pendingJoinRequests.contains(joinRequest)) {
            return false;
        }
        pendingJoinRequests.add(joinRequest);
        return true;
    }

    /**
     * Removes the first marker with the same room and action, and does nothing when none matches.
     */
    private void removePendingRequest(String roomJid, String type) {
        PendingJoinRequest joinRequest = new PendingJoinRequest(roomJid, type);
        pendingJoinRequests.remove(joinRequest);
    }

    /**
     * A room and action pair with its creation time. Equality compares both strings ignoring case
     * and leaves out the timestamp, so a lookup with a new instance finds an older marker in
     * pendingJoinRequests.
     */
    public static class PendingJoinRequest {

        private String roomJid;
        private String action;
        private Long timestamp;

        public PendingJoinRequest(String roomJid, String action) {
            this.roomJid = roomJid;
            this.action = action;
            this.timestamp = System.currentTimeMillis();
        }

        public String getAction() {
            return action;
        }

        public Long getTimestamp() {
            return timestamp;
        }

        public String getRoomJid()
        {
            return roomJid;
        }

        @Override
        public boolean equals(Object object) {
            PendingJoinRequest joinRequest = (PendingJoinRequest) object;
            return joinRequest.getAction().equalsIgnoreCase(action) && joinRequest.getRoomJid().equalsIgnoreCase(roomJid);
        }
    }

    /**
     * Reads the target room's config after a join hit a locked room. If the room needs no
     * approval, the slot is released and a plain join with no key is tried again, with its result
     * ignored. If approval is needed, the access dialog opens and the slot stays held. In both
     * cases the original emitter gets "success". A missing config, an unsuccessful response or a
     * failure releases the slot and emits an error.
     */
    private void fetchRoomConfigForJoin(final Activity activity, final String roomOwner, final String roomJid, final Emitter callback) {
        Logger.i(TAG, "Fetch room config " + roomOwner);

        String cid = PreferenceUtil.getInstance().getCid(HttpManager.getInstance().getUserJid());
        HttpManager.getInstance().fetchRoomConfiguration(cid, roomJid, new Callback< MUCRoomConfigResponse >() {

            @Override
            public void onResponse(Call< MUCRoomConfigResponse > call, Response< MUCRoomConfigResponse > response) {
                boolean success = false;
                if (response.isSuccessful() && response.body() != null) {
                    MUCRoomConfigResponse configResponse = response.body();
                    if (configResponse != null && configResponse.getConfig() != null) {
                        success = true;
                        if (!configResponse.isJoinRequiresApproval()) {
                            removePendingRequest(roomJid, "MUC_JOIN_REQUEST");
                            joinRoomById(roomJid).subscribe(result -> {}, error -> {});
                        }
                        else {
                            // ask the user to request access to the room
                            showAccessConfirmDialog(activity, roomOwner, roomJid, AccessRequestState.REQUEST);
                        }
                    }
                }

                if (success) {
                    callback.onNext("success");
                    callback.onComplete();
                }
                else {
                    removePendingRequest(roomJid, "MUC_JOIN_REQUEST");
                    callback.onError(new Exception("error"));
                }
            }

            @Override
            public void onFailure(Call< MUCRoomConfigResponse > call, Throwable error) {
                Logger.e(TAG, "Failed to fetch others room config", error);
                removePendingRequest(roomJid, "MUC_JOIN_REQUEST");
                callback.onError(new Exception("error"));
            }
        });
    }

    /**
     * Text for sharing the user's room: a greeting with the user's full name, then a guest link
     * line when getGuestLink returns one, then an audio line with a bridge id. It returns null
     * without a config and on any exception.
     */
    public String getInvitationText() {
        try {
            MUCRoomConfigResponse roomConfiguration = getRoomConfig();
            if (roomConfiguration != null) {
                String bridgeId = null;

                String guestLink = getGuestLink();
                // The bridge id is the dial-in number, followed by ",conferenceId#" when a
                // conference id exists; for example, dial-in D and conference C give "D,C#".
                // Otherwise it is the alternate dial-in number. When that is empty too, the
                // contact's bridge number goes through XsiSessionManager.getBridgeIdFor and gets
                // ",accessCode#" added.
                if (!TextUtils.isEmpty(roomConfiguration.getDialInNumber())) {
                    bridgeId = roomConfiguration.getDialInNumber() + (!TextUtils.isEmpty(roomConfiguration.getConferenceId()) ? ("," + roomConfiguration.getConferenceId() + "#") : "");
                }
                else {
                     bridgeId = roomConfiguration.getAltDialInNumber();
                }

                UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfile();
                String userFullName = IrisUtils.formatFullName(userProfileData.getFirstName(), userProfileData.getLastName());
                StringBuilder sbInviteTxt = new StringBuilder();
                sbInviteTxt.append(Html.fromHtml(String.format(context.getString(R.string.myroom_invitation), userFullName)));

                if (TextUtils.isEmpty(bridgeId)) {
                    Logger.i(TAG, "Bridgedetails in roomConfig is null");
                    ContactInfo contactInfo = ContactsManager.getInstance().getCurrentUser();
                    bridgeId = contactInfo.getBridgeNumber();
                    if (bridgeId != null) {
                        bridgeId = XsiSessionManager.getBridgeIdFor(bridgeId);
                        if (bridgeId != null && !TextUtils.isEmpty(contactInfo.getAccessCode())) {
                            bridgeId = bridgeId + "," + contactInfo.getAccessCode() + "#";
                        }
                    }
                    else {
                        Logger.i(TAG, "bridgeDetails in ContactInfo is null");
                    }
                }

                if (!TextUtils.isEmpty(guestLink)) {
                    sbInviteTxt.append(Html.fromHtml(String.format(context.getString(R.string.myroom_invitation_gc), guestLink)).toString());
                }

                if (bridgeId != null) {
                    sbInviteTxt.append(Html.fromHtml(String.format(context.getString(R.string.myroom_invitation_audio), bridgeId)).toString());
                }
                return sbInviteTxt.toString();
            }
            else {
                Logger.i(TAG, "roomConfiguration is null");
            }
        }
        catch (Exception ex) {
            Logger.e(TAG, ex.getMessage(), ex);
        }

        return null;
    }


    /**
     * Opens the dialog for the first stored invite of type 3, in whatever order the database
     * returns them. It does nothing when no invite exists or a dialog is already showing.
     */
    public void showFirstRoomInvite(Activity activity) {
        DatabaseManager dbManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
        if (dbManager != null) {
            List< MUCInfo > invites = dbManager.getMucInfos(3, null);
            if (invites != null && invites.size() > 0) {
                MUCInfo mucInfo = invites.get(0);
                if (mucInfo != null) {
                    showRoomInviteDialog(activity, mucInfo);
                }
            }
        }
    }

    /**
     * Accepts status "0000004" or "1000601". It sorts the participants with ParticipantComparator,
     * caches them by room and notifies observers of the participant list URI before passing the
     * response to the listener. For any other status or a null list, neither listener method runs.
     * Transport failures are passed on.
     */
    public void fetchParticipants(final String roomJid, Callback< MUCParticipantList > listener) {

        HttpManager.getInstance().getParticipantList(roomJid, new Callback< MUCParticipantList >() {
            @Override
            public void onResponse(Call< MUCParticipantList > call, Response< MUCParticipantList > response) {
                MUCParticipantList participantList = response.body();
                if (participantList != null && (participantList.getStatus().getCode().equalsIgnoreCase("0000004") || participantList.getStatus().getCode().equalsIgnoreCase("1000601"))) {

                    List< MUCParticipant > participants = response.body().getParticipants();
                    if (participants != null) {
                        Collections.sort(participants, new ParticipantComparator());

                        if (participants != null) {
                            participantsByRoom.put(roomJid, participants);
                            Uri uri = Uri.parse(context.getString(R.string.mucparticipantlistupdate));

                            Logger.i(TAG, "getParticipantList->dispatch for mucparticipantlist update");
                            dispatchChange(false, uri);

                            if (listener != null) {
                                listener.onResponse(call, response);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call< MUCParticipantList > call, Throwable error) {
                Logger.i(TAG, "Failed to receive response");
                if (listener != null) {
                    listener.onFailure(call, error);
                }
            }
        });
    }

    /**
     * Returns the list from the last successful fetch for the room, or null. The object is shared
     * with the cache.
     */
    public List< MUCParticipant > getParticipants2(String roomJid) {
        return participantsByRoom.get(roomJid);
    }

    /**
     * Builds the text for a join or leave entry. An empty first name is filled in from the
     * participant nick, which changes the passed info. An own join gets the time-stamped message
     * and, when a participant list is stored, a "<br/>" line listing the participants, with every
     * plain-text occurrence of the user's first name replaced by the "you" string. Any action
     * other than "join" is treated as a leave, and an own leave adds the join_room_message line.
     */
    public String getNotificationText(MUCInfo mucInfo) {
        if (mucInfo == null) {
            return "";
        }
        if (TextUtils.isEmpty(mucInfo.getFirstName())) {
            setFirstNameFromNick(mucInfo);
        }
        StringBuilder participantName = new StringBuilder();
        if (mucInfo.getAction().equalsIgnoreCase("join")) {
            if (mucInfo.isParticiantSelf()) {
                participantName.append(String.format(context.getString(R.string.your_joinroom_message), TimeFormat.format(context, mucInfo.getTimeStamp())));

                if (!TextUtils.isEmpty(mucInfo.getParticipants())) {
                   participantName.append("<br/>");
                   String userName = mucInfo.getParticipants();
                   ContactInfo currentUser = ContactsManager.getInstance().getCurrentUser();
                   if (currentUser != null && currentUser.getFirstName() != null && userName.contains(currentUser.getFirstName())) {
                       userName = userName.replace(currentUser.getFirstName(), context.getString(R.string.you));
                   }

                   participantName.append(String.format(context.getString(R.string.user_inroom_message), userName));
                }

            } else {
                participantName.append(String.format(context.getString(R.string.user_joinroom_message), mucInfo.getFirstName(), TimeFormat.format(context, mucInfo.getTimeStamp())));
            }
        } else {
            participantName.append(String.format(context.getString(R.string.user_leftroom_message), (mucInfo.isParticiantSelf() ? context.getString(R.string.you) : mucInfo.getFirstName()), TimeFormat.format(context, mucInfo.getTimeStamp())));

            if (mucInfo.isParticiantSelf()) {
                participantName.append("<br/>");
                participantName.append(context.getString(R.string.join_room_message));
            }
        }

        return participantName.toString();
    }

    /**
     * Shorter history text without a time. It covers an own join, another user's join by first
     * name, and any other action as a leave that names "you" or the first name.
     */
    public String getMucInfoMessage(MUCInfo mucInfo) {
        if (mucInfo == null) {
            return "";
        }
        if (TextUtils.isEmpty(mucInfo.getFirstName())) {
            setFirstNameFromNick(mucInfo);
        }
        StringBuilder participantName = new StringBuilder();
        if (mucInfo.getAction().equalsIgnoreCase("join")) {
            if (mucInfo.isParticiantSelf()) {
                participantName.append(context.getString(R.string.your_joinroom_message_history));
            } else {
                participantName.append(String.format(context.getString(R.string.user_joinroom_message_history), mucInfo.getFirstName()));
            }
        } else {
            participantName.append(String.format(context.getString(R.string.user_leaveroom_message_history), (mucInfo.isParticiantSelf() ? context.getString(R.string.you) : mucInfo.getFirstName())));
        }

        return participantName.toString();
    }

    /**
     * Uses the part of the nick before "@" as the first name; for example, "user1@host" becomes
     * "user1". A nick without "@" is used whole. Only the passed object is changed.
     */
    private void setFirstNameFromNick(MUCInfo info) {
        if (!TextUtils.isEmpty(info.getParticipantNick())) {
            String participantNick = info.getParticipantNick();
            participantNick = !participantNick.contains("@") ? participantNick : participantNick.substring(0, participantNick.indexOf("@"));
            info.setFirstName(participantNick);
        }
    }

    /**
     * Deletes the stored invite of the inviter to this room, cancels the invite notification, and
     * shows the next stored invite.
     */
    public void handleRoomInviteRejected(Activity activity, Bundle invite) {
        if (invite != null) {
            String roomJid = invite.getString("jid");
            String inviterJid = invite.getString("room-inviter-jid");

            // Passes a record that holds only the inviter and room jid to insertMucInfo. What it
            // does with that record is decided by DatabaseManager.insertMucInfo.
            markInviteHandled(inviterJid, roomJid);

            cancelNotification(roomJid);
            showFirstRoomInvite(activity);
        }
    }

    /**
     * Cold Observable: the owner accepts a guest's access request for the info's room and
     * participant.
     */
    public Observable<String> acceptJoinRequestAsync(MUCInfo mucInfo) {
        return Observable.create(emitter -> acceptJoinRequest(mucInfo, emitter));
    }

    /**
     * The participant nick also serves as the request's IQ id. Only status "0000702" counts as
     * accepted. The stored join_request for that participant is deleted, its notification is
     * cancelled, the 1012 badge is removed when no guest invites remain, and observers of the
     * guest join URI are notified before "success" is emitted.
     */
    private void acceptJoinRequest(MUCInfo mucInfo, ObservableEmitter emitter) throws Exception {
        String participant = mucInfo.getParticipantNick();
        String roomJid = mucInfo.getRoomJid();

        String ummUrl = HttpManager.getInstance().getUserJid();
        String cid = PreferenceUtil.getInstance().getCid(ummUrl);

        MUCGuestRequest request = new MUCGuestRequest();
        request.setIqId(participant);

        HttpManager.getInstance().acceptSubscriber(cid, roomJid, participant, request, new Callback<UMSResponse>() {

            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                if (response.body() != null) {
                    UMSResponse result = response.body();
                    if (result != null && result.getStatus() != null && "0000702".equalsIgnoreCase(result.getStatus().getCode())) {
                        Logger.i(TAG, "Muc join room accept request sent");
                        ((IrisApp) context.getApplicationContext()).getDatabaseManager().deleteMucInfo(participant, 4, "join_request");
                        clearRoomNotification(participant);
                        dispatchChange(false, Uri.parse(context.getString(R.string.mucgcjoinupdate)));
                        emitter.onNext("success");
                        emitter.onComplete();
                        return;
                    }
                }
                onFailure(call, null);
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable error) {
                Logger.e(TAG, "Failed to accept the join room", error);
                emitter.onError(new Exception("Error in accept room access"));
            }
        });
    }

    /**
     * Answers a guest join push positively through HttpManager.joinRoom, keyed by room and the
     * push sender jid. Any successful HTTP response counts; the status code in the body is not
     * read. It then deletes the stored type 2 info for that sender, clears its notification and
     * notifies observers of the guest join URI.
     */
    private void acceptGuestRoom(String participant, String roomJid, String notificationJid, ObservableEmitter emitter) throws Exception {
        MUCGuestRequest guestRequest = new MUCGuestRequest();
        guestRequest.setIqId(participant);

        HttpManager.getInstance().joinRoom(roomJid, notificationJid, guestRequest, new Callback< UMSResponse >() {
            @Override
            public void onResponse(Call< UMSResponse > call, Response< UMSResponse > response) {
                if (response != null && response.isSuccessful()) {
                    ((IrisApp) context.getApplicationContext()).getDatabaseManager().deleteMucInfo(notificationJid, 2, null);

                    clearRoomNotification(notificationJid);

                    Uri uri = Uri.parse(context.getString(R.string.mucgcjoinupdate));
                    Logger.i(TAG, "acceptGCRoom->dispatch for mucgcjoinupdate update");
                    dispatchChange(false, uri);
                    emitter.onNext("success");
                    emitter.onComplete();
                }
                else {
                    onFailure(call, new Exception("Error while accept gust room request"));
                }
            }

            @Override
            public void onFailure(Call< UMSResponse > call, Throwable error) {
                emitter.onError(error);
            }
        });
    }

    /**
     * Cancels the notification tagged with the jid and removes the in-app badge 1012 once the
     * database holds no guest join invites.
     */
    private void clearRoomNotification(String notificationJid) {
        cancelNotification(notificationJid);
        List invites = getPendingGcJoinInvites();
        if (invites == null || invites.size() <= 0) {
           SystemNotificationManager.getInstance().removeNotification(1012, true);
        }
    }

    /**
     * fromTel is passed on as the notification jid: the push sender, used both as notification tag
     * and as database key.
     */
    public Observable<String> acceptGuestRoomAsync(String participant, String roomJid, String fromTel) {
        return Observable.create(emitter -> acceptGuestRoom(participant, roomJid, fromTel, emitter));
    }

    public Observable<String> rejectJoinRequestAsync(MUCInfo mucInfo) {
        return Observable.create(emitter -> rejectJoinRequest(mucInfo, emitter));
    }

    /**
     * Works like acceptJoinRequest but uses rejectSubscriber and treats only status "0000802" as
     * done. The cleanup and notifications are the same.
     */
    private void rejectJoinRequest(MUCInfo mucInfo, ObservableEmitter emitter) throws Exception {
        String participant = mucInfo.getParticipantNick();
        String roomJid = mucInfo.getRoomJid();

        String ummUrl = HttpManager.getInstance().getUserJid();
        String cid = PreferenceUtil.getInstance().getCid(ummUrl);

        MUCGuestRequest request = new MUCGuestRequest();
        request.setIqId(participant);

        HttpManager.getInstance().rejectSubscriber(cid, roomJid, participant, request, new Callback<UMSResponse>() {

            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                if (response.body() != null) {
                    UMSResponse result = response.body();
                    if (result != null && result.getStatus() != null && "0000802".equalsIgnoreCase(result.getStatus().getCode())) {
                        Logger.i(TAG, "Muc join room reject request sent");
                        ((IrisApp) context.getApplicationContext()).getDatabaseManager().deleteMucInfo(participant, 4, "join_request");
                        clearRoomNotification(participant);
                        dispatchChange(false, Uri.parse(context.getString(R.string.mucgcjoinupdate)));

                        emitter.onNext("success");
                        emitter.onComplete();
                        return;
                    }
                }
                onFailure(call, null);
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable error) {
                Logger.e(TAG, "Failed to reject the join room", error);
                emitter.onError(new Exception("Error in accept room access"));
            }
        });
    }

    public String getNewRoomJid() {
        return this.newRoomJid;
    }

    public void setNewRoomJid(String jid) {
        this.newRoomJid = jid;
    }


    /**
     * Looser than isActiveRoom: a stored jid matches when it starts with the given text
     * (case-sensitive) or equals it ignoring case. For example, "room1" matches a stored
     * "room1@host" and also "room10@host". Streams are used on Android N and later, and the loop
     * gives the same answer on older versions.
     */
    public boolean isRoomActive(String jid) {
        if (activeRoomList != null && !TextUtils.isEmpty(jid)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return activeRoomList.stream().anyMatch(roomJid -> roomJid.startsWith(jid) || roomJid.equalsIgnoreCase(jid));
            }

            for (String roomJid : activeRoomList) {
                if (roomJid.startsWith(jid) || roomJid.equalsIgnoreCase(jid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when a stored room's name, after resolveMyRoomName, equals the user's jid ignoring
     * case. Only "-myroom-" jids are decoded; other jids are compared whole.
     */
    public boolean isMyRoomActive() {
        Logger.i(TAG, "Check for MyRoom is active");

        String jid = null;
        if (activeRoomList != null && activeRoomList.size() > 0) {
            for (String roomJid : activeRoomList) {
                if (!TextUtils.isEmpty(roomJid)) {
                    jid = resolveMyRoomName(roomJid);
                    if (!TextUtils.isEmpty(jid) && jid.equalsIgnoreCase(HttpManager.getInstance().getUserJid())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public Observable<String> rejectGuestRoomAsync(String participant, String roomJid, String fromTel) {
        return Observable.create(emitter -> rejectGuestRoom(participant, roomJid, fromTel, emitter));
    }

    /**
     * Same cleanup as acceptGuestRoom, but the request goes through joinRoomAsGuest. Success is
     * judged by the HTTP status alone.
     */
    private void rejectGuestRoom(String participant, String roomJid, String notificationJid, ObservableEmitter emitter) throws Exception {
        MUCGuestRequest guestRequest = new MUCGuestRequest();
        guestRequest.setIqId(participant);

        HttpManager.getInstance().joinRoomAsGuest(roomJid, notificationJid, guestRequest, new Callback< UMSResponse >() {
            @Override
            public void onResponse(Call< UMSResponse > call, Response< UMSResponse > response) {
                if (response != null && response.isSuccessful()) {
                    ((IrisApp) context.getApplicationContext()).getDatabaseManager().deleteMucInfo(notificationJid, 2, null);
                    clearRoomNotification(notificationJid);

                    Uri uri = Uri.parse(context.getString(R.string.mucgcjoinupdate));
                    Logger.i(TAG, "rejectGCRoom->dispatch for mucgcjoinupdate update");
                    dispatchChange(false, uri);
                    emitter.onNext("success");
                    emitter.onComplete();
                }
                else {
                    onFailure(call, new Exception("Error while reject gust room request"));
                }
            }

            @Override
            public void onFailure(Call< UMSResponse > call, Throwable error) {
                emitter.onError(error);
            }
        });
    }

    /**
     * Reads sender, iqid and mucroom from the push bundle and starts the accept or reject call
     * without handlers for its result.
     */
    public void handleGcJoinResponse(Bundle response, boolean accept) {
        if (response != null) {
            String notificationJid = response.getString("sender");
            String participant = response.getString("iqid");
            String roomJid = response.getString("mucroom");

            if (accept) {
                getInstance().acceptGuestRoomAsync(participant, roomJid, notificationJid).subscribe();
            }
            else {
                getInstance().rejectGuestRoomAsync(participant, roomJid, notificationJid).subscribe();
            }
        }
    }

    /**
     * Needs a room jid. While the HTTP service is not ready, it only cancels the notification.
     * When the first stored invite is for this room, the join uses that invite's inviter and key.
     * Otherwise it joins by id alone, which ends in an error for a locked room.
     */
    public void handleRoomInviteAccepted(Activity activity, Bundle invite) {
        if (invite != null) {

            if (TextUtils.isEmpty(invite.getString("jid"))) {
                return;
            }

            String roomJid = invite.getString("jid");
            String inviterJid = invite.getString("room-inviter-jid");

            if (!HttpManager.getInstance().isServiceReady()) {
                Logger.i(TAG, "UMS service not created");
                cancelNotification(roomJid);
                return;
            }

            DatabaseManager dbManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
            Observable<String> observable = null;
            if (dbManager != null) {
                List< MUCInfo > invites = dbManager.getMucInfos(3, null);
                if (invites != null && invites.size() > 0) {
                    MUCInfo mucInfo = invites.get(0);
                    if (mucInfo != null && roomJid.equalsIgnoreCase(mucInfo.getRoomJid())) {
                        observable = joinRoomAsync(null, mucInfo.getInviterJid(), mucInfo.getRoomJid(), mucInfo.getMucKey());
                    }
                }
            }

            if (observable == null) {
                observable = joinRoomById(roomJid);
            }

            // The inviter's invite to this room is deleted after any emitted value, "processing"
            // included. The notification is cancelled at once, whatever the result.
            observable.subscribe(result -> markInviteHandled(inviterJid, roomJid), error -> {});
            cancelNotification(roomJid);
        }
    }

    private void markInviteHandled(String inviterJid, String roomJid) {
        DatabaseManager dbManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
        if (dbManager != null) {
            MUCInfo answered = new MUCInfo();
            answered.setInviterJid(inviterJid);
            answered.setRoomJid(roomJid);
            dbManager.insertMucInfo(answered);
        }
    }

    /**
     * Handles a notification tap by which extra key is present, checked in a fixed order so only
     * one branch runs. Room invite taps skip the delayed invite popup. Guest join and access
     * request taps skip the badge refresh. Accepted and rejected access taps act after 500 ms on
     * the activity's handler. The activity must be a BaseActivity, and some branches also need a
     * HomeScreenActivity, because of the casts.
     */
    public void handleIntent(Activity activity, Intent intent) {
        // after handling, optionally show the first room invite and refresh the guest request badge
        boolean updateRoomBadge = true;
        boolean popupGcInvite = true;

        if (intent != null) {
            if (intent.hasExtra("mucinvite")) {
                showFirstRoomInvite(activity);
                popupGcInvite = false;
            }
            else if (intent.hasExtra("mucAcceptInviteNotification")) {
                getInstance().handleRoomInviteAccepted(activity, intent.getBundleExtra("mucAcceptInviteNotification"));
                popupGcInvite = false;
            }
            else if (intent.hasExtra("mucRejectInviteNotification")) {
                getInstance().handleRoomInviteRejected(activity, intent.getBundleExtra("mucRejectInviteNotification"));
                popupGcInvite = false;
            }
            else if (intent.hasExtra("mucgcjoin")) {
                List< MUCInfo > invites = getPendingGcJoinInvites();
                if (invites != null && invites.size() > 0) {
                    ((HomeScreenActivity) activity).showPendingGuestRequests();
                }
                updateRoomBadge = false;
            }
            else if (intent.hasExtra("mucAccessRequest")) {
                String launchType = intent.getStringExtra("launch-type");
                if ("MUC_JOIN_REQUEST".equals(launchType)) {
                    List< MUCInfo > invites = getPendingGcJoinInvites();
                    if (invites != null && invites.size() > 0) {
                        ((HomeScreenActivity) activity).showPendingGuestRequests();
                    }
                    updateRoomBadge = false;
                }
                else if ("MUC_JOIN_ACCEPTED".equals(launchType)) {
                    ((BaseActivity) activity).postDelayedOnHandler(() -> handleAcceptedAccess(intent), 500L);
                }
                else if ("MUC_JOIN_REJECTED".equals(launchType)) {
                    ((BaseActivity) activity).postDelayedOnHandler(() -> handleRejectedAccess(activity), 500L);
                }
            }
            else if (intent.hasExtra("mucAcceptGcJoinInviteNotification") || intent.hasExtra("mucRejectGcJoinInviteNotification")) {
                Bundle response = null;
                boolean accept = true;
                if (intent.hasExtra("mucAcceptGcJoinInviteNotification")) {
                    response = intent.getBundleExtra("mucAcceptGcJoinInviteNotification");
                    accept = true;
                }
                else {
                    response = intent.getBundleExtra("mucRejectGcJoinInviteNotification");
                    accept = false;
                }

                if (response != null) {
                    cancelNotification(response.getString("sender"));
                    // While the service is not ready, the intent is kept on the home screen and
                    // the method returns early. This also skips the delayed popup and the badge
                    // refresh below.
                    if (!HttpManager.getInstance().isServiceReady()) {
                        ((HomeScreenActivity) activity).setPendingNotificationIntent(intent);
                        return;
                    }
                    handleGcJoinResponse(response, accept);
                    ((HomeScreenActivity) activity).setPendingNotificationIntent(null);
                }
                updateRoomBadge = false;
            }
        }

        // Whatever remains set runs after 1500 ms: showing the first stored invite and refreshing
        // the guest request badge.
        if (popupGcInvite) {
            ((BaseActivity) activity).postDelayedOnHandler(() -> getInstance().showFirstRoomInvite(activity), 1500L);
        }

        if (updateRoomBadge) {
            ((BaseActivity) activity).postDelayedOnHandler(() -> getInstance().updateRoomBadge(), 1500L);
        }
    }

    /**
     * Returns false, with no side effects, for any type not listed. Most cases cancel the queue
     * timer, since a push ends the wait that the timer covers, and then fetch the queue. Invites
     * and accepted or rejected access get system notifications only in the background. Access
     * requests and guest join requests always get one. MUC_JOIN_ACCEPTED passes its bundle on, so
     * handleQueueResponse can broadcast it with the join data.
     */
    public boolean handleMucEvent(String type, Bundle data) {
        boolean foreground = ((IrisApp) context).isInForeground();

        switch (type) {
            case "MUC_SELF_LEAVE":
            case "MUC_PARTICIPANT_LEAVE":
            case "MUC_SELF_JOIN":
            case "MUC_SELF_KICK":
            case "MUC_PARTICIPANT_JOIN":
            case "MUC_PARTICIPANT_KICK":
                cancelQueueTimeout();
                fetchMucQueue(data);
                break;
            case "MUC_CREATED":
                cancelQueueTimeout();
                fetchMucQueue(null);
                Logger.i(TAG, "[CreateRoom] muc room created");
                break;
            case "MUC_JOIN_REJECTED":
                cancelQueueTimeout();
                if (!foreground) {
                    showAccessDeclinedNotification(type, data);
                }
                fetchMucQueue(null);
                break;
            case "MucInvite":
                if (!foreground) {
                    showRoomInviteNotification(type, data);
                }
                cancelQueueTimeout();
                fetchMucQueue(data);
                break;
            // The only handled type that leaves a running queue timer in place.
            case "MUC_JOIN_REQUEST":
                showPendingRequestNotification(type, data);
                fetchMucQueue(data);
                break;
            case "MUC_JOIN_ACCEPTED":
                cancelQueueTimeout();
                if (!foreground) {
                    showAccessAcceptedNotification(type, data);
                }
                fetchMucQueue(data);
                break;
            case "GcJoin":
                showGcJoinNotification(type, data);
                cancelQueueTimeout();
                fetchMucQueue(data);
                break;
            default:
                return false;
        }

        return true;
    }

    private void handleAcceptedAccess(Intent intent) {
        handleAcceptedJoinRequest(intent.getBundleExtra("mucAccessRequest"));
    }

    private void handleRejectedAccess(Activity activity) {
        handleRejectedJoinRequest(activity);
    }

    /**
     * Starts from the push bundle's key, room and sender, then walks the stored join_accepted
     * infos, where each non-empty stored value overrides the current one and carries over to the
     * next info. The first info that leaves all three non-empty releases the slot, joins, deletes
     * join_accepted infos for that participant and stops. For example, a bundle with key K and
     * room R plus a stored info with nick N joins R with owner N and key K. With no stored infos
     * nothing happens, even for a full bundle.
     */
    public void handleAcceptedJoinRequest(Bundle data) {
        String muckey = null;
        String mucroom = null;
        String fromUser = null;

        if (data != null) {
            muckey = data.getString("muckey");
            mucroom = data.getString("mucroom");
            fromUser = data.getString("sender");
            Logger.i(TAG, "Subscriber request accepted ");
        }

        DatabaseManager dbManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
        List< MUCInfo > joinAcceptedInfos = getInstance().getJoinInfosByStatus("join_accepted");
        if (joinAcceptedInfos != null && joinAcceptedInfos.size() > 0) {
            for (MUCInfo mucInfo : joinAcceptedInfos) {
                if (!TextUtils.isEmpty(mucInfo.getMucKey())) {
                    muckey = mucInfo.getMucKey();
                }
                if (!TextUtils.isEmpty(mucInfo.getParticipantNick())) {
                    fromUser = mucInfo.getParticipantNick();
                }
                if (!TextUtils.isEmpty(mucInfo.getRoomJid())) {
                    mucroom = mucInfo.getRoomJid();
                }

                if (!TextUtils.isEmpty(muckey) && !TextUtils.isEmpty(mucroom) && !TextUtils.isEmpty(fromUser)) {
                    Logger.i(TAG, "Join Room " + fromUser);
                    removePendingRequest(mucroom, "MUC_JOIN_REQUEST");
                    String userJid = fromUser;
                    String roomJid = mucroom;
                    joinRoomAsync(null, userJid, roomJid, muckey).subscribe((jid) -> {}, (error) -> {});
                    dbManager.deleteMucInfo(userJid, 4, "join_accepted");
                    break;
                }
            }
        }
    }

    /**
     * Takes only the first stored join_rejected info, opens the DECLINED dialog for its room with
     * the participant nick as owner, and then deletes the stored join_rejected infos for that
     * nick.
     */
    public void handleRejectedJoinRequest(Activity activity) {
        Logger.i(TAG, "Subscriber request rejected");
        DatabaseManager dbManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
        List< MUCInfo > joinRejectionInfo = getInstance().getJoinInfosByStatus("join_rejected");
        if (joinRejectionInfo != null && joinRejectionInfo.size() > 0) {
            MUCInfo mucInfo = joinRejectionInfo.get(0);
            if (mucInfo != null) {
                Logger.i(TAG, "Subscriber request rejected retry");
                showAccessConfirmDialog(activity, mucInfo.getParticipantNick(), mucInfo.getRoomJid(), AccessRequestState.DECLINED);
                dbManager.deleteMucInfo(mucInfo.getParticipantNick(), 4, "join_rejected");
            }
        }
    }

    /**
     * Replaces any running timer with a new Timer that fetches the queue after 5000 ms unless
     * handleMucEvent cancels it first. The fetch starts on the Timer's own thread.
     */
    public void scheduleQueueTimeout() {
        Logger.i(TAG, "awaitPushMessage...");

        cancelQueueTimeout();
        queueTimer = new Timer();
        queueTimer.schedule(new TimerTask() {
            @Override
            public void run() {
               Logger.i(TAG, "MUC Queue wait time out");
               fetchMucQueue(null);
            }
        }, 5 * 1000);
    }

    /**
     * Cancelling stops the timer's thread and drops its task. Repeated calls do nothing once the
     * field is null.
     */
    public void cancelQueueTimeout() {
        if (queueTimer != null) {
            Logger.i(TAG, "cancelAwaitPushMessage...");
            queueTimer.cancel();
            queueTimer = null;
        }
    }

    /**
     * Sends a local broadcast under the app's push event action, with the type and optional data
     * wrapped in a "message" bundle. The type names used by handleQueueResponse are ones that
     * handleMucEvent also accepts.
     */
    private void broadcastMucEvent(String type, Bundle data) {
        Intent intent = new Intent(context.getString(R.string.gcm_broadcast_event_name));
        Bundle messageData = new Bundle();
        messageData.putString("type", type);
        messageData.putBundle("data", data);
        intent.putExtra("message", messageData);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Tear Down.
     */
    public static void reset() {
        // Clears only the static reference. The next getInstance builds a new manager that reloads
        // the stored room list and starts with empty caches and no pending markers.
        instance = null;
    }

}
