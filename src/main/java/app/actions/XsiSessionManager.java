/*
 * Keeps one process-wide XSI session: the credentials, the XsiService request manager built from
 * them, and values fetched through it such as the h_2 version, the user profile, the m
 * capabilities, the access devices and the q FAC code. Many fetches are exposed as Flowable or
 * Observable sources whose emitters call synchronous XsiService methods, so the subscribing thread
 * does the network work, and several of them also save results into PreferenceUtil and
 * CallSettings. init must run before getInstance returns anything, and ensureSession or
 * createRequestManager must have built a request manager before many other calls work. The
 * loginState field gates behaviour: ensureSession builds nothing while it is 1 or 2, and contact
 * lookups are limited to the signed-in user while it is 4. Other helpers map server error codes to
 * messages, cache bridge ids per user, and choose the outgoing call option from config details.
 */
package app.actions;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analytics.Analytics;
import app.call.callbacks.CallingModuleManager;
import app.calls.prefs.EmergencyPreferences;
import app.http.HttpManager;
import app.http.HubService;
import app.http.UCaaSManager;
import com.belrito.core.Logger;
import app.network.auth.BasicAuthInterceptor;
import app.xsi.CallPathCodes;
import app.xsi.Config;
import app.xsi.RequestListener;
import app.xsi.XsiService;
import app.xsi.calllog.AccountInfo;
import app.xsi.calllog.CallLogEntry;
import app.xsi.contacts.ContactInfo;
import app.xsi.error.CancelledException;
import app.xsi.error.EmptyResponseException;
import app.xsi.error.InvalidResponseException;
import app.xsi.error.NotReadyException;
import app.xsi.error.SearchError;
import app.xsi.services.ServiceInfo;
import app.xsi.services.ServiceType;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.h_2;
import com.belrito.android.xsilibrary.core.m;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.k_2;
import com.belrito.android.xsilibrary.core.u;
import com.belrito.android.xsilibrary.core.q;
import com.belrito.android.xsilibrary.core.g_2;
import com.belrito.android.xsilibrary.core.n;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.y;
import com.belrito.android.xsilibrary.core.b;
import com.belrito.android.xsilibrary.core.e_2;
import com.belrito.android.xsilibrary.core.i_2;
import com.belrito.rest.IResultCallback;
import com.belrito.xsicore.XsiManager;
import com.google.gson.Gson;
import com.swisscom.businesstelephony.android.R;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Emitter;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.UCaaSSubscriberEntity;
import org.belrito.iris.util.DeviceTypeHelper;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.RestorePrefs;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class XsiSessionManager {

    private static final String TAG = "XSIManager";
    /**
     * Preference key under which setUserProfile saves the number that calls are placed from.
     */
    private static final String KEY_LOCAL_CALLFROM_NUMBER = "KEY_CALL_FROM_BUSINESS_NUMBER";

    /**
     * Set only by init; getInstance returns null until init has run.
     */
    private static XsiSessionManager sharedInstance;

    /**
     * Maps a user id to its bridge id. It is static, so every caller shares it; putBridgeId,
     * cacheBridgeId and cacheBridgeForContact fill it, and reset clears it.
     */
    private static HashMap<String, String> bridgeIds = new HashMap<>();

    /**
     * Replaced on each init call and used for resources, system services and local broadcasts, so
     * those paths need init to have run.
     */
    private static Context appContext;

    /**
     * Set by fetchCurrentUser, setCapabilities and restoreSession; isMobileLinkEnabled reads it.
     */
    private m capabilities;

    /**
     * Filled by fetchConnectableDevice with every device the server returned, not only the matched
     * one; reset sets it to null.
     */
    private List<AccessDevice> devices;

    /**
     * Built lazily by createRequestManager and shared by every fetch. The disconnect paths and
     * reset(true) set it to null, after which ensureSession or createRequestManager builds a new
     * one.
     */
    private XsiService requestManager;
    /**
     * Cached by loadStoredVersion and fetchBroadWorksVersion and handed to the request manager
     * through setSessionListener.
     */
    private h_2 broadWorksVersion;
    private UserProfileData userProfile;
    private Config credentials;
    /**
     * Keys of the form deviceName_serviceName that getServiceInfo has already requested from the
     * server; the list is created on first use.
     */
    private List<String> pendingLookups;
    /**
     * Cache for getFullUserId; once set it is returned unchanged until reset clears it.
     */
    private String fullUserId;
    private HubService hubService;
    /**
     * Created on the first hub authentication and kept for the life of the instance.
     */
    private ExecutorService executor;
    private ConfigDetailsBean configDetails;
    /**
     * Cache for getFacCode; clearFacCode or reset empties it, so the next call asks the server
     * again.
     */
    private q facCode;

    // 1 and 2: login in progress, 4: hub login
    private int loginState = 0;

    /**
     * Private so the only instance is the one that init creates.
     */
    private XsiSessionManager() {
    }

    private void loadStoredVersion(FlowableEmitter<IrisUtils.Optional<h_2>> emitter) throws Exception {
        if (broadWorksVersion == null) {
            // Reads the value that fetchBroadWorksVersion saves; the stored text is rebuilt into
            // an h_2 with an empty list as the second argument.
            String broadWorksVersionData = PreferenceUtil.getUserString("BWKS_VERSION_DATA", null);
            if (!TextUtils.isEmpty(broadWorksVersionData)) {
                h_2 tempBroadWorksVersion = new h_2(broadWorksVersionData, new ArrayList<>());
                // Also set in CallSettings, so code that reads the version there sees the restored
                // value.
                CallSettings.getInstance().setBroadWorksVersion(tempBroadWorksVersion);
                broadWorksVersion = tempBroadWorksVersion;
                // When no request manager exists yet, resendVersion can hand the version over
                // later.
                if (requestManager != null) {
                    requestManager.setSessionListener(broadWorksVersion);
                }
            }
        }
        // Emits the field as it stands, also when it was already set before this call or when
        // nothing was stored.
        emitter.onNext(IrisUtils.Optional.of(broadWorksVersion));
        emitter.onComplete();
    }

    private void fetchBroadWorksVersion(FlowableEmitter<IrisUtils.Optional<h_2>> emitter) throws Exception {
        try {
            Logger.d(TAG, "getXSIBWKSVersion");
            // Builds the request manager from the credentials on demand. Without credentials it
            // stays null and the else branch fails the stream.
            if (requestManager == null && credentials != null) {
                createRequestManager(credentials);
            }
            if ((requestManager != null) && credentials != null) {
                // Synchronous server call that runs on whatever thread subscribed.
                h_2 version = requestManager.refreshSettings();
                Logger.d(TAG, "mRequest version");
                // credentials is read again because reset or setCredentials(null) on another
                // thread can clear it while refreshSettings runs. In that case the fetched version
                // is dropped and the login is reported as canceled.
                if (credentials == null) {
                    emitter.onError(new Exception("Login canceled"));
                } else {
                    broadWorksVersion = version;
                    CallSettings.getInstance().setBroadWorksVersion(broadWorksVersion);
                    // Opens this credential's user preferences first, so the following
                    // putUserString writes under that user name; loadStoredVersion later reads the
                    // same key back.
                    PreferenceUtil.getInstance()
                            .openUserPrefs(credentials.getUserName());
                    PreferenceUtil.putUserString("BWKS_VERSION_DATA", version.toString());
                    emitter.onNext(IrisUtils.Optional.of(version));
                    emitter.onComplete();
                }
            } else {
                emitter.onError(new Exception("Error while calling broadworks version api"));
            }
        } catch (Exception e) {
            // Any exception, including one thrown by refreshSettings, reaches subscribers as
            // onError.
            emitter.onError(e);
        }
    }

    /**
     * Expects a request manager to exist already. Only SearchError is caught here; any other
     * throwable leaves the create lambda, and Flowable.create turns it into onError.
     */
    private void fetchDeviceSettings(FlowableEmitter<k_2> emitter) throws Exception {
        try {
            emitter.onNext(requestManager.getAccountDetails());
            emitter.onComplete();
        } catch (SearchError e) {
            emitter.onError(e);
        }
    }

    private void fetchFeatureFlags(FlowableEmitter<g_2> emitter) throws Exception {
        try {
            // The flag passed in comes from CallSettings, which loadStoredVersion and
            // fetchBroadWorksVersion update with the version, so the request depends on a version
            // fetch having run first.
            emitter.onNext(requestManager.getFeatureFlags(CallSettings.getInstance().isBroadWorksVersionAbove20()));
            emitter.onComplete();
        } catch (SearchError e) {
            emitter.onError(e);
        }
    }

    private void fetchRecentCalls(FlowableEmitter<CallLogData> emitter) throws Exception {
        try {
            emitter.onNext(requestManager.getCallLogs(200));
            emitter.onComplete();
        } catch (SearchError e) {
            emitter.onError(e);
        }
    }

    private String extractDomain(String userId) {
        if (!TextUtils.isEmpty(userId)) {
            String[] values = userId.split("/");
            if (values.length > 0) {
                for (String value : values) {
                    if (!TextUtils.isEmpty(value) && value.contains("@")) {
                        return value.substring(value.indexOf("@"));
                    }
                }
            }
        }
        return null;
    }

    private void fetchCurrentUser(FlowableEmitter<m> emitter) throws Exception {
        try {
            // Assigned directly rather than through setCapabilities, so CallSettingsStore
            // listeners are not notified here.
            capabilities = requestManager.getCallFeatures();
            if (capabilities != null) {
                // Saved so that restoreSession can rebuild the capabilities without a server call.
                RestorePrefs.storeCallSettings(capabilities);
            }
            emitter.onNext(capabilities);
            emitter.onComplete();
        } catch (SearchError e) {
            emitter.onError(e);
        }
    }

    /**
     * Returns null until init has run.
     */
    public static XsiSessionManager getInstance() {
        return sharedInstance;
    }

    private void fetchConnectableDevice(FlowableEmitter<IrisUtils.Optional<AccessDevice>> emitter) throws Exception {
        devices = requestManager.getAccessDevices();
        // Picks the tablet or the mobile device type string from the isTablet resource flag.
        int deviceIdentifier = appContext.getResources().getBoolean(R.bool.isTablet)
                ? R.string.device_type_connect_tablet : R.string.device_type_connect_mobile;
        boolean deviceFound = false;
        for (AccessDevice accessDevice : devices) {
            // Case-insensitive prefix match on the device type. The first matching device wins,
            // and any later matches are ignored.
            if (accessDevice.getDeviceType().toLowerCase().startsWith(appContext.getString(deviceIdentifier).toLowerCase())) {
                emitter.onNext(IrisUtils.Optional.of(accessDevice));
                deviceFound = true;
                break;
            }
        }
        // When nothing matches, an empty Optional is emitted rather than an error, so subscribers
        // must handle the empty case.
        if (!deviceFound) {
            emitter.onNext(IrisUtils.Optional.empty());
        }
        emitter.onComplete();
    }

    private void fetchVoiceMailSettings(FlowableEmitter<HashMap<String, String>> emitter) throws Exception {
        try {
            // Same on-demand build as in fetchBroadWorksVersion; without credentials and without a
            // manager the stream fails.
            if (requestManager == null && credentials != null) {
                createRequestManager(credentials);
            }
            if (requestManager != null) {
                emitter.onNext(requestManager.getUserProperties());
                emitter.onComplete();
            } else {
                emitter.onError(new Exception("Error while calling voice mail api"));
            }
        } catch (SearchError e) {
            emitter.onError(e);
        }
    }

    private void fetchServerStatus(FlowableEmitter<IrisUtils.Optional<n>> emitter) throws Exception {
        // An error code of 0 means success, and each catch sets a nonzero code. Only the message
        // travels in the emitted Exception; the code just decides whether to fail.
        String errorMsg = null;
        int errorCode = 0;
        try {
            emitter.onNext(IrisUtils.Optional.of(requestManager.getServiceStatus()));
            emitter.onComplete();
        } catch (InvalidResponseException e) {
            // Server-side errors take their message and code from the y object that the exception
            // carries.
            y error = e.getXsiError();
            errorMsg = error.b();
            errorCode = error.a();
        } catch (CancelledException | NotReadyException e) {
            errorMsg = e.getMessage();
            errorCode = -2;
        } catch (EmptyResponseException e) {
            errorMsg = e.getMessage();
            errorCode = -1;
        } catch (SearchError e) {
            errorMsg = e.getMessage();
            errorCode = -3;
        }
        if (errorCode != 0) {
            emitter.onError(new Exception(errorMsg));
        }
    }

    /**
     * Emits true only when verifySession returns without throwing; a SearchError ends the stream
     * with that error.
     */
    private void verifyConnection(FlowableEmitter<Boolean> emitter) throws Exception {
        try {
            requestManager.verifySession();
            emitter.onNext(true);
            emitter.onComplete();
        } catch (SearchError e) {
            emitter.onError(e);
        }
    }

    /**
     * Maps a code to a localized string. Codes not listed fall back to the given message, which
     * may be null. For -4, the app name is formatted into an HTML string and its plain text is
     * returned.
     */
    private static String getErrorMessage(Context context, String errorMsg, int errorCode) {
        String message;
        switch (errorCode) {
            case -5:
                message = context.getString(R.string.xsi_forced_signout_dialog_onaccountdisabled);
                break;
            case -4:
                message = Html.fromHtml(String.format(context.getString(R.string.bw_error_configuration_not_assigned),
                        context.getString(com.karumi.dexter.R.string.app_name))).toString();
                break;
            case -2:
                message = context.getString(R.string.invalidpassword);
                break;
            case -1:
                message = context.getString(R.string.networkerror);
                break;
            case 1:
                message = context.getString(R.string.invalid_server_host);
                break;
            case 4:
                message = context.getString(R.string.invalid_server_path);
                break;
            case 111020:
                message = context.getString(R.string.bw_error_111020);
                break;
            case 111021:
                message = context.getString(R.string.bw_error_111021);
                break;
            case 111022:
                message = context.getString(R.string.bw_error_111022);
                break;
            case 111023:
                message = context.getString(R.string.bw_error_111023);
                break;
            case 111024:
                message = context.getString(R.string.bw_error_111024);
                break;
            case 111025:
                message = context.getString(R.string.bw_error_111025);
                break;
            case 6004:
                message = context.getString(R.string.bw_error_6004);
                break;
            default:
                message = errorMsg;
        }
        return message;
    }

    /**
     * Checks if the given impId or user id matches the signed-in user's details.
     * The check only applies to a hub login; otherwise every id is allowed.
     *
     * @param impOrUserId The impId or userId to compare.
     * @return true if the given impId or userId matches with itself otherwise false.
     */
    private boolean matchesCurrentUser(String impOrUserId) {
        if (loginState == 4) {
            UserProfileData profile = XsiSessionManager.getInstance().getUserProfile();
            // Rejects an empty id or a missing profile; otherwise the id must equal the profile's
            // impId or userId, ignoring case.
            return !(TextUtils.isEmpty(impOrUserId) || profile == null ||
                    (!impOrUserId.equalsIgnoreCase(profile.getImpId()) &&
                            !impOrUserId.equalsIgnoreCase(profile.getUserId())));
        }
        return true;
    }

    private void authenticateHub(Emitter<? super String> emitter) {
        // Goes on only after fetchHubLogin has built hubService.
        if (hubService == null) {
            return;
        }
        Logger.d(TAG, "Hub::log Authenticating Hub User");
        Analytics.getInstance().trackEvent("Authentication", "Hub");
        ensureExecutor();
        // The token request runs on a pool thread, so subscribing does not block the caller, and
        // the emitter is called from that pool thread.
        executor.execute(() -> fetchHubToken(emitter));
    }

    /**
     * The request manager reports account problems through this listener. Each case becomes a
     * local broadcast so that receivers elsewhere can sign the user out. It uses appContext, so
     * init must have run.
     */
    private RequestListener createAuthListener() {
        return new RequestListener() {
            @Override
            public void onAccountDisabled() {
                Logger.d(TAG, "onAuthenticationFailed");
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(
                        new Intent("connect.app.SIGN_OUT_ON_ACCOUNTDISABLED"));
            }

            @Override
            public void onAuthenticationFailed() {
                Logger.d(TAG, "onAuthenticationFailed");
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("connect.app.SIGN_OUT"));
            }
        };
    }

    private void ensureExecutor() {
        if (executor == null) {
            // At most five tasks run at once; any further tasks wait in the pool's queue.
            executor = Executors.newFixedThreadPool(5);
        }
    }

    /**
     * Creates the singleton only once; later calls keep it and only replace the stored context.
     */
    public static void init(Context context) {
        if (XsiSessionManager.sharedInstance == null) {
            XsiSessionManager.sharedInstance = new XsiSessionManager();
        }
        XsiSessionManager.appContext = context;
    }

    /**
     * Overwrites any earlier bridge id stored for the same uid.
     */
    public static void putBridgeId(String uid, String id) {
        if (bridgeIds != null) {
            bridgeIds.put(uid, id);
        }
    }

    /**
     * Builds a Retrofit HubService whose requests carry basic auth from the config's user name and
     * password, on top of the shared HTTP client settings.
     */
    private void createXsiService(Config config, String serverUrl) {
        BasicAuthInterceptor interceptor = new BasicAuthInterceptor(config.getUserName(), config.getPassword());
        OkHttpClient.Builder clientBuilder = IrisUtils.buildHttpClient(HttpManager.getInstance().getHttpConfig());
        clientBuilder.addInterceptor(interceptor);
        OkHttpClient httpClient = clientBuilder.build();
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        // Retrofit needs a base URL that ends in /, and the URL built by fetchHubLogin does.
        retrofitBuilder.baseUrl(serverUrl);
        retrofitBuilder.client(httpClient);
        hubService = retrofitBuilder.build().create(HubService.class);
    }

    /**
     * For example, dev and svc give dev_svc; getServiceInfo uses these keys to remember requests.
     */
    private String combineKey(String deviceName, String user) {
        return deviceName + "_" + user;
    }

    private void fetchHubToken(Emitter<? super String> emitter) {
        try {
            // The token comes from the request manager, so one must exist. Without one, the
            // failure surfaces through the generic catch as onError.
            String token = requestManager.getHubToken();
            if (!TextUtils.isEmpty(token)) {
                emitter.onNext(token);
                emitter.onComplete();
            } else {
                Logger.d(TAG, "Hub Token is Empty : " + token);
                emitter.onError(new Exception("Empty Token"));
            }
        } catch (EmptyResponseException e) {
            emitter.onError(new UnknownHostException("not reachable"));
        } catch (Exception e) {
            emitter.onError(e);
        }
    }

    /**
     * Depends on appContext, so init must have run.
     */
    public static String formatErrorCode(String errorMessage, int errorCode) {
        errorMessage = getErrorMessage(appContext, errorMessage, errorCode);
        Logger.d(TAG, errorMessage + " - Error code: " + errorCode);
        // Codes outside the local set (-5, -4, -2, -1, 1, 4) get the code as a prefix. For
        // example, 111020 gives a space, 111020, a line break and the mapped text, while an
        // unmapped code such as 500 with a null message gives " 500.".
        if (errorCode != -5 && errorCode != -4 && errorCode != -2 && errorCode != -1 && errorCode != 1 && errorCode != 4) {
            errorMessage = " " + errorCode + (errorMessage != null ? "\n" + errorMessage : ".");
        }
        return errorMessage;
    }

    private void disconnectRequests(boolean keepLogin) {
        try {
            Logger.d(TAG, "Disconnect XsiRequestManager");
            // Disconnect failures are only logged. The references are cleared either way, so the
            // next ensureSession or createRequestManager builds a fresh manager.
            requestManager.disconnect();
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        requestManager = null;
        broadWorksVersion = null;
        // State 2 counts as login in progress, so ensureSession will not rebuild from stored
        // preferences until the state changes.
        if (keepLogin) {
            setLoginState(2);
        }
    }

    private void fetchAddressBook(AccessDevice account, String contactId, FlowableEmitter<IrisUtils.Optional<String>> emitter) throws Exception {
        String serverUrl = account.getServerUrl();
        // Adds a separator before the config file name: base becomes base/ plus the name, and
        // base/ stays as it is. An empty URL gets no slash, so the name is used alone.
        if (!TextUtils.isEmpty(serverUrl) && !serverUrl.endsWith("/")) {
            serverUrl += "/";
        }
        serverUrl += IrisUtils.getConfigFileName();
        // Without a contact id, the config is fetched with the account's user name and password;
        // with one, it is fetched by that id.
        emitter.onNext(IrisUtils.Optional.of(TextUtils.isEmpty(contactId)
                ? requestManager.fetchDeviceConfig(serverUrl, account.getUserName(), account.getPassword())
                : requestManager.fetchDeviceConfigById(serverUrl, contactId)));
        emitter.onComplete();
    }

    private void fetchFacCode(ObservableEmitter<q> emitter) throws Exception {
        // Asks the server only when nothing is cached and a request manager is present.
        if (facCode == null && requestManager != null) {
            try {
                facCode = requestManager.getFacCodes();
            } catch (Exception e) {
                // A failed fetch is only logged. The finally block still emits the current facCode
                // and completes.
                Logger.e(TAG, e.getMessage(), e);
            } finally {
                emitter.onNext(facCode);
                emitter.onComplete();
            }
        } else {
            emitter.onNext(facCode);
            emitter.onComplete();
        }
    }

    /**
     * Returns the mapped bridge id, or the given id itself when no mapping or an empty one is
     * stored. A null input returns null.
     */
    public static String getBridgeIdFor(String defaultBridgeUserId) {
        Logger.i(TAG, "Getting Bridge Id for default Bridge User Id :" + defaultBridgeUserId);
        String bridgeUserId = null;
        if (bridgeIds != null && defaultBridgeUserId != null) {
            bridgeUserId = bridgeIds.get(defaultBridgeUserId);
            if (TextUtils.isEmpty(bridgeUserId)) {
                bridgeUserId = defaultBridgeUserId;
            }
        }
        return bridgeUserId;
    }

    private void fetchSubscriberInfo(AccessDevice account, FlowableEmitter<IrisUtils.Optional<String>> emitter) throws Exception {
        if (!TextUtils.isEmpty(account.getDeviceName()) && !TextUtils.isEmpty(account.getDeviceLevel())) {
            try {
                emitter.onNext(IrisUtils.Optional.of(requestManager.getSubscriberInfo(account.getDeviceName(), account.getDeviceLevel())));
                emitter.onComplete();
            } catch (Throwable t) {
                emitter.onNext(IrisUtils.Optional.empty());
                emitter.onComplete();
            }
        } else {
            // Without a device name and level the config is downloaded with the account's credentials.
            emitter.onNext(IrisUtils.Optional.empty());
            emitter.onComplete();
        }
    }

    private void fetchUserProfile(boolean storedProfile, FlowableEmitter<IrisUtils.Optional<UserProfileData>> emitter) throws Exception {
        try {
            UserProfileData profile = null;
            // With storedProfile, the in-memory profile comes first, then the JSON saved under
            // PROFILE_DATA. A parse failure leaves profile null and falls through to the server.
            if (storedProfile) {
                if (userProfile == null) {
                    Logger.d(TAG, "Get stored profile data");
                    try {
                        String profileData = PreferenceUtil.getUserString("PROFILE_DATA", null);
                        if (!TextUtils.isEmpty(profileData)) {
                            Gson gson = new Gson();
                            profile = gson.fromJson(profileData, UserProfileData.class);
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, "Error unable to convert json to UserProfileData", e);
                    }
                } else {
                    profile = userProfile;
                }
            }
            if (profile == null) {
                profile = requestManager.getUserProfile();
                // A server profile without an impId keeps the impId of the current profile.
                if (TextUtils.isEmpty(profile.getImpId()) && userProfile != null) {
                    profile.setImpId(userProfile.getImpId());
                }
                Gson gson = new Gson();
                String profileData = gson.toJson(profile);
                // Opening the credential user's preferences needs credentials to be set. The JSON
                // saved here is what the stored path reads back later.
                PreferenceUtil.getInstance()
                        .openUserPrefs(credentials.getUserName());
                PreferenceUtil.putUserString("PROFILE_DATA", profileData);
                long dontShowPassChangeDialogTimeInMs = PreferenceUtil.getInstance()
                        .getPasswordDialogTime(credentials.getUserName());
                // A nonzero stored value below 60000 pushes passwordExpiresDays to
                // Integer.MAX_VALUE. This happens after the JSON was written, so the saved copy
                // keeps the server's value.
                if (dontShowPassChangeDialogTimeInMs != 0 && dontShowPassChangeDialogTimeInMs < 60000L) {
                    profile.setPasswordExpiresDays(String.valueOf(Integer.MAX_VALUE));
                }
            }
            // The userProfile field is not set here; the emitted profile becomes current only
            // through setUserProfile.
            emitter.onNext(IrisUtils.Optional.of(profile));
            emitter.onComplete();
        } catch (Exception e) {
            emitter.onError(e);
        }
    }

    public String getFullUserId() {
        // Computed once from the profile and then cached. Ids that already contain an @ are used
        // unchanged.
        if (fullUserId == null && userProfile != null && !TextUtils.isEmpty(userProfile.getUserId())) {
            String userId = userProfile.getUserId();
            if (!userId.contains("@")) {
                // Domain sources are tried in order: portal password change, FAC, the
                // registrations joined with /, and finally the credential user name. For example,
                // userId 1234 with a FAC of x/abc@dom gives 1234@dom.
                String domain = extractDomain(userProfile.getPortalPasswordChange());
                if (TextUtils.isEmpty(domain)) {
                    domain = extractDomain(userProfile.getFac());
                    if (TextUtils.isEmpty(domain)) {
                        domain = extractDomain(TextUtils.join("/", userProfile.getRegistrations()));
                        if (TextUtils.isEmpty(domain)) {
                            // The last fallback is the credential user name's domain; without one the id stays as it is.
                            String configUserId = getUserId();
                            domain = configUserId.contains("@") ? configUserId.substring(configUserId.indexOf("@")) : "";
                        }
                    }
                }
                userId += domain;
            }
            fullUserId = userId;
        }
        return fullUserId;
    }

    /**
     * Returns null when no request manager exists or when the lookup throws SearchError.
     */
    public ContactInfo getCachedBridgeNumber(String contactId, boolean escape) {
        try {
            return requestManager != null ? requestManager.getCachedBridgeNumber(contactId, escape) : null;
        } catch (SearchError searchError) {
            Logger.e(TAG, "Error while get cached bridge number", searchError);
        }
        return null;
    }

    public m getCapabilities() {
        return capabilities;
    }

    public ContactInfo findContact(String uid) {
        ensureSession();
        ContactInfo contact = null;
        // Outside a hub login every id passes matchesCurrentUser; during a hub login only the
        // user's own impId or userId do.
        if (requestManager != null && matchesCurrentUser(uid)) {
            try {
                List<ContactInfo> contactList = requestManager.getDirectoryContacts(uid);
                if (contactList != null && contactList.size() > 0) {
                    // Only the first result is returned, and its bridge id is cached for later
                    // getBridgeIdFor calls. Any failure leaves the result null.
                    contact = contactList.get(0);
                    cacheBridgeForContact(contact);
                }
            } catch (Exception e) {
            }
        }
        return contact;
    }

    public ArrayList<ContactInfo> searchDirectory(String searchKeyword) {
        ensureSession();
        if (requestManager == null) {
            return null;
        }
        Logger.i(TAG, "Getting Directory contact Detail for Number " + searchKeyword);
        try {
            List<u> xsiTypes = ContactsManager.getInstance().getDirectoryTypes();
            List<ContactInfo> contacts = null;
            // Works on a copy, so removing ENTERPRISE leaves the list held by ContactsManager
            // unchanged.
            List<u> modifiedXsiTypes = new ArrayList<>(xsiTypes);
            // With UCaaS on and the enterprise directory selected, UCaaS is searched first and
            // ENTERPRISE is dropped from the XSI types, so that directory is not searched twice.
            if (IrisUtils.isUcaasEnabled()) {
                if (xsiTypes.contains(u.ENTERPRISE)) {
                    contacts = UCaaSManager.getInstance().searchContacts(searchKeyword);
                    modifiedXsiTypes.remove(u.ENTERPRISE);
                }
            }
            // Keywords of six characters or fewer set the short-number flag: 12345 sets it,
            // 0441234567 does not.
            boolean filterShortNumber = (searchKeyword.length() <= 6);
            // The XSI search runs when UCaaS was not used or found nothing.
            if (contacts == null || contacts.size() == 0) {
                contacts = requestManager.searchDirectory(searchKeyword, modifiedXsiTypes, filterShortNumber);
            }
            // Any exception returns null to the caller.
            return (ArrayList<ContactInfo>) contacts;
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Returns the first entry of findContacts, or null when there is none.
     */
    public ContactInfo findFirstContact(String uid) {
        ContactInfo contact = null;
        List<ContactInfo> contactList = findContacts(uid);
        if (contactList != null && contactList.size() > 0) {
            contact = contactList.get(0);
        }
        return contact;
    }

    public List<ContactInfo> findContacts(String uid) {
        ensureSession();
        if (requestManager == null) {
            return null;
        }
        Logger.i(TAG, "Getting Contact Detail for " + uid);
        List<ContactInfo> contactList = null;
        try {
            // The UCaaS path is not limited by matchesCurrentUser; the enterprise path is.
            if (IrisUtils.isUcaasEnabled()) {
                contactList = UCaaSManager.getInstance().getContacts(uid);
            } else if (matchesCurrentUser(uid)) {
                contactList = findEnterpriseContacts(uid);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error in getting contact by userId", e);
        }
        return contactList;
    }

    /**
     * Like findFirstContact, but it uses the directory lookup and also caches the first contact's
     * bridge id.
     */
    public ContactInfo findEnterpriseContact(String uid) {
        ContactInfo contact = null;
        List<ContactInfo> contactList = findDirectoryContacts(uid);
        if (contactList != null && contactList.size() > 0) {
            contact = contactList.get(0);
            cacheBridgeForContact(contact);
        }
        return contact;
    }

    public List<ContactInfo> findDirectoryContacts(String uid) {
        ensureSession();
        List<ContactInfo> contact = null;
        // Returns null unless a request manager exists and ENTERPRISE is among the directory
        // types; this holds even with UCaaS on. Any failure also yields null.
        if (requestManager != null &&
                ContactsManager.getInstance().getDirectoryTypes().contains(u.ENTERPRISE)) {
            Logger.i(TAG, "Getting Directory contact Detail for " + uid);
            try {
                if (IrisUtils.isUcaasEnabled()) {
                    contact = UCaaSManager.getInstance().getDirectoryContacts(uid);
                } else if (matchesCurrentUser(uid)) {
                    contact = requestManager.getDirectoryContacts(uid);
                }
            } catch (Exception ignore) {
            }
        }
        return contact;
    }

    /**
     * A cached code is returned at once without touching the server; otherwise fetchFacCode runs
     * when the source is subscribed.
     */
    public Observable<q> getFacCode() {
        Logger.i(TAG, "Requesting server for FAC code");
        if (facCode != null) {
            return Observable.just(facCode);
        }
        return Observable.create(this::fetchFacCode);
    }

    /**
     * Returns the credential user name, not the profile's userId; it is null before
     * setCredentials.
     */
    public String getUserId() {
        return credentials != null ? credentials.getUserName() : null;
    }

    public Config getCredentials() {
        return credentials;
    }

    public ServiceInfo getServiceInfo(ServiceType serviceType, String deviceName) {
        try {
            // Looks in the request manager's own cache first.
            ServiceInfo serviceInfo = requestManager.getServiceInfo(serviceType, deviceName);
            if (pendingLookups == null) {
                pendingLookups = new ArrayList<>();
            }
            // Request a missing service from the server only once per device and service
            if (serviceInfo == null && !pendingLookups.contains(combineKey(deviceName, serviceType.getName()))) {
                pendingLookups.add(combineKey(deviceName, serviceType.getName()));
                serviceInfo = requestManager.requestServiceInfo(deviceName, serviceType.getName());
            }
            // A freshly fetched result is cached and the whole pending list is cleared, so every
            // device and service pair may be requested again after any successful fetch.
            if (serviceInfo != null && !serviceInfo.isCached()) {
                requestManager.cacheServiceInfo(serviceInfo);
                pendingLookups.clear();
            }
            return serviceInfo;
        } catch (SearchError searchError) {
            Logger.e(TAG, searchError.getMessage(), searchError);
            return null;
        }
    }

    /**
     * A SearchError from matchCallLog is passed on to the caller.
     */
    public CallLogEntry resolveBridge(AccountInfo bridge, String bridgeNumber) throws SearchError {
        // Builds from the stored credentials only when no request manager exists yet.
        if (requestManager == null) {
            createRequestManager(credentials);
        }
        return requestManager.matchCallLog(bridge, bridgeNumber);
    }

    /**
     * ActivityManager's per-app heap limit for this device, in megabytes.
     */
    public int getAppMemoryClass() {
        ActivityManager am = (ActivityManager) XsiSessionManager.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getMemoryClass();
    }

    public String getDeviceId() {
        return PreferenceUtil.getDeviceId(null);
    }

    public UserProfileData getUserProfile() {
        return userProfile;
    }

    public Flowable<IrisUtils.Optional<String>> requestConfig(AccessDevice account) {
        return Flowable.create(emitter -> fetchSubscriberInfo(account, emitter), BackpressureStrategy.LATEST);
    }

    /**
     * Reads HttpManager's number when the source is subscribed, not when it is created.
     */
    public Flowable<IrisUtils.Optional<String>> observeOwnNumber() {
        return Flowable.create(emitter -> {
            emitter.onNext(IrisUtils.Optional.of(HttpManager.getInstance().getOwnNumber()));
            emitter.onComplete();
        }, BackpressureStrategy.LATEST);
    }

    /**
     * With stored true, the in-memory or saved profile may be used before the server is asked.
     */
    public Flowable<IrisUtils.Optional<UserProfileData>> observeUserProfile(boolean stored) {
        return Flowable.create(emitter -> fetchUserProfile(stored, emitter), BackpressureStrategy.BUFFER);
    }

    /**
     * true reads the cached or saved version without the network; false always asks the server and
     * overwrites the saved copy.
     */
    public Flowable<IrisUtils.Optional<h_2>> observeSession(boolean storedVersion) {
        if (storedVersion) {
            return Flowable.create(this::loadStoredVersion, BackpressureStrategy.BUFFER);
        } else {
            return Flowable.create(this::fetchBroadWorksVersion, BackpressureStrategy.LATEST);
        }
    }

    public Flowable<k_2> prepareDeviceRequest() {
        return Flowable.create(this::fetchDeviceSettings, BackpressureStrategy.LATEST);
    }

    public Flowable<g_2> observeXsiOptions() {
        return Flowable.create(this::fetchFeatureFlags, BackpressureStrategy.LATEST);
    }

    public Flowable<CallLogData> observeRecentCalls() {
        return Flowable.create(this::fetchRecentCalls, BackpressureStrategy.LATEST);
    }

    /**
     * Besides emitting, this also updates capabilities and the copy saved in RestorePrefs.
     */
    public Flowable<m> observeCallFeatures() {
        return Flowable.create(this::fetchCurrentUser, BackpressureStrategy.LATEST);
    }

    public Flowable<Boolean> observeVerification() {
        return Flowable.create(this::verifyConnection, BackpressureStrategy.LATEST);
    }

    public void initServices() {
        Observable.<Contact2>create(emitter -> {
            try {
                // Reads the profile set by setUserProfile; without one, no contact is saved.
                UserProfileData userProfile = XsiSessionManager.getInstance().getUserProfile();
                Contact2 profileEntity = null;
                if (userProfile != null) {
                    String userId;
                    // The impId is preferred as the lookup id, and userId is used when the impId
                    // is empty.
                    if (!TextUtils.isEmpty(userProfile.getImpId())) {
                        userId = userProfile.getImpId();
                    } else {
                        userId = userProfile.getUserId();
                    }
                    // Lookup order: the directory by that id, then findFirstContact by userId,
                    // then the profile contact that ContactsManager already holds.
                    ContactInfo contact = !TextUtils.isEmpty(userId)
                            ? XsiSessionManager.getInstance().findEnterpriseContact(userId) : null;
                    if (contact == null) {
                        userId = userProfile.getUserId();
                        if (!TextUtils.isEmpty(userId)) {
                            contact = XsiSessionManager.getInstance().findFirstContact(userId);
                        }
                    }
                    if (contact == null) {
                        contact = ContactsManager.getInstance().getProfileContact();
                        if (contact != null) {
                            // For a held profile contact, the saved id becomes its impId, or its
                            // number when the impId is empty.
                            userId = TextUtils.isEmpty(contact.getImpId()) ? contact.getNumber() : contact.getImpId();
                        }
                    }
                    if (contact != null) {
                        ContactsManager.getInstance().setProfileContact(contact);
                        // A clone gets the lookup id as its impId, so the contact kept as profile
                        // contact keeps its own fields; the clone is the one saved and registered
                        // as the profile entity.
                        ContactInfo enterpriseContact = (ContactInfo) contact.clone();
                        enterpriseContact.setImpId(userId);
                        profileEntity = ContactsManager.getInstance().saveContact(enterpriseContact);
                        ContactsManager.getInstance().addContactNumber(profileEntity, enterpriseContact.getNumber());
                        ContactsManager.getInstance().setProfileEntity(profileEntity);
                    }
                }
                emitter.onNext(profileEntity);
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
                Logger.e("AppInitializer", e.getMessage(), e);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(profile -> Logger.d(TAG, "Profile contact fetched"),
                        error -> Logger.e(TAG, "Error while fetching profile contact", error));
    }

    public void clearFacCode() {
        facCode = null;
    }

    public Flowable<IrisUtils.Optional<AccessDevice>> observeDeviceProfile() {
        return Flowable.create(this::fetchConnectableDevice, BackpressureStrategy.LATEST);
    }

    /**
     * Looks up the first enterprise contact and stores its bridge id, or its number when the
     * bridge id is empty, then returns that value. Returns null when nothing is found or the
     * search fails.
     */
    String cacheBridgeId(String user) {
        try {
            ContactInfo contact = findFirstEnterpriseContact(user);
            if (contact != null) {
                String bridgeId = contact.getBridgeId();
                if (TextUtils.isEmpty(bridgeId)) {
                    bridgeId = contact.getNumber();
                }
                bridgeIds.put(user, bridgeId);
                return bridgeId;
            }
        } catch (SearchError searchError) {
            Logger.e(TAG, searchError.getMessage(), searchError);
        }
        return null;
    }

    public Flowable<HashMap<String, String>> observeVoiceMailSettings() {
        return Flowable.create(this::fetchVoiceMailSettings, BackpressureStrategy.LATEST);
    }

    /**
     * A null value is ignored, so it never clears the stored capabilities. For a non-null value,
     * refresh runs before notifyListeners, so listeners read the new state.
     */
    public void setCapabilities(m callFeatures) {
        if (callFeatures == null) {
            return;
        }
        capabilities = callFeatures;
        CallSettingsStore.getInstance().refresh();
        CallSettingsStore.getInstance().notifyListeners();
    }

    public Flowable<IrisUtils.Optional<n>> observeCallInfo() {
        return Flowable.create(this::fetchServerStatus, BackpressureStrategy.LATEST);
    }

    /**
     * Reapplies the dialing options with useOnly false, so the user's current outgoing option is
     * kept if the new config still allows it.
     */
    public void setConfigDetails(ConfigDetailsBean configDetails) {
        this.configDetails = configDetails;
        loadConfigDetails(false);
    }

    /**
     * True when DeviceTypeHelper has a device config for this device's form factor.
     */
    public boolean isMobileLinkFallbackAllowed() {
        return DeviceTypeHelper.getInstance().getDeviceConfig(appContext.getResources().getBoolean(R.bool.isTablet)) != null;
    }

    public Observable<String> fetchHubLogin() {
        Config config = XsiSessionManager.getInstance().getCredentials();
        Observable<String> hubToken;
        if (config != null) {
            String actionPath = IrisUtils.formatActionPath(config.getActionPath());
            // The URL is built from the server root, the formatted action path, v2.0/user/, the
            // user name and a closing /.
            String serverUrl = config.getServerRoot() + actionPath + "v2.0/user/" + config.getUserName() + "/";
            Logger.d(TAG, "Authenticating User with XSP : " + serverUrl);
            // hubService must exist before the source is subscribed, because authenticateHub
            // checks it.
            createXsiService(config, serverUrl);
            hubToken = Observable.create(this::authenticateHub);
        } else {
            // Without credentials, the source fails as soon as it is subscribed.
            hubToken = Observable.create(e -> e.onError(new Exception("login credentials not available")));
        }
        return hubToken;
    }

    public void setCredentials(Config credentials) {
        this.credentials = credentials;
    }

    /**
     * The value gates ensureSession, matchesCurrentUser, isHubLogin and isSigningOut.
     */
    public void setLoginState(int loginState) {
        this.loginState = loginState;
    }

    /**
     * The saved preference wins; the resource value is only the default.
     */
    public boolean isIdentifyEnterpriseEnabled() {
        return PreferenceUtil.getBoolean("IDENTIFY_ENTERPRISECALLS",
                appContext.getResources().getBoolean(R.bool.IDENTIFY_ENTERPRISECALLS));
    }

    public void setUserProfile(UserProfileData userProfileData) {
        userProfile = userProfileData;
        if (userProfileData != null) {
            Logger.d(TAG, "User Profile Data:" + userProfileData.getLastName());
            Logger.d(TAG, "User Profile Data:" + userProfileData.getImpId());
            Logger.d(TAG, "User Profile Data:" + userProfileData.getCiEmail());
            Logger.d(TAG, "User Profile Data:" + userProfileData.getFirstName());
        } else {
            Logger.d(TAG, "User Profile Data is null");
        }
        // Forwarded even when null, so CallingModuleManager drops its profile as well.
        CallingModuleManager.getInstance().setUserProfile(userProfileData);
        if (userProfileData != null) {
            // The own phone number is preferred, and the extension is used when it is empty; the
            // result is saved as the call-from number.
            String phoneNumber = !TextUtils.isEmpty(userProfileData.getOwnPhoneNumber())
                    ? userProfileData.getOwnPhoneNumber() : userProfileData.getExtension();
            PreferenceUtil.putUserString(KEY_LOCAL_CALLFROM_NUMBER, phoneNumber);
        }
    }

    public void ensureSession() {
        // While a login runs (state 1 or 2), nothing is built, so lookups return null if no
        // manager exists yet.
        if (isLoginInProgress()) {
            return;
        }
        if (requestManager == null) {
            // Each server setting prefers its KEY_CONFIG_ key and falls back to the older key.
            String serverAddress = PreferenceUtil.getString("KEY_CONFIG_XSI_ROOT",
                    PreferenceUtil.getString("uServerAdd", ""));
            String serverAction = PreferenceUtil.getString("KEY_CONFIG_XSI_ACTION_PATH",
                    PreferenceUtil.getString("uAction", ""));
            String userName = PreferenceUtil.getString("uName", "");
            String password = PreferenceUtil.getPassword();
            int clientType = PreferenceUtil.getInt("uTokenType", -1);
            // Needs both a stored user name and a stored password; otherwise no session is built
            // and the credentials are left as they were.
            if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
                Config userConfig = new Config(userName, password, clientType, serverAddress, serverAction, false);
                // The rebuilt config becomes the current credentials before the manager is created
                // from it.
                setCredentials(userConfig);
                createRequestManager(userConfig);
            }
        }
    }

    /**
     * Hands the cached version to a request manager that was built after the version was loaded.
     */
    public void resendVersion() {
        if (requestManager != null && broadWorksVersion != null) {
            requestManager.setSessionListener(broadWorksVersion);
        }
    }

    /**
     * True only when capabilities are loaded and include service 210.
     */
    public boolean isMobileLinkEnabled() {
        return capabilities != null && capabilities.hasService(210);
    }

    /**
     * Reads c() of the version; a value of exactly 20 also returns true.
     */
    public boolean isBroadWorksAbove20() {
        return broadWorksVersion != null && broadWorksVersion.c() >= 20;
    }

    public void disconnectAsync() {
        if (requestManager != null) {
            Runnable disconnectable = new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.d(TAG, "Disconnect XsiRequestManager");
                        requestManager.disconnect();
                    } catch (Exception e) {
                        Logger.e(TAG, e.getMessage(), e);
                    }
                    requestManager = null;
                }
            };
            // On the main thread the disconnect moves to a new thread; on any other thread it runs
            // inline. Unlike disconnectRequests, this keeps broadWorksVersion and loginState.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new Thread(disconnectable).start();
            } else {
                disconnectable.run();
            }
        }
    }

    /**
     * With resetServer false, the request manager and the version are kept. Profile, credentials,
     * config details, full user id, FAC code, devices and bridge ids are dropped either way.
     */
    public void reset(boolean resetServer) {
        if (resetServer) {
            requestManager = null;
            broadWorksVersion = null;
        }
        // setUserProfile(null) also clears the profile held by CallingModuleManager.
        setUserProfile(null);
        setCredentials(null);
        setCapabilities(null);
        configDetails = null;
        fullUserId = null;
        facCode = null;
        devices = null;
        bridgeIds.clear();
    }

    public boolean isHubLogin() {
        return loginState == 4;
    }

    /**
     * Goes through CallController's XsiManager, not the request manager; when that manager is
     * null, the callback is never called.
     */
    void getCallList(IResultCallback resultCallback) throws Exception {
        XsiManager manager = CallController.getInstance().getXsiManager();
        if (manager != null) {
            manager.getCalls(resultCallback);
        }
    }

    /**
     * Turns config details into four allowed dialing methods, saves them as user preferences and,
     * when needed, picks the outgoing call option. Without details in memory, the JSON saved under
     * CONFIG_DATA is used. useOnly true forces a new choice, while false keeps the current option
     * if it is still allowed.
     */
    public void loadConfigDetails(boolean useOnly) {
        if (configDetails == null) {
            Gson gson = new Gson();
            configDetails = gson.fromJson(PreferenceUtil.getUserString("CONFIG_DATA", null),
                    ConfigDetailsBean.class);
        }
        boolean callBackForBranding, callThroughForBranding, nativeCallForBranding, voipForBranding;
        if (configDetails != null) {
            // On data-only devices, call-back and call-through do not need the phone number flag.
            if (IrisUtils.isDataOnlyDevice()) {
                callBackForBranding = configDetails.isCallBackEnabled();
            } else {
                callBackForBranding = configDetails.isCallBackEnabled()
                        && configDetails.isPhoneNumberEnabled();
            }

            if (IrisUtils.isDataOnlyDevice()) {
                callThroughForBranding = configDetails.isCallThroughEnabled();
            } else {
                callThroughForBranding = (configDetails.isCallThroughEnabled()
                        && configDetails.isPhoneNumberEnabled());
            }

            // Native calling is never allowed on a data-only device.
            nativeCallForBranding = configDetails.isNativeCallingEnabled()
                    && !IrisUtils.isDataOnlyDevice();

            voipForBranding = configDetails.isCallVoipEnabled();
            boolean isDefaultVoip = configDetails.isDefaultUseVoipEnabled();

            // forceVOIPOnly switches a disabled VoIP on and turns the other three methods off, but
            // only when VoIP is supported.
            if (!voipForBranding && configDetails.forceVOIPOnly() && IrisUtils.isVoipSupported()) {
                voipForBranding = true;
                callBackForBranding = false;
                callThroughForBranding = false;
                nativeCallForBranding = false;
            }

            Logger.d(TAG,"Dialing Service Overriding With ConfigDetail-->[CallBackDisable:" + !callBackForBranding
                    + "],[CallThroughDisable:" + !callThroughForBranding
                    + "],[CallingNativeDisabled:" + !nativeCallForBranding + "]");

            PreferenceUtil.putUserBoolean("callback_options", callBackForBranding);
            PreferenceUtil.putUserBoolean("callthrough_options", callThroughForBranding);
            PreferenceUtil.putUserBoolean("native_calling_options", nativeCallForBranding);
            PreferenceUtil.putUserBoolean("voip_options", voipForBranding);
            String defaultDialingService = configDetails.getDefaultCallingService();
            Logger.d(TAG, "Default Calling from Config detail :" + defaultDialingService);
            // Outgoing call types: 0 call-through, 1 call-back, 2 native, 3 VoIP; -1 and 4 mean none is chosen
            int currentOutgoingCallingOption = EmergencyPreferences.getOutgoingCallOption();
            Logger.d(TAG, "Current Outgoing Dialing option :" + currentOutgoingCallingOption);
            // A current option that the new config no longer allows forces a new choice with no
            // default service, so the fixed order below applies. For example, current 0 with
            // call-through now off sets useOnly, and the result is 3 if VoIP is allowed.
            if ((currentOutgoingCallingOption != -1
                    && currentOutgoingCallingOption != 4) && !useOnly) {
                // Reads back the preferences written just above, so it sees this config's values.
                if ((currentOutgoingCallingOption == 0)
                        && !PreferenceUtil.getUserBoolean("callthrough_options", false)) {
                    useOnly = true;
                    defaultDialingService = null;
                }
                if ((currentOutgoingCallingOption == 1)
                        && !PreferenceUtil.getUserBoolean("callback_options", false)) {
                    useOnly = true;
                    defaultDialingService = null;
                }
                if ((currentOutgoingCallingOption == 2)
                        && !PreferenceUtil.getUserBoolean("native_calling_options", false)) {
                    useOnly = true;
                    defaultDialingService = null;
                }
                if ((currentOutgoingCallingOption == 3)
                        && !PreferenceUtil.getUserBoolean("voip_options", false)) {
                    useOnly = true;
                    defaultDialingService = null;
                }
            }
            // A new option is picked when none was chosen (-1 or 4) or a new choice was forced;
            // otherwise the current option stays.
            if (!(currentOutgoingCallingOption != -1
                    && currentOutgoingCallingOption != 4) || useOnly) {
                if (defaultDialingService != null) {
                    // A default-VoIP flag wins when VoIP is allowed, before the named default
                    // service is checked.
                    if (isDefaultVoip && voipForBranding) {
                        currentOutgoingCallingOption = 3;
                    } else if (defaultDialingService.equalsIgnoreCase("callthrough")
                            && callThroughForBranding) {
                        currentOutgoingCallingOption = 0;
                    } else if (defaultDialingService.equalsIgnoreCase("callback")
                            && callBackForBranding) {
                        currentOutgoingCallingOption = 1;
                    } else {
                        if (defaultDialingService.equalsIgnoreCase("native")
                                && nativeCallForBranding) {
                            currentOutgoingCallingOption = 2;
                        } else {
                            // When the named service is not allowed, the order is VoIP,
                            // call-through, call-back, then native, and 4 when none is allowed.
                            // For example, a callback default with call-back and VoIP off but
                            // call-through on gives 0.
                            if (voipForBranding) {
                                currentOutgoingCallingOption = 3;
                            } else {
                                if (callThroughForBranding) {
                                    currentOutgoingCallingOption = 0;
                                } else {
                                    if (callBackForBranding) {
                                        currentOutgoingCallingOption = 1;
                                    } else {
                                        if (nativeCallForBranding) {
                                            currentOutgoingCallingOption = 2;
                                        } else {
                                            currentOutgoingCallingOption = 4;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no named default, the same order is used but ends in -1 instead of 4.
                    if (voipForBranding) {
                        currentOutgoingCallingOption = 3;
                    } else {
                        if (callThroughForBranding) {
                            currentOutgoingCallingOption = 0;
                        } else {
                            if (callBackForBranding) {
                                currentOutgoingCallingOption = 1;
                            } else {
                                if (nativeCallForBranding) {
                                    currentOutgoingCallingOption = 2;
                                } else {
                                    currentOutgoingCallingOption = -1;
                                }
                            }
                        }
                    }
                }
                // Only this branch writes the option; when the current option is kept,
                // CallSettings is left untouched.
                CallSettings.getInstance().setOutgoingCallOption(currentOutgoingCallingOption);
            }
        } else {
            if (appContext != null) {
                // These resource flags mean disabled, so they are saved inverted below. VoIP is
                // always stored as off in this branch, and the outgoing option is not changed.
                callBackForBranding = appContext.getResources().getBoolean(R.bool.callbackdisabled);
                callThroughForBranding = appContext.getResources().getBoolean(R.bool.callthroughdisabled);
                nativeCallForBranding = appContext.getResources().getBoolean(R.bool.callnativedisabled)
                        || IrisUtils.isDataOnlyDevice();

                Logger.d(TAG,"Dialing Service Branding-->[CallBackDisable:" + callBackForBranding
                        + "],[CallThroughDisable:" + callThroughForBranding
                        + "],[CallingNativeDisabled:" + nativeCallForBranding + "]");
            } else {
                // Without a context, every method except VoIP is stored as allowed.
                callBackForBranding = false;
                callThroughForBranding = false;
                nativeCallForBranding = false;
            }
            PreferenceUtil.putUserBoolean("callback_options", !callBackForBranding);
            PreferenceUtil.putUserBoolean("callthrough_options", !callThroughForBranding);
            PreferenceUtil.putUserBoolean("native_calling_options", !nativeCallForBranding);
            PreferenceUtil.putUserBoolean("voip_options", false);
        }
    }

    public boolean hasCredentials() {
        return getUserId() != null;
    }

    /**
     * Builds a manager only when none exists; otherwise the given config is ignored and the
     * existing manager is returned. Needs appContext from init.
     */
    public XsiService createRequestManager(Config config) {
        if (requestManager == null) {
            Logger.d(TAG, "Create XsiRequestManager");
            requestManager = new XsiService(appContext, config, createAuthListener(), IrisUtils.getUserAgent());
        }
        return requestManager;
    }

    public boolean isLoginInProgress() {
        return (loginState == 2
                || loginState == 1);
    }

    /**
     * Needs an existing request manager; it does not build one.
     */
    public void updateCallSettings(String url, String requestXml) throws SearchError {
        requestManager.updateSettings(url, requestXml);
    }

    /**
     * Forwards to CallController's XsiManager; nothing happens when that manager is null.
     */
    void consultTransfer(String consultUserId, String consultNumber, IResultCallback resultCallback) throws Exception {
        XsiManager manager = CallController.getInstance().getXsiManager();
        if (manager != null) {
            manager.consultTransfer(consultUserId, consultNumber, resultCallback);
        }
    }

    /**
     * The server disconnect runs on a new thread while reset(false) runs at once on the caller's
     * thread, so user data is cleared before the request manager is released.
     */
    public void disconnect(boolean keepLogin) {
        if (requestManager != null) {
            new Thread(() -> disconnectRequests(keepLogin)).start();
        }
        reset(false);
    }

    /**
     * The config is used only when no request manager exists yet.
     */
    boolean hasVoiceMail(Config config) throws SearchError {
        boolean hasVoiceMail;
        if (requestManager == null) {
            createRequestManager(config);
        }
        hasVoiceMail = requestManager.hasVoiceMail();
        return hasVoiceMail;
    }

    /**
     * Asks XsiManager to retrieve all calls; nothing happens when CallController has no manager.
     */
    void retrieveCalls(IResultCallback resultCallback) throws Exception {
        XsiManager manager = CallController.getInstance().getXsiManager();
        if (manager != null) {
            manager.callRetrieve("all", null, resultCallback);
        }
    }

    /**
     * Loads the capabilities that fetchCurrentUser saved, only when none are in memory, and
     * applies them through setCapabilities so listeners are notified.
     */
    public void restoreSession() {
        if (capabilities == null) {
            m callFeatures = RestorePrefs.getStoredCallSettings(null);
            if (callFeatures != null) {
                XsiSessionManager.getInstance().setCapabilities(callFeatures);
            }
        }
    }

    public void cacheBridgeForContact(ContactInfo contact) {
        if (contact == null) {
            return;
        }
        try {
            String contactId = contact.getUserId();
            // Contacts without a user id, or already mapped, are skipped, so an existing mapping
            // is never overwritten here.
            if (!TextUtils.isEmpty(contactId)
                    && !bridgeIds.containsKey(contactId)) {
                String contactBridgeId = null;
                // With UCaaS, the subscriber table is searched by number and then by impId, and
                // the bridge id is the subscriber's phone.
                if (IrisUtils.isUcaasEnabled()) {
                    DatabaseManager dbManager = ((IrisApp) IrisUtils.getContext().getApplicationContext()).getDatabaseManager();
                    if (dbManager != null) {
                        UCaaSSubscriberEntity bridgeNumber = dbManager
                                .getSubscriberDetails(contact.getNumber(), null);
                        if (bridgeNumber == null) {
                            bridgeNumber = dbManager
                                    .getSubscriberDetails(null, contact.getImpId());
                        }
                        if (bridgeNumber != null) {
                            contactBridgeId = bridgeNumber.getPhone();
                        }
                    }
                } else {
                    ContactInfo enterpriseContact = findFirstEnterpriseContact(contactId);
                    if (enterpriseContact != null) {
                        // Otherwise the enterprise contact's bridge id is used, or its extension
                        // when the bridge id is empty; cacheBridgeId falls back to the number
                        // instead.
                        contactBridgeId = !TextUtils.isEmpty(enterpriseContact.getBridgeId())
                                ? enterpriseContact.getBridgeId() : enterpriseContact.getExtension();
                    }
                }
                // Empty results are not stored, so a later call tries the lookup again.
                if (!TextUtils.isEmpty(contactBridgeId)) {
                    bridgeIds.put(contactId, contactBridgeId);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error while finding bridgeId", e);
        }
    }

    public List<AccessDevice> getDevices() {
        return devices;
    }

    /**
     * A saved app_name preference overrides the name from resources.
     */
    public String getAppName() {
        return PreferenceUtil.getString("app_name", appContext.getResources().getString(com.karumi.dexter.R.string.app_name));
    }

    public Flowable<IrisUtils.Optional<String>> downloadConfig(AccessDevice account, String contactId) {
        return Flowable.create(emitter -> fetchAddressBook(account, contactId, emitter), BackpressureStrategy.LATEST);
    }

    public ContactInfo findFirstEnterpriseContact(String userId) throws SearchError {
        ContactInfo contact = null;
        ArrayList<ContactInfo> contactList = findEnterpriseContacts(userId);
        if (contactList != null && contactList.size() > 0) {
            contact = contactList.get(0);
        }
        return contact;
    }

    /**
     * Returns null when no request manager exists or ENTERPRISE is not a directory type; there is
     * no UCaaS path here.
     */
    public ArrayList<ContactInfo> findEnterpriseContacts(String userId) throws SearchError {
        if (requestManager != null &&
                ContactsManager.getInstance().getDirectoryTypes().contains(u.ENTERPRISE)) {
            return requestManager.getEnterpriseContacts(userId);
        }
        return null;
    }

    /**
     * Returns the configured portal number only if the server's list contains it; in every other
     * case, including a SearchError, it returns null.
     */
    public String getBroadWorksPortalNumber() {
        try {
            if (requestManager != null) {
                Logger.d(TAG, "Requesting getBroadWorksPortalNumber");
                List<String> anywhereNumberList = requestManager.getAnywherePortalNumbers();
                if (anywhereNumberList != null) {
                    String configNumber = IrisUtils.getAnywherePortalNumber();
                    if (!TextUtils.isEmpty(configNumber) && anywhereNumberList.contains(configNumber)) {
                        return configNumber;
                    }
                } else {
                    Logger.d(TAG, "config broadWorksAnywherePortalPhoneNumber does not match any number in the list");
                }
            } else {
                Logger.d(TAG, "XsiRequestManager is null");
            }
        } catch (SearchError searchError) {
            Logger.e(TAG, searchError.getMessage(), searchError);
        }
        return null;
    }

    public h_2 getBroadWorksVersion() {
        return broadWorksVersion;
    }

    /**
     * Login state 1 is set by the messaging logout, so it marks a sign-out in progress.
     */
    public boolean isSigningOut() {
        return loginState == 1;
    }

    /**
     * The current request manager, or null when no session is built.
     */
    public XsiService getConnection() {
        return requestManager;
    }

    public void markHomeLaunched() {
    }

    /** Mobility (service 208): the user's mobility settings with the mobile number. */
    public Flowable<e_2> fetchServiceNumber() {
        return Flowable.create(emitter -> {
            try {
                // Needs an existing request manager; a SearchError ends the stream with that
                // error, as in the two sources below.
                emitter.onNext(requestManager.getMobilityData(false));
                emitter.onComplete();
            } catch (SearchError e) {
                emitter.onError(e);
            }
        }, BackpressureStrategy.LATEST);
    }

    /** Anywhere (service 207): the user's anywhere locations. */
    public Flowable<b> fetchServiceProfile() {
        return Flowable.create(emitter -> {
            try {
                emitter.onNext(requestManager.getAnywhereData());
                emitter.onComplete();
            } catch (SearchError e) {
                emitter.onError(e);
            }
        }, BackpressureStrategy.LATEST);
    }

    /** Simultaneous ring (service 200). */
    public Flowable<i_2> fetchServiceSettings() {
        return Flowable.create(emitter -> {
            try {
                emitter.onNext(requestManager.getCallServiceOption(CallPathCodes.SIMULTANEOUS_RING));
                emitter.onComplete();
            } catch (SearchError e) {
                emitter.onError(e);
            }
        }, BackpressureStrategy.LATEST);
    }
}
