/*
 * Client for the UCaaS backend whose base address is the saved BAM URL. It discovers that URL,
 * keeps one shared Retrofit service, and obtains and caches the bearer token. With that token it
 * serves enterprise-directory search, subscriber-detail lookups, config download, branding and
 * starting a personal meeting room. The token lives in memory and, as JSON, in user preferences:
 * getUcaasToken fills the memory copy lazily, while obtainUcaasToken clears it before
 * authenticating again. Many methods call initApiService first, because reset and BAM discovery
 * set the service to null. Blocking methods (waitForToken and the execute calls) hold the calling
 * thread, while the RxJava methods return Observables whose work starts on subscription.
 */
package app.http;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import androidx.collection.ArraySet;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.conversation.AuthParams;
import sdk.network.api.UcaasApi;
import app.ums.network.UserAgentInterceptor;
import app.serialization.ConfigConverterFactory;
import app.serialization.JsonExclusionStrategy;
import com.belrito.core.Logger;
import app.xsi.url.XsiUrlBuilder;
import app.xsi.contacts.ContactInfo;
import app.xsi.contacts.ContactsCallback;
import app.xsi.error.SearchError;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.StartMyRoomRequest;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.request.AuthenticateSubscriberRequest;
import com.belrito.android.umslibrary.request.SubscriberDetailsRequest;
import com.belrito.android.umslibrary.response.AuthenticateSubscriberResponse;
import com.belrito.android.umslibrary.response.BAMAPIVersion;
import com.belrito.android.umslibrary.response.DiscoverBAMResponse;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.StartMyRoomResponse;
import com.belrito.android.umslibrary.response.SubscriberDetailsResponse;
import com.belrito.android.xsilibrary.core.u;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.swisscom.businesstelephony.android.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.HttpUrl;

import app.actions.ContactsManager;
import app.actions.XsiSessionManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.PstnAccessNumberEntity;
import org.belrito.iris.datamodel.db.UCaaSSubscriberEntity;
import org.belrito.iris.util.DynamicBrandingUtil;
import org.belrito.iris.util.EnterpriseDirectoryParser;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.simpleframework.xml.core.Persister;

public class UCaaSManager {
    final static private String UCAAS_TAG = "UCaaSManager";
    private static final Object instanceLock = new Object();
    /**
     * Set through setContext and read for strings and resources by many methods below, so it has
     * to be set before they run.
     */
    protected static Context context = null;

    /**
     * Fixed pool of four threads, created lazily by createSearchExecutor and shut down by
     * stopSearch. SearchCallback also reads it to drop responses once it is shut down.
     */
    protected ExecutorService searchExecutor;

