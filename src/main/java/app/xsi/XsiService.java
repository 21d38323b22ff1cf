/*
 * Wraps one account's authenticated HTTP client. Requests go through a shared pattern:
 * XsiUrlBuilder builds the path, RequestFactory builds any body, and HttpClient sends it with the
 * account's username, password, usePort flag and a version string from Settings2. ResponseParser
 * then turns the reply into model objects. The static helpers instead open a one-off client with
 * no listener for calls made before an account exists. Most request methods first call checkReady,
 * which reads the cancelled flag that CallbackRelay sets on authentication failure. Contact
 * searches run as SearchTask instances on a shared Timer; the newest task replaces any earlier one
 * and shares the cached contact list guarded by the lock.
 */
package app.xsi;

import android.content.Context;
import android.text.TextUtils;

import app.logging.Logger2;
import app.xsi.calllog.AccountInfo;
import app.xsi.calllog.CallLogEntry;
import app.xsi.contacts.ContactInfo;
import app.xsi.contacts.ContactsCallback;
import app.xsi.error.CancelledException;
import app.xsi.error.EmptyResponseException;
import app.xsi.error.InvalidResponseException;
import app.xsi.error.NotFoundException;
import app.xsi.error.NotReadyException;
import app.xsi.error.SearchError;
import app.xsi.error.ServerException;
import app.xsi.parser.ResponseParser;
import app.xsi.request.RequestFactory;
import app.xsi.services.ServiceInfo;
import app.xsi.services.ServiceType;
import app.auth.token.JwtToken;
import app.xsi.token.SsoProvider;
import app.xsi.url.AuthResult;
import app.xsi.url.HttpClient;
import app.xsi.url.Settings2;
import app.xsi.url.XsiUrlBuilder;
import com.swisscom.businesstelephony.android.R;

import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallDetails;
import com.belrito.android.xsilibrary.core.CallList;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.a;
import com.belrito.android.xsilibrary.core.b;
import com.belrito.android.xsilibrary.core.c_2;
import com.belrito.android.xsilibrary.core.d_2;
import com.belrito.android.xsilibrary.core.e_2;
import com.belrito.android.xsilibrary.core.f_2;
import com.belrito.android.xsilibrary.core.g_2;
import com.belrito.android.xsilibrary.core.h_2;
import com.belrito.android.xsilibrary.core.i_2;
import com.belrito.android.xsilibrary.core.j_2;
import com.belrito.android.xsilibrary.core.k_2;
import com.belrito.android.xsilibrary.core.l;
import com.belrito.android.xsilibrary.core.m;
import com.belrito.android.xsilibrary.core.n;
import com.belrito.android.xsilibrary.core.o;
import com.belrito.android.xsilibrary.core.q;
import com.belrito.android.xsilibrary.core.t;
import com.belrito.android.xsilibrary.core.u;
import com.belrito.android.xsilibrary.core.v;
import com.belrito.android.xsilibrary.core.x;

