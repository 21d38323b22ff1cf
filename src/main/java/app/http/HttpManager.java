/*
 * Client for the UMS messaging server, kept as a process-wide singleton. initializeUMS builds an
 * OkHttp client with basic auth, a user-agent and a host interceptor, wraps it in Retrofit with
 * callbacks posted to the main thread, and asks Firebase for a push token. Most request methods
 * first check isServiceReady, which needs both the service and a finished push registration, then
 * run on a fixed four-thread executor that enqueues one call. A successful registerPush starts a
 * sync chain: presence, message changelog, contact storage, then contacts and vCards fetched in
 * batches of 50 through VCardFetchTask, VCardFetchCallback and VCardUpdateTask.
 */
package app.http;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObservable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.core.Logger;
import app.serialization.JsonExclusionStrategy;
import app.ums.network.BasicAuthenticator;
import app.ums.network.UmsService;
import app.ums.network.UserAgentInterceptor;
import app.xsi.Config;
import app.xsi.contacts.ContactInfo;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.request.AuthoriseMUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.DeviceRegistrationRequest;
import com.belrito.android.umslibrary.request.FreeTextRequest;
import com.belrito.android.umslibrary.request.LocationRequest;
import com.belrito.android.umslibrary.request.LocationTextRequest;
import com.belrito.android.umslibrary.request.MUCCreateRoom;
import com.belrito.android.umslibrary.request.MUCGuestRequest;
import com.belrito.android.umslibrary.request.MUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.belrito.android.umslibrary.request.PresenceInfoRequest;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.request.SetContactStorageRequest;
import com.belrito.android.umslibrary.request.SetVCardRequest;
import com.belrito.android.umslibrary.request.ShowPresenceRequest;
import com.belrito.android.umslibrary.request.ShowPresenceRequestV3;
import com.belrito.android.umslibrary.request.ShowPresenceRequestV4;
import com.belrito.android.umslibrary.request.VCardsRequest;
import com.belrito.android.umslibrary.response.ContactStorageResponse;
import com.belrito.android.umslibrary.response.CreateRoomResponse;
import com.belrito.android.umslibrary.response.MUCParticipantList;
import com.belrito.android.umslibrary.response.MUCQueueResponse;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.umslibrary.response.MUCRoomListResponse;
import com.belrito.android.umslibrary.response.MUCRoomSetConfig;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.MyRoomCallBridgeInfoResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.RegistrationResponse;
import com.belrito.android.umslibrary.response.SendMessageResponse;
import com.belrito.android.umslibrary.response.SetVCardResponse;
import com.belrito.android.umslibrary.response.UMSPersonalAssistantData;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.umslibrary.response.VCardResponse;
import com.belrito.android.umslibrary.response.VersionResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.GsonBuilder;
import com.swisscom.businesstelephony.android.R;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.ObservableEmitter;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.observers.ResourceObserver;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import app.call.callbacks.CallingModuleManager;
import app.actions.CallCapabilityManager;
import app.actions.PresenceManager2;
import app.actions.RoomManager;
import app.actions.SystemNotificationManager;
import app.actions.XsiSessionManager;
import app.actions.AutomaticUpgradeManager;
import app.actions.ContactsManager;
import app.actions.FeatureManager;
import app.actions.MUCManager;
import app.actions.MessageHistoryManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.SyncNotification;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactStorage;
import org.belrito.iris.datamodel.db.MessageJsonAdapter;
import org.belrito.iris.push.PushRegistrationThread;
import org.belrito.iris.util.CacheManager;
import org.belrito.iris.util.MessagingStatus;
import org.belrito.iris.util.AppNavigator;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.IrisUtils;

/**
 * Http Manager Class
 * <p/>
 * Facilitates HTTP service calls
 **/

public class HttpManager {
    private final static String TAG = "HttpManager";
    /**
     * Singleton read without the lock on the fast path of getInstance; destroyInstance sets it to
     * null, so the next getInstance builds a fresh manager with no service, no credentials and no
     * executor.
     */
    protected static HttpManager INSTANCE;
    /**
     * Guards creation of INSTANCE in getInstance and also the service-null check at the start of
     * registerDeviceForPush.
     */
    private static final Object INSTANCE_LOCK = new Object();
    /**
     * Application context shared by every instance and by VCardUpdateTask; setAppContext must run
     * before any method here reads resources, preferences or the database. fetchContacts and
     * callRoom cast it straight to IrisApp, so it must be the application object itself.
     */
    protected static Context mContext;
    /**
     * Retrofit instance built by initializeUMS and rebuilt by the host change listener;
     * downloadImage reuses its OkHttp call factory so image downloads carry the same authenticator
     * and interceptors.
     */
    private Retrofit mClient;
    /**
     * Username and password from createCredentials; the username is the user jid returned by
     * getUserJid and, lowercased, the path jid of registration, vCard and contact-storage
     * requests, several of which dereference it without a null check.
     */
    protected Config mCredentials;
    /**
     * Null until initService runs; clearService, stopMessaging and a host change set it back to
     * null, and every request path checks it before use.
     */
    protected UmsService mUMSHttpService;
    /**
     * Built by initGson and handed to each Retrofit builder, so it must exist before initializeUMS
     * or a host change.
     */
    protected GsonConverterFactory mGsonParserFactory;
    /**
     * Created lazily by ensureExecutor and discarded by stopMessaging; methods that call execute
     * without ensureExecutor rely on an earlier call having created it.
     */
    protected ExecutorService mExecutor;
    /**
     * Server configuration set through setConfigDetails; source of the credentials and of the
     * feature flags sent in the push registration.
     */
    private ConfigDetailsBean configDetailsBean;
    /**
     * Size of the contact jid list at the last full contact sync; fetchContactsAndVCards re-syncs
     * only when the list has grown past it, and requestVCards resets it to 0 when the service is
     * missing.
     */
    private int lastContactCount = 0;
    /**
     * Logging interceptor shared by every client built here, so refreshHttpConfig can change the
     * level without rebuilding any client.
     */
    private HttpLoggingInterceptor mHttpConfig;
    /**
     * Main-thread handler that runs the debounced contact fetch queued by queueContactFetch.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Running own-vCard reconciliation chain started by VCardUpdateTask; a new chain starts only
     * when this is null or disposed, so at most one runs at a time.
     */
    Disposable vCardSubscription;
    /**
     * Set only after a successful push registration and cleared by stopMessaging; together with a
     * non-null service it makes isServiceReady true.
     */
    private boolean pushRegistered;
    /**
     * Jids gathered during the debounce window of queueContactFetch; being a set, a jid queued
     * twice is fetched once.
     */
    private HashSet<String> pendingContactJids;
    /**
     * Created on the first queueContactFetch and reused afterwards, so removeCallbacks can cancel
     * the earlier posting of the same object.
     */
    private Runnable pendingFetchTask = null;
    /**
     * Set under the instance lock in syncContactStorage and cleared by both callbacks, so at most
     * one contact-storage request is in flight.
     */
    private boolean contactStorageInProgress;
    /**
     * Set under the instance lock when a changelog request starts and cleared on success, failure
     * or exception; while set, further getChangedMessages calls return without a request.
     */
    private boolean changelogInProgress;
    /**
     * Remaining retries after an HTTP 429 for the current changelog request; each new request
     * resets it to 2.
     */
    private int retryCount;

    /**
     * Selects the endpoint deleteResource calls; each value maps to exactly one delete call.
     */
    public enum DeleteType {
        DeletePresence, DeletePresenceV3, DeletePresenceV4, DeleteFreeText, DeleteLocation
    }

    /**
     * Selects the request body and endpoint version that showPresence builds.
     */
    public enum PresenceType {
        SuperPresence, SuperPresenceV3, SuperPresenceV4
    }

    /**
     * Only the logging interceptor is set up here; the Retrofit service is built later by
     * connectMessaging or fastLogin.
     */
    protected HttpManager() {
        Logger.debug(TAG, "HttpManager instance created");
        mHttpConfig = new HttpLoggingInterceptor();
        mHttpConfig.setLevel(IrisUtils.getLoggingLevel());
    }


    /**
     * Logout ends the same way on failure as on success, so the local session is cleared even when
     * the server-side unregistration fails.
     */
    private void onLogoutError(Activity activity, Throwable throwable) throws Exception {
        clearSessionAndExit(activity);
    }

    /**
     * Creates the service only when none exists; onHostChanged sets it to null first so the
     * service is rebuilt on the new base URL.
     */
    private void initService(Retrofit client) {
        if (mUMSHttpService == null) {
            mUMSHttpService = client.create(UmsService.class);
            refreshHttpConfig();
        }
    }

    /**
     * Requests a new room jid from the server on the executor
     */
    private void createRoomJid(ObservableEmitter emitter) throws Exception {
        // Emits exactly one room jid and completes, or errors when the manager is not ready, the
        // body is null or the server answers with an error response.
        ensureExecutor();
        Logger.debug(TAG, "[CreateRoom]  Create RoomJid");

        // Readiness is checked after the executor exists, so an error here still leaves the
        // executor created for later calls.
        if (!isServiceReady()) {
            Logger.debug(TAG, "[CreateRoom]  Emptry RoomJid");
            emitter.onError(new Exception("[CreateRoom]  Emptry RoomJid"));
            return;
        }

        // Callbacks arrive on the main thread through the Retrofit callback executor set in
        // initializeUMS.
        Callback<CreateRoomResponse> callback = new Callback<CreateRoomResponse>() {
            @Override
            public void onResponse(Call<CreateRoomResponse> call, Response<CreateRoomResponse> response) {
                CreateRoomResponse createRoomResponse = response.body();

                // Retrofit gives a null body for non-2xx replies, so an HTTP error ends here
                // rather than in the error-response branch.
                if (createRoomResponse == null) {
                    Logger.debug(TAG, "Response is null");
                    emitter.onError(new Exception("Response is null"));
                    return;
                }

                if (!createRoomResponse.isErrorResponse()) {
                    Logger.debug(TAG, "[CreateRoom]  onResponse roomJid created successful");
                    emitter.onNext(createRoomResponse.getRoomJid());
                    emitter.onComplete();
                } else if (createRoomResponse != null) {

                    // The error text comes from the nested status object when the server sent one,
                    // otherwise from the top-level code and message.
                    if (createRoomResponse.getStatus() != null) {
                        Logger.warn(TAG, "[CreateRoom]  Error while create roomJid " + createRoomResponse.getStatus().getCode() + " :: " + createRoomResponse.getStatus().getMessage());
                        emitter.onError(new Exception("[CreateRoom]  Error while create roomJid " + createRoomResponse.getStatus().getCode() + " :: " + createRoomResponse.getStatus().getMessage()));
                    } else {
                        Logger.warn(TAG, "[CreateRoom]  Error while create roomJid " + createRoomResponse.getCode() + " :: " + createRoomResponse.getMessage());
                        emitter.onError(new Exception("[CreateRoom]  Error while create roomJid " + createRoomResponse.getCode() + " :: " + createRoomResponse.getMessage()));
                    }
                }

            }

            @Override
            public void onFailure(Call<CreateRoomResponse> call, Throwable t) {
                // Transport or parsing failure; the original throwable is not passed on, only a
                // fixed message.
                Logger.warn(TAG, "[CreateRoom] onResponse roomJid failed");
                emitter.onError(new Exception("[CreateRoom] onResponse roomJid failed"));
            }
        };

        // The request is built on the executor thread because sendCreateRoom reads the user
        // profile and preferences first.
        mExecutor.execute(() -> sendCreateRoom(callback));
    }

    /**
     * Builds a persistent room owned by the user, named from the user profile; when no profile
     * exists nothing is enqueued and the emitter from createRoomJid receives no signal.
     */
    private void sendCreateRoom(Callback<CreateRoomResponse> callback) {
        UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfile();
        Logger.debug(TAG, "[CreateRoom]  userProfileData " + (userProfileData != null));
        if (userProfileData != null) {
            // The cid stored per user jid is the device identifier passed as udid or resource to
            // most UMS requests.
            String cid = PreferenceUtil.getInstance().getCid(getUserJid());
            MUCCreateRoom createRoom = new MUCCreateRoom();
            createRoom.setFirstName(userProfileData.getFirstName());
            createRoom.setLastName(userProfileData.getLastName());
            // Falls back to the extension when the own phone number is empty, for example an empty
            // number and extension 1234 give phone id 1234.
            createRoom.setPhoneId(!TextUtils.isEmpty(userProfileData.getOwnPhoneNumber()) ? userProfileData.getOwnPhoneNumber() : userProfileData.getExtension());
            createRoom.setPersistent(true);
            mUMSHttpService.createRoom(cid, createRoom).enqueue(callback);
        }
    }