    /**
     * Double-checked locking: instance is volatile, so a thread that skips the lock still sees a
     * fully constructed manager.
     */
    public static UCaaSManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new UCaaSManager();
                }
            }
        }
        return instance;
    }

    private BAMAPIVersion apiVersion;
    private static volatile UCaaSManager instance = null;
    /**
     * The full Authorization header value ("Bearer " plus the token), or null when none is cached.
     */
    private String ucaasToken;


    /**
     * Package-visible so SearchTask can call it. It is null until initApiService runs and is set
     * back to null by reset and by a successful BAM discovery.
     */
    UcaasApi apiService;
    private String ucaasUserId;
    /**
     * Its level is set from IrisUtils.getLoggingLevel in the constructor. The same interceptor
     * goes into the clients built by createApiService and discoverBam.
     */
    private HttpLoggingInterceptor logger = new HttpLoggingInterceptor();

    private UCaaSManager() {
        logger.setLevel(IrisUtils.getLoggingLevel());
    }


    /**
     * Common entry for first pages, next pages and 401 retries. It fails at once with a
     * SearchError when the enterprise source is not enabled.
     */
    void startEnterpriseSearch(boolean background, final String searchString, final String userId, final int start, final ContactsCallback callback, final boolean retry, final ArrayList<ContactInfo> results, final boolean paginate, final boolean exactMatch) {
        if (!ContactsManager.getInstance().getEnabledSources().contains(u.ENTERPRISE)) {
            callback.onSearchError(new SearchError());
            return;
        }
        Runnable searchTask = new SearchTask(this, searchString, userId, exactMatch, start, callback, retry, background, results, paginate);
        if (background) {
            // Rebuilds the pool if stopSearch shut it down, so a search started after a stop still
            // runs.
            createSearchExecutor();
            searchExecutor.execute(searchTask);
        } else {
            // Runs on the caller's thread, which may block in waitForToken. The response then
            // arrives through SearchCallback on the main looper, and any next page also starts
            // from there.
            searchTask.run();
        }
    }

    public void searchUCaaSEnterpriseDirectory(boolean background, int start, String searchString, String userId, ContactsCallback callback, boolean paginate, boolean exactMatch) {
        // Public entry: retry is allowed and a fresh results list is used.
        startEnterpriseSearch(background, searchString, userId, start, callback, true, new ArrayList<>(), paginate, exactMatch);
    }

    /**
     * Returns the cached header, or else rebuilds it from the JSON saved under UCAAS_TOKEN, also
     * restoring ucaasUserId. No network call is made. JSON that cannot be parsed clears the saved
     * copy and leaves the result null.
     */
    final String getUcaasToken() {
        if (ucaasToken == null) {
            String tokenObject = PreferenceUtil.getUserString("UCAAS_TOKEN", null);
            if (tokenObject != null) {
                try {
                    AuthenticateSubscriberResponse tokenResponse = new Gson().fromJson(tokenObject, AuthenticateSubscriberResponse.class);
                    ucaasToken = "Bearer " + tokenResponse.getUcaas_auth_token();
                    ucaasUserId = tokenResponse.getUcaas_userid();
                } catch (JsonSyntaxException e) {
                    clearToken();
                    Logger.e(UCAAS_TAG, "Error while get ucaas token", e);
                }
            }
        }
        return ucaasToken;
    }

    /**
     * Blocks the caller until a forced token refresh succeeds or fails. The monitor is held while
     * subscribing, so the new-thread callbacks cannot notify before wait() releases it. Both
     * outcomes only wake the caller, which reads getUcaasToken afterwards to learn whether it
     * worked.
     */
    final void waitForToken() {
        synchronized (this) {
            obtainUcaasToken()
                    .subscribeOn(Schedulers.newThread())
                    .subscribe(
                            ucaasToken -> {
                                synchronized (this) {
                                    try {
                                        notify();
                                    } catch (Exception e) {
                                        Logger.e(UCAAS_TAG, e.getMessage(), e);
                                    }
                                }
                            },
                            throwable -> {
                                synchronized (this) {
                                    try {
                                        notify();
                                    } catch (Exception ce) {
                                        Logger.e(UCAAS_TAG, ce.getMessage(), ce);
                                    }
                                }
                            }
                    );
            try {
                // Releases the monitor while waiting. An interrupt is only logged, and the caller
                // goes on with whatever token is cached.
                this.wait();
            } catch (Exception e) {
                Logger.e(UCAAS_TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Drops the session state: searches stop, the token is removed, and the next call builds a
     * new service.
     */
    public void reset() {
        stopSearch();
        clearToken();
        ucaasUserId = null;
        apiService = null;
    }

    /**
     * Removes both the saved JSON and the cached header; ucaasUserId is left unchanged.
     */
    public void clearToken() {
        PreferenceUtil.removeUserValue("UCAAS_TOKEN");
        ucaasToken = null;
    }


    /**
     * Splits the text after the first ? (or the whole string when there is none) on & and then on
     * =, without URL-decoding. A pair with no value is dropped, a repeated name keeps its last
     * value, and a value containing = keeps only its text before that sign. For example,
     * x?start=51&q=&a=b=c gives {start=51, a=b}.
     */
    final Map<String, String> parseQueryParams(String url) {

        Map<String, String> params = new HashMap<>();
        int index = url.indexOf("?");
        if (index != -1) {
            url = url.substring(index + 1);
        }

        String[] uriParams = url.split("&");
        for (String uriparam : uriParams) {
            String[] nameValue = uriparam.split("=");
            if (nameValue.length > 1) {
                params.put(nameValue[0], nameValue[1]);
            }
        }
        return params;
    }

    /**
     * shutdownNow interrupts running searches and discards queued ones. The field is kept, so
     * createSearchExecutor sees isShutdown later and builds a new pool.
     */
    public void stopSearch() {
        if (searchExecutor != null) {
            Logger.d(UCAAS_TAG, "Stop search executor");
            searchExecutor.shutdownNow();
        }
    }

    /**
     * clearToken runs when this method is called, not on subscription. From then on getUcaasToken
     * returns null until onAuthenticated stores the new token.
     */
    public Observable<String> obtainUcaasToken() {
        clearToken();
        return fetchUcaasToken();
    }


    /**
     * Does nothing when no BAM URL is saved. Otherwise the reply is stored in apiVersion, and
     * failures are only logged.
     */
    public void fetchApiVersion() {
        Logger.d(UCAAS_TAG, "call for UCaaS Api Version");
        String bamUrl = getBamUrl();
        if (TextUtils.isEmpty(bamUrl))
            return;

        initApiService();

        DisposableObserver<BAMAPIVersion> apiVersionListener = new DisposableObserver<BAMAPIVersion>() {
            @Override
            public void onError(Throwable e) {
                Logger.e(UCAAS_TAG, "Failed to get UCaaS API Version", e);
            }

            @Override
            public void onNext(BAMAPIVersion bamapiVersion) {
                apiVersion = bamapiVersion;
            }

            @Override
            public void onComplete() {
                Logger.d(UCAAS_TAG, "onCompleted UCaaS API Version Call");
            }

        };

        // The request runs on a computation thread, and apiVersion is assigned on the main thread.
        apiService.getApiVersion()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(apiVersionListener);
    }

    /**
     *create search executor , only if necessary
     */
    protected synchronized void createSearchExecutor() {
        // The pool is also rebuilt after shutdownNow, because a terminated pool rejects execute.
        if (searchExecutor == null || searchExecutor.isShutdown()) {
            Logger.d(UCAAS_TAG, "Create search executor");
            searchExecutor = Executors.newFixedThreadPool(4);
        }
    }

    /**
     * Each IMP is mapped through ContactIdMapper, and the IMPs are sent in batches of 50 per
     * subscriber-details request, each batch emitting one ContactInfo list. For example, 120 ids
     * give requests of 50, 50 and 20. Because of flatMap, the lists may arrive in any order.
     */
    public Observable<List<ContactInfo>> searchContacts(List<String> imps) {
        Logger.d(UCAAS_TAG, "fetchSubscriberDetails size" + imps.size());
        return Observable.fromIterable(imps)
                .map(ContactIdMapper.INSTANCE)
                .buffer(50)
                .flatMap(subContactIds -> fetchSubscriberDetailsByIds(subContactIds))
                .flatMap(this::toContactList);
    }

    public Observable<List<ContactInfo>> toContactList(List<SubscriberDetailsResponse> subscriberDetailsResponses) {
        return Observable.create(emitter -> {
            List<ContactInfo> contactInfoList = new ArrayList<>();
            for (SubscriberDetailsResponse res : subscriberDetailsResponses) {
                // Entries whose message is "Not Found" in any letter case are skipped. CI id and
                // email are copied only when CI details are present.
                if (!"Not Found".equalsIgnoreCase(res.getMessage())) {
                    ContactInfo contact = new ContactInfo();
                    contact.setImpId(res.getImpid());
                    contact.setUserId(res.getBwuserid());
                    contact.setFirstName(res.getFirstname());
                    contact.setLastName(res.getLastname());
                    contact.setEmailAddress(res.getEmailAddress());
                    contact.setExtension(res.getExtension());
                    contact.setPhoneNumber(res.getPrimaryphonenumber());
                    if (res.getCiDetails() != null) {
                        contact.setCiEmail(res.getCiDetails().getEmail());
                        contact.setCiId(res.getCiDetails().getId());
                    }
                    contactInfoList.add(contact);
                }
            }
            emitter.onNext(contactInfoList);
            emitter.onComplete();
        });
    }

    /**
     * Builds a new Retrofit service on the given base URL, stores it in apiService (replacing the
     * shared one) and returns it. The client gets a user-agent header, an exception interceptor
     * and a 60-second read timeout.
     */
    public UcaasApi createApiService(String baseUrl, boolean isLogEnabled) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setExclusionStrategies(new JsonExclusionStrategy());
        Gson gson = gsonBuilder.create();

        OkHttpClient.Builder client = IrisUtils.buildHttpClient(logger);
        client.interceptors().add(new UserAgentInterceptor(IrisUtils.getUserAgent()));
        client.interceptors().add(new OkHttpExceptionInterceptor());
        client.readTimeout(60, TimeUnit.SECONDS);
        OkHttpClient httpClient = client.build();

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        builder.baseUrl(baseUrl);
        builder.client(httpClient);
        // The config converter is registered before Gson, so Retrofit offers each type to it
        // first.
        builder.addConverterFactory(ConfigConverterFactory.createFactory(gson));
        builder.addConverterFactory(GsonConverterFactory.create(gson));
        // Callbacks of enqueued calls are posted to the main looper, which is where SearchCallback
        // and the config download callback run.
        builder.callbackExecutor(new android.os.Handler(Looper.getMainLooper())::post);
        apiService = builder.build().create(UcaasApi.class);
        return apiService;
    }

    public void initApiService() {
        refreshApiService(false);
    }

    /**
     * Builds the service only when there is none or when forced. With forceRefresh false, it does
     * nothing once a service exists.
     */
    public void refreshApiService(boolean forceRefresh) {
        if (apiService == null || forceRefresh) {
            apiService = createApiService(getBamUrl(), false);
        }
    }

    /**
     * Blocking lookup run inside Observable.create. Without a token it either fetches one
     * (fetchToken true) or fails with "Token is empty". On success, every returned entry that has
     * a user id or an activation type is emitted and saved to the database. A 401 with fetchToken
     * true retries once through refetchWithNewToken, and a 404 fails with "Not Found".
     */
    private void fetchSubscriberDetails(ObservableEmitter<List<SubscriberDetailsResponse>> emitter, final Set<String> ids, final SubscriberDetailsRequest.SearchType searchType, boolean fetchToken) {
        try {
            initApiService();
            String token = getUcaasToken();
            Logger.d(UCAAS_TAG, "getSubscriberDetails");
            if (token == null) {
                if (fetchToken) {
                    Logger.d(UCAAS_TAG, "Ucaas token is null fetch new token");
                    refetchWithNewToken(emitter, ids, searchType);
                } else {
                    emitter.onError(new Throwable("Token is empty"));
                }
            } else {
                SubscriberDetailsRequest subscriberDetailsRequest = new SubscriberDetailsRequest(ids, searchType, true);
                Call<List<SubscriberDetailsResponse>> apiCall = apiService.getSubscriberDetails(subscriberDetailsRequest, token);
                // execute sends the request on the subscribing thread and waits for the reply.
                Response<List<SubscriberDetailsResponse>> apiResponse = apiCall.execute();
                if (apiResponse.isSuccessful()) {
                    List<SubscriberDetailsResponse> subscriberDetailsResponse = apiResponse.body();
                    if (subscriberDetailsResponse != null) {
                        List<SubscriberDetailsResponse> resList = new ArrayList<>();
                        List<UCaaSSubscriberEntity> subscribers = new ArrayList<>();
                        for (SubscriberDetailsResponse subRes : subscriberDetailsResponse) {
                            // Entries with neither a user id nor an activation type are neither
                            // emitted nor saved, but they still remove their id from ids below.
                            if (subRes != null && (!TextUtils.isEmpty(subRes.getBwuserid()) || !TextUtils.isEmpty(subRes.getActivationtype()))) {
                                resList.add(subRes);
                                UCaaSSubscriberEntity subscriber = new UCaaSSubscriberEntity();
                                subscriber.setUcaasId(subRes.getBwuserid());
                                subscriber.setSubscriberId(subRes.getImpid());
                                subscriber.setActivationType(subRes.getActivationtype());
                                subscriber.setStatus(subRes.getStatus());
                                SubscriberDetailsResponse.GetRoomResponse myRoom = subRes.getMyroom();
                                if (myRoom != null) {
                                    subscriber.setRoomName(myRoom.getName());
                                    subscriber.setConferenceId(myRoom.getConferenceId());
                                    subscriber.setJoinUrl(myRoom.getJoinUrl());
                                    subscriber.setOwnerJid(myRoom.getOwnerJID());
                                    subscriber.setMucRoomJid(myRoom.getMucroomJID());
                                    List<SubscriberDetailsResponse.AccessNumber> pstnAccessNumbers = myRoom.getPstnAccessNumbers();
                                    if (pstnAccessNumbers != null) {
                                        List<PstnAccessNumberEntity> pstnNumbers = new ArrayList<>();
                                        for (SubscriberDetailsResponse.AccessNumber accessNum : pstnAccessNumbers) {
                                            PstnAccessNumberEntity pstnAccessNumberEntity = new PstnAccessNumberEntity();
                                            pstnAccessNumberEntity.setUserId(subRes.getBwuserid());
                                            pstnAccessNumberEntity.setCountryCode(accessNum.getLocale());
                                            pstnAccessNumberEntity.setLabel(accessNum.getDescription());
                                            pstnAccessNumberEntity.setNumber(accessNum.getNumber());
                                            pstnNumbers.add(pstnAccessNumberEntity);

                                        }
                                        subscriber.setPstnAccessNumbers(pstnNumbers);
                                    }
                                }

                                SubscriberDetailsResponse.CIDetails ciDetails = subRes.getCiDetails();
                                if (ciDetails != null) {
                                    subscriber.setCiId(ciDetails.getId());
                                    subscriber.setCiEmail(ciDetails.getEmail());
                                }
                                subscribers.add(subscriber);
                            }
                            // ids is the caller's set and shrinks here. For example, ids {a, b, c}
                            // with replies for a and b leaves {c}; a USERID search then saves c as
                            // a row holding only its ucaas id.
                            if (subRes != null)
                                ids.remove(searchType == SubscriberDetailsRequest.SearchType.IMP ? subRes.getImpid() : subRes.getBwuserid());
                        }
                        // Only user-id searches record the unmatched ids, as rows with nothing but
                        // the ucaas id set.
                        if (searchType != SubscriberDetailsRequest.SearchType.IMP) {
                            Iterator<String> iterator = ids.iterator();
                            while (iterator.hasNext()) {
                                UCaaSSubscriberEntity dbUser = new UCaaSSubscriberEntity();
                                dbUser.setUcaasId(iterator.next());
                                subscribers.add(dbUser);
                            }
                        }
                        if (subscribers.size() > 0) {
                            IrisApp app = (IrisApp) IrisUtils.getAppContext().getApplicationContext();
                            DatabaseManager databaseManager = app.getDatabaseManager();
                            if (databaseManager != null) {
                                databaseManager.insertOrUpdateSubscribers(subscribers);
                            }
                        }
                        // Emits the filtered list, which can be empty when no entry qualified.
                        emitter.onNext(resList);
                        emitter.onComplete();
                        return;
                    }
                }
                // Reached for any non-2xx code, and for a 2xx reply whose body is null.
                if (apiResponse.code() == 401 && fetchToken) {
                    Logger.d(UCAAS_TAG, "getSubscriberDetails. 401, retrying");
                    refetchWithNewToken(emitter, ids, searchType);
                } else if (apiResponse.code() == 404) {
                    emitter.onError(new Throwable("Not Found"));
                } else {
                    Logger.d(UCAAS_TAG, "getSubscriberDetails. response code: " + apiResponse.code());
                    emitter.onError(new Throwable("Unable to fetch subscriber details" + apiResponse.code()));
                }
            }
        } catch (Exception e) {
            Logger.e(UCAAS_TAG, e.getMessage(), e);
            emitter.onError(e);
        }
    }

    /**
     * Subscribes on a computation thread. Once the new token is cached, it reruns the lookup with
     * fetchToken false, so a second missing token or 401 ends in an error instead of another
     * refresh. A failed token fetch fails the emitter with "Unable to fetch ucaas token".
     */
    private void refetchWithNewToken(ObservableEmitter<List<SubscriberDetailsResponse>> emitter, Set<String> ids, SubscriberDetailsRequest.SearchType searchType) {
        // fetch token then fetch subscriber details
        obtainUcaasToken()
                .subscribeOn(Schedulers.computation())
                .subscribe(ucaasToken ->
                        {
                            retryFetchSubscriberDetails(emitter, ids, searchType, ucaasToken);
                        }
                        , ((throwable) -> {
                            emitter.onError(new Throwable("Unable to fetch ucaas token"));
                        }));
    }

    private void retryFetchSubscriberDetails(ObservableEmitter<List<SubscriberDetailsResponse>> emitter, Set<String> ids, SubscriberDetailsRequest.SearchType searchType, String ucaasToken) throws Exception {
        Logger.d(UCAAS_TAG, "Retry subscriber details");
        fetchSubscriberDetails(emitter, ids, searchType, false);

    }

    /**
     * Returns true when the response carries no error. Otherwise it sends a local broadcast with
     * the ucaas_error action and a message: the localized text for the error code, or the server's
     * error description when there is no localized text.
     */
    private boolean handleAuthResponse(AuthenticateSubscriberResponse authenticateSubscriberResponse) {
        if (authenticateSubscriberResponse.getError() == null) {
            return true;
        } else {
            String resource = DynamicBrandingUtil.getLocalizedText(context, authenticateSubscriberResponse.getError());
            String errorMessage = TextUtils.isEmpty(resource) ? authenticateSubscriberResponse.getError_description() : resource;
            Intent ucaasError = new Intent();
            ucaasError.setAction(context.getString(R.string.ucaas_error));
            ucaasError.putExtra("error_message", errorMessage);
            LocalBroadcastManager.getInstance(IrisUtils.getAppContext()).sendBroadcast(ucaasError);
            return false;
        }
    }

    public static void setContext(Context context) {
        UCaaSManager.context = context;
    }

    /**
     * Blocking lookup by IMP: the URL-encoded value gets the /i suffix as the userId parameter.
     * The returned list may be empty; null comes back only when an exception escapes to this
     * method.
     */
    public List<ContactInfo> getContacts(String imp) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("userId", IrisUtils.urlEncode(imp) + "/i");

            List<ContactInfo> contacts = new ArrayList<>();
            searchEnterpriseDirectory(params, true, contacts);
            return contacts;
        } catch (Exception e) {
            Logger.e(UCAAS_TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Number search built by XsiUrlBuilder. Only its query parameters are sent, after splitting by
     * parseQueryParams.
     */
    public List<ContactInfo> searchContacts(String name) {
        try {
            XsiUrlBuilder mXsiUrlBuilder = new XsiUrlBuilder(context, "", "", "");
            String url = mXsiUrlBuilder.buildNumberSearch(name, u.ENTERPRISE, true).toString();
            Map<String, String> map = parseQueryParams(url);
            List<ContactInfo> contacts = new ArrayList<>();
            searchEnterpriseDirectory(map, true, contacts);
            return contacts;
        } catch (Exception e) {
            Logger.e(UCAAS_TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Matches the value against either the IMP id or the email address, using searchCriteriaModeOr
     * set to true.
     */
    public List<ContactInfo> getDirectoryContacts(String email) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("impId", IrisUtils.urlEncode(email) + "/i");
            params.put("emailAddress", IrisUtils.urlEncode(email) + "/i");
            params.put("searchCriteriaModeOr", "true");
            List<ContactInfo> contacts = new ArrayList<>();
            searchEnterpriseDirectory(params, true, contacts);
            return contacts;
        } catch (Exception e) {
            Logger.e(UCAAS_TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Blocking counterpart of SearchTask, with the same endpoint and headers. Parsed contacts are
     * added to output, and every path returns output, since failures are only logged. Nothing is
     * requested when the enterprise source is not enabled.
     */
    private List<ContactInfo> searchEnterpriseDirectory(Map<String, String> queryMap, boolean retry,
                                                        List<ContactInfo> output) {
        try {
            if (ContactsManager.getInstance().getEnabledSources().contains(u.ENTERPRISE)) {
                Logger.d(UCAAS_TAG, "check and create UCaaSHttpService for enterprise search by queryMap");
                initApiService();
                String token = getUcaasToken();
                if (token == null) {
                    Logger.d(UCAAS_TAG, "searchEnterpriseDirectorySearch. Token is null");
                    // Unlike SearchTask, this waits for a token even when the session has no
                    // credentials.
                    waitForToken();
                    token = getUcaasToken();
                }
                if (token != null) {
                    int authType = PreferenceUtil.getGlobalInt("uTokenType", -1);
                    HashMap<String, String> headers = new HashMap<>();
                    if (authType == 2 || authType == 1) {
                        headers.put("BWKS_AUTHENTICATION", PreferenceUtil.getPassword());
                    }
                    headers.put("Authorization", token);

                    String impId = XsiSessionManager.getInstance().getFullUserId();
                    Call<ResponseBody> apiCall = apiService.searchEnterprise(impId, queryMap, headers);
                    Response<ResponseBody> apiResponse = apiCall.execute();
                    if (apiResponse.isSuccessful()) {
                        ResponseBody body = apiResponse.body();
                        try {
                            String result = body.string();
                            List<UCaaSSubscriberEntity> dbUsers = new ArrayList<>();
                            EnterpriseDirectoryParser.getInstance().parse(new StringReader(result), output, dbUsers);
                            IrisApp app = (IrisApp) IrisUtils.getAppContext().getApplicationContext();
                            DatabaseManager databaseManager = app.getDatabaseManager();
                            if (dbUsers.size() > 0) {
                                databaseManager.insertOrUpdateSubscribers(dbUsers);
                            }
                        } catch (Exception e) {
                            Logger.e(UCAAS_TAG, e.getMessage(), e);
                        }

                    } else if (apiResponse.code() == 401 && getUcaasToken() != null && retry) {
                        // A single retry: the recursive call passes retry false. The retry is
                        // skipped when the token was cleared in the meantime.
                        Logger.d(UCAAS_TAG, "searchEnterpriseDirectorySearch. 401, retrying");
                        waitForToken();
                        String token2 = getUcaasToken();
                        if (token2 == null)
                            return output;

                        // The recursive call adds into the same output list, so its return value
                        // is not needed.
                        searchEnterpriseDirectory(queryMap, false, output);


                    } else {
                        Logger.d(UCAAS_TAG, "searchEnterpriseDirectorySearch " + apiResponse);
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(UCAAS_TAG, e.getMessage(), e);
        }
        return output;
    }

    /**
     * Three steps: the session login token from XsiSessionManager, then authenticateSubscriber
     * with that token, then onAuthenticated caches and saves the result and emits the Bearer
     * header.
     */
    private Observable<String> fetchUcaasToken() {
        Logger.d(UCAAS_TAG, "Fetching UCaaS Token");
        return XsiSessionManager.getInstance().fetchHubLogin()
                .flatMap(uLoginToken -> authenticate(uLoginToken))
                .flatMap(authResponse -> onAuthenticated(authResponse));
    }

    private Observable<AuthenticateSubscriberResponse> authenticate(String xsiLoginToken) throws Exception {
        return Observable.fromPublisher(getAuthenticateObservable(xsiLoginToken));
    }

    /**
     * The service-provider code is sent only when one is saved. The request also carries the full
     * user id and the login token.
     */
    public Flowable<AuthenticateSubscriberResponse> getAuthenticateObservable(String xsiLoginToken) {
        Logger.d(UCAAS_TAG, "get authenticate subscriber observable");
        initApiService();
        String spCode = PreferenceUtil.getGlobalString("SP_CODE", null);
        AuthenticateSubscriberRequest authenticateSubscriberRequest;
        if (!TextUtils.isEmpty(spCode))
            authenticateSubscriberRequest = new AuthenticateSubscriberRequest(spCode);
        else authenticateSubscriberRequest = new AuthenticateSubscriberRequest();

        authenticateSubscriberRequest.setBwuserid(XsiSessionManager.getInstance().getFullUserId());
        authenticateSubscriberRequest.setBwauthtoken(xsiLoginToken);
        return apiService.authenticateSubscriber(authenticateSubscriberRequest);
    }

    /**
     * A null response, or one with an error (which handleAuthResponse also broadcasts), becomes
     * "Authentication Error". On success, the memory token and user id are set and the whole
     * response is saved as JSON for getUcaasToken to reload later.
     */
    private Observable<String> onAuthenticated(AuthenticateSubscriberResponse authResponse) throws Exception {
        if (authResponse != null) {
            Logger.d(UCAAS_TAG, "Successfully fetched UCaaS Token");
            if (handleAuthResponse(authResponse)) {
                ucaasToken = "Bearer " + authResponse.getUcaas_auth_token();
                ucaasUserId = authResponse.getUcaas_userid();
                PreferenceUtil.putUserString("UCAAS_TOKEN", new Gson().toJson(authResponse, AuthenticateSubscriberResponse.class));
                return Observable.just(ucaasToken);
            }
        }
        return Observable.error(new Exception("Authentication Error"));
    }

    /**
     * Stores tokens obtained elsewhere in the same JSON form as onAuthenticated, refresh token
     * included, so getUcaasToken can restore them after the memory copy is cleared.
     */
    public void storeUcaasToken(AuthParams authParams) {
        ucaasToken = "Bearer " + authParams.getUcaasAuthToken();
        ucaasUserId = authParams.getUcaasUserId();
        AuthenticateSubscriberResponse authenticateSubscriberResponse = new AuthenticateSubscriberResponse();
        authenticateSubscriberResponse.setUcaas_auth_token(authParams.getUcaasAuthToken());
        authenticateSubscriberResponse.setUcaas_refresh_token(authParams.getUcaasRefreshToken());
        authenticateSubscriberResponse.setUcaas_userid(authParams.getUcaasUserId());
        PreferenceUtil.putUserString("UCAAS_TOKEN", new Gson().toJson(authenticateSubscriberResponse, AuthenticateSubscriberResponse.class));
    }


    private String getBamUrl() {
        return PreferenceUtil.getGlobalString("BAM_URL", null);
    }

    public Observable<List<SubscriberDetailsResponse>> fetchSubscriberDetails(final Set<String> ids, final SubscriberDetailsRequest.SearchType searchType) {
        return Observable.create(emitter -> fetchSubscriberDetails(emitter, ids, searchType, true));
    }

    public Observable<String> requestBamUrl(String url, String spCode) {
        return discoverBamObservable(spCode, url);
    }

    /**
     * discoverBam runs only on subscription. Its thrown exception reaches the subscriber as an
     * error through flatMap.
     */
    public Observable<String> discoverBamObservable(String spCode, String url) {
        return Observable.just(url)
                .flatMap(bamUrl ->
                        discoverBam(spCode, bamUrl));
    }

    /**
     * Writes preferences in this order: old logos are cleared, the branding text is saved,
     * self-activation is flagged, the cached user name is dropped when the service-provider code
     * changes, and then the new code is stored. The XSI server address and actions path are
     * overwritten only when the response provides them.
     */
    public void applyBranding(final DynamicBrandingResponse brandingResponse, final String spCode) {
        DynamicBrandingUtil.clearOldLogos(IrisUtils.getAppContext());

        PreferenceUtil.putGlobalString("KEY_DYNAMIC_BRANDING", brandingResponse.toString());
        PreferenceUtil.setGlobalBoolean("SELF_ACTIVATION", true);

        String spcodeSaved = PreferenceUtil.getGlobalString("SP_CODE", null);
        // The comparison is made before the new code is saved and ignores case. For example, saved
        // A with new b removes uName, while saved A with new a keeps it.
        if (!TextUtils.isEmpty(spcodeSaved) && !spcodeSaved.equalsIgnoreCase(spCode)) {
            PreferenceUtil.removeGlobalKey("uName");
        }

        PreferenceUtil.putGlobalString("SP_CODE", spCode);

        IrisUtils.applyBranding(brandingResponse);

        String redirectUrl = brandingResponse.getXsiEndpointUrl();
        if (!TextUtils.isEmpty(redirectUrl)) {
            PreferenceUtil.putGlobalString("uServerAdd", redirectUrl);
        }

        String action = brandingResponse.getXsiActionsPath();
        if (!TextUtils.isEmpty(action)) {
            PreferenceUtil.putGlobalString("uAction", action);
        }
    }

    /**
     * Blocking call that first makes the URL end in /discover; for example, host/bam becomes
     * host/bam/discover, with an spcode parameter added when a code is given. Code 0 with a
     * redirect URL saves that URL with a trailing slash as BAM_URL and rebuilds apiService on it.
     * Any other result throws a RuntimeException that carries errorMsg.
     */
    private ObservableSource discoverBam(String spCode, String bamURL) throws Exception {

        Logger.d(UCAAS_TAG, "ThreadInfo::discoverBAM" + Thread.currentThread().getName() + "   " + (Looper.getMainLooper().getThread() == Thread.currentThread()));

        if (!bamURL.endsWith("/discover")) {
            if (!bamURL.endsWith("/"))
                bamURL += "/";
            bamURL += "discover";
        }
        // A malformed URL throws here, outside the try, and reaches the subscriber as an error.
        HttpUrl.Builder urlBuilder = HttpUrl.get(bamURL).newBuilder();
        if (!TextUtils.isEmpty(spCode)) {
            urlBuilder.addQueryParameter("spcode", spCode);
        }

        bamURL = urlBuilder.build().toString();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(bamURL);
        Request request = requestBuilder.build();
        String errorMsg = null;
        String bamRedirectURL = null;
        okhttp3.Response call = null;
        try {
            OkHttpClient.Builder httpClient = IrisUtils.buildHttpClient(logger);
            call = httpClient.build().newCall(request).execute();
            // A non-2xx reply sets no errorMsg, so the exception thrown below then has a null
            // message.
            if (call != null && call.isSuccessful()) {
                String stringResponse = call.body().string();
                Logger.d(UCAAS_TAG, "Response " + stringResponse);
                Gson gson = new Gson();
                DiscoverBAMResponse discoverBAMResponse = gson.fromJson(stringResponse, DiscoverBAMResponse.class);
                if (discoverBAMResponse != null) {
                    int code = discoverBAMResponse.getCode();
                    if (code == 0) {
                        bamRedirectURL = discoverBAMResponse.getBamRedirectURL();
                        if (TextUtils.isEmpty(bamRedirectURL))
                            errorMsg = "BAMURl not found";
                        else {
                            if (!bamRedirectURL.endsWith("/"))
                                bamRedirectURL += "/";
                            PreferenceUtil.putGlobalString("BAM_URL", bamRedirectURL);
                            //resetting
                            apiService = null;
                            Logger.d(UCAAS_TAG, "create ucaas service :: BAM url " + bamRedirectURL);
                            initApiService();
                        }
                    } else if (code == 404) {
                        errorMsg = context.getString(R.string.invalid_access_code);
                    } else {
                        if (discoverBAMResponse.getMessage() == null) {
                            errorMsg = context.getString(R.string.unable_to_process);
                        } else {
                            errorMsg = discoverBAMResponse.getMessage();
                        }
                    }
                } else {
                    Logger.d(UCAAS_TAG, "Discover API returned error " + discoverBAMResponse);
                    errorMsg = "Discover API returned error ";
                }
            }

        } catch (Exception e) {
            // Network and parse failures are only logged. bamRedirectURL stays empty, so the throw
            // below still happens.
            Logger.e(UCAAS_TAG, e.getMessage(), e);
        } finally {
            if (call != null)
                call.close();

        }

        // A redirect URL is returned only when it was also saved. For example, code 404 sets the
        // invalid access code text and throws with it.
        if (TextUtils.isEmpty(bamRedirectURL))
            throw new RuntimeException(errorMsg);
        else return Observable.just(bamRedirectURL);
    }

    /**
     * Builds a fresh service on the saved BAM URL (which also replaces apiService) and requests
     * the tablet or mobile config with accessCode, which fetchConfig supplies as the token. The
     * emitter is completed from the enqueue callback on the main thread. On success, the raw XML
     * and the download time are saved before parsing.
     */
    private void downloadUcaasConfig(String accessCode, ObservableEmitter emitter) throws Exception {
        createApiService(getBamUrl(), true)
                .getConfig(context.getResources().getBoolean(R.bool.isTablet) ? "tablet" : "mobile", accessCode)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            if (response.isSuccessful()) {
                                String body = response.body().string();
                                if (body != null) {
                                    PreferenceUtil.putUserString("RAW_UCAAS_CONFIG_DATA", body);
                                    PreferenceUtil.putUserLong("config_downloaded_timestamp", System.currentTimeMillis());
                                    Persister persister = new Persister();
                                    // Non-strict reading lets the parser skip XML content that
                                    // ConfigDetailsBean does not map.
                                    ConfigDetailsBean configBean = persister.read(ConfigDetailsBean.class, new StringReader(body), false);
                                    emitter.onNext(configBean);
                                    emitter.onComplete();
                                } else {
                                    Logger.d(UCAAS_TAG, "UCaaS Config download failed " + response.message());
                                    emitter.onError(new Exception(String.format(context.getResources().getString(R.string.config_file_error), context.getResources().getString(com.karumi.dexter.R.string.app_name))));
                                }
                            } else {
                                // A non-2xx reply fails with the HTTP message, and like any error
                                // it lets fetchConfig refresh the token once.
                                Logger.d(UCAAS_TAG, "Auth error Fetching UCaaS Config");
                                emitter.onError(new Exception(response.message()));
                            }
                        } catch (Exception e) {
                            Logger.e(UCAAS_TAG, "Error while parsing UCaaS config xml", e);
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                        // Transport failures reach the subscriber unchanged.
                        emitter.onError(throwable);
                    }
                });
    }

    /**
     * Reads the saved token, downloads the config, and then, on a computation thread, looks up the
     * signed-in user's subscriber details to update the vCard and profile. The config itself is
     * emitted unchanged. retryWhen resubscribes the whole chain from the token read.
     */
    public Observable<ConfigDetailsBean> fetchConfig() {
        return getUcaasConfigToken()
                .flatMap(this::getConfigForSpCode)
                .observeOn(Schedulers.computation())
                .flatMap(this::fetchUserSubscribers)
                .retryWhen(this::recoverConfigError);

    }

    /**
     * Turns the first failure into obtainUcaasToken, which discards the current token before
     * fetching a new one. A failure after that one new token ends the chain with that failure.
     */
    private ObservableSource recoverConfigError(Observable observable) throws Exception {
        // One flag is created each time retryWhen sets up this handler. On the first error the
        // flag was false, so a token refresh starts, and its emitted token makes retryWhen
        // resubscribe the whole chain. If the refresh itself fails, that error ends the chain.
        AtomicBoolean tokenRefreshed = new AtomicBoolean();
        return observable.flatMap((Function<Throwable, ObservableSource>) throwable -> tokenRefreshed.getAndSet(true) ? Observable.error(throwable) : fallbackToToken(throwable));
    }

    private ObservableSource fallbackToToken(Throwable throwable) throws Exception {
        return obtainUcaasToken();
    }

    /**
     * Looks up only the signed-in user, by full user id, with a USERID search.
     */
    private Observable<ConfigDetailsBean> fetchUserSubscribers(ConfigDetailsBean configDetailsBean) throws Exception {
        Set<String> ids = new ArraySet<>();
        ids.add(XsiSessionManager.getInstance().getFullUserId());
        return fetchSubscribersAndCombine(ids, configDetailsBean);
    }

    private Observable<ConfigDetailsBean> getConfigForSpCode(String token) throws Exception {
        return getConfigDetailsObservable(token);
    }

    private Observable<ConfigDetailsBean> getConfigDetailsObservable(String token) {
        return Observable.create(emitter -> downloadUcaasConfig(token, emitter));
    }

    private Observable<String> getUcaasConfigToken() {
        return Observable.create(this::getUcaasConfig);
    }

    /**
     * Checks the saved JSON. When a token is saved, it emits getUcaasToken; onComplete follows
     * either branch but has no effect after onError.
     */
    private void getUcaasConfig(ObservableEmitter emitter) throws Exception {
        if (PreferenceUtil.getUserString("UCAAS_TOKEN", null) == null) {
            Logger.d(UCAAS_TAG, "getUCaaSConfig, no UCaaS token found");
            emitter.onError(new Exception("getUCaaSConfig, no UCaaS token found"));
        } else {
            emitter.onNext(getUcaasToken());
        }
        emitter.onComplete();
    }

    /**
     * Generic so the config passes through unchanged; the subscriber lookup only updates stored
     * data.
     */
    private <T> Observable<T> fetchSubscribersAndCombine(Set<String> ids, T result) {
        Observable<List<SubscriberDetailsResponse>> usersObservable = fetchSubscriberDetails(ids, SubscriberDetailsRequest.SearchType.USERID);
        return usersObservable.flatMap(subscribers -> combineUserResult(result, subscribers));
    }

    /**
     * With at least one subscriber, the first entry updates the vCard and then the profile. The
     * original result is emitted either way.
     */
    private ObservableSource combineUserResult(Object result, List subscribersDetails) throws Exception {
        if (subscribersDetails != null && subscribersDetails.size() > 0) {
            updateVCardFromSubscriber(subscribersDetails);
            updateProfileFromSubscriber(subscribersDetails);

        }
        return Observable.just(result);
    }

    /**
     * Copies the first entry's IMP id and CI details into the saved profile, only when UCaaS is
     * enabled and that IMP id is present. Failures are logged and not passed on.
     */
    private void updateProfileFromSubscriber(List<SubscriberDetailsResponse> subscribersDetails) {
        try {
            Logger.d(UCAAS_TAG, "Update user profile details from subscriber details");
            SubscriberDetailsResponse subscriberDetailsResponse = subscribersDetails.get(0);
            UserProfileData mProfileData = XsiSessionManager.getInstance().getUserProfile();
            if (subscriberDetailsResponse != null && mProfileData != null && IrisUtils.isUcaasEnabled() && !TextUtils.isEmpty(subscriberDetailsResponse.getImpid())) {
                mProfileData.setImpId(subscriberDetailsResponse.getImpid());
                if (subscriberDetailsResponse.getCiDetails() != null) {
                    mProfileData.setCiId(subscriberDetailsResponse.getCiDetails().getId());
                    mProfileData.setCiEmail(subscriberDetailsResponse.getCiDetails().getEmail());
                }
                PreferenceUtil.putUserString("PROFILE_DATA", new Gson().toJson(mProfileData));
            }
        } catch (Exception e) {
            Logger.e(UCAAS_TAG, "Error while updating user profile data from subscriber details", e);
        }
    }

    /**
     * Acts only when the first entry is the signed-in user and a saved vCard exists for its IMP
     * id.
     */
    private void updateVCardFromSubscriber(List subscribersDetails) {
        try {
            SubscriberDetailsResponse subscriber = (SubscriberDetailsResponse) subscribersDetails.get(0);
            if (subscriber.getBwuserid().equals(XsiSessionManager.getInstance().getFullUserId())) {
                IrisApp app = (IrisApp) IrisUtils.getAppContext().getApplicationContext();
                DatabaseManager manager = app.getDatabaseManager();
                VCardBean vCard = manager.getVCardBean(subscriber.getImpid());
                if (vCard == null) {
                    return;
                }
                String muc = vCard.getChat();
                SubscriberDetailsResponse.GetRoomResponse room = subscriber.getMyroom();
                // A vCard without a chat value is left alone. One whose chat differs from the room
                // JID gets the room JID, is saved, and then HttpManager.updateVCard is called.
                if (muc != null && room != null && !muc.equals(room.getMucroomJID())) {
                    vCard.setChat(subscriber.getMyroom().getMucroomJID());
                    manager.saveVCard(vCard);
                    HttpManager.getInstance().updateVCard();
                }
            }
        } catch (Exception e) {
            Logger.e(UCAAS_TAG, e.getMessage(), e);
        }
    }

    private ObservableSource brandingByCode(String code, DynamicBrandingResponse brandingResponse) throws Exception {
        Observable<Boolean> brandingByCode = applyBrandingObservable(code, brandingResponse);
        return brandingByCode;
    }

    private ObservableSource brandingByUser(DynamicBrandingResponse brandingResponse) throws Exception {
        Observable<Boolean> brandingByUser = checkBrandingObservable(brandingResponse);
        return brandingByUser;
    }

    private Observable<Boolean> applyBrandingObservable(String code, DynamicBrandingResponse brandingResponse) {
        return Observable.create(emitter -> applyBrandingAsync(brandingResponse, code, emitter));
    }

    private Observable<Boolean> checkBrandingObservable(DynamicBrandingResponse brandingResponse) {
        return Observable.create(emitter -> applyBrandingIfChanged(brandingResponse, emitter));
    }

    /**
     * Used by provision. It applies branding only when the branding version validates and the
     * response text differs from the saved one, ignoring case, and emits whether it applied. The
     * saved SP_CODE is passed back in, so the cached user name is kept.
     */
    private void applyBrandingIfChanged(DynamicBrandingResponse brandingResponse, ObservableEmitter emitter) throws Exception {
        if (brandingResponse != null) {
            String spCode = PreferenceUtil.getGlobalString("SP_CODE", null);
            Logger.d(UCAAS_TAG, "Dynamic Branding Response is: " + brandingResponse);
            boolean applied = false;
            if (brandingResponse.validateBrandingVersion(context.getString(R.string.resellerConfigBrandingVersion))) {   // only apply branding if valid branded version
                DynamicBrandingResponse savedResponse = DynamicBrandingUtil.getBrandingResponse();
                // For example, an equal saved response emits false and changes nothing, while no
                // saved response at all counts as changed.
                if (savedResponse == null || !brandingResponse.toString().equalsIgnoreCase(savedResponse.toString())) { // only apply if branding changed
                    Logger.d(UCAAS_TAG, "apply branding changes");
                    applied = true;
                    applyBranding(brandingResponse, spCode);
                }
            }
            emitter.onNext(applied);
        } else {
            emitter.onNext(false);
            Logger.d(UCAAS_TAG, "Dynamic Branding Response is null");
        }
        emitter.onComplete();
    }

    /**
     * Used by activate. It applies any non-null response with the given code, emits true, and
     * completes.
     */
    private void applyBrandingAsync(DynamicBrandingResponse brandingResponse, String spCode, ObservableEmitter emitter) throws Exception {
        if (brandingResponse != null) {
            Logger.d(UCAAS_TAG, "Dynamic Branding Response is: " + brandingResponse);
            // A failed version check is only logged; the branding below is applied regardless.
            if (!brandingResponse.validateBrandingVersion(context.getString(R.string.resellerConfigBrandingVersion))) {
                Logger.d(UCAAS_TAG, "Dynamic Branding, brandingVersion & branded version not matched so not applying branding changes");
            }
            applyBranding(brandingResponse, spCode);
            emitter.onNext(true);
        } else {
            emitter.onNext(false);
            Logger.d(UCAAS_TAG, "Dynamic Branding Response is null");
        }
        emitter.onComplete();
    }

    /**
     * Looks up branding by service-provider code, asking for the configured branding version only
     * when withBRbranding is true, and applies the result through applyBrandingAsync.
     */
    public Observable<Boolean> getResellerDetails(final String spcode, final boolean withBRbranding) {
        Logger.d(UCAAS_TAG, "Calling getResellerDetailsForSPCode");

        initApiService();
        String brandingVersion = withBRbranding ? context.getString(R.string.resellerConfigBrandingVersion) : null;
        Observable<DynamicBrandingResponse> dynamicBranding = apiService.getResellerDetails(spcode, brandingVersion);
        return dynamicBranding.flatMap(resellerBranding ->
                brandingByCode(spcode, resellerBranding));
    }

    public Observable<Boolean> activate(String spcode, boolean withBRbranding) {
        return getResellerDetails(spcode, withBRbranding);
    }

    /**
     * Looks up branding by user name with the configured branding version, and applies it only if
     * it is valid and changed.
     */
    public Observable<Boolean> provision(String uname) {
        Logger.d(UCAAS_TAG, "Calling getResellerDetailsForUser");

        // init retrofit service
        initApiService();

        // set branding version
        final String brandingVersion = context.getString(R.string.resellerConfigBrandingVersion);

        return apiService.getResellerDetails(uname, brandingVersion)
                .flatMap(resellerBranding ->
                        brandingByUser(resellerBranding))
                .onErrorResumeNext(throwable -> {
                    // Any error, including a network failure, becomes false instead of failing the
                    // stream.
                    return Observable.just(false);
                });
    }

    /**
     * Turns the batch into a set, so an id that appears twice in one batch is requested once.
     */
    private Observable<List<SubscriberDetailsResponse>> fetchSubscriberDetailsByIds(List subContactIds) throws Exception {
        Logger.d(UCAAS_TAG, "subContactIds size " + subContactIds.size());
        Set<String> hashSet = new HashSet<>(subContactIds);
        return fetchSubscriberDetails(hashSet, SubscriberDetailsRequest.SearchType.IMP);
    }

    /**
     * Only the first subscriber's room is started; an empty or null list fails with
     * unable_to_start_call.
     */
    private Observable<StartMyRoomResponse> startRoomFromSubscriber(List<SubscriberDetailsResponse> subscribers) throws Exception {
        if (subscribers != null && subscribers.size() > 0) {
            return startMyRoom(subscribers.get(0));
        }
        return Observable.error(new Exception(context.getString(R.string.unable_to_start_call)));
    }

    /**
     * Blocking request to start the subscriber's room on behalf of the current user. It fails
     * early when the details, IMP id or room JID are missing, or when there is no current user.
     */
    public Observable<StartMyRoomResponse> startMyRoom(SubscriberDetailsResponse subscriberDetailsResponse) {
        if (subscriberDetailsResponse == null || subscriberDetailsResponse.getImpid() == null || subscriberDetailsResponse.getMyroom().getMucroomJID() == null) {
            Logger.d(UCAAS_TAG, "startMyRoom: Subscriber details missing impid or muc " + subscriberDetailsResponse);
            return Observable.error(new Exception(context.getString(R.string.unable_to_start_call)));
        }
        ContactInfo me = ContactsManager.getInstance().getCurrentUser();
        if (me == null) {
            Logger.d(UCAAS_TAG, "startMyRoom: Contact Info is null");
            return Observable.error(new Exception(context.getString(R.string.unable_to_start_call)));
        }
        // Tells the server whether the room belongs to the signed-in user.
        boolean isSignedInUser = me.getUserId().equalsIgnoreCase(subscriberDetailsResponse.getBwuserid());

        UCaaSSubscriberEntity savedSubscriber = ((IrisApp) IrisUtils.getAppContext().getApplicationContext()).getDatabaseManager().getSubscriberByContactId(me.getUserId());
        // Prefers the IMP id saved for the current user in the database and falls back to the
        // contact's own IMP id.
        String impId = (savedSubscriber == null) ? me.getImpId() : savedSubscriber.getSubscriberId();


        // Read once from the field that getUcaasToken, onAuthenticated or storeUcaasToken set; it
        // may be null.
        String ucaasUserId = this.ucaasUserId;
        StartMyRoomRequest.Profile profile = new StartMyRoomRequest.Profile(IrisUtils.getDisplayNameOf(me), ucaasUserId,
                impId, isSignedInUser,
                IrisUtils.getLanguageCode());
        StartMyRoomRequest startMyRoomRequest = new StartMyRoomRequest(subscriberDetailsResponse.getMyroom().getConferenceId(), profile);
        Call<StartMyRoomResponse> call = apiService.startMyRoom(startMyRoomRequest, getUcaasToken());
        try {
            Response<StartMyRoomResponse> response = call.execute();
            StartMyRoomResponse result;
            if (response.isSuccessful()) {
                result = response.body();
                result.setStatusCode(response.code());
            } else if (response.code() == 401 || response.code() == 400 && TextUtils.isEmpty(ucaasUserId)) {
                // This branch is taken for 401, or for 400 when no ucaasUserId is cached, because
                // && binds tighter than ||. For example, a 400 with a cached user id goes to the
                // error branch. The placeholder's 401 is turned into an error by
                // startMyRoomObservable.
                result = new StartMyRoomResponse();
                result.setStatusCode(401);
            } else {
                return Observable.error(new Exception(context.getString(R.string.unable_to_start_call)));
            }
            return Observable.just(result);
        } catch (IOException e) {
            Logger.e(UCAAS_TAG, e.getMessage(), e);
        }
        return Observable.error(new Exception(context.getString(R.string.unable_to_start_call)));
    }

    /**
     * Looks up the subscriber (database first, then the server), starts the room, and emits the
     * LMS URL wrapped in IrisUtils.Optional. The 401 placeholder and a null response both become
     * unable_to_start_call errors.
     */
    public Observable<IrisUtils.Optional<String>> startMyRoomObservable(final String ucaasId) {
        Logger.d(UCAAS_TAG, "Calling startMyRoom");
        return getSubscriberDetailsObservable(ucaasId, true)
                .flatMap(subscribers ->
                        startRoomFromSubscriber(subscribers))
                .flatMap(startMyRoomResponse -> {
                    if (startMyRoomResponse != null) {
                        if (startMyRoomResponse.getStatusCode() == 401) {
                            return Observable.error(new Exception(context.getString(R.string.unable_to_start_call)));
                        }
                        return Observable.just(IrisUtils.Optional.of(startMyRoomResponse.getLmsUrl()));
                    } else {
                        return Observable.error(new Exception(context.getString(R.string.unable_to_start_call)));
                    }
                });
    }

    /**
     * Builds the details from the database row when one exists, without a network call. Otherwise
     * it fetches by user id when fetchIfNotExist is true, and else fails with
     * unable_to_start_call.
     */
    public Observable<List<SubscriberDetailsResponse>> getSubscriberDetailsObservable(String ucaasId, boolean fetchIfNotExist) {
        IrisApp app = (IrisApp) IrisUtils.getAppContext().getApplicationContext();
        DatabaseManager manager = app.getDatabaseManager();
        UCaaSSubscriberEntity subscriber;
        SubscriberDetailsResponse subscriberDetails = null;
        // The database copy carries only the ids, the room and its access numbers, not names or CI
        // details.
        if (manager != null && (subscriber = manager.getSubscriberByContactId(ucaasId)) != null) {
            //exists
            subscriberDetails = new SubscriberDetailsResponse();
            subscriberDetails.setBwuserid(ucaasId);
            subscriberDetails.setImpid(subscriber.getSubscriberId());
            SubscriberDetailsResponse.GetRoomResponse mucr = new SubscriberDetailsResponse.GetRoomResponse();
            //DB room -> mucr
            mucr.setJoinUrl(subscriber.getJoinUrl());
            mucr.setConferenceId(subscriber.getConferenceId());
            mucr.setName(subscriber.getRoomName());
            mucr.setOwnerJID(subscriber.getOwnerJid());
            mucr.setMucroomJID(subscriber.getMucRoomJid());
            subscriberDetails.setMyroom(mucr);

            List<PstnAccessNumberEntity> pstnAccessNumbers = subscriber.getPstnAccessNumbers();
            if (pstnAccessNumbers != null) {
                List<SubscriberDetailsResponse.AccessNumber> accessNumbers = new ArrayList<>();
                for (PstnAccessNumberEntity entity : pstnAccessNumbers) {
                    SubscriberDetailsResponse.AccessNumber userAccessNum = new SubscriberDetailsResponse.AccessNumber();
                    userAccessNum.setDescription(entity.getLabel());
                    userAccessNum.setNumber(entity.getNumber());
                    userAccessNum.setLocale(entity.getCountryCode());
                    accessNumbers.add(userAccessNum);
                }
                mucr.setPstnAccessNumbers(accessNumbers);
            }
        }
        // The server fetch also saves what it finds, so the next call for this id is served from
        // the database.
        if (subscriberDetails == null && fetchIfNotExist) {
            Logger.d(UCAAS_TAG, "getSubscriberDetailsObservable, not found in DB");
            Set<String> hashSet = new ArraySet<>();
            hashSet.add(ucaasId);
            return fetchSubscriberDetails(hashSet, SubscriberDetailsRequest.SearchType.USERID);
        }

        if (subscriberDetails == null) {
            return Observable.error(new Exception(context.getString(R.string.unable_to_start_call)));
        }
        return Observable.just(Arrays.asList(subscriberDetails));

    }

    /**
     * The room of the subscriber with this ucaas id, from the database or else from the server.
     * Fails with unable_to_start_call when the subscriber has no room.
     */
    public Observable<SubscriberDetailsResponse.GetRoomResponse> getRoomJoinInfo(String ucaasId) {
        return getSubscriberDetailsObservable(ucaasId, true)
                .flatMap(subscribers -> {
                    // Only the first subscriber's room is used.
                    if (subscribers != null && subscribers.size() > 0 && subscribers.get(0).getMyroom() != null) {
                        return Observable.just(subscribers.get(0).getMyroom());
                    }
                    return Observable.error(new Exception(context.getString(R.string.unable_to_start_call)));
                });
    }
}