import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class XsiService {

    private static final String TAG = "d";

    public static AuthResult fetchVersions(Context context, String appId, String host) throws SearchError {

        if (host != null) {
            if (!host.contains("://")) {
                host = "https://" + host;
            }

            if (host.endsWith("/")) {
                host = host.substring(0, host.length() - 1);
            }
        }

        // The resource path is joined directly to the normalised host and the version path
        // directly to that, so every separator must already be in the resource string.
        String base = host + context.getString(R.string.XSI_PATH);
        String url = base + "v2.0/versions";

        // No relay is passed, so this one-off client reports to no RequestListener.
        HttpClient client = new HttpClient(appId, true, null);
        AuthResult result;
        // The finally block closes the client whether getVersions returns or throws; a SearchError
        // still propagates to the caller.
        try {
            result = client.getVersions(url);
        } finally {
            client.close();
        }

        return result;
    }

    /**
     * Returns a default JwtToken when the reply is null or cannot be parsed; a SearchError is
     * thrown only when the token request itself fails.
     */
    public static JwtToken obtainLongLiveToken(String appId, String host, final String username, final String password) throws SearchError {
        JwtToken token = new JwtToken();

        if (host != null) {
            if (!host.contains("://")) {
                host = "https://" + host;
            }

            if (host.endsWith("/")) {
                host = host.substring(0, host.length() - 1);
            }
        }

        final String baseUrl = host;
        String url = baseUrl + "/authService/token";

        final HttpClient client = new HttpClient(appId, true, null);
        Reader reader;
        try {
            reader = client.requestToken(url, username, password);
        } catch (SearchError e) {
            client.close();
            throw e;
        }
        // Sends a GET to "/j_logout" with the same credentials on a separate thread and ignores
        // its errors, then closes the client shared with the token request; it runs at the same
        // time as the reading below.
        Thread thread = new Thread("JLogoutThread") {

            @Override
            public void run() {
                String url = baseUrl + "/j_logout";
                try {
                    client.get(url, username, password, false, "1.0");
                } catch (SearchError e) {
                }
                client.close();
            }
        };
        thread.start();
        // A null reader skips parsing and leaves the default token in place.
        if (reader != null) {
            try {
                StringBuilder builder = new StringBuilder();
                char[] buffer = new char[100];
                int n = -1;
                // Reads in chunks of 100 characters until read returns 0 or -1; a 250-character
                // body arrives as 100, 100 and 50 characters, then -1 ends the loop.
                do {
                    n = reader.read(buffer, 0, 100);
                    if (n > 0) {
                        builder.append(buffer, 0, n);
                    }
                } while (n > 0);
                // Expects an object whose "token" member holds a "bearer" string; a missing key
                // throws a JSONException, which the catch below logs, and the default token is
                // returned.
                final JSONObject jsonObj = new JSONObject(builder.toString());
                final JSONObject tokenElem = jsonObj.getJSONObject("token");
                token = new JwtToken(tokenElem.getString("bearer"));
            } catch (Exception e) {
                Logger2.error(TAG, "error while obtaining LongLiveToken", e);
            }
        }

        return token;
    }

    /**
     * The domain is appended to the path exactly as given, with no encoding. An empty list comes
     * back when the reply is null or cannot be parsed.
     */
    public static ArrayList<SsoProvider> fetchSsoProviders(String appId, String host, String domain) throws SearchError {

        if (host != null) {
            if (!host.contains("://")) {
                host = "https://" + host;
            }

            if (host.endsWith("/")) {
                host = host.substring(0, host.length() - 1);
            }
        }

        ArrayList<SsoProvider> providers = new ArrayList<SsoProvider>();
        String url = host + "/authService/providers/" + domain;

        HttpClient client = new HttpClient(appId, true, null);
        Reader reader;
        try {
            // The finally block closes the client whether or not getPublic throws, and a
            // SearchError from the request propagates.
            reader = client.getPublic(url);
        } finally {
            client.close();
        }
        if (reader != null) {
            try {
                StringBuilder builder = new StringBuilder();
                char[] buffer = new char[100];
                int n = -1;
                do {
                    n = reader.read(buffer, 0, 100);
                    if (n > 0) {
                        builder.append(buffer, 0, n);
                    }
                } while (n > 0);
                // Expects an object with a "providers" array of objects holding "name" and "url".
                // If a later element lacks a key, the providers added before it stay in the
                // returned list, because the exception is caught after the loop.
                final JSONArray providersArray = new JSONObject(builder.toString()).getJSONArray("providers");
                Logger2.log("providers", "" + providersArray.toString());
                for (int i = 0; i < providersArray.length(); i++) {
                    JSONObject providerElem = providersArray.getJSONObject(i);
                    SsoProvider provider = new SsoProvider();
                    provider.setName(providerElem.getString("name"));
                    provider.setUrl(providerElem.getString("url"));
                    providers.add(provider);
                }
            } catch (Exception e) {
                Logger2.error(TAG, "error while obtaining SsoIdpList", e);
            }
        }

        return providers;
    }

    /**
     * Accepts only digits, hyphens, parentheses, dots, spaces and plus signs, so "+41 (0)44-123"
     * matches and "abc" does not. The star would also match an empty string, which isPhoneNumber
     * rejects before matching.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^[0-9-(). \\+]*$");

    private Context context;
    private HttpClient httpClient;
    private String username, password;
    private boolean usePort;
    private int port;
    private String serverUrl;
    private String appId;
    /**
     * Maps an account id to its first enterprise contact; a stored null records that the lookup
     * found nothing.
     */
    private HashMap<String, ContactInfo> contactCache = new HashMap<String, ContactInfo>();
    private ResponseParser parser;
    private RequestFactory requestFactory;
    private CallbackRelay relay;
    private XsiUrlBuilder urlBuilder;
    private Settings2 settings;
    /**
     * The task most recently handed to scheduleSearch, replaced on each call.
     */
    private SearchTask searchTask;
    /**
     * Shared by all scheduled searches and replaced with a new Timer when scheduling finds it
     * cancelled.
     */
    private Timer timer = new Timer();
    /**
     * Every contact from the first cached search; filled once under the lock and then filtered in
     * memory for later queries.
     */
    private ArrayList<ContactInfo> cachedContacts;
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Keys are the device name, an underscore and the service name, the format used by both
     * getServiceInfo and cacheServiceInfo.
     */
    private HashMap<String, ServiceInfo> serviceCache = new HashMap<String, ServiceInfo>();

    /**
     * Sits between HttpClient and the caller's listener, forwarding each event only when a
     * delegate was given. An authentication failure also sets cancelled. Nothing shown resets that
     * flag, so from then on every checkReady call throws CancelledException for the life of this
     * service.
     */
    private class CallbackRelay implements RequestListener {
        private RequestListener delegate;
        boolean cancelled;

        public CallbackRelay(RequestListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onAccountDisabled() {
            if (delegate != null) {
                delegate.onAccountDisabled();
            }
        }

        @Override
        public void onAuthenticationFailed() {
            cancelled = true;
            if (delegate != null) {
                delegate.onAuthenticationFailed();
            }
        }
    }

    /**
     * The registrar may be null, since the relay checks its delegate. A port of -1 turns usePort
     * off. The appId parameter configures the HttpClient, while getAppId returns the value from
     * config.
     */
    public XsiService(Context context, Config config, RequestListener registrar, String appId) {
        this.context = context;
        String serverUrl;

        settings = new Settings2();

        this.relay = new CallbackRelay(registrar);
        // The client reports to the relay rather than to the registrar directly, so authentication
        // failures reach the cancelled flag.
        this.httpClient = new HttpClient(appId, config.isSecure(), relay);

        this.username = config.getUsername();
        this.password = config.getPassword();
        this.port = config.getPort();
        this.usePort = port != -1;

        serverUrl = config.getServerUrl();
        if (serverUrl != null) {
            if (!serverUrl.contains("://")) {
                serverUrl = "https://" + serverUrl;
            }

            if (serverUrl.endsWith("/")) {
                serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
            }
        }

        // The server URL gets the same normalisation as in the static helpers: a default https
        // scheme and one trailing slash removed.
        this.serverUrl = serverUrl;
        this.appId = config.getAppId();

        parser = new ResponseParser();
        requestFactory = new RequestFactory();

        // Built after the URL is normalised, because the builder receives the final serverUrl
        // along with the username.
        urlBuilder = new XsiUrlBuilder(this.context, this.username, this.serverUrl, this.appId);
    }

    /**
     * GETs the given account's URL and has the parser build the entries, which are tied to that
     * accountInfo.
     */
    private ArrayList<CallLogEntry> loadCallLogs(AccountInfo accountInfo) throws SearchError {
        checkReady();

        String url = urlBuilder.getAccountUrl(accountInfo);

        Reader response = httpClient.get(url, username, password, usePort, settings.getDefaultVersion());

        return parser.parseCallLogs(response, accountInfo);
    }

    private void checkNotCancelled() throws CancelledException {
        if (relay.cancelled) {
            throw new CancelledException();
        }
    }

    /**
     * Cancellation is checked before configuration, so a cancelled service throws
     * CancelledException even when its credentials are incomplete.
     */
    private void checkReady() throws SearchError {
        checkNotCancelled();

        if (!isConfigured()) {
            throw new NotReadyException();
        }
    }

    /**
     * A null reply throws EmptyResponseException; any other reply is passed to parser.checkError,
     * which may throw.
     */
    private void checkResponse(Reader response) throws SearchError {
        if (response == null) {
            throw new EmptyResponseException();
        }
        parser.checkError(response);
    }

    /**
     * Has no checkReady of its own; findCallLogEntry calls it after its own check.
     */
    private CallLogEntry loadCallLogEntry(String callId, AccountInfo accountInfo) throws SearchError {

        String path = urlBuilder.getConferenceUrl(accountInfo);

        // Formats the current time as year-month-day, a literal T, then hours:minutes:seconds in
        // the default time zone without an offset. The same string goes into the request body and
        // to the parser.
        String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        String body = requestFactory.buildCallLogEntryRequest(callId, date);

        Reader response = httpClient.post(path, username, password, usePort, body, settings.getDefaultVersion());

        return parser.parseCallLogEntry(callId, accountInfo, response, date);
    }

    private boolean isConfigured() {
        // All three values must be non-empty; a null or "" in any of them makes checkReady throw
        // NotReadyException.
        return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(serverUrl);
    }

    private boolean hasMobileDevice() throws SearchError {

        // Always requests the desktop-login variant of the mobility data, whatever the caller's
        // login type.
        e_2 subscriberInfo = getMobilityData(true);

        // True only when h() holds and c() equals "Both" or "Mobile", ignoring case.
        return subscriberInfo.h() && ("Both".equalsIgnoreCase(subscriberInfo.c()) || "Mobile".equalsIgnoreCase(subscriberInfo.c()));
    }

    public static boolean isPhoneNumber(String str) {

        // Null or empty input is rejected here, because the pattern alone would accept an empty
        // string.
        if (TextUtils.isEmpty(str)) {
            return false;
        }

        return PHONE_PATTERN.matcher(str).matches();
    }

    public static boolean checkServerReachable(String url) {

        if (TextUtils.isEmpty(url)) {
            return false;
        }

        if (!url.contains("://")) {
            url = "https://" + url;
        }

        return HttpClient.isReachable(url);
    }

    public String getAppId() {
        return appId;
    }

    /**
     * POSTs to the location base URL with the builder flag set to true; updateAnywhereLocation
     * PUTs the same kind of body, built with false, to a per-number path.
     */
    public void updateProfile(c_2 personalInfo) throws SearchError {
        checkReady();

        String path = urlBuilder.getLocationBaseUrl();
        String body = requestFactory.buildProfileRequest(personalInfo, true);

        checkResponse(httpClient.post(path, username, password, usePort, body, settings.getDefaultVersion()));
    }

    public n getServiceStatus() throws SearchError {
        checkReady();

        String path = urlBuilder.getServicesUrl();
        Reader response = httpClient.get(path, username, password, usePort, settings.getDefaultVersion());

        return parser.parseServiceSettings(response);
    }

    public void updateAnywhereLocation(String phoneNumber, c_2 personalInfo) throws SearchError {
        checkReady();

        String path = urlBuilder.getLocationPathUrl(phoneNumber);
        String body = requestFactory.buildProfileRequest(personalInfo, false);
        Reader response = httpClient.put(path, username, password, usePort, body, settings.getDefaultVersion());

        checkResponse(response);
    }

    /**
     * The parameter named settings hides the field, so the version string must be read through
     * this.settings.
     */
    public void updateRecordingSettings(b settings) throws SearchError {
        checkReady();

        String path = urlBuilder.getMessageSummaryUrl();
        String body = requestFactory.buildRecordingSettingsRequest(settings);

        checkResponse(httpClient.put(path, username, password, usePort, body, this.settings.getDefaultVersion()));
    }

    public ArrayList<ContactInfo> getEnterpriseContacts(String prefix) throws SearchError {

        // An empty or null prefix returns null before checkReady, so this case sends no request
        // and skips the cancellation and configuration checks. Any other prefix returns a list,
        // which may be empty.
        if (TextUtils.isEmpty(prefix)) {
            return null;
        }

        checkReady();

        String path;

        StringBuilder builder = urlBuilder.getUserIdSearchPrefix(prefix);
        path = builder.toString();

        Reader response = httpClient.get(path, username, password, usePort, settings.getVersionFor(u.ENTERPRISE));
        ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();

        parser.parseEnterpriseContacts(response, contacts);

        return contacts;
    }

    public void updateMobilityData(e_2 subscriberInfo, boolean isDesktopLogin) throws SearchError {
        checkReady();

        String path = urlBuilder.getMobilityUrl();
        String body = requestFactory.buildPreferencesRequest(subscriberInfo, isDesktopLogin);

        // The version string depends on isDesktopLogin, the same choice getMobilityData makes for
        // reading this resource.
        Reader response = httpClient.put(path, username, password, usePort, body, settings.getMobilityVersion(isDesktopLogin));

        checkResponse(response);
    }

    public c_2 getPersonalInfo(String phoneNumber) throws SearchError {
        checkReady();

        String path = urlBuilder.getLocationPathUrl(phoneNumber);
        Reader response = httpClient.get(path, username, password, usePort, settings.getDefaultVersion());

        return parser.parsePersonalInfo(response);
    }

    public void updateService(int serviceType, i_2 option) throws SearchError {
        checkReady();

        // The same serviceType selects both the URL and the shape of the request body, so the two
        // must agree.
        String path = urlBuilder.getServiceUrl(serviceType);
        String body = requestFactory.buildServiceOptionRequest(serviceType, option);

        Reader response = httpClient.put(path, username, password, usePort, body, settings.getDefaultVersion());

        checkResponse(response);
    }

    public b getAnywhereData() throws SearchError {
        checkReady();

        String path = urlBuilder.getMessageSummaryUrl();
        Reader response = httpClient.get(path, username, password, usePort, settings.getDefaultVersion());

        // A null parse result is returned unchanged, with no follow-up requests.
        b result = parser.parseDetailedSettings(response);
        if (result == null) {
            return result;
        }

        // Sends one more GET per entry through getPersonalInfo, keyed by p.b(), and copies six
        // fields from the reply into the entry. Three entries therefore cost four requests, and
        // any failure aborts the whole call with a SearchError.
        for (c_2 p : result.a()) {

            c_2 profile = getPersonalInfo(p.b());

            p.f(profile.e());
            p.g(profile.c());
            p.h(profile.d());
            p.i(profile.a());
            p.j(profile.b());
            p.k(profile.l());
        }

        return result;
    }

    public void updateMobileIdentity(String accountId, boolean autoAnswer) throws SearchError {
        checkReady();

        String path = urlBuilder.getPathUrl(accountId);
        String body = requestFactory.buildAutoAnswerRequest(autoAnswer);

        Reader response = httpClient.put(path, username, password, usePort, body, settings.getServiceVersion());

        checkResponse(response);
    }

    /**
     * Probes only the features that serviceRoot.g reports, and swallows each probe's SearchError,
     * so this method never throws and may return a partly filled result. Feature 205 is set to
     * false explicitly when it is absent or fails. Features 208 and 207 simply stay unset on
     * failure, and 208 is also left unset when the mobility data comes back null.
     */
    public g_2 getFeatureFlags(m serviceRoot, boolean isDesktop) {

        g_2 features = new g_2();

        if (serviceRoot.g(205)) {
            try {
                features.j(isCallForwardingEnabled());
            } catch (SearchError e) {
                features.j(false);
            }
        } else {
            features.j(false);
        }

        if (serviceRoot.g(208)) {
            try {
                e_2 subscriberInfo = getMobilityData(isDesktop);
                if (subscriberInfo != null) {
                    features.i(subscriberInfo);
                }
            } catch (SearchError e) {
            }
        }

        if (serviceRoot.g(207)) {
            try {
                b messageSummary = getAnywhereData();
                features.h(messageSummary);
            } catch (SearchError e) {
            }
        }

        return features;
    }

    /**
     * Targets the same per-account path as updateMobileIdentity; only the request body differs.
     */
    public void setMobilityIdentity(String accountId, boolean anonymousReject) throws SearchError {
        checkReady();

        String path = urlBuilder.getPathUrl(accountId);
        String body = requestFactory.buildAnonymousRejectRequest(anonymousReject);

        Reader response = httpClient.put(path, username, password, usePort, body, settings.getServiceVersion());

        checkResponse(response);
    }

    public ArrayList<d_2> getAvailableServices() throws SearchError {
        checkReady();

        // Same URL as getMobilityData, but read with the service version and parsed as a list of
        // services.
        String path = urlBuilder.getMobilityUrl();
        Reader response = httpClient.get(path, username, password, usePort, settings.getServiceVersion());

        return parser.parseAvailableServices(response);
    }

    public void resetDirectory() throws SearchError {
        checkReady();

        String path = urlBuilder.getVoiceMessagesRefreshUrl();
        // PUT with no body; the reset version string sets which API version is requested.
        Reader response = httpClient.put(path, username, password, usePort, null, settings.getResetVersion());

        checkResponse(response);
    }

    public f_2 getDeviceList(String accountId) throws SearchError {
        checkReady();

        String path = urlBuilder.getMobilityDeviceUrl(accountId);
        Reader response = httpClient.get(path, username, password, usePort, settings.getDefaultVersion());

        return parser.parseDeviceList(response);
    }

    public void disconnect() {
        Thread thread = new Thread("jlogoutThread") {

            @Override
            public void run() {
                super.run();
            }
        };
        thread.start();
        // prepareLogout runs before the logout request is sent. A SearchError from the logout is
        // logged rather than thrown, and the client is closed after that attempt.
        if (httpClient != null) {
            httpClient.prepareLogout();

            try {
                sendLogoutRequest();
            } catch (SearchError e) {
                Logger2.error(TAG, "error while JLogout", e);
            }

            httpClient.close();
        }
    }

    public e_2 getMobilityData(boolean isDesktopLogin) throws SearchError {
        checkReady();

        String path = urlBuilder.getMobilityUrl();
        Reader response = httpClient.get(path, username, password, usePort, settings.getMobilityVersion(isDesktopLogin));

        // The parser is always given false here, for both desktop and mobile logins.
        return parser.parseSubscriberInfo(response, false);
    }

    /**
     * Synchronized so that concurrent callers cannot both replace searchTask. The earlier task is
     * cancelled in the Timer, which stops it if it has not yet started, and stopped through its
     * own flag, which a running search checks between steps; purge then drops cancelled tasks from
     * the queue. Delay is in milliseconds. The bool argument selects the cached search, and a
     * startIndex of -1 fetches every page.
     */
    public synchronized void scheduleSearch(String query, String accountId, ContactsCallback callback, long delay, List<u> userTypes, boolean bool, int startIndex, boolean getAll) {

        if (searchTask != null) {
            searchTask.cancel();
            searchTask.stop();
            timer.purge();
        }

        // Whether the query looks like a phone number is passed as the task's isEnterprise
        // argument and from there to buildSearchUrl.
        boolean isPhoneNumber = isPhoneNumber(query);

        searchTask = new SearchTask(query, accountId, isPhoneNumber, callback, userTypes, bool, startIndex, getAll);
        try {
            // Timer.schedule throws IllegalStateException once the timer has been cancelled. The
            // task is new, so the retry on a fresh Timer can succeed; the retry itself is not
            // guarded.
            timer.schedule(searchTask, delay);
        } catch (IllegalStateException e) {
            // It can happen that the timer was already cancelled.
            Logger2.error(TAG, "timer had already been cancelled", e);
            timer = new Timer();
            timer.schedule(searchTask, delay);
        }

    }

    public List<String> getAnywherePortalNumbers() throws SearchError {
        checkReady();

        String path = urlBuilder.getAccountBaseUrl();
        Reader response = httpClient.get(path, username, password, usePort, settings.getDefaultVersion());

        return parser.parseGroups(response);
    }

    /**
     * Costs two requests: the account list from getCallLogs, then the entry itself. The first
     * account whose id matches and which is enabled is used; if none qualifies, NotFoundException
     * is thrown.
     */
    public CallLogEntry findCallLogEntry(String callId, String accountId) throws SearchError {
        checkReady();

        AccountInfo account = null;
        for (AccountInfo accountInfo : getCallLogs()) {
            if (accountId.equals(accountInfo.getId()) && accountInfo.isEnabled()) {
                account = accountInfo;
                break;
            }
        }

        if (account == null) {
            throw new NotFoundException();
        }

        return loadCallLogEntry(callId, account);
    }

    public boolean isCallForwardingEnabled() throws SearchError {
        checkReady();

        String path = urlBuilder.getRemoteOfficeUrl();
        Reader response = httpClient.get(path, username, password, usePort, settings.getDefaultVersion());

        // The same 205 code that getFeatureFlags uses to gate this probe tells the parser which
        // feature to read.
        return parser.parseFeatureActive(response, 205);
    }

    /**
     * A null listener is ignored, so the versions already held by settings stay in place.
     */
    public void setSessionListener(h_2 sessionListener) {
        if (sessionListener != null) {
            settings.setServerVersions(sessionListener);
        }
    }

    /**
     * Queries only on a cache miss while isLoading is false, storing the first result or null.
     * Because get returns null both for a missing key and for a stored null, an account recorded
     * as not found is queried again on the next such call. With isLoading true no request is made,
     * and the cached value, possibly null, is returned.
     */
    public ContactInfo getCachedBridgeNumber(String accountId, boolean isLoading) throws SearchError {
        if (contactCache.get(accountId) == null && !isLoading) {
            ArrayList<ContactInfo> result = getEnterpriseContacts(accountId);
            if (result == null || result.isEmpty()) {
                contactCache.put(accountId, null);
                return null;
            }
            contactCache.put(accountId, result.get(0));
            return result.get(0);
        } else {
            return contactCache.get(accountId);
        }
    }

    public j_2 makeCallBack(String phoneNumber) throws SearchError {
        // A plain callback: no name, no guest number, and not set as the default.
        return makeConferenceCallBack(phoneNumber, null, null, false);
    }

    public o getMessageDetails(String messageId) throws SearchError {
        checkReady();

        String path = urlBuilder.getDetachedServiceUrl(messageId);
        Reader response = httpClient.get(path, username, password, usePort, settings.getDefaultVersion());

        return parser.parseMessageDetails(response);
    }

    public j_2 makeConferenceCallBack(String myPhoneNumber, String myName, String guestPhoneNumber, boolean setAsDefault) throws SearchError {
        // The mobile-device probe runs before checkReady and any SearchError from it is logged and
        // read as false. The call therefore makes two requests, and checkReady still rejects a
        // cancelled or unconfigured service afterwards.
        boolean hasMobileDevice = false;
        try {
            hasMobileDevice = hasMobileDevice();
        } catch (SearchError e) {
            Logger2.error(TAG, "error in startNewCallbackServiceRequest", e);
        }

        checkReady();

        String path = urlBuilder.buildConferenceAddressUrl(myPhoneNumber, myName, guestPhoneNumber, hasMobileDevice, setAsDefault);
        Reader response = httpClient.post(path, username, password, usePort, null, settings.getDefaultVersion());

        return parser.parseCallbackResult(response);
    }

    public i_2 getCallServiceOption(int serviceType) throws SearchError {
        checkReady();

        String path = urlBuilder.getServiceUrl(serviceType);
        Reader response = httpClient.get(path, username, password, usePort, settings.getDefaultVersion());

        return parser.parseServiceOption(response, serviceType);
    }

    public void updateNickname(String firstName, String lastName) throws SearchError {
        checkReady();

        String path = urlBuilder.getPasswordPortalUrl();
        String body = requestFactory.buildNicknameRequest(firstName, lastName);

        Reader response = httpClient.put(path, username, password, usePort, body, settings.getDefaultVersion());

        checkResponse(response);
    }

    public boolean hasVoiceMail() throws SearchError {
        checkReady();

        // Service type 206 selects the URL; the parser then reports whether voice messaging is
        // active.
        String path = urlBuilder.getServiceUrl(206);
        Reader response = httpClient.get(path, username, password, usePort, settings.getDefaultVersion());

        return parser.parseVoiceMessagingActive(response);
    }

    public k_2 getAccountDetails() throws SearchError {
        checkReady();

        String path = urlBuilder.getRootUrl();
        Reader response = httpClient.get(path, username, password, usePort, settings.getDefaultVersion());

        return parser.parseAccount(response);
    }

    public String getCallRecordingStatus() throws SearchError {
        checkReady();

        String path = urlBuilder.getCallRecordingUrl();

        Reader response = httpClient.get(path, username, password, usePort, settings.getDefaultVersion());
        return parser.parseCallRecordingStatus(response);
    }

    public m getCallFeatures() throws SearchError {
        checkReady();

        String path = urlBuilder.getServiceRootUrl();
        Reader response = httpClient.get(path, username, password, usePort, settings.getDefaultVersion());

        return parser.parseCallDetails(response);
    }

    public String getCallThroughNumber(String prefix, String email) throws SearchError {
        // Delegates with no names and isOnDemand false.
        return queryDirectory(prefix, email, null, null, false);
    }

    public String queryDirectory(String prefix, String email, String firstName, String lastName, boolean isOnDemand) throws SearchError {
        checkReady();

        String path = urlBuilder.buildCallUrl(prefix, email, firstName, lastName, isOnDemand);
        // The query travels in the URL; the POST has no body.
        Reader response = httpClient.post(path, username, password, usePort, null, settings.getDefaultVersion());

        return parser.parseDirectoryResult(response);
    }

    /**
     * Unlike getEnterpriseContacts, this does not return early on an empty prefix, so every prefix
     * sends a request.
     */
    public ArrayList<ContactInfo> getDirectoryContacts(String prefix) throws SearchError {
        checkReady();

        String path;

        StringBuilder builder = urlBuilder.getImpIdSearchPrefix(prefix);
        path = builder.toString();

        Reader response = httpClient.get(path, username, password, usePort, settings.getVersionFor(u.ENTERPRISE));
        ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();

        parser.parseGroupContacts(response, contacts);

        return contacts;
    }

    /**
     * Tries the user types in order and stops at the first one that yields any contacts. An empty
     * userTypes list, or no results for every type, returns null.
     */
    public ArrayList<ContactInfo> searchDirectory(String account, List<u> userTypes, final boolean bool) throws SearchError {

        checkReady();

        String path;
        StringBuilder builder;

        Reader response;
        ArrayList<ContactInfo> contacts;

        for (u userType : userTypes) {
            builder = urlBuilder.buildUserSearchUrl(account, userType, bool);

            path = builder.toString();
            response = httpClient.get(path, username, password, usePort, settings.getVersionFor(userType));
            contacts = new ArrayList<ContactInfo>();

            parser.parseUserSearch(response, contacts, userType);

            // A single hit is returned as is. Several hits are narrowed to exact matches on user
            // id, number or extension, and that list is returned even when empty, without trying
            // the remaining types.
            if (contacts.size() == 1) {
                return contacts;
            } else if (contacts.size() > 1) {
                ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();
                String[] userName;
                String eName;
                for (ContactInfo contactInfo : contacts) {

                    eName = contactInfo.getExtension();
                    if (!TextUtils.isEmpty(eName)) {
                        // Takes the part after the first hyphen, so extension "100-205" is
                        // compared as "205" and "a-b-c" as "b". An extension without a hyphen is
                        // compared whole.
                        userName = eName.split("-");
                        if (userName != null && userName.length > 1) {
                            eName = userName[1];
                        }
                    }

                    if (account.equals(contactInfo.getUserId()) || account.equals(eName) || account.equals(contactInfo.getNumber())) {
                        result.add(contactInfo);
                    }
                }

                return result;
            }
        }

        return null;
    }

    public String getSubscriberInfo(String accountId, String phoneNumber) throws SearchError {
        checkReady();

        String path = urlBuilder.buildDeviceQueryUrl(accountId, phoneNumber);
        // POST with no body, using the directory version; only the display name is taken from the
        // reply.
        Reader response = httpClient.post(path, username, password, usePort, null, settings.getDirectoryVersion());

        return parser.parseDisplayName(response);
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public CallList getAllCalls() throws SearchError {
        checkReady();

        String path = urlBuilder.getServicesPathUrl();

        Reader response = httpClient.get(path, username, password, usePort, settings.getDefaultVersion());
        return parser.parseCalls(response);
    }

    public CallDetails getCallDetails(String callId) throws SearchError {
        checkReady();

        // Appends "/" and the call id to the collection path of getAllCalls.
        String path = urlBuilder.getServicesPathUrl() + "/" + callId;
        Reader response = httpClient.get(path, username, password, usePort, settings.getDefaultVersion());
        return parser.parseCall(response);
    }

    public q getFacCodes() throws SearchError {
        checkReady();

        String path = urlBuilder.getFacUrl();
        Reader response = httpClient.get(path, username, password, usePort, settings.getDefaultVersion());

        return parser.parseSubscriberPackage(response);
    }

    /**
     * findCallLogEntry depends on this list of accounts and on each account's id and enabled flag.
     */
    public ArrayList<AccountInfo> getCallLogs() throws SearchError {
        checkReady();

        String path = urlBuilder.getMeetMeUrl();
        Reader response = httpClient.get(path, username, password, usePort, settings.getDefaultVersion());

        return parser.parseAccounts(response);
    }

    /**
     * Picks the first entry whose name contains user, ignoring case, so "ann" matches "Joanna". A
     * second GET then fills that same entry object. A null user, or no match, returns null after
     * only the list request.
     */
    public CallLogEntry matchCallLog(AccountInfo account, String user) throws SearchError {
        checkReady();

        String userId;
        CallLogEntry result = null;
        for (CallLogEntry logEntry : loadCallLogs(account)) {
            userId = logEntry.getName();

            if ((userId != null) && (user != null) && (userId.toLowerCase().contains(user.toLowerCase()))) {
                result = logEntry;
                break;
            }
        }

        if (result == null) {
            return null;
        }

        String path = urlBuilder.getSubscriptionUrl(result);

        Reader response = httpClient.get(path, username, password, usePort, settings.getDefaultVersion());

        parser.parseCallLogDetails(response, result);
        return result;
    }

    public d_2 getDirectoryEntry(String accountId) throws SearchError {
        checkReady();

        String path = urlBuilder.getPathUrl(accountId);

        Reader response = httpClient.get(path, username, password, usePort, settings.getServiceVersion());
        List<d_2> entries = parser.parseAvailableServices(response);

        // Only the first parsed entry is kept; a null or empty list gives null.
        return (entries != null && entries.size() > 0) ? entries.get(0) : null;
    }

    public String getPassword() {
        return password;
    }

    public HashMap<String, String> getUserProperties() throws SearchError {
        checkReady();

        String path = urlBuilder.getUserPropertiesUrl();

        Reader response = httpClient.get(path, username, password, usePort, settings.getDefaultVersion());

        HashMap<String, String> result = parser.parseUserProperties(response);
        // Added after parsing, so the "user" key always holds this service's username, even if the
        // reply carried one.
        result.put("user", username);

        return result;
    }

    public t getPreferences() throws SearchError {
        checkReady();

        String path = urlBuilder.getPersonalAssistantUrl();

        Reader response = httpClient.get(path, username, password, usePort, settings.getDefaultVersion());

        return parser.parsePreferences(response);
    }

    public UserProfileData getUserProfile() throws SearchError {
        checkReady();

        String path = urlBuilder.getUserProfileUrl();

        Reader response = httpClient.get(path, username, password, usePort, settings.getProfileVersion());

        return parser.parseUserProfile(response);
    }

    public int getPort() {
        return port;
    }

    /**
     * The entry's last-read time is set only after checkResponse passes, so a failed request
     * leaves the entry unchanged. The stored time is the same string that was sent.
     */
    public void markCallLogRead(CallLogEntry entry) throws SearchError {
        checkReady();

        String path = urlBuilder.getSubscriptionUrl(entry);

        String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        String body = requestFactory.buildMarkReadRequest(date);
        Reader response = httpClient.put(path, username, password, usePort, body, settings.getDefaultVersion());

        checkResponse(response);
        entry.setLastRead(date);
    }

    public v getVoiceMailSettings() throws SearchError {
        checkReady();

        String path = urlBuilder.getVoiceMailSettingsUrl();
        Reader response = httpClient.get(path, username, password, usePort, settings.getVoiceMailVersion());

        return parser.parseVoiceMailSettings(response);
    }

    public String getUsername() {
        return username;
    }

    public h_2 refreshSettings() throws SearchError {
        checkReady();

        String path = urlBuilder.getVersionsUrl();
        Reader response = httpClient.get(path, username, password, usePort, settings.getDefaultVersion());

        // The parsed versions are handed to settings, which also supplies getBroadWorksVersion.
        h_2 result = parser.parseServerVersions(response);
        settings.setServerVersions(result);

        return result;
    }

    public x getMessage(String messageId) throws SearchError {
        checkReady();

        String path = urlBuilder.getVoiceMessageUrl(messageId);

        Reader response = httpClient.get(path, username, password, usePort, settings.getDefaultVersion());
        return parser.parseMessage(response);
    }

    public ArrayList<l> getCallServices() throws SearchError {
        checkReady();

        // A null message id asks the URL builder for the path without a message id.
        String path = urlBuilder.getVoiceMessageUrl(null);
        Reader response = httpClient.get(path, username, password, usePort, settings.getDefaultVersion());

        return parser.parseCallServices(response);
    }

    public boolean isServiceEnabled(String serviceUri) throws SearchError {
        checkReady();

        String path = urlBuilder.getLocationUrl(serviceUri);

        // Returns HttpClient's boolean check result instead of a parsed body.
        return httpClient.check(path, username, password, usePort, settings.getDefaultVersion());
    }

    /**
     * Declares the broader Exception, so callers must handle more than SearchError.
     */
    public String getHubToken() throws Exception {
        checkReady();

        String path = urlBuilder.getDeviceListUrl();

        Reader response = httpClient.post(path, username, password, usePort, null, settings.getDefaultVersion());
        return parser.parseSessionCookie(response);
    }

    public boolean verifySession() throws SearchError {
        checkReady();

        String path = urlBuilder.getRootUrl();

        return httpClient.check(path, username, password, usePort, settings.getDefaultVersion());
    }

    public boolean isFeatureEnabled(int featureType) throws SearchError {
        checkReady();

        String path = urlBuilder.getCallLogTypeUrl(featureType);

        return httpClient.check(path, username, password, usePort, settings.getDefaultVersion());
    }

    public void cancelRequests() {
        // Guarded against a missing client; resumeRequests below does the same.
        if (httpClient != null) {
            httpClient.cancelRequests();
        }
    }

    public boolean isAllowed(l callLog) throws SearchError {
        checkReady();

        String path = urlBuilder.getCallLogUrl(callLog);

        return httpClient.check(path, username, password, usePort, settings.getDefaultVersion());
    }

    public void resumeRequests() {
        if (httpClient != null) {
            httpClient.resumeRequests();
        }
    }

    public boolean isCallForwardingFor(String messageId) throws SearchError {
        checkReady();

        String path = urlBuilder.getVoiceMessageUrl(messageId);

        return httpClient.check(path, username, password, usePort, settings.getDefaultVersion());
    }

    /**
     * The forwarding features for the services the user has.
     */
    public g_2 getFeatureFlags(boolean isDesktop) throws SearchError {
        // A SearchError from getCallFeatures propagates here, whereas the per-feature probes
        // inside the overload swallow theirs.
        return getFeatureFlags(getCallFeatures(), isDesktop);
    }

    /**
     * The user's placed, received and missed calls; limit caps the entries per list.
     */
    public CallLogData getCallLogs(int limit) throws SearchError {
        checkReady();

        // The limit is appended as given, so a limit of 10 adds "?maxResults=10" to the list URL.
        String path = urlBuilder.getCallLogListUrl() + "?maxResults=" + limit;
        Reader response = httpClient.get(path, username, password, usePort, settings.getDefaultVersion());

        return parser.parseCallLogList(response);
    }

    public List<AccessDevice> getAccessDevices() throws SearchError {
        checkReady();

        String path = urlBuilder.getAccessDevicesUrl();
        Reader response = httpClient.get(path, username, password, usePort, settings.getProfileVersion());

        return parser.parseAccessDevices(response);
    }

    /**
     * PUTs the given XML to a server-relative or absolute URL.
     */
    public void updateSettings(String url, String requestXml) throws SearchError {
        checkReady();

        String path = url.contains("://") ? url : serverUrl + url;
        checkResponse(httpClient.put(path, username, password, usePort, requestXml, settings.getServiceVersion()));
    }

    /**
     * The cached settings of one service on one device, or null.
     */
    public ServiceInfo getServiceInfo(ServiceType serviceType, String deviceName) {
        // Looks only in the cache and never sends a request; the key is built the same way
        // cacheServiceInfo builds it.
        return serviceCache.get(deviceName + "_" + serviceType.getName());
    }

    /**
     * The result is not cached here; callers store it with cacheServiceInfo.
     */
    public ServiceInfo requestServiceInfo(String deviceName, String serviceName) throws SearchError {
        o details = getMessageDetails(serviceName);
        return details == null ? null : new ServiceInfo(deviceName, serviceName, details.b());
    }

    public void cacheServiceInfo(ServiceInfo serviceInfo) {
        // Marks the object as cached and replaces any earlier entry for the same device and
        // service.
        serviceInfo.setCached(true);
        serviceCache.put(serviceInfo.getDeviceName() + "_" + serviceInfo.getServiceName(), serviceInfo);
    }

    /**
     * The server versions last fetched or set, or null.
     */
    public h_2 getBroadWorksVersion() {
        return settings.getServerVersions();
    }

    /**
     * One scheduled contact search. It either filters the shared cached list or queries the server
     * per user type, and it reports through the callback unless stop has been called. Its stop
     * flag is read at fixed points, so a search already under way ends at its next check rather
     * than at once.
     */
    public class SearchTask extends TimerTask {

        private ContactsCallback callback;
        private String query;
        private List<u> userTypes;
        private String userId;
        private boolean isEnterprise;
        private boolean useCache;
        private boolean cancelled;
        /**
         * A value of -1 means all pages are fetched; any other value requests just one page from
         * that start.
         */
        private int startIndex = -1;
        private boolean includeAll;

        public SearchTask(String query, String userId, boolean isEnterprise, ContactsCallback callback, List<u> queryUserTypes, boolean bool, int startIndex, boolean includeAll) {
            this.query = query;
            this.userId = userId;
            this.isEnterprise = isEnterprise;
            this.callback = callback;
            this.userTypes = queryUserTypes;
            this.useCache = bool;
            this.startIndex = startIndex;
            this.includeAll = includeAll;
        }

        /**
         * Only text is lowercased, using the default locale, so callers must pass an already
         * lowercased query.
         */
        private boolean containsText(String text, String query) {
            if (TextUtils.isEmpty(text)) {
                return false;
            }
            text = text.toLowerCase();
            return text.contains(query);
        }

        /**
         * Fetches one page of a user search and, when bool is true, keeps fetching the following
         * pages by recursion until the collected count reaches the total the parser reports or a
         * page comes back empty. The
         * cancelled flag is checked only when a page starts, so a request already sent still
         * completes. A null response ends the paging silently and leaves whatever pages were
         * already collected.
         */
        private void fetchPage(String path, u userType, ContactsCallback callback, int startIndex, boolean bool, ArrayList<ContactInfo> foundContacts) throws ServerException,
                InvalidResponseException, SearchError {
            if (cancelled) {
                return;
            }

            Reader response;
            ArrayList<ContactInfo> contacts;
            contacts = new ArrayList<ContactInfo>();
            int resultSize;

            // Uses "&" when the path already has a query string. A start index of 0 or below adds
            // nothing, so "/s?n=a" with start 11 becomes "/s?n=a&start=11".
            char param = (!path.contains("?")) ? '?' : '&';
            String url = (startIndex > 0) ? (path + param + "start=" + Integer.toString(startIndex)) : path;

            response = httpClient.get(url, username, password, usePort, settings.getVersionFor(userType));
            if (response == null) {
                return;
            }

            resultSize = parser.parseUserSearch(response, contacts, userType);

            if (callback != null) {
                callback.onSearchResults(contacts, query, userType, resultSize);
            }

            foundContacts.addAll(contacts);

            // The next start is the collected count plus one. With a total of 25 and pages of 10,
            // the starts go -1, 11, 21, and paging stops at 25 collected.
            if (bool && !contacts.isEmpty() && foundContacts.size() < resultSize) {
                fetchPage(path, userType, callback, foundContacts.size() + 1, bool, foundContacts);
            }
        }

        /**
         * A null term gives null, and the term is trimmed before use. Paging over all pages
         * happens only when startIndex is -1; otherwise one page per user type is fetched. A
         * cancel noticed after a user type discards everything collected and returns null.
         */
        private ArrayList<ContactInfo> searchContacts(String term, ContactsCallback callback, int startIndex, boolean isFull) throws SearchError {

            if (term == null) {
                return null;
            } else {
                term = term.trim();
            }

            checkReady();

            String path;
            StringBuilder builder;
            ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();
            ArrayList<ContactInfo> foundContacts;
            ArrayList<ContactInfo> result = contacts;

            for (u userType : userTypes) {
                builder = urlBuilder.buildSearchUrl(term, userId, isEnterprise, userType, settings.getSearchVersion(), isFull);
                path = builder.toString();
                foundContacts = new ArrayList<ContactInfo>();

                fetchPage(path, userType, callback, startIndex, startIndex == -1, foundContacts);

                contacts.addAll(foundContacts);

                if (cancelled) {
                    return null;
                }
            }
            return result;
        }

        /**
         * The callback must not be null here, though fetchPage tolerates null. A stop noticed
         * after the search suppresses onResults, but a SearchError still reaches onSearchError.
         */
        private void searchAndNotify(final String term, final ContactsCallback callback, final int startIndex) {
            try {
                ArrayList<ContactInfo> contacts;
                contacts = searchContacts(term, callback, startIndex, includeAll);
                if (cancelled) {
                    return;
                }

                callback.onResults(contacts, userTypes, term);
            } catch (final SearchError ex) {
                callback.onSearchError(ex);
            }
        }

        private void searchCachedContacts(final String query, final ContactsCallback callback) {
            // The lock lets only one task fill the cache. Each branch below unlocks exactly once:
            // the finally block on the fill path and the else branch otherwise.
            lock.lock();
            if (cachedContacts == null) {
                try {
                    // Fetches every contact with an empty term and all pages. If the search fails
                    // or is cancelled, cachedContacts stays null. After a SearchError, the
                    // callback therefore gets onSearchError and then, unless stopped, onResults
                    // with null.
                    ArrayList<ContactInfo> contacts = searchContacts("", callback, -1, includeAll);
                    if (contacts != null) {
                        cachedContacts = contacts;
                    }
                } catch (final SearchError ex) {
                    callback.onSearchError(ex);
                } catch (Exception exc) {
                    Logger2.error(TAG, "searchInCachedGlobalContacts Exception", exc);
                    callback.onSearchError(new SearchError("Unexpected Exception"));
                } finally {
                    lock.unlock();
                }
            } else {
                lock.unlock();
            }

            if (cancelled) {
                return;
            }
            ArrayList<ContactInfo> queriedContacts;
            String lowerQuery;
            if (cachedContacts == null) {
                queriedContacts = null;
            } else if (TextUtils.isEmpty(query) || "*".equals(query)) {
                // An empty query or "*" returns a copy of the whole list, so callers changing the
                // returned list do not touch the cache.
                queriedContacts = (ArrayList<ContactInfo>) cachedContacts.clone();
            } else {
                queriedContacts = new ArrayList<ContactInfo>();
                int contactsSize = cachedContacts.size();
                lowerQuery = query.toLowerCase();
                for (int i = 0; i < contactsSize; i++) {
                    ContactInfo contact = cachedContacts.get(i);
                    // Name matches try "First Last", "Last First" and "Last, First", so "doe, j"
                    // finds Jane Doe. The else-if then tries the phonetic names joined without a
                    // space, the user id, extension, number, email and mobile number; each contact
                    // is added at most once.
                    if (containsText(contact.getFirstName() + " " + contact.getLastName(), lowerQuery) || containsText(contact.getLastName() + " " + contact.getFirstName(), lowerQuery)
                            || containsText(contact.getLastName() + ", " + contact.getFirstName(), lowerQuery)) {
                        queriedContacts.add(contact);
                    } else if (containsText(contact.getPhoneticFirstName() + contact.getPhoneticLastName(), lowerQuery) || containsText(contact.getUserId(), lowerQuery) || containsText(contact.getExtension(), lowerQuery)
                            || containsText(contact.getNumber(), lowerQuery) || containsText(contact.getEmail(), lowerQuery) || containsText(contact.getMobileNumber(), lowerQuery)) {
                        queriedContacts.add(contact);
                    }
                }
            }

            if (cancelled) {
                return;
            }

            callback.onResults(queriedContacts, userTypes, query);
        }

        /**
         * Sets only the task's own flag; scheduleSearch also calls the TimerTask cancel so that a
         * task not yet started never runs.
         */
        public void stop() {
            cancelled = true;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }

            if (useCache) {
                searchCachedContacts(query, callback);
            } else { // normal search from server
                searchAndNotify(query, callback, startIndex);
            }
        }
    }

    public void sendLogoutRequest() throws SearchError {
        checkReady();

        String path = urlBuilder.getLogoutUrl();
        // The reply is not checked, so only a failure that HttpClient itself throws reaches the
        // caller.
        httpClient.get(path, username, password, usePort, settings.getDefaultVersion());
    }

    public String fetchDeviceConfigById(String url, String token) throws SearchError {
        // Skips checkReady and uses the given URL and token instead of the account credentials;
        // fetchDeviceConfig below does the same with its own username and password.
        return httpClient.getWithToken(url, token);
    }

    public String fetchDeviceConfig(String url, String deviceUserName, String devicePassword) throws SearchError {
        return httpClient.getWithCredentials(url, deviceUserName, devicePassword);
    }

    public void markRead(String messageId) throws SearchError {
        checkReady();

        String value;

        String path = urlBuilder.getVoiceMessageUrl(messageId);
        // A non-null id marks that one message; null marks every message, for example the
        // collection path followed by "/MarkAllAsRead". The PUT has no body.
        if (messageId != null) {
            value = path + "/MarkAsRead";
        } else {
            value = path + "/MarkAllAsRead";
        }

        checkResponse(httpClient.put(value, username, password, usePort, null, settings.getDefaultVersion()));
    }

    public ArrayList<a> getMobileIdentities() throws SearchError {
        checkReady();

        String path = urlBuilder.getDirectoryBaseUrl();

        // Read with the directory version, the same one getSubscriberInfo uses.
        Reader response = httpClient.get(path, username, password, usePort, settings.getDirectoryVersion());

        return parser.parseCallForwardingRules(response);
    }

    public void markUnread(String messageId) throws SearchError {
        checkReady();

        String value;

        String path = urlBuilder.getVoiceMessageUrl(messageId);
        // Mirrors markRead: a null id switches to the all-messages path, followed by
        // "/MarkAllAsUnread".
        if (messageId != null) {
            value = path + "/MarkAsUnread";
        } else {
            value = path + "/MarkAllAsUnread";
        }

        checkResponse(httpClient.put(value, username, password, usePort, null, settings.getDefaultVersion()));
    }
}