    /**
     * Emits the raw Retrofit response and completes on a 2xx reply; any other status or a
     * transport failure becomes an error with a fixed message.
     */
    private void setRoomConfigRequest(String roomJid, String ownerId, MUCRoomSetConfig requestConfig, ObservableEmitter emitter) throws Exception {

        Callback<ResponseBody> callback = new Callback<ResponseBody>() {
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    emitter.onNext(response);
                    emitter.onComplete();
                } else
                    emitter.onError(new Throwable("Set RoomConfig Failed"));
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                emitter.onError(new Throwable("Set RoomConfig Failed"));
            }
        };

        mUMSHttpService.setRoomConfig(roomJid, ownerId, requestConfig).enqueue(callback);
    }

    /**
     * Uploads the given vCard text for the user and emits the bean passed in; the jid argument is
     * only recorded or cleared in preferences, not sent.
     */
    private void setVCardRequest(final String vCard, final String jid, VCardBean vCardBean, ObservableEmitter emitter) throws Exception {
        SetVCardRequest setRequest = new SetVCardRequest();
        String udid = PreferenceUtil.getInstance().getCid(getUserJid());
        setRequest.setUdid(udid);
        setRequest.setVcard(vCard);
        // Requires mCredentials; the lowercased username is the path jid of the upload.
        String jid2 = mCredentials.getUsername().toLowerCase();
        Callback<SetVCardResponse> vcardCallback = new Callback<SetVCardResponse>() {
            @Override
            public void onResponse(Call<SetVCardResponse> call, Response<SetVCardResponse> response) {
                // Logged for every reply, error or not; the real success check follows.
                Logger.debug(TAG, "VCard updated successfully");
                if (response.body() != null && !((SetVCardResponse)response.body()).isErrorResponse()) {
                    Logger.debug(TAG, "VCard updated successfully");
                    if (!TextUtils.isEmpty(jid)) {
                        PreferenceUtil.remove("myroom_chat_jid");
                    }
                    // On success the pending myroom_chat_jid entry is removed because the uploaded
                    // card now carries that chat jid.
                    emitter.onNext(vCardBean);
                    emitter.onComplete();
                } else {
                    // On failure the chat jid is stored under myroom_chat_jid, which the next
                    // VCardUpdateTask reuses instead of creating another room.
                    Logger.debug(TAG, "Error while updating VCard" + response.code());
                    if (!TextUtils.isEmpty(jid)) {
                        PreferenceUtil.putString("myroom_chat_jid", jid);
                    }
                    emitter.onError(new Throwable("Set vCardResponse Failed"));
                }
            }

            @Override
            public void onFailure(Call<SetVCardResponse> call, Throwable t) {
                Logger.debug(TAG, "Set vCardResponse : " + t);
                if (!TextUtils.isEmpty(jid)) {
                    PreferenceUtil.putString("myroom_chat_jid", jid);
                }
                emitter.onError(new Throwable("Set vCardResponse Failed"));
            }
        };

        mUMSHttpService.setVCard(jid2, setRequest).enqueue(vcardCallback);
    }

    /**
     * Any server reply, even an error response, emits true and completes; only a missing service
     * or a transport failure ends in an error, and logout treats both outcomes the same.
     */
    private void unregisterDevice(ObservableEmitter emitter) throws Exception {

        // Both callback paths delete the FCM token before signalling the emitter.
        Callback<UMSResponse> callback = new Callback<UMSResponse>() {

            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                UMSResponse umsResponse = response.body();

                // Success and error replies only differ in the log line.
                if (umsResponse != null && !umsResponse.isErrorResponse()) {
                    Logger.debug(TAG, "Device Unregistration Success Status:: " + response.code() + "::" + response.message());
                } else {
                    Logger.debug(TAG, "Error unregistering the device : " + response.code() + "::" + response.message());
                }

                /* It should be called always */
                deleteFcmToken();

                // The result is always true here, so the logout subscriber cannot tell a rejected
                // unregistration from a successful one.
                emitter.onNext(true);
                emitter.onComplete();
            }

            // Firebase deleteToken blocks on network I/O, so it runs on its own thread instead of
            // the main thread where Retrofit delivers this callback.
            private void deleteFcmToken() {
                /* Function invoked to delete FCM token */
                new Thread(() -> {
                    try {
                        Logger.debug(TAG, "Deleting Firebase token");
                        // The sender id from resources must match the one used by getToken in
                        // generateFcmToken for the same token to be deleted.
                        FirebaseInstanceId.getInstance().deleteToken(mContext.getString(R.string.gcm_defaultSenderId), "FCM");
                    } catch (Exception e) {
                        Logger.error(TAG, e.getMessage(), e);
                    }
                }).start();
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                Logger.debug(TAG, "Device Unregistration Failed:: " + t.getMessage());

                /* It should be called always */
                deleteFcmToken();

                emitter.onError(new Throwable("UMS unregister failed"));
            }
        };

        // The callback is built before this check, but with no service it is never used and the
        // emitter errors at once.
        if (mUMSHttpService == null) {
            emitter.onError(new Throwable("UMS unregister failed"));
            return;
        }
        // Both the user jid and the cid are read from the state current at call time.
        String udid = PreferenceUtil.getInstance().getCid(getUserJid());
        mUMSHttpService.unregisterDevice(getUserJid().toLowerCase(), udid).enqueue(callback);
    }

    /**
     * In UCaaS mode the search is delegated to UCaaSManager; otherwise each jid is looked up in
     * the XSI session directory and misses are dropped, so three jids with one unknown give a list
     * of two.
     */
    private Observable<List<ContactInfo>> searchEnterpriseContacts(List<String> jids) {

        if (IrisUtils.isUcaasEnabled()) {
            return UCaaSManager.getInstance().searchContacts(jids);
        }
        // The lookup is deferred until subscription, so it runs on the io scheduler chosen in
        // syncEnterpriseContacts.
        return Observable.create(emitter -> {
            List<ContactInfo> contacts = new ArrayList<>();
            for (String jid : jids) {
                ContactInfo contactInfo = XsiSessionManager.getInstance().findContact(jid);
                if (contactInfo != null)
                    contacts.add(contactInfo);
            }
            emitter.onNext(contacts);
            emitter.onComplete();
        });
    }

    /**
     * Brackets the sync with beginEnterpriseSync and endEnterpriseSync, calling end on both
     * completion and error; each found contact is created, saved and, if not yet subscribed and
     * with a jid, subscribed to presence.
     */
    public void syncEnterpriseContacts(List<String> jids) {
        ContactsManager.getInstance().beginEnterpriseSync();

        // Each search result list is flattened into single contacts so every contact is saved in
        // turn on the io thread.
        searchEnterpriseContacts(jids).flatMap(searchResult -> Observable.fromIterable(searchResult)
                .map(contactInfo -> {
                    if (contactInfo != null) {
                        Contact2 contact = ContactsManager.getInstance().createContact(contactInfo);
                        ContactsManager.getInstance().saveContact(contact);
                        // Contacts without a jid are saved but not subscribed to presence.
                        if (!ContactsManager.getInstance().isPresenceSubscribed(contact) && !TextUtils.isEmpty(contact.getJid())) {
                            ContactsManager.getInstance().subscribePresence(contact, contact.getJid());
                        }
                        return contact;
                    }
                    return null;
                })).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ResourceObserver<Contact2>() {
                    @Override
                    public void onNext(Contact2 contact) {
                        // ignored
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error(TAG, "Error while fetch enterprise search", e);
                        ContactsManager.getInstance().endEnterpriseSync();
                    }

                    @Override
                    public void onComplete() {
                        // Completion arrives on the main thread because of observeOn.
                        Logger.debug(TAG, "Fetched all the enterprise contacts");
                        // Dispatches a change on the messagesrefresh URI through the database
                        // manager, which is a ContentObservable, so registered observers reload.
                        Uri messagesChangeUri = Uri.parse(mContext.getString(R.string.messagesrefresh));
                        ContentObservable observable = ((IrisApp) mContext.getApplicationContext()).getDatabaseManager();
                        if (observable != null)
                            observable.dispatchChange(false, messagesChangeUri);
                        ContactsManager.getInstance().endEnterpriseSync();
                    }
                });
    }

    /**
     * Sent as a local broadcast on the push event action with a bundle of type SelfPresence under
     * the message extra; used when a presence request has no caller callback.
     */
    private void broadcastSelfPresence() {
        Intent intent = new Intent(mContext.getString(R.string.gcm_broadcast_event_name));
        Bundle extra = new Bundle();
        extra.putString("type", "SelfPresence");
        intent.putExtra("message", extra);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * The unregister result is ignored; clearSessionAndExit runs whatever the server said.
     */
    private void onLogoutResult(Activity activity, Boolean result) throws Exception {
        clearSessionAndExit(activity);
    }

    /**
     * Local cleanup always runs; navigation to login needs an activity, and offline the user first
     * sees a warning and only the positive button leads on to login.
     */
    private void clearSessionAndExit(Activity activity) {
        Logger.debug(TAG, "[logout] onUMSUnregister");

        // Cached config and profile data are cleared so the next sign-in reads fresh
        // configuration.
        PreferenceUtil.putString("RAW_UCAAS_CONFIG_DATA", null);
        PreferenceUtil.putString("RAW_CONFIG_DATA", null);
        PreferenceUtil.putString("CONFIG_DATA", null);
        PreferenceUtil.putString("PROFILE_DATA", null);
        PreferenceUtil.remove("config_persona_enabled");
        PreferenceUtil.remove("config_deploymenttype");

        // Resets UCaaS, destroys the calling module and resets the app session before any
        // navigation, so this state is gone even without an activity.
        UCaaSManager.getInstance().reset();
        CallingModuleManager.destroyInstance();
        ((IrisApp) (IrisUtils.getAppContext())).resetSession();
        // Without an activity only the local cleanup happens.
        if (activity == null) {
            return;
        }

        // Offline, the server could not be told about the logout, so the user is warned before
        // reaching the login screen.
        if (!CallCapabilityManager.getInstance().isOnline(IrisUtils.getAppContext())) {
            Logger.debug(TAG, "[logout] shows warning alert that messaging failed to deregister");
            IrisUtils.showDialog(activity, activity.getString(R.string.sign_out_warning), activity.getString(R.string.offline_sign_out_message), activity.getString(R.string.ok), null, (dialog, btnPressed) -> {
                if (btnPressed == DialogInterface.BUTTON_POSITIVE) {
                    AppNavigator.showLogin(activity);
                    AutomaticUpgradeManager.getInstance().stop();
                    activity.finish();
                }
            });

        } else {
            AppNavigator.showLogin(activity);
            AutomaticUpgradeManager.getInstance().stop();
            activity.finish();
        }
    }

    /**
     * Double-checked creation: an unlocked read first, then a locked re-check so two threads
     * cannot both create an instance.
     */
    public static HttpManager getInstance() {
        HttpManager result = INSTANCE;
        if (result == null) {
            synchronized (INSTANCE_LOCK) {
                if (INSTANCE == null) {
                    INSTANCE = new HttpManager();
                }
                return INSTANCE;
            }
        }
        return result;
    }

    /**
     * Single-jid request built by the database manager; null when the application has no database
     * manager yet.
     */
    private VCardsRequest buildVCardsRequest(String jid) {
        DatabaseManager db = ((IrisApp) mContext.getApplicationContext()).getDatabaseManager();
        List<String> jidlist = new ArrayList<>();
        jidlist.add(jid);
        if (db != null)
            return db.createVCardsRequest(jidlist);
        return null;
    }

    /**
     * Must be called before any member that reads resources, preferences or the database.
     */
    public static void setAppContext(Context context) {
        mContext = context;
    }

    /**
     * The subscribed jid is lowercased before sending; the device is identified by the cid.
     */
    private void addSubscriptionRequest(final String jid, Callback<UMSResponse> callback) {
        String udid = PreferenceUtil.getInstance().getCid(getUserJid());
        mUMSHttpService.addPresenceSubscription(udid, jid.toLowerCase()).enqueue(callback);
    }

    /**
     * Reads the user's stored card and builds its vCard text now, but the upload only happens on
     * subscription; the jid argument is the chat jid recorded by setVCardRequest. Without a
     * database manager the observable completes without emitting.
     */
    final Observable<VCardBean> getVCardObservable(String jid) {
        DatabaseManager db = ((IrisApp) mContext.getApplicationContext()).getDatabaseManager();
        if (db != null) {
            // The card read is always the user's own, whatever jid is passed.
            VCardBean myVCBean = db.getVCard(getInstance().getUserJid());
            String vCard = ContactsManager.getInstance().buildVCard(myVCBean);
            return Observable.create(emitter -> setVCardRequest(vCard, jid, myVCBean, emitter));
        }

        return Observable.empty();
    }

    /**
     * Deferred so unregisterDevice runs on the scheduler chosen in logout.
     */
    private Observable<Boolean> unregisterObservable() {
        return Observable.create(emitter -> unregisterDevice(emitter));
    }

    /**
     * Syncs enterprise contacts and vCards only when the stored contact list has grown, then
     * refreshes the user's own card when the user is not among the contacts; errors are logged,
     * not passed on.
     */
    private void fetchContactsAndVCards(ObservableEmitter emitter) throws Exception {
        try {
            DatabaseManager db = ((IrisApp) mContext.getApplicationContext()).getDatabaseManager();
            // No database manager means nothing to read, so the method returns without a sync.
            if (db == null) {
                return;
            }
            List<String> jidlist = db.getContactJids();

            // For example with lastContactCount 10, a list of 12 syncs all 12 and stores 12; a
            // later list of 12 skips the sync, while a smaller list never resyncs until the count
            // is reset.
            if (jidlist != null && jidlist.size() > lastContactCount) {
                lastContactCount = jidlist.size();

                // The enterprise sync and the vCard fetch run in parallel on different threads,
                // both over the full list.
                syncEnterpriseContacts(jidlist);

                // Starts the batch chain at index 0; VCardFetchCallback and VCardUpdateTask
                // continue it.
                fetchVCards(jidlist, 0);
            }

            // The own card is fetched separately only when the user is not in the contact list,
            // since a listed user is covered by the batch fetch.
            if (jidlist != null
                    && !TextUtils.isEmpty(getInstance().getUserJid())
                    && !jidlist.contains(getInstance().getUserJid())) {
                refreshOwnVCard();
            }
        } catch (Exception e) {
            Logger.error(TAG, "Error while fetch vCard", e);
        }
    }

    /**
     * Asks for contact storage changed since the given timestamp; 0 means the whole storage.
     */
    private void fetchContactStorageRequest(long timestamp, Callback<ContactStorageResponse> callback) {
        mUMSHttpService.getContactStorage(timestamp).enqueue(callback);
    }

    /**
     * Drops the service of the old instance before releasing it, so a caller still holding that
     * instance finds no service.
     */
    public static void destroyInstance() {
        HttpManager instance = INSTANCE;
        if (instance != null) {
            instance.clearService();
        }
        INSTANCE = null;
    }

    /**
     * Only the service reference is cleared; credentials, config and the executor stay.
     */
    private void clearService() {
        if (mUMSHttpService != null) {
            mUMSHttpService = null;
        }
    }

    /**
     * Each subscription sends a fresh create request through createRoomJid.
     */
    public Observable<String> createRoomAsync(String jid) {
        return Observable.create(emitter -> createRoomJid(emitter));
    }

    /**
     * Registers the exclusion strategy and the custom adapters; Message and MessageBean share
     * MessageJsonAdapter. Must run before initializeUMS, which passes the factory to Retrofit.
     */
    void initGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setExclusionStrategies(new JsonExclusionStrategy());
        gsonBuilder.registerTypeAdapter(ConfigDetailsBean.class, new ConfigDetailsBean.Deserializer());
        gsonBuilder.registerTypeAdapter(Message.class, new MessageJsonAdapter());
        gsonBuilder.registerTypeAdapter(MessageBean.class, new MessageJsonAdapter());
        mGsonParserFactory = GsonConverterFactory.create(gsonBuilder.create());
    }

    /**
     * Stops the messaging session: the service is dropped and queued requests are cancelled. The
     * next connectMessaging builds a new session.
     */
    public void stopMessaging() {
        // Once the service is null, isServiceReady is false and the request methods return early.
        clearService();
        // Registration must succeed again before requests are sent.
        pushRegistered = false;
        if (mExecutor != null) {
            // shutdownNow interrupts running tasks and drops queued ones; calls already enqueued
            // run on the OkHttp dispatcher, so their callbacks may still arrive.
            mExecutor.shutdownNow();
            mExecutor = null;
        }
    }

    /**
     * Sends one delete request chosen by type; when the manager is not ready the callback is never
     * called.
     */
    public void deleteResource(final DeleteType type, final Callback<UMSResponse> callback) {
        // The executor is used without ensureExecutor because readiness needs a completed
        // registration, and registerDeviceForPush creates the executor.
        if (!isServiceReady()) {
            return;
        }

        // The cid is read on the executor thread when the task runs.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final String udid = PreferenceUtil.getInstance().getCid(getUserJid());
                Call resCall = null;
                // Every DeleteType value has a case, so resCall is only null for a value added
                // later without a case.
                switch (type) {
                    case DeletePresence:
                        resCall = mUMSHttpService.deletePresence(udid);
                        break;
                    case DeletePresenceV3:
                        resCall = mUMSHttpService.deletePresenceV3(udid);
                        break;
                    case DeletePresenceV4:
                        resCall = mUMSHttpService.deletePresenceV4(udid);
                        break;
                    case DeleteFreeText:
                        resCall = mUMSHttpService.deleteFreeText(udid);
                        break;
                    case DeleteLocation:
                        resCall = mUMSHttpService.deleteLocation(udid);
                        break;
                }

                if (resCall != null) {
                    resCall.enqueue(callback);
                }
            }
        };

        // Runs through the shared executor, so at most four such tasks run at once with the others
        // waiting in its queue.
        mExecutor.execute(task);
    }

    /**
     * Downloads the image at this URL on the executor into the database's media file of the URL
     * (DatabaseManager.getMediaPath gives its path afterwards). A failed download leaves no file,
     * so a later call tries again.
     */
    public void downloadImage(final String url) {
        // Returns silently when no context or database manager exists yet.
        DatabaseManager db = mContext == null ? null : ((IrisApp) mContext.getApplicationContext()).getDatabaseManager();
        if (TextUtils.isEmpty(url) || db == null) {
            return;
        }
        // The database manager decides the file for each URL, so a later call for the same URL
        // finds the finished file.
        final java.io.File target = db.getMediaFile(url);
        // An existing file counts as done, so a URL is downloaded at most once while the file
        // remains.
        if (target.exists()) {
            return;
        }

        // Downloads do not need a ready service, only an executor.
        ensureExecutor();
        mExecutor.execute(() -> {
            // Without a Retrofit client a plain client is built with only the logging interceptor,
            // so no basic-auth credentials are offered.
            okhttp3.Call.Factory factory = mClient != null ? mClient.callFactory() : IrisUtils.buildHttpClient(mHttpConfig).build();
            okhttp3.Request request = new okhttp3.Request.Builder().url(url).build();
            // The response is closed by try-with-resources on every path, including the early
            // return below.
            try (okhttp3.Response response = factory.newCall(request).execute()) {
                ResponseBody body = response.body();
                // Non-2xx replies or an empty body leave no file behind.
                if (!response.isSuccessful() || body == null) {
                    Logger.debug(TAG, "Image download failed: " + response.code());
                    return;
                }
                // Creates missing parent directories; mkdirs result is not checked, a failure then
                // shows as an exception from the stream below.
                java.io.File dir = target.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                // Written to a side file first so that a half-written image is never taken as done.
                java.io.File part = new java.io.File(dir, target.getName() + ".part");
                try (java.io.InputStream in = body.byteStream();
                     java.io.OutputStream out = new java.io.FileOutputStream(part)) {
                    // Copies in 8 KiB chunks until read returns -1 at end of stream.
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                // When the rename fails the side file is deleted, so no partial file is left and a
                // later call downloads again.
                if (!part.renameTo(target)) {
                    part.delete();
                }
            } catch (Exception e) {
                Logger.error(TAG, "Image download failed", e);
            }
        });
    }

    /**
     * This api should be invoke when the AutoDetect is "OFF'
     */
    public void fetchMyRoomCallInfo(Callback<MyRoomCallBridgeInfoResponse> callback) {
        // The callback is never called when the manager is not ready.
        if (!isServiceReady()) {
            Logger.debug(TAG, "Fetch myRoom CallInfo. Http Services is null");
            return;
        }

        Logger.debug(TAG, "Fetch myRoom callInfo during AutoDetect disabled mode");

        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    // Exceptions thrown while building or enqueueing the call are logged; the
                    // callback is not told.
                    mUMSHttpService.getMyRoomCallBridgeInfo().enqueue(callback);
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage(), e);
                }
            }
        };
        mExecutor.execute(task);
    }

    /**
     * Goes through the batch path with a one-element list and isSelf false; VCardUpdateTask still
     * reconciles the card because it also matches the first card by the user's jid.
     */
    public void refreshOwnVCard() {
        List<String> jidlist = new ArrayList<>();
        jidlist.add(getInstance().getUserJid());
        fetchVCards(jidlist, 0);
    }

    /**
     * Runs fetchContactsAndVCards on the app's background scheduler; the observable never emits,
     * so subscribing only triggers the work.
     */
    public void fetchContacts() {
        Observable.create(emitter -> fetchContactsAndVCards(emitter))
                .subscribeOn(((IrisApp) mContext).getSchedulerProvider().background()).subscribe();
    }

    /**
     * getToken blocks on network I/O; the token is handed to PushRegistrationThread, and an
     * IOException is only logged, so no registration follows.
     */
    public void generateFcmToken() {
        Logger.debug(TAG, "Generate FCM Token");
        try {
            String token = FirebaseInstanceId.getInstance().getToken(mContext.getString(R.string.gcm_defaultSenderId), "FCM");
            new PushRegistrationThread(token).start();
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    /**
     * The callback is never called when the manager is not ready.
     */
    public void getActiveRoomList(Callback<MUCRoomListResponse> callback) {
        if (!isServiceReady()) {
            return;
        }

        Logger.debug(TAG, "Calling getActiveRoomList");
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                String udid = PreferenceUtil.getInstance().getCid(getUserJid());
                mUMSHttpService.getActiveRoomList(udid).enqueue(callback);
            }
        };
        mExecutor.execute(task);
    }

    /**
     * Does nothing outside full mode; the message sync starts from the last stored sync time, and
     * the MUC queue is fetched only when rooms are enabled.
     */
    public void syncState() {
        if (IrisUtils.isFullMode()) {
            syncMessages(PreferenceUtil.getLastMessageSyncTime());
            if (RoomManager.getInstance().isRoomsEnabled()) {
                MUCManager.getInstance().fetchMucQueueForeground(null, true);
            }
        }
    }

    /**
     * Fire-and-forget form of getChangedMessages with no caller callback.
     */
    public void syncMessages(long lastRecordedTimestamp) {
        getChangedMessages(lastRecordedTimestamp, null);
    }

    /**
     * Fetches messages changed since the timestamp, keeping only one request in flight; an HTTP
     * 429 with Retry-After is retried up to twice, success is processed on a new thread, and
     * failure notifies the UI and, when online, adds sync notification 1006.
     */
    public void getChangedMessages(final long mUpdatedTimestamp, final Callback<MessageResponse> callback) {
        // No new sync starts while the user signs out.
        if (XsiSessionManager.getInstance().isSigningOut()) {
            return;
        }

        if (!isServiceReady()) {
            return;
        }

        // The executor is created before the in-flight check so the task below always has a pool
        // to run on.
        ensureExecutor();

        Logger.info(TAG, "Getting updated messages with arguments" + mUpdatedTimestamp);

        if (mUMSHttpService == null) {
            return;
        }

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The check and the set happen under one lock, so two queued tasks cannot both
                    // start a request.
                    synchronized (HttpManager.this) {
                        if (changelogInProgress) {
                            Logger.debug(TAG, "[changelog] already requested");
                            return;
                        }
                        changelogInProgress = true;
                    }
                    // The cid is read on the executor thread, at the time the request is built.
                    String udid = PreferenceUtil.getInstance().getCid(getUserJid());
                    Call<MessageResponse> mCall = mUMSHttpService.getChangedMessages(udid, mUpdatedTimestamp);
                    // Callbacks of this object run on the main thread, which is why processing is
                    // moved to a new thread.
                    Callback<MessageResponse> delayedCallback = new Callback<MessageResponse>() {

                        // A Retrofit Call runs only once, so the retry enqueues a clone with this
                        // same callback, counting down retryCount.
                        private void retryCall(Call<MessageResponse> lastCall) {
                            --retryCount;
                            lastCall.clone().enqueue(this);
                        }

                        // The caller's callback is only called when the reply has a body; a null
                        // body ends here silently.
                        private void processResponse(Response<MessageResponse> result, Callback<MessageResponse> callback, Call<MessageResponse> mCall) {
                            MessageResponse mMessageResponse = result.body();

                            if (mMessageResponse != null) {
                                List messageList = mMessageResponse.getMessages();
                                if (messageList != null && messageList.size() > 0) {
                                    Logger.debug(TAG, "Completed getAllMessages, fetched # messages : "
                                            + messageList.size());

                                    // Messages are saved before the sync time is stored, so a
                                    // crash in between refetches rather than skips them.
                                    MessageHistoryManager.getInstance().saveMessages(messageList);
                                    // save latest time (per user: getLastMhSyncTime reads it there)
                                    PreferenceUtil.putUserLong("KEY_LAST_MH_SYNC", result.body().getStatus().getLatestTime());
                                } else {
                                    Logger.debug(TAG, "getAllMessages -> No new messages from the server");
                                }
                                // Contact storage sync follows every processed message reply,
                                // using the stored contact sync time.
                                long lastRecordedTimestamp = PreferenceUtil.getLastContactSyncTime();
                                Logger.debug(TAG, "SyncIssue::getContactStorage after message sync completed");

                                syncContactStorage(lastRecordedTimestamp);
                                /** Notify UI about the messages update */
                                ContentObservable observable = ((IrisApp) mContext.getApplicationContext()).getDatabaseManager();
                                // The message update URI gets a /server suffix here, unlike the
                                // failure path, so observers can tell a server-driven update.
                                if (observable != null) {
                                    Uri uri = Uri.parse(mContext.getString(R.string.messageupdate) + "/server");
                                    Logger.debug(TAG, "getAllMessages->dispatch for message update");
                                    observable.dispatchChange(false, uri);
                                }
                                // A successful sync removes the message retrieval failure
                                // notification 1006.
                                SystemNotificationManager.getInstance().removeNotification(1006, true);
                                if (callback != null)
                                    callback.onResponse(mCall, result);
                            }
                        }


                        @Override
                        public void onResponse(Call<MessageResponse> call, Response<MessageResponse> result) {
                            Logger.debug(TAG, "[changelog] onResponse");

                            // Non-2xx replies and any reply arriving during sign-out both go to
                            // the failure path.
                            if (result != null && !result.isSuccessful() || XsiSessionManager.getInstance().isSigningOut()) {
                                // Only a 429 with retries left and a Retry-After header is
                                // retried; otherwise it is a failure.
                                if (result.code() == 429 && retryCount > 0) {
                                    // The header value is read as seconds; a value that does not
                                    // parse falls back to 10.
                                    String timeout = result.headers().get("Retry-After");

                                    if (timeout != null) {
                                        // For example Retry-After 5 waits 5000 ms; the handler
                                        // binds to the main looper this callback runs on, and
                                        // changelogInProgress stays set during the wait, so other
                                        // sync calls are dropped.
                                        new Handler().postDelayed(() -> retryCall(call), IrisUtils.parseIntOrDefault(timeout, 10) * 1000);
                                        return;
                                    }
                                }

                                Logger.debug(TAG, "Error while fetching messages");
                                // The error text is the error body's toString, or the status code
                                // when there is no error body.
                                String msg = result != null && result.errorBody() != null ? result.errorBody().toString() : ("" + result.code());
                                onFailure(call, new Exception(msg));
                                return;
                            }

                            if (XsiSessionManager.getInstance().isSigningOut())
                                return;

                            // Cleared before processing starts, so a new changelog request can
                            // begin while this reply is still being saved.
                            changelogInProgress = false;
                            // Saving messages and syncing contact storage write the database, so
                            // they leave the main thread.
                            new Thread(() -> processResponse(result, callback, call)).start();
                        }

                        @Override
                        public void onFailure(Call<MessageResponse> call, Throwable t) {
                            Logger.debug(TAG, "[changelog] onFailure");
                            // Clearing the flag allows the next sync to start right away.
                            changelogInProgress = false;
                            Logger.error(TAG, "getAllMessages Failed", t);

                            /** Notify UI about the messages update */
                            ContentObservable observable = ((IrisApp) mContext.getApplicationContext()).getDatabaseManager();
                            if (observable != null) {
                                Uri uri = Uri.parse(mContext.getString(R.string.messageupdate));
                                observable.dispatchChange(false, uri);
                            }

                            // The failure notification is only added while the device is online.
                            if (CallCapabilityManager.getInstance().isOnline(mContext)) {
                                SyncNotification syncNotification = new SyncNotification(1006,
                                        mContext.getResources().getString(R.string.message_retrieval_failed), System.currentTimeMillis());
                                SystemNotificationManager.getInstance().addNotification(syncNotification);
                            }

                            // The caller's callback gets the original throwable.
                            if (callback != null)
                                callback.onFailure(call, t);
                        }
                    };
                    // changelogInProgress was already set under the lock above; setting it again
                    // here keeps it set up to the enqueue.
                    Logger.debug(TAG, "[changelog] requested");
                    changelogInProgress = true;
                    // Each new request starts with two retries, so a third 429 in a row becomes a
                    // failure.
                    retryCount = 2;
                    mCall.enqueue(delayedCallback);
                } catch (Exception exc) {
                    // An exception while building or enqueueing clears the flag so a later sync
                    // can start.
                    Logger.error(TAG, "getAllMessages Failed", exc);
                    changelogInProgress = false;

                    if (CallCapabilityManager.getInstance().isOnline(mContext)) {
                        SyncNotification synVal = new SyncNotification(1006,
                                mContext.getResources().getString(R.string.message_retrieval_failed), System.currentTimeMillis());
                        SystemNotificationManager.getInstance().addNotification(synVal);
                    }
                }
            }
        });
    }

    public ConfigDetailsBean getConfigDetails() {
        return configDetailsBean;
    }

    /**
     * The callback is never called when the manager is not ready.
     */
    public void leaveRoom(final String roomJid, final Callback<UMSResponse> callback) {
        Logger.debug(TAG, "Calling leaveRoom");
        if (!isServiceReady()) {
            return;
        }
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                String udid = PreferenceUtil.getInstance().getCid(getUserJid());
                mUMSHttpService.leaveRoom(udid, roomJid).enqueue(callback);
            }
        };
        mExecutor.execute(task);
    }

    /**
     * Keeps one contact-storage request in flight; the reply is processed on a new thread, and
     * both success and failure clear the flag and call onContactStorageSynced.
     */
    public void syncContactStorage(final long lastRecordedTimestamp) {
        // Check and set share the instance lock with the changelog flag in getChangedMessages.
        synchronized (this) {
            // A second call while one runs is dropped, not queued, so its timestamp is lost.
            if (contactStorageInProgress) {
                Logger.debug(TAG, "Contact Storage is in progress, ignoring duplicate request with timestamp " + lastRecordedTimestamp);
                return;
            }

            // With no service the flag stays clear and nothing is requested.
            if (mUMSHttpService == null) {
                return;
            }
            // Set before the request is queued so a call arriving in between sees it.
            contactStorageInProgress = true;

            fetchContactStorage(lastRecordedTimestamp, new Callback<ContactStorageResponse>() {

                // Runs off the main thread; parses and saves the storage, then always fetches
                // contacts and signals onContactStorageSynced, even after an exception.
                private void processStorage(Response<ContactStorageResponse> result, long lastRecordedTimestamp) {
                    ContactsManager db = ContactsManager.getInstance();

                    try {
                        final ContactStorageResponse storageResponse = result.body();
                        // A null body is a failure only on a first sync with timestamp 0; with an
                        // earlier timestamp it is logged as no change.
                        if (storageResponse != null) {
                            ContactStorage contactStorage = db.parseContactStorage(storageResponse.getContactStorage());
                            if (contactStorage != null) {
                                db.saveContactStorage(contactStorage);
                                Logger.debug(TAG, "getContactStorage successful. Fetched Contacts");
                                // A zero server timestamp is not stored, so the next sync reuses
                                // the old one.
                                if (storageResponse.getTimestamp() != 0) {
                                    PreferenceUtil.putUserLong("KEY_LAST_CONTACT_SYNC", storageResponse.getTimestamp());
                                }
                            } else {
                                Logger.debug(TAG, "getContactStorage successful. No New Contacts  Found");
                            }
                        } else {
                            // Thrown so the catch below adds the contact error notification 1007.
                            if (lastRecordedTimestamp == 0) {
                                throw new Exception("Unavailable.");
                            }
                            Logger.debug(TAG, "getContactStorage response body is null.");
                        }

                    } catch (Exception e) {
                        Logger.error(TAG, e.getMessage(), e);
                        SyncNotification syncNotification = new SyncNotification(1007,
                                mContext.getResources().getString(R.string.contact_parse_error), System.currentTimeMillis());
                        SystemNotificationManager.getInstance().addNotification(syncNotification);
                    }
                    // Cleared before fetchContacts so a storage sync triggered from that fetch is
                    // not dropped.
                    contactStorageInProgress = false;
                    fetchContacts();
                    ContactsManager.getInstance().onContactStorageSynced();
                }


                // Retrofit calls this on the main thread; parsing and saving the storage move to a
                // new thread.
                @Override
                public void onResponse(Call<ContactStorageResponse> call, Response<ContactStorageResponse> result) {
                    new Thread(() -> processStorage(result, lastRecordedTimestamp)).start();
                }

                @Override
                public void onFailure(Call<ContactStorageResponse> call, Throwable t) {
                    // On failure, contacts are not refetched; only the user's own vCard is
                    // refreshed, on a new thread.
                    Logger.error(TAG, t.getMessage(), t);
                    ContactsManager.getInstance().onContactStorageSynced();
                    SyncNotification syncNotification = new SyncNotification(1007,
                            mContext.getResources().getString(R.string.contact_parse_error), System.currentTimeMillis());
                    SystemNotificationManager.getInstance().addNotification(syncNotification);
                    // Cleared on failure too, so the next sync can try again.
                    contactStorageInProgress = false;
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            refreshOwnVCard();
                        }
                    }.start();
                }
            });
        }
    }

    /**
     * Login state is set to 1 first, then the device is unregistered on the computation scheduler;
     * either outcome clears the session on the main thread.
     */
    public void logout(Activity activity) {
        Logger.info(TAG, "[logout] Doing Logout process");
        XsiSessionManager.getInstance().setLoginState(1);
        // observeOn moves the result to the main thread because clearSessionAndExit shows dialogs
        // and starts activities.
        unregisterObservable().subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(unregister -> onLogoutResult(activity, unregister),
                        throwable -> onLogoutError(activity, throwable));
    }

    /**
     * Runs the request through the executor; returns silently when no service exists.
     */
    public void fetchContactStorage(final long timeStamp, final Callback<ContactStorageResponse> callback) {
        if (mUMSHttpService == null) {
            return;
        }
        // Unlike most request methods, this does not need a finished push registration, only a
        // service.
        ensureExecutor();
        Runnable getContactStorage = () -> fetchContactStorageRequest(timeStamp, callback);
        mExecutor.execute(getContactStorage);
    }

    /**
     * Builds a read request with from set to all and one message id of 0, then sends it through
     * markMessagesRead.
     */
    public void markAllMessagesRead() {
        MessageListRequest messageListRequest = new MessageListRequest();
        messageListRequest.setFrom("all");
        List<MessageListRequest.MessageId> messageIdList = new ArrayList<>();
        MessageListRequest.MessageId messageId = new MessageListRequest.MessageId("0");
        messageIdList.add(messageId);
        messageListRequest.setMessages(messageIdList);
        markMessagesRead(messageListRequest);
    }

    /**
     * Offline, the request is stored through MessageHistoryManager instead of sent; online,
     * success clears the MessageReadOffline preference and any server reply refreshes the message
     * status observers.
     */
    public void markMessagesRead(final MessageListRequest messageListRequest) {
        if (!isServiceReady()) {
            return;
        }

        // The offline check comes after the readiness check, so a request is neither sent nor
        // stored when the manager is not ready.
        if (!CallCapabilityManager.getInstance().isOnline(mContext)) {
            Logger.debug(TAG, "mark messages read and store offline");
            MessageHistoryManager.getInstance().storeOfflineReadRequest(messageListRequest);
            return;
        }

        // The cid is read when the task runs, not when the request is made.
        Logger.debug(TAG, "Marking messages as read.");

        ensureExecutor();

        Runnable markReadTask = new Runnable() {
            @Override
            public void run() {
                String udid = PreferenceUtil.getInstance().getCid(getUserJid());
                Callback<UMSResponse> callback = new Callback<UMSResponse>() {

                    @Override
                    public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                        UMSResponse messageStatusResponse = response.body();
                        // Only a body without an error clears the stored offline read request.
                        if (messageStatusResponse != null && !messageStatusResponse.isErrorResponse()) {
                            Logger.debug(TAG, "Successfully marked messages as Read");
                            // Setting null here clears the stored offline read request.
                            PreferenceUtil.putString("MessageReadOffline", null);
                        } else {
                            Logger.debug(TAG, response.code() + "::" + response.message());
                        }

                        /** Update UI to hide the unread messages notification */
                        ContentObservable observable = ((IrisApp) mContext.getApplicationContext()).getDatabaseManager();
                        // The status update URI is notified for both success and error replies so
                        // the unread badge is redrawn either way.
                        if (observable != null) {
                            Uri uri = Uri.parse(mContext.getString(R.string.messagestatusupdate));
                            observable.dispatchChange(false, uri);
                        }
                    }

                    @Override
                    public void onFailure(Call<UMSResponse> call, Throwable t) {
                        Logger.error(TAG, t.getMessage(), t);
                    }
                };

                mUMSHttpService.markMessagesRead(udid, messageListRequest).enqueue(callback);
            }
        };

        mExecutor.execute(markReadTask);
    }

    /**
     * Shared logging interceptor, added to every client built here.
     */
    public HttpLoggingInterceptor getHttpConfig() {
        return mHttpConfig;
    }

    /**
     * Fast login re-initialization of UMS handle for calling
     */
    public void fastLogin() {
        // Only acts when a config exists and no service does; the resolver gets the config before
        // connectMessaging because initializeUMS reads the resolved URL.
        if (configDetailsBean != null && mUMSHttpService == null) {
            Logger.debug(TAG, "FastLogin Initialize UMS");
            // Existing credentials are kept, so a changed config does not replace them here.
            if (mCredentials == null)
                createCredentials(configDetailsBean);
            UrlResolver.setConfig(configDetailsBean);
            connectMessaging();
        }
    }

    /**
     * Without credentials the XSI user id is used, so the cid preference key stays per user before
     * messaging starts.
     */
    public String getUserJid() {
        return mCredentials != null ? mCredentials.getUsername() : XsiSessionManager.getInstance().getUserId();
    }

    /**
     * Blocks the calling thread until the contact-storage reply is handled; Retrofit posts the
     * callback to the main thread, so calling this on the main thread would wait forever.
     */
    public void refreshContactStorageBlocking() {
        Logger.info(TAG, "Refreshing the contact storage");
        long lastContactSync = PreferenceUtil.getLastContactSyncTime();
        // Without a service it returns at once without waiting.
        if (mUMSHttpService == null) {
            return;
        }
        // A private lock, so only this call's callback can wake the waiting thread.
        final Object lock = new Object();
        // A one-element array gives the anonymous callback a flag it can change; the wait loop
        // checks it, so a notify that arrives before wait is not lost.
        final boolean[] done = {false};
        fetchContactStorage(lastContactSync, new Callback<ContactStorageResponse>() {

            private void releaseLock() {
                synchronized (lock) {
                    done[0] = true;
                    lock.notify();
                }
            }

            @Override
            public void onResponse(Call<ContactStorageResponse> call, Response<ContactStorageResponse> result) {
                ContactsManager db = ContactsManager.getInstance();
                try {
                    final ContactStorageResponse storageResponse = result.body();
                    // A null body throws inside the try, is logged, and still releases the waiting
                    // thread through finally.
                    ContactStorage contactStorage = db.parseContactStorage(storageResponse.getContactStorage());
                    if (contactStorage != null) {
                        db.saveContactStorage(contactStorage);
                        if (storageResponse.getTimestamp() != 0) {
                            PreferenceUtil.putUserLong("KEY_LAST_CONTACT_SYNC", storageResponse.getTimestamp());
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage(), e);
                } finally {
                    // The waiting thread is released on every path of the reply.
                    releaseLock();
                }
            }

            @Override
            public void onFailure(Call<ContactStorageResponse> call, Throwable t) {
                releaseLock();
            }
        });

        try {
            synchronized (lock) {
                // The loop also covers spurious wake-ups; an interrupt is caught below and logged,
                // ending the wait early.
                while (!done[0]) {
                    lock.wait();
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    /**
     * The callback is never called when the manager is not ready.
     */
    public void getMucQueue(final Callback<MUCQueueResponse> callback) {
        Logger.debug(TAG, "Calling getMUCQueue");

        if (!isServiceReady()) {
            return;
        }

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                String udid = PreferenceUtil.getInstance().getCid(getUserJid());
                mUMSHttpService.getMucQueue(udid).enqueue(callback);
            }
        };
        // Unlike most request methods, this one creates the executor if it is missing.
        ensureExecutor();
        mExecutor.execute(task);
    }


    /**
     * Enqueues on the calling thread, skipping the executor and the readiness check.
     */
    public void fetchContactStorageDirect(long timeStamp, Callback<ContactStorageResponse> callback) {
        if (mUMSHttpService == null) {
            return;
        }
        mUMSHttpService.getContactStorage(timeStamp).enqueue(callback);
    }

    /**
     * The callback is never called when the manager is not ready.
     */
    public void getParticipantList(final String roomJid, final Callback<MUCParticipantList> callback) {
        Logger.debug(TAG, "Calling getParticipantList");
        if (!isServiceReady()) {
            return;
        }
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                String udid = PreferenceUtil.getInstance().getCid(getUserJid());
                mUMSHttpService.getParticipantList(udid, roomJid).enqueue(callback);
            }
        };
        mExecutor.execute(task);
    }

    /**
     * On success marks the manager ready and starts presence, message sync, the own vCard and the
     * room bridge info; on failure adds notification 1005 with the error and refreshes message
     * observers.
     */
    public void registerPush(String fcmToken) {
        Logger.info(TAG, "Registering for GCM Push Message");

        // Registration only starts when a service exists, otherwise this callback never runs.
        registerDeviceForPush(fcmToken, new Callback<RegistrationResponse>() {

            // The error text is put into the device registration failure string before the
            // notification is added.
            private void notifyFailure(String error) {
                SyncNotification syncNotification = new SyncNotification(1005,
                        String.format(mContext.getResources().getString(R.string.device_registration_failed), error),
                        System.currentTimeMillis());

                SystemNotificationManager.getInstance().addNotification(syncNotification);

                ContentObservable observable = ((IrisApp) mContext.getApplicationContext()).getDatabaseManager();
                if (observable != null) {
                    Uri uri = Uri.parse(mContext.getString(R.string.messageupdate));
                    observable.dispatchChange(false, uri);
                }
            }

            @Override
            public void onResponse(Call<RegistrationResponse> call, Response<RegistrationResponse> result) {
                // A null body or an error response counts as failure, with status code and message
                // as the error.
                UMSResponse registationResponse = result.body();
                if (registationResponse == null || registationResponse.isErrorResponse()) {
                    Logger.info(TAG, "Push Registration Failed::" + result.code() + "::" + result.message());
                    // The progress dialog is dismissed only on this failure path.
                    IrisUtils.dismissProgressDialog();

                    notifyFailure(result.code() + "::" + result.message());
                } else {
                    Logger.info(TAG, "Push Registration Successful");
                    // Set before the follow-up calls, because syncState and the calls
                    // after it return early unless isServiceReady is true.
                    pushRegistered = true;
                    publishPresence();
                    syncState();
                    refreshOwnVCardNow();
                    // Asked for at config time too, when this registration had not happened yet.
                    RoomManager.getInstance().fetchMyRoomBridgeInfo();
                    SystemNotificationManager.getInstance().removeNotification(1005, false);
                }
            }

            @Override
            public void onFailure(Call<RegistrationResponse> call, Throwable t) {
                // The transport failure message is shown in the notification.
                Logger.error(TAG, "Push Registration Failed", t);
                notifyFailure(t.getMessage());
            }
        });
    }

    /**
     * The callback is never called when the manager is not ready.
     */
    public void getPersonalAssistant(final Callback<UMSPersonalAssistantData> callback) {
        if (!isServiceReady()) {
            return;
        }

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                String udid = PreferenceUtil.getInstance().getCid(getUserJid());

                Call call = null;
                // Feature support decides between the extended and the basic endpoint.
                if (FeatureManager.getInstance().hasExtendedPersonalAssistant())
                    call = mUMSHttpService.getPersonalAssistantExtended(udid);
                else
                    call = mUMSHttpService.getPersonalAssistant(udid);

                if (call != null) {
                    call.enqueue(callback);
                }
            }
        };
        mExecutor.execute(task);
    }

    /**
     * Builds the registration request from the config and features and sends it to the v3 or v2
     * endpoint; with no service it returns without calling the callback.
     */
    public void registerDeviceForPush(String fcmToken, Callback<RegistrationResponse> callback) {
        synchronized (INSTANCE_LOCK) {
            if (mUMSHttpService == null) {
                Logger.debug(TAG, "UMS Http service is null in registerForPushMessage, so ignoring the call");
                return;
            }
        }

        // The package name identifies the app to the server.
        String appId = mContext.getPackageName();
        boolean isPin = false;
        boolean isROM = false;
        boolean usePushNoti = false;
        ConfigDetailsBean configDetailsBean = HttpManager.getInstance().getConfigDetails();
        usePushNoti = FeatureManager.getInstance().isPushNotificationEnabled();
        boolean isAutoDetectEnabled = true;
        // Without a config, isROM and isPin stay false and auto-detect stays true.
        if (configDetailsBean != null) {
            // isROM and isPin are only set when rooms are enabled.
            if (RoomManager.getInstance().isRoomsEnabled()) {
                isROM = true;
                Logger.debug(TAG, "Push registrar for chat room");
                isPin = FeatureManager.getInstance().isPinEnabled();
            }

            // Auto-detect starts true when no deployment model exists or it includes messaging,
            // and false otherwise.
            if ((configDetailsBean.getDeploymentModel() == null)
                    || configDetailsBean.getDeploymentModel().isComponentPresent("messaging", true))
                isAutoDetectEnabled = true;
            else
                isAutoDetectEnabled = false;

            // Then narrowed by the gateway flag: a deployment model without messaging gives false
            // whatever the gateway flag says.
            if (isAutoDetectEnabled)
                isAutoDetectEnabled = configDetailsBean.isMessageGatewayEnabled();

        }

        // Constructor argument order: isROM, auto-detect, isPin, push notifications.
        DeviceRegistrationRequest registrationRequest = new DeviceRegistrationRequest(isROM, isAutoDetectEnabled, isPin, usePushNoti);
        registrationRequest.setToken(fcmToken);
        registrationRequest.setAppId(appId);

        registrationRequest.setDeviceType(mContext.getString(R.string.gcm_device_Type));
        registrationRequest.setClientVersion(IrisUtils.getAppVersionName());
        registrationRequest.setDeviceVersion(Build.VERSION.RELEASE);

        String udid = PreferenceUtil.getInstance().getCid(getUserJid());
        // Requires mCredentials; the lowercased username is the path jid.
        String jid = mCredentials.getUsername().toLowerCase();

        registrationRequest.setClientVersion(IrisUtils.getAppVersionName());

        ensureExecutor();

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                Call call;
                // The endpoint version is chosen when the task runs, from the feature set at that
                // time.
                if (FeatureManager.getInstance().supportsRegistrationV3())
                    call = mUMSHttpService.registerDevice("v3", jid, udid, registrationRequest);
                else
                    call = mUMSHttpService.registerDevice("v2", jid, udid, registrationRequest);

                call.enqueue(callback);
            }
        };
        mExecutor.execute(task);
    }

    /**
     * Only needs a service, not a finished push registration; the AlertMe endpoint is used when
     * that feature is on.
     */
    public void fetchPresence(List<String> jidlist, Callback<PresenceInfoResponse> callback) {
        if (mUMSHttpService == null) {
            return;
        }

        ensureExecutor();
        final PresenceInfoRequest presenceInfoRequest = new PresenceInfoRequest();
        presenceInfoRequest.setJids(jidlist);


        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Checked again on the executor because the service may be cleared between
                // queueing and running.
                if (mUMSHttpService != null) {
                    Call mPresenceInfoResponseCall = null;
                    if (IrisUtils.isAlertMeEnabled())
                        mPresenceInfoResponseCall = mUMSHttpService.getPresenceInfoAlertMe(presenceInfoRequest);
                    else
                        mPresenceInfoResponseCall = mUMSHttpService.getPresenceInfo(presenceInfoRequest);

                    mPresenceInfoResponseCall.enqueue(callback);
                }
            }
        };

        mExecutor.execute(task);
    }

    /**
     * Does nothing in remote-call mode; otherwise builds credentials from the config if missing
     * and initializes the client only when no service exists and credentials are available.
     */
    public void connectMessaging() {
        // Remote-call mode has no UMS messaging; the progress dialog is dismissed because no
        // registration will follow.
        if (IrisUtils.isRemoteCallSupported()) {
            Logger.debug(TAG, "Mobile Link Mode UMS Is Disabled");
            IrisUtils.dismissProgressDialog();
            return;
        }

        // A fresh sign-in sets only the config; the credentials come from it, as in fastLogin.
        if (mCredentials == null) {
            createCredentials(configDetailsBean);
        }
        // Without credentials, for example with no config or an empty username, nothing is built
        // and messaging stays off.
        if (mUMSHttpService == null && mCredentials != null) {
            if (mGsonParserFactory == null) {
                initGson();
            }
            // The final argument of initializeUMS is false on this path.
            initializeUMS(mCredentials.getUsername(), mCredentials.getPassword(), false);
        }
    }

    /**
     * The callback is never called when the manager is not ready; exceptions while enqueueing are
     * only logged.
     */
    public void fetchRoomConfiguration(final String roomId, final String roomJid, Callback<MUCRoomConfigResponse> callback) {
        if (!isServiceReady()) {
            Logger.debug(TAG, "Calling fetchRoomConfiguration. Http Services is null");
            return;
        }

        Logger.debug(TAG, "Calling fetchRoomConfiguration");

        final Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    mUMSHttpService.getRoomConfiguration(roomId, roomJid).enqueue(callback);
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage(), e);
                }
            }
        };

        mExecutor.execute(task);
    }

    /**
     * Sends the guest join with the device cid; the callback is never called when the manager is
     * not ready.
     */
    public void joinRoomAsGuest(final String roomJid, final String ownerId, final MUCGuestRequest mucGuestRequest, final Callback<UMSResponse> callback) {
        Logger.debug(TAG, "Calling joinRoom");
        if (!isServiceReady()) {
            return;
        }

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                String udid = PreferenceUtil.getInstance().getCid(getUserJid());
                mUMSHttpService.joinRoomAsGuest(udid, roomJid, ownerId, mucGuestRequest).enqueue(callback);
            }
        };

        mExecutor.execute(task);
    }

    /**
     * Same request shape as joinRoomAsGuest, sent to the joinRoom endpoint.
     */
    public void joinRoom(final String roomJid, final String ownerId, final MUCGuestRequest mucGuestRequest, final Callback<UMSResponse> callback) {
        Logger.debug(TAG, "Calling joinRoom");
        if (!isServiceReady()) {
            return;
        }

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                String udid = PreferenceUtil.getInstance().getCid(getUserJid());
                mUMSHttpService.joinRoom(udid, roomJid, ownerId, mucGuestRequest).enqueue(callback);
            }
        };

        mExecutor.execute(task);
    }

    /**
     * Returns the credentials object, which may be null before connectMessaging or fastLogin.
     */
    public Config getServerConfig() {
        return mCredentials;
    }


    /**
     * Unlike the join requests, this sends no device cid; the callback is never called when the
     * manager is not ready.
     */
    public void rejectSubscriber(final String roomId, final String ownerId, final String jid, final MUCGuestRequest request, final Callback<UMSResponse> callback) {
        Logger.debug(TAG, "Reject subscriber");

        if (!isServiceReady()) {
            return;
        }

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                mUMSHttpService.rejectSubscriber(roomId, ownerId, jid, request).enqueue(callback);
            }
        };
        mExecutor.execute(task);
    }

    /**
     * Same shape as rejectSubscriber, sent to the accept endpoint.
     */
    public void acceptSubscriber(final String roomId, final String ownerId, final String jid, final MUCGuestRequest request, final Callback<UMSResponse> callback) {
        Logger.debug(TAG, "Accept subscriber");

        if (!isServiceReady()) {
            return;
        }

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                mUMSHttpService.acceptSubscriber(roomId, ownerId, jid, request).enqueue(callback);
            }
        };
        mExecutor.execute(task);
    }

    /**
     * Fetches presence for the user's own jid only, stores the first entry as self presence, then
     * calls the caller's callback or, without one, broadcasts the self presence.
     */
    public void getUserPresence(Callback<PresenceInfoResponse> callback) {
        // No request is made and no callback is called when presence is not supported.
        if (!IrisUtils.isPresenceSupported()) {
            return;
        }
        Logger.debug(TAG, "Calling getUserPresence");

        List<String> jids = new ArrayList<>();
        // With no credentials this is the XSI user id, as in getUserJid.
        jids.add(getUserJid());

        fetchPresence(jids, new Callback<PresenceInfoResponse>() {
            final Callback<PresenceInfoResponse> outerCallback = callback;

            @Override
            public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {

                // Replies arriving during sign-out are dropped without calling any callback.
                if (XsiSessionManager.getInstance().isSigningOut()) {
                    return;
                }

                PresenceInfoResponse presenceInfoResponse = response.body();
                if (presenceInfoResponse != null && !presenceInfoResponse.isErrorResponse()) {
                    Logger.debug(TAG, "Calling getUserPresence successful. " + presenceInfoResponse.toString());

                    List<PresenceBean> userList = presenceInfoResponse.getUsers();
                    // An empty user list or a null first entry falls through to the failure call
                    // below.
                    if (userList != null && userList.size() > 0) {
                        PresenceBean selfPresence = presenceInfoResponse.getUsers().get(0);
                        if (selfPresence != null) {
                            PresenceManager2.getInstance().setSelfPresence(selfPresence);
                            PresenceManager2.getInstance().setPresenceAvailable(true);

                            // Without a caller callback, listeners learn of the new self presence
                            // through the local broadcast.
                            if (outerCallback != null)
                                outerCallback.onResponse(call, response);
                            else
                                broadcastSelfPresence();

                            return;
                        }
                    }
                } else {
                    Logger.debug(TAG, "Error in getUserPresence. " + response.code() + "::" + response.message());
                }
                // Error replies and unusable lists both end in onFailure with the HTTP message.
                onFailure(call, new Throwable(response.message()));
            }

            @Override
            public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                Logger.error(TAG, t.getMessage(), t);
                // The broadcast is also sent on failure, so listeners refresh whichever way the
                // request ended.
                if (outerCallback != null)
                    outerCallback.onFailure(call, t);
                else
                    broadcastSelfPresence();
            }
        });
    }

    /**
     * Returns null outside OTT deployments; otherwise reads the portal number from the XSI session
     * and also stores it in preferences.
     */
    public String getOwnNumber() {
        String broadWorksPortalNumber = null;
        Logger.debug(TAG, "Inside requestBWKSPortalNumber( )");
        if (!IrisUtils.isOttDeployment()) {
            Logger.debug(TAG, "Not an OTT Deployment");
            return null;
        }
        Logger.debug(TAG, "OTT Deployment");
        broadWorksPortalNumber = XsiSessionManager.getInstance().getBroadWorksPortalNumber();
        Logger.debug(TAG, "BroadWorksPortalNumber is: " + broadWorksPortalNumber);
        // Stored even when null, replacing any earlier value.
        PreferenceUtil.putString("BroadworksPortalNumber", broadWorksPortalNumber);
        return broadWorksPortalNumber;
    }

    /**
     * Sends a single request flagged as self, outside the batch chain.
     */
    public void refreshOwnVCardNow() {
        fetchVCardsForJid(getUserJid());
    }

    /**
     * The callback is never called when the manager is not ready; enqueue exceptions are only
     * logged.
     */
    public void authoriseJoinRoom(final String roomId, final String ownerId, final AuthoriseMUCJoinRoomRequest request, final Callback<UMSResponse> callback) {
        if (!isServiceReady()) {
            Logger.debug(TAG, "Calling authorise to JoinRoom. Http Services is null");
            return;
        }

        Logger.debug(TAG, "Calling authorise to JoinRoom");

        final Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    mUMSHttpService.authoriseJoinRoom(roomId, ownerId, request).enqueue(callback);
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage(), e);
                }
            }
        };

        mExecutor.execute(task);
    }


    /**
     * The self flag is a case-insensitive match against the user's jid; the null list means no
     * batch continuation follows.
     */
    public void fetchVCardsForJid(String jid) {
        VCardsRequest request = buildVCardsRequest(jid);

        // Nothing is sent when the jid is empty or no database manager exists.
        if (request != null && !TextUtils.isEmpty(jid))
            requestVCards(request, null, 0, jid.equalsIgnoreCase(getUserJid()));
        else
            Logger.debug(TAG, "[HttpManagerV2] Vcards Request is null for jid " + jid);
    }

    /**
     * Sends one batch of at most 50 jids starting at index i and passes the end index along so the
     * callbacks continue with the next batch.
     */
    public void fetchVCards(List<String> jids, int i) {

        if (XsiSessionManager.getInstance().isSigningOut()) {
            return;
        }

        // Null or empty lists end the chain.
        if (jids == null || jids.size() <= 0) {
            return;
        }

        // An index at or past the end is how the batch chain stops.
        if (i >= jids.size()) {
            return;
        }

        DatabaseManager db = ((IrisApp) mContext.getApplicationContext()).getDatabaseManager();
        if (db == null) {
            Logger.debug(TAG, "Database Manager instance is null");
            return;
        }

        VCardsRequest vCardsRequest = null;
        int end;
        // Lists under 50 go in one request; end equals the size, so the next call stops. For
        // example 30 jids: one request, next index 30.
        if (jids.size() < 50) {
            end = jids.size();
            vCardsRequest = db.createVCardsRequest(jids);
        } else {
            // For example 120 jids give batches 0 to 50, 50 to 100, then 100 to 120 after
            // clamping; the call at index 120 ends the chain.
            end = i + 50;
            if (end > jids.size()) {
                end = jids.size();
            }
            // subList is a view of the caller's list, so that list must not change while the batch
            // runs.
            List<String> finalJidList = jids.subList(i, end);
            vCardsRequest = db.createVCardsRequest(finalJidList);
        }

        Logger.debug(TAG, "Getting VCard for contacts " + i + " to " + end);
        // Own-card reconciliation is not requested here; VCardUpdateTask still matches the user's
        // jid on the first card.
        requestVCards(vCardsRequest, jids, end, false);
    }

    /**
     * Sends the location with the device cid; when the manager is not ready neither callback nor
     * broadcast happens.
     */
    public void updateLocation(final PresenceBean.PresenceLocation location, final Callback<UMSResponse> callback) {
        if (!isServiceReady()) {
            return;
        }

        Callback<UMSResponse> dispatchCallback = new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                // restoreLocation runs for any server reply, error or not. Without a callback a
                // self-presence broadcast follows, and a failure is silent.
                PresenceManager2.getInstance().restoreLocation();
                if (callback != null)
                    callback.onResponse(call, response);
                else
                    broadcastSelfPresence();
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                // Without a caller callback a transport failure is only dropped.
                if (callback != null)
                    callback.onFailure(call, t);
            }
        };

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                String udid = PreferenceUtil.getInstance().getCid(getUserJid());
                // The location is wrapped in the request body when the task runs.
                LocationRequest locationRequest = new LocationRequest(location);
                mUMSHttpService.updateLocation(udid, locationRequest).enqueue(dispatchCallback);
            }
        };

        mExecutor.execute(task);
    }

    /**
     * Rewrites the message for sending, saves it locally with status 16, sends it and afterwards
     * restores the local fields with status 2 on success or 8 on error or failure; failures add
     * notification 1004.
     */
    public void sendMessage(final SendMessageRequest sendMessageRequest) {
        // The executor is created before the readiness check, so it exists even when nothing is
        // sent.
        ensureExecutor();
        Logger.info(TAG, "Sending New Message");

        // When the manager is not ready the message is neither sent nor updated locally.
        if (!isServiceReady()) {
            return;
        }

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = sendMessageRequest.getMessage();

                    String body = msg.getBody();
                    msg.setBody(body);

                    // The cid becomes the resource of the sender, so the server sees which device
                    // sent it.
                    String resource = PreferenceUtil.getInstance().getCid(getUserJid());
                    String originalFrom = msg.getFrom();
                    // For example sender alice and cid c1 give alice/c1; originalFrom keeps alice
                    // for restoring and as the key of the local update.
                    msg.setFrom(msg.getFrom() + "/" + resource);
                    // Status 16 is stored locally before sending; the reply sets 2 or 8.
                    msg.setMsgStatus(16);
                    msg.setIsSender(true);

                    boolean isSmsFormat = false;
                    // The recipient is lowercased only when present.
                    if (!TextUtils.isEmpty(msg.getTo())) {
                        msg.setTo(msg.getTo().toLowerCase());
                    }

                    // An SMS is sent as a chat message with custom type SMS; the reply handlers
                    // use that custom type to turn it back into SMS.
                    if (msg.getType().equalsIgnoreCase("SMS")) {
                        isSmsFormat = true;
                        msg.setType("chat");
                        msg.setCustomType("SMS");
                    }

                    // The local record is updated before the SMS domain is added, so it keeps the
                    // plain recipient.
                    MessageHistoryManager.getInstance().updateMessage(msg, originalFrom);
                    String windowId = msg.getWindowId();
                    // The request carries the window id without its type; the full id is restored
                    // in the reply handlers.
                    msg.setWindowId(msg.getWindowWithoutType());

                    // The SMS domain with its leading at sign is appended only for the request,
                    // for example bob becomes bob followed by that domain.
                    if (isSmsFormat) {
                        msg.setTo(msg.getTo() + IrisUtils.getSmsDomainWithAt());
                    }

                    // The send sound plays before the request is enqueued, whatever its outcome.
                    IrisUtils.playRingtone(R.raw.send_sound);

                    // The request uses the cid as resource; callbacks arrive on the main thread.
                    mUMSHttpService.sendMessage(resource, sendMessageRequest).enqueue(new Callback<SendMessageResponse>() {
                        @Override
                        public void onResponse(Call<SendMessageResponse> call, Response<SendMessageResponse> response) {
                            Logger.info(TAG, "Send New MessageBean Successful");
                            SendMessageResponse sendMessageResponse = response.body();
                            // A null body or error response marks the message failed with status
                            // 8.
                            if (sendMessageResponse != null && !sendMessageResponse.isErrorResponse()) {
                                msg.setMsgStatus(2);
                            } else {
                                msg.setMsgStatus(8);
                            }
                            // The fields changed for sending are restored before the local update.
                            msg.setWindowId(windowId);
                            msg.setFrom(originalFrom);
                            // Strips the SMS domain that was added for sending.
                            if (msg.getCustomType() != null && msg.getCustomType().equalsIgnoreCase("SMS")) {
                                msg.setType("SMS");
                                msg.setTo(msg.getTo().replace(IrisUtils.getSmsDomainWithAt(), ""));
                            }
                            MessageHistoryManager.getInstance().updateMessage(msg, originalFrom);
                        }

                        @Override
                        public void onFailure(Call<SendMessageResponse> call, Throwable t) {
                            Logger.info(TAG, "Send New MessageBean Failed");
                            msg.setWindowId(windowId);
                            // A transport failure also marks the message failed with status 8.
                            msg.setMsgStatus(8);
                            msg.setFrom(originalFrom);
                            if (msg.getCustomType() != null && msg.getCustomType().equalsIgnoreCase("SMS")) {
                                msg.setType("SMS");
                                msg.setTo(msg.getTo().replace(IrisUtils.getSmsDomainWithAt(), ""));
                            }
                            MessageHistoryManager.getInstance().updateMessage(msg, originalFrom);

                            // Notification 1004 is added only on transport failure, not on an
                            // error reply.
                            SyncNotification syncNotification = new SyncNotification(1004,
                                    mContext.getResources().getString(R.string.message_delivery_failed), System.currentTimeMillis());
                            SystemNotificationManager.getInstance().addNotification(syncNotification);
                        }
                    });
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage(), e);

                    SyncNotification syncNotification = new SyncNotification(1004,
                            mContext.getResources().getString(R.string.message_delivery_failed), System.currentTimeMillis());
                    SystemNotificationManager.getInstance().addNotification(syncNotification);
                }
            }
        };

        mExecutor.execute(task);
    }

    /**
     * Requests one jid's card with the caller's callback; nothing happens and the callback is not
     * called when no database manager or service exists.
     */
    public void fetchVCard(final String jid, final Callback<VCardResponse> callback) {
        final VCardsRequest request = buildVCardsRequest(jid);

        // No request can be built without a database manager.
        if (request != null) {
            if (mUMSHttpService == null) {
                Logger.debug(TAG, "UMS Http Service mUMSHttpService is null");
                return;
            }

            ensureExecutor();

            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mUMSHttpService.getVCards(request).enqueue(callback);
                }
            });
        }
    }

    /**
     * Stored as given; the credentials built from an earlier config are not replaced.
     */
    public void setConfigDetails(ConfigDetailsBean configDetails) {
        this.configDetailsBean = configDetails;
    }

    /**
     * Encodes the storage and a timestamp blob in Base64 and enqueues the upload on the calling
     * thread; with no service the callback is never called.
     */
    public void setContactStorage(String timestamp, String contactStorage, Callback<UMSResponse> callback) {
        if (mUMSHttpService == null) {
            return;
        }

        SetContactStorageRequest setContactStorageRequest = new SetContactStorageRequest();
        // NO_WRAP keeps the Base64 on one line; getBytes uses the platform default charset.
        setContactStorageRequest.setContactStorage(Base64.encodeToString(contactStorage.getBytes(), Base64.NO_WRAP));
        // For example timestamp 123 gives <timestamp xmlns="bsft-private-storage">123</timestamp>,
        // which is then Base64 encoded.
        String tsBlog = "<timestamp xmlns=\"bsft-private-storage\">" + timestamp + "</timestamp>";
        setContactStorageRequest.setTimestampBlob(new String(Base64.encode(tsBlog.getBytes(), Base64.NO_WRAP)));

        // Requires mCredentials; the lowercased username is the path jid.
        String jid = mCredentials.getUsername().toLowerCase();

        mUMSHttpService.setContactStorage(jid, setContactStorageRequest).enqueue(callback);
    }

    /**
     * Queues one vCard request as a VCardFetchTask on the executor; isSelf reaches VCardUpdateTask
     * as includeSelf.
     */
    public void requestVCards(final VCardsRequest request, final List<String> jidlist, final int index, final boolean isSelf) {
        if (mUMSHttpService == null) {
            Logger.debug(TAG, "In getVCards() mUMSHttpService is null");
            // Resetting the count means the next fetchContacts treats every stored jid as new and
            // syncs all of them again.
            lastContactCount = 0;
            return;
        }
        ensureExecutor();
        // The task keeps the list and the next index so the batch chain can continue after the
        // reply.
        mExecutor.execute(new VCardFetchTask(this, request, isSelf, jidlist, index));
    }

    /**
     * Clears the database and the cache only in remote-call mode or when the messaging gateway is
     * unreachable; otherwise it returns without clearing.
     */
    public void clearCachedData() {
        if (!IrisUtils.isRemoteCallSupported() && MessagingStatus.getInstance().isGatewayReachable()) {
            return;
        }
        DatabaseManager db = ((IrisApp) mContext.getApplicationContext()).getDatabaseManager();
        if (db != null) {
            // The cache is cleared only together with the database.
            db.clearAll();
            CacheManager.getInstance().clear();
        }
    }

    /**
     * The callback is never called when the manager is not ready.
     */
    public void updateLocationText(final LocationTextRequest locationTextRequest, final Callback<UMSResponse> callback) {
        if (!isServiceReady()) {
            return;
        }

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                String udid = PreferenceUtil.getInstance().getCid(getUserJid());
                mUMSHttpService.updateLocationText(udid, locationTextRequest).enqueue(callback);
            }
        };

        mExecutor.execute(task);
    }

    /**
     * The free text is wrapped into its request on the executor thread.
     */
    public void updateFreeText(final String freeText, final Callback<UMSResponse> callback) {
        if (!isServiceReady()) {
            return;
        }
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                String udid = PreferenceUtil.getInstance().getCid(getUserJid());
                FreeTextRequest freeTextRequest = new FreeTextRequest();
                freeTextRequest.setFreeText(freeText);
                mUMSHttpService.updateFreeText(udid, freeTextRequest).enqueue(callback);
            }
        };

        mExecutor.execute(task);
    }

    /**
     * Builds the OkHttp client and the Retrofit service for the resolved URL, installs a listener
     * that rebuilds both on a host change, and requests an FCM token unless
     * AutomaticUpgradeManager reports mode 1001.
     */
    public void initializeUMS(final String username, final String password, boolean isPollerMgrCall) {
        Logger.debug(TAG, "initializeUMS");

        // An empty resolved URL stops setup below after adding notification 1005, leaving no
        // service.
        String newUrl = UrlResolver.getResolvedUrl();

        // The shared logging interceptor is part of every client, so refreshHttpConfig applies to
        // it.
        OkHttpClient.Builder builder = IrisUtils.buildHttpClient(mHttpConfig);
        // The authenticator answers authentication challenges with these credentials.
        builder.authenticator(new BasicAuthenticator(username, password));
        builder.interceptors().add(new UserAgentInterceptor(IrisUtils.getUserAgent()));

        // The host interceptor carries the current URL and calls the listener below when the host
        // changes.
        HostInterceptor hostInterceptor = new HostInterceptor();
        hostInterceptor.setHost(newUrl);
        builder.interceptors().add(hostInterceptor);
        // Reads wait up to 60 seconds.
        builder.readTimeout(60L, TimeUnit.SECONDS);

        final OkHttpClient client = builder.build();

        // The listener is installed before the empty-URL check, so it is in place even when setup
        // stops there.
        hostInterceptor.setHostChangeListener(new HostChangeListener() {
            @Override
            public synchronized void onHostChanged(String newNARRUrl) {
                // The new Retrofit reuses the same OkHttp client and converter, so auth,
                // interceptors and logging carry over; only the base URL changes.
                HttpManager.this.mClient = new Retrofit.Builder()
                        .baseUrl(newNARRUrl)
                        .client(client)
                        .addConverterFactory(mGsonParserFactory)
                        .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                        .build();
                // Set to null first because initService only creates a service when none exists.
                mUMSHttpService = null;
                // Between the reset and this call, request methods see no service and return
                // early.
                initService(mClient);
            }
        });

        // Setup stops here with no client and no service.
        if (TextUtils.isEmpty(newUrl)) {
            Logger.debug(TAG, "DNS Resolved URL is empty: : Push Registration failed");
            SyncNotification syncNotification = new SyncNotification(1005,
                    String.format(mContext.getResources().getString(R.string.device_registration_failed),
                            mContext.getString(R.string.unable_to_process)), System.currentTimeMillis());
            SystemNotificationManager.getInstance().addNotification(syncNotification);
            IrisUtils.dismissProgressDialog();
            return;
        }

        // Callbacks are posted to the main looper, so every Retrofit callback in this manager runs
        // on the main thread.
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .baseUrl(newUrl)
                .client(client)
                .addConverterFactory(mGsonParserFactory)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post);

        mClient = retrofitBuilder.build();
        initService(mClient);

        // The token request starts the push registration that makes the manager ready.
        if (AutomaticUpgradeManager.getInstance().getMode() != 1001) {
            generateFcmToken();
        }
    }

    /**
     * Passes its jid argument as roomJid and its roomId argument as ownerId to
     * setRoomConfigRequest; the request is sent on subscription.
     */
    public Observable<Response> setRoomConfigAsync(String roomId, String jid, MUCRoomSetConfig mucRoomSetConfig) {
        return Observable.create(emitter -> setRoomConfigRequest(jid, roomId, mucRoomSetConfig, emitter));
    }

    /**
     * Builds credentials only when the config has a non-empty username and password; otherwise any
     * existing credentials stay.
     */
    public void createCredentials(ConfigDetailsBean configDetails) {
        if (configDetails != null && !TextUtils.isEmpty(configDetails.getUsername()) && !TextUtils.isEmpty(configDetails.getPassword())) {
            mCredentials = new Config(configDetails.getUsername(),
                    configDetails.getPassword(), null, null, false);
        }
    }

    /**
     * Builds a V4, V3 or basic show-presence request from the bean and enqueues it; the callback
     * is never called when the manager is not ready.
     */
    public void showPresence(final PresenceType type, final PresenceBean presenceBean, final Callback<UMSResponse> callback) {
        if (!isServiceReady()) {
            return;
        }

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                String udid = PreferenceUtil.getInstance().getCid(getUserJid());
                Call call = null;

                // Only the V4 request carries the alert-me-first flag.
                if (type == PresenceType.SuperPresenceV4) {
                    ShowPresenceRequestV4 showPresenceRequest = new ShowPresenceRequestV4();
                    showPresenceRequest.setShow(presenceBean.getShowValue(PresenceManager2.getPresenceState(presenceBean)));
                    showPresenceRequest.setPriority(presenceBean.getPriority());
                    showPresenceRequest.setExpirationDate(presenceBean.getExpTime());
                    showPresenceRequest.setRingsplash(presenceBean.isRingSplash());
                    showPresenceRequest.setXfernumber(presenceBean.getAttendantNumber());
                    showPresenceRequest.setAlertMeFirst(presenceBean.getAlertMeFirst());
                    call = mUMSHttpService.showPresenceV4(udid, showPresenceRequest);
                }

                // For V4 the branches below do not match, so the V4 call stays.
                if (type == PresenceType.SuperPresenceV3) {
                    ShowPresenceRequestV3 showPresenceRequestV3 = new ShowPresenceRequestV3();
                    showPresenceRequestV3.setShow(presenceBean.getShowValue(PresenceManager2.getPresenceState(presenceBean)));
                    showPresenceRequestV3.setPriority(presenceBean.getPriority());
                    showPresenceRequestV3.setExpirationDate(presenceBean.getExpTime());
                    showPresenceRequestV3.setRingsplash(presenceBean.isRingSplash());
                    showPresenceRequestV3.setXfernumber(presenceBean.getAttendantNumber());
                    call = mUMSHttpService.showPresenceV3(udid, showPresenceRequestV3);
                } else if (type == PresenceType.SuperPresence) {
                    ShowPresenceRequest showPresenceRequest = new ShowPresenceRequest();
                    // The basic request uses the bean's plain show value, without the state
                    // derived by PresenceManager2.
                    showPresenceRequest.setShow(presenceBean.getShowValue());
                    showPresenceRequest.setPriority(presenceBean.getPriority());
                    call = mUMSHttpService.showPresence(udid, showPresenceRequest);
                }

                // call is only null for a PresenceType not handled above.
                if (call != null) {
                    call.enqueue(callback);
                }
            }
        };
        mExecutor.execute(task);
    }

    /**
     * Both parts are needed: the service exists after initializeUMS, but pushRegistered only after
     * registerPush succeeds.
     */
    public boolean isServiceReady() {
        return (mUMSHttpService != null && pushRegistered);
    }

    /**
     * Builds an online presence for the user's own jid and device cid and sends it through
     * PresenceManager2 with a callback that only logs the result.
     */
    public void publishPresence() {
        PresenceBean presenceBean = new PresenceBean();
        presenceBean.setJid(getUserJid());
        presenceBean.setRes(PreferenceUtil.getInstance().getCid(getUserJid()));
        // The presence has priority -10.
        presenceBean.setPriority(-10);
        presenceBean.setShow(IrisUtils.getAppContext().getString(R.string.internal_status_online));
        // The presence was built and never sent: the server never saw the device online and the
        // user's own presence stayed unset (PresenceManager2 keeps it once the server has it).
        PresenceManager2.getInstance().setPresence(1, presenceBean, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                Logger.debug(TAG, "Presence published: " + response.code());
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                Logger.error(TAG, "Presence not published", t);
            }
        });
    }

    /**
     * The callback is never called when the manager is not ready.
     */
    public void joinRoomWithRequest(final String roomJid, final MUCJoinRoomRequest joinRoomRequest, final Callback<UMSResponse> callback) {
        Logger.debug(TAG, "Calling joinRoom");
        if (!isServiceReady()) {
            return;
        }

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                String udid = PreferenceUtil.getInstance().getCid(getUserJid());
                mUMSHttpService.joinMucRoom(udid, roomJid, joinRoomRequest).enqueue(callback);
            }
        };

        mExecutor.execute(task);
    }

    /**
     * Uploads the own card without a chat jid to record.
     */
    public void updateVCard() {
        updateVCardBean(null);
    }

    /**
     * Reads the user's stored card and uploads it; with no database manager nothing is sent.
     */
    public void updateVCardBean(String chatJid) {
        DatabaseManager db = ((IrisApp) mContext.getApplicationContext()).getDatabaseManager();
        if (db != null) {
            VCardBean mycard = db.getVCard(getInstance().getUserJid());
            String vCard = ContactsManager.getInstance().buildVCard(mycard);
            // No callback is passed, so only preference updates and logs follow the reply.
            setVCardRequestAsync(chatJid, vCard, null);
        }
    }

    /**
     * Callback form of setVCardRequest: uploads the vCard on the executor and records or clears
     * the chat jid in myroom_chat_jid; with no service or a null vCard nothing happens.
     */
    public void setVCardRequestAsync(String CHAT_ROOM_jid, String vCard, Callback<SetVCardResponse> callback) {
        // The callback is never called when nothing is sent.
        if (mUMSHttpService != null && vCard != null) {
            ensureExecutor();
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    SetVCardRequest setRequest = new SetVCardRequest();
                    final String udid = PreferenceUtil.getInstance().getCid(getUserJid());
                    setRequest.setUdid(udid);
                    setRequest.setVcard(vCard);
                    setRequest.setUdid(udid);
                    // Requires mCredentials; the lowercased username is the path jid.
                    final String jid = mCredentials.getUsername().toLowerCase();

                    Callback<SetVCardResponse> vcardCallback = new Callback<SetVCardResponse>() {
                        @Override
                        public void onResponse(Call<SetVCardResponse> call, Response<SetVCardResponse> response) {
                            SetVCardResponse setVCardResponse = response.body();
                            // A null body or error response records the chat jid in
                            // myroom_chat_jid, as a transport failure does.
                            if (setVCardResponse != null && !setVCardResponse.isErrorResponse()) {
                                Logger.debug(TAG, "VCard updated successfully");
                                if (!TextUtils.isEmpty(CHAT_ROOM_jid)) {
                                    PreferenceUtil.remove("myroom_chat_jid");
                                }
                            } else {
                                Logger.debug(TAG, "Error while updating VCard" + response.code());
                                if (!TextUtils.isEmpty(CHAT_ROOM_jid)) {
                                    PreferenceUtil.putString("myroom_chat_jid", CHAT_ROOM_jid);
                                }
                            }
                            if (callback != null)
                                callback.onResponse(call, response);
                        }

                        @Override
                        public void onFailure(Call<SetVCardResponse> call, Throwable t) {
                            Logger.debug(TAG, "Set vCardResponse : " + t);
                            // The caller's callback runs before the chat jid is stored on failure.
                            if (callback != null)
                                callback.onFailure(call, t);
                            if (!TextUtils.isEmpty(CHAT_ROOM_jid)) {
                                PreferenceUtil.putString("myroom_chat_jid", CHAT_ROOM_jid);
                            }
                        }
                    };

                    mUMSHttpService.setVCard(jid, setRequest).enqueue(vcardCallback);
                }
            });
        }
    }

    public void subscribePresence(String jid) {
        if (TextUtils.isEmpty(jid))
            return;

        // Subscribes only when isPresenceSubscriptionWithNoSub is true. Empty jids were already dropped above.
        if (!FeatureManager.getInstance().isPresenceSubscriptionWithNoSub()) {
            Logger.debug(TAG, "No Sub not enabled, skipping presence subscription");
            return;
        }

        // The subscription request needs a ready manager; without one no request is sent.
        addPresenceSubscription(jid, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                Logger.debug(TAG, "onResponse addPresenceSubscription successful");
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                Logger.warn(TAG, "onResponse addPresenceSubscription failed");
            }
        });
    }

    /**
     * Re-applies the configured logging level once the client exists
     */
    public void refreshHttpConfig() {
        // Before the first client exists the level is left as set in the constructor.
        if (mClient == null) {
            return;
        }
        // The interceptor is shared with the client, so later requests log at the new level
        // without a rebuild.
        mHttpConfig.setLevel(IrisUtils.getLoggingLevel());
    }

    /**
     * Queues the subscription for the jid, lowercased when sent; the callback is never called when
     * the manager is not ready.
     */
    public void addPresenceSubscription(final String jid, final Callback<UMSResponse> callback) {
        Logger.debug(TAG, "Calling addPresenceSubscription");

        if (!isServiceReady()) {
            return;
        }

        Runnable task = () -> addSubscriptionRequest(jid, callback);
        mExecutor.execute(task);
    }

    /**
     * Debounces vCard fetches: each call adds the jid and pushes the fetch 3 seconds later, so
     * calls at 0, 1 and 2 seconds give one fetch at about 5 seconds with all three jids.
     */
    public void queueContactFetch(String jid) {
        // The set and the task are created together once and reused for every later call.
        if (pendingFetchTask == null) {
            pendingContactJids = new HashSet<>();
            pendingFetchTask = new Runnable() {
                @Override
                public void run() {
                    // Copying into a list lets the set be cleared while the batch chain still
                    // reads this list.
                    List<String> jids = new ArrayList(pendingContactJids);
                    fetchVCards(jids, 0);
                    // Cleared after fetchVCards has only started the first batch; later batches
                    // read the copy.
                    pendingContactJids.clear();
                }
            };
        }

        // Removing the earlier posting restarts the 3 second window.
        mHandler.removeCallbacks(pendingFetchTask);
        pendingContactJids.add(jid);
        // Runs on the main thread through mHandler.
        mHandler.postDelayed(pendingFetchTask, 3000);
    }

    /**
     * Fetches the room join info for the contact and opens its join URL on the main thread; a null
     * contact or any failure reports the unable-to-process message to the callback.
     */
    public void callRoom(ContactInfo contact, final DisposableObserver callback) {
        // callback must not be null here, since its onError is called directly.
        if (contact == null) {
            Logger.debug(TAG, "Contact Info is null aborting callRoom");
            callback.onError(new Exception(mContext.getString(R.string.unable_to_process)));
            return;
        }

        // Runs on the app's background scheduler, so mContext must be the IrisApp object.
        UCaaSManager.getInstance().getRoomJoinInfo(contact.getUserId())
                .subscribeOn(((IrisApp) mContext).getSchedulerProvider().background())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    IrisUtils.dismissProgressDialog();
                    // An empty join URL only dismisses the progress dialog; no error is reported.
                    if (!TextUtils.isEmpty(response.getJoinUrl())) {
                        IrisUtils.openMeetUrl(Uri.parse(response.getJoinUrl()));
                    }
                }, e -> callback.onError(new Exception(mContext.getString(R.string.unable_to_process))));
    }

    /**
     * Creates the pool lazily; stopMessaging sets it back to null so the next call builds a fresh
     * one.
     */
    protected void ensureExecutor() {
        if (mExecutor == null) {
            // Four threads, so at most four request tasks run at once while the rest wait in the
            // queue.
            mExecutor = Executors.newFixedThreadPool(4);
        }
    }

    /**
     * Only builds the Gson converter, once; the service itself is built by connectMessaging.
     */
    public void initMessaging() {
        if (mGsonParserFactory == null) {
            initGson();
        }
    }

    /**
     * Checks the server version, stores it in FeatureManager, then registers the device: with a
     * caller callback through registerDeviceForPush, without one through registerPush, which also
     * marks the manager ready.
     */
    public void checkUmsVersion(String fcmToken, Callback callback) {
        Logger.info(TAG, "Checking UMS version");

        // Version failures add notification 1009 and refresh message observers; a transport
        // failure is only logged.
        Callback<VersionResponse> versionResponse = new Callback<VersionResponse>() {

            private void notifyFailure(String error) {
                String errorMessage;

                // When the gateway is unreachable the gateway error text replaces the given error.
                if (MessagingStatus.getInstance().isGatewayReachable())
                    errorMessage = error;
                else
                    errorMessage = mContext.getResources().getString(R.string.error_message_gateway);

                SyncNotification syncNotification = new SyncNotification(1009,
                        errorMessage, System.currentTimeMillis());
                SystemNotificationManager.getInstance().addNotification(syncNotification);

                ContentObservable observable = ((IrisApp) mContext.getApplicationContext()).getDatabaseManager();
                if (observable != null) {
                    Uri uri = Uri.parse(mContext.getString(R.string.messageupdate));
                    observable.dispatchChange(false, uri);
                }
            }
            @Override
            public void onResponse(Call<VersionResponse> call, Response<VersionResponse> response) {
                VersionResponse versionResponse = response.body();
                // A null body or error response counts as an authentication failure, shown with
                // the app name.
                if (versionResponse == null || versionResponse.isErrorResponse()) {
                    String errMessage = String.format(IrisUtils.getAppContext()
                            .getString(R.string.hub_authentication_failed), IrisUtils.getAppContext().getString(com.karumi.dexter.R.string.app_name));
                    notifyFailure(errMessage);
                } else {
                    // A good version clears notification 1009.
                    SystemNotificationManager.getInstance().removeNotification(1009, true);
                    FeatureManager.getInstance().setVersion(versionResponse);
                    // The caller's callback handles the registration reply, so pushRegistered is
                    // not set on this path.
                    if (callback != null) {
                        Logger.info(TAG, "UMS version is compatible");
                        registerDeviceForPush(fcmToken, callback);
                    } else {
                        Logger.debug(TAG, "Token is set in getConfig, doing token registration");
                        // registerPush handles the reply itself and sets pushRegistered on
                        // success.
                        registerPush(fcmToken);
                    }
                }
            }

            @Override
            public void onFailure(Call<VersionResponse> call, Throwable t) {
                // Transport failures add no notification and start no registration.
                Logger.error(TAG, t.getMessage(), t);
            }
        };

        // Checked after the callback is built; with no service nothing is sent.
        if (mUMSHttpService == null) {
            return;
        }

        ensureExecutor();

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked again on the executor because the service may be cleared between
                // queueing and running.
                if (mUMSHttpService != null) {
                    mUMSHttpService.getVersion().enqueue(versionResponse);
                }
            }
        });
    }
}
