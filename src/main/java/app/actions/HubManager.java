/*
 * Connects the app to a hub server. It keeps the hub configuration, obtains and persists a hub
 * token, sends at most one heartbeat per day, caches a single WebView, and builds the theme and
 * metrics data sent to the hub. setConfig stores the config and calls sendHeartbeatIfNeeded. When
 * no token is stored or it has expired, authenticateUser takes a login token from
 * XsiSessionManager, and retrieveHubToken runs HubLoginTask, whose result comes back through
 * HubLoginCallback and HubLoginResponseTask. handleTokenResult then persists the token before the
 * heartbeat is posted. cachedHubToken, hubService and the executor are shared with those package
 * classes, and the token, its expiry and the last heartbeat time live in user preferences.
 */
package app.actions;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import androidx.collection.LruCache;

import app.xsi.Config;
import sdk.client.core.http.interceptor.AuthInterceptor;
import app.ums.network.UserAgentInterceptor;
import app.logging.Logger2;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.google.gson.GsonBuilder;
import com.swisscom.businesstelephony.android.R;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.Emitter;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import app.analytics.Analytics;
import app.http.HttpManager;
import app.http.HubService;

import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import org.belrito.iris.datamodel.HubInfo;
import org.belrito.iris.datamodel.ThemeConfig;
import org.belrito.iris.datamodel.TokenRegistrar;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

public class HubManager {

    static final String TAG = "HubManager";

    /**
     * User preference for the user's hub switch; it reads as true when never stored.
     */
    private static final String HUB_ENABLED = "HUB_ENABLED";

    /**
     * The stored value is an absolute expiry time in epoch milliseconds, written by storeHubToken
     * and read by isTokenExpired and getHubToken.
     */
    private static final String TOKEN_EXPIRY_KEY = "HUB_TOKEN_MAX_AGE";

    /**
     * Epoch-millisecond time of the last heartbeat that got a 2xx reply; 0 when none was recorded.
     */
    private static final String LAST_HUB_HEARTBEAT_REQUEST = "KEY_LAST_HUB_HEARTBEAT_REQUEST";

    /**
     * Package-visible so HubLoginTask can load the persisted token.
     */
    static final String HUB_TOKEN = "HUB_TOKEN";

    /**
     * Rebuilt by every initService call, with the login URL before a token request and with the
     * server URL before a heartbeat.
     */
    protected HubService hubService;

    /**
     * Two-thread pool created by ensureExecutor and used for login tasks, heartbeats and their
     * response handling.
     */
    ExecutorService executor;

    private static HubManager instance;

    /**
     * Keeps the first non-null config given to restoreConfig; later configs do not replace it.
     */
    private ConfigDetailsBean configDetailBean;

    /**
     * Set just before a heartbeat request is queued and cleared when it succeeds or fails, so
     * overlapping calls to postHubHeartbeat send only one request.
     */
    private boolean heartbeatInProgress;

    /**
     * Last token object passed to storeHubToken. It stays in memory even when a max age of -1
     * removed the persisted copy, and getHubToken falls back to it.
     */
    private TokenRegistrar hubToken;

    /**
     * In-memory copy of the persisted token; when null or empty, readers reload it from
     * preferences.
     */
    String cachedHubToken;

    /**
     * Replaced only by a config that is enabled and has a login URL, so a later disabled config
     * keeps the previous detail.
     */
    private ConfigDetailsBean.HubConfigDetail hubConfigDetail;

    // LRU storage for webviews
    private LruCache<String, WebView> webViewCache;




    private HubManager() {}


    /**
     * The next getInstance call builds a new manager with no config, token, service, executor or
     * cached WebView.
     */
    public static void resetInstance(){
        instance = null;
    }

    public static HubManager getInstance(){
        if(instance == null){
            instance = new HubManager();
        }
        return instance;
    }


    /* Service Methods - Start */

    private boolean isHubEnabled(){
        // Requires a stored config bean, a hub detail, the detail's enabled flag, the user's
        // switch and a non-empty server URL. For example, with every check passing except the user
        // having switched the hub off, the result is false.
        boolean isHubEnabled = PreferenceUtil.getUserBoolean(HUB_ENABLED, true);

        if(configDetailBean == null || hubConfigDetail == null || !hubConfigDetail.isEnabled() || !isHubEnabled || TextUtils.isEmpty(hubConfigDetail.getServerUrl())){
            return false;
        }

        return true;
    }

    /**
     * restoreConfig runs first so that sendHeartbeatIfNeeded sees the new hubConfigDetail.
     */
    public void setConfig(ConfigDetailsBean configDetails){
        Logger2.debug(TAG, "Hub::log Loading configDetail and Hub Configuration");

        //store the received config detail
        restoreConfig(configDetails);

        // Same test as restoreConfig. A non-null config must supply a hub detail here, because its
        // result is dereferenced.
        boolean isHubEnabled = configDetails != null && configDetails.getHubConfigDetail().isEnabled() && !TextUtils.isEmpty(configDetails.getHubConfigDetail().getLoginUrl());

        if(isHubEnabled){
            sendHeartbeatIfNeeded();
        }
    }

    /**
     * Returns without calling the callback when no hub detail is stored. Otherwise a login token
     * from XsiSessionManager is exchanged for a hub token, and the callback gets onNext/onComplete
     * after the token is stored, or onError with a user-facing message.
     */
    public void authenticateUser(final DisposableObserver<? super TokenRegistrar> callback){

        if (hubConfigDetail == null) {
            Logger2.debug(TAG, "Not Authenticating User with XSP since hubConfigDetail null");
            return;
        }

        Observable<TokenRegistrar> observable = XsiSessionManager.getInstance().fetchHubLogin().flatMap(new Function<String, Observable<TokenRegistrar>>() {
            @Override
            public Observable<TokenRegistrar> apply(final String hubLoginToken) {

                if(TextUtils.isEmpty(hubLoginToken)){
                    return null;
                }

                Logger2.debug(TAG,"Hub::log authenticateHubUser token received");

                // Nothing is emitted here. The emitter is handed to HubLoginTask and completed
                // later by HubLoginResponseTask or HubLoginCallback.
                Observable<TokenRegistrar> observable = Observable.create(emitter -> retrieveToken(hubLoginToken, emitter));
                return observable;
            }

            private void retrieveToken(String loginToken, ObservableEmitter emitter) throws Exception {
                // The login URL comes from the latest stored hub detail that is enabled with a
                // login URL.
                retrieveHubToken(emitter, hubConfigDetail.getLoginUrl(), loginToken);
            }


        });

        // The upstream work starts on an I/O thread.
        observable = observable.subscribeOn(Schedulers.io());

        // Both the success and the error handlers run on the main thread, which the resource
        // lookups and the caller's observer receive.
        observable = observable.observeOn(AndroidSchedulers.mainThread());

        observable.subscribe((TokenRegistrar tokenRegistrar) -> handleTokenResult(callback, tokenRegistrar), (Throwable throwable) -> {

            throwable.printStackTrace();

            String errorMsg;

            // UnknownHostException comes from a network failure or from any non-2xx token
            // response. Every other error, such as "HubToken is empty", gets the
            // authentication-failed text. Both messages are formatted with the hub name string
            // resource.
            if (throwable instanceof UnknownHostException) {
                errorMsg = String.format(IrisUtils.getAppContext().getString(R.string.hub_not_reachable_error), IrisUtils.getAppContext().getString(R.string.UC_One_Hub));
            } else {
                errorMsg = String.format(IrisUtils.getAppContext().getString(R.string.hub_authentication_failed), IrisUtils.getAppContext().getString(R.string.UC_One_Hub));
            }

            // With a null callback the error is only logged.
            if (callback != null) {
                callback.onError(new Exception(errorMsg));
            }

            Logger2.debug(TAG, "Hub::log Error getting Hub Token : "+errorMsg);
        });

    }

    /**
     * Enables cookie acceptance in the WebView cookie store, sets the cookie for the given host
     * and syncs it. HubLoginResponseTask calls this with the host of the login URL and the raw
     * set-cookie header.
     */
    final void setCookie(final String cookieDomain, final String cookieValue){


        CookieSyncManager cookieSyncManager;

        cookieSyncManager = CookieSyncManager.createInstance(IrisUtils.getAppContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(cookieDomain, cookieValue);
        cookieSyncManager.sync();


    }

    /**
     * Persists the token before notifying the callback, so an onNext handler such as the one in
     * sendHeartbeatIfNeeded already reads the new token through getHubToken.
     */
    private void handleTokenResult(DisposableObserver<? super TokenRegistrar> callback, TokenRegistrar tokenRegistrar) throws Exception {
        storeHubToken(tokenRegistrar);

        if(callback != null){
            callback.onNext(tokenRegistrar);
            callback.onComplete();
        }
    }

    // Send Heartbeat if needed once in a day
    public void sendHeartbeatIfNeeded(){
        // Without a network connection nothing is checked or sent, and the heartbeat stays due for
        // the next call.
        if(!CallCapabilityManager.getInstance().isNetworkAvailable(IrisUtils.getAppContext())){
            Logger2.debug(TAG, "Hub::log Network unavailable");
            return;
        }
        if(hubConfigDetail == null){
            Logger2.debug(TAG, "Hub::log Either hub is not configured or loading hub service");
            return;
        }

        // Restrict Heartbeat to be sent once in a day
        if(isHeartbeatDue() && isHubEnabled()){
            // A fresh token is requested when none is stored or the stored expiry has passed;
            // otherwise the heartbeat goes out directly.
            if(TextUtils.isEmpty(getHubToken(false)) || getInstance().isTokenExpired()) {
                Logger2.debug(TAG, "Hub::log Getting the new hub token if existing token is expired");

                authenticateUser(new DisposableObserver<TokenRegistrar>() {
                    @Override
                    public void onError(Throwable e) {
                        Logger2.debug(TAG, "Hub::log error in getting hub login token");
                        Logger2.error(TAG, e.getMessage(), e);
                    }

                    @Override
                    public void onNext(TokenRegistrar tokenRegistrar) {
                        Logger2.debug(TAG, "Hub::log hub login token successfully received");
                        // The token has already been stored by handleTokenResult, so
                        // postHubHeartbeat sends the new one.
                        postHubHeartbeat();
                    }

                    @Override
                    public void onComplete() {

                    }
                });

            }
            else{
                postHubHeartbeat();
            }
        }
        else{
            Logger2.debug(TAG, "Hub::log can't request postHubHeartbeat");
        }
    }

    /**
     * Due when no heartbeat is recorded, when more than a day has passed, or when the day of month
     * differs. For example, last 23:30 and now 00:10 the next day is only 40 minutes apart but is
     * due; last 08:00 and now 20:00 on the same day is not.
     */
    private boolean isHeartbeatDue(){
        long lastRequest = PreferenceUtil.getUserLong(LAST_HUB_HEARTBEAT_REQUEST, 0);
        Calendar heartbeatRequestedDate = Calendar.getInstance();
        // 86400000 ms = one day
        if( lastRequest == 0 || (heartbeatRequestedDate.getTimeInMillis() - lastRequest) > 86400000L){
            return true;
        }
        Calendar previousRequestedDate = Calendar.getInstance();
        previousRequestedDate.setTimeInMillis(lastRequest);

        if(heartbeatRequestedDate.get(Calendar.DAY_OF_MONTH) != previousRequestedDate.get(Calendar.DAY_OF_MONTH)){
            return true;
        }else{
            Logger2.debug(TAG, "Hub::log Heartbeat already requested today");
            return false;
        }
    }


    /**
     * Skips when a heartbeat is already pending or no token is available. It rebuilds hubService
     * for the server URL and then sends the heartbeat from the executor.
     */
    private void postHubHeartbeat() {
        if(heartbeatInProgress){
            Logger2.debug(TAG, "Hub::log Heartbeat request inProgress");

            return;
        }
        final String hubToken = getHubToken(false);
        if(TextUtils.isEmpty(hubToken)){
            Logger2.debug(TAG, "Hub::log token is empty");

            return;
        }
        Logger2.debug(TAG, "Hub::log request postHubHeartbeat");
        // The hub detail is non-null and its server URL non-empty here, because
        // sendHeartbeatIfNeeded checked both before calling.
        String hubServerUrl = HubManager.getInstance().getHubConfigDetail().getServerUrl();
        initService(XsiSessionManager.getInstance().getCredentials(), hubServerUrl);
        if(hubService == null){
            return;
        }

        ensureExecutor();
        // Set before the work is queued, so a second call arriving meanwhile returns early.
        heartbeatInProgress = true;

        executor.execute(new Runnable() {
            @Override
            public void run() {

                Callback<ResponseBody> hubApiCallback = new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
                        // Retrofit delivers this on the main thread, and the handling is moved
                        // back onto the executor.
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                heartbeatInProgress = false;

                                if (response.code() < 200 || response.code() >= 300) {
                                    Logger2.debug(TAG,"Hub::log postHubHeartbeat response error : "+response.code());

                                } else {
                                    ResponseBody responseBody = response.body();
                                    // Only a 2xx reply records the time; any other status leaves
                                    // the heartbeat due, so the next sendHeartbeatIfNeeded tries
                                    // again.
                                    PreferenceUtil.putUserLong(LAST_HUB_HEARTBEAT_REQUEST, System.currentTimeMillis());
                                    Logger2.debug(TAG,"Hub::log postHubHeartbeat response : "+responseBody);
                                }
                            }
                        });


                    }

                    @Override
                    public void onFailure(final Call<ResponseBody> call, final Throwable t) {
                        // Cleared directly on the callback thread so a later heartbeat is not
                        // blocked.
                        heartbeatInProgress = false;

                        Logger2.error(TAG,"Hub::log postHubHeartbeat request failed ", t);
                    }
                };
                HubInfo hubInfo = new HubInfo();
                hubInfo.setToken(hubToken);
                Call<ResponseBody> responseBodyCall = hubService.postHeartbeat(hubInfo);
                responseBodyCall.enqueue(hubApiCallback);
            }
        });

    }


    /**
     * configDetailBean keeps the first non-null config, while hubConfigDetail follows the latest
     * config that is enabled and has a login URL. A null config changes neither field.
     */
    public void restoreConfig(ConfigDetailsBean configDetails){
        Logger2.debug(TAG, "set config details");

        if(this.configDetailBean == null){
            this.configDetailBean = configDetails;
        }

        boolean isHubEnabled = configDetails != null && configDetails.getHubConfigDetail().isEnabled() && !TextUtils.isEmpty(configDetails.getHubConfigDetail().getLoginUrl());
        if(isHubEnabled) {
            this.hubConfigDetail = configDetails.getHubConfigDetail();
        }
    }

    /**
     * hubToken must be non-null. A max age of -1 deletes the persisted token; any other value
     * persists it. The expiry is kept only for a non-empty token with a max age other than -1.
     */
    public void storeHubToken(TokenRegistrar hubToken) {
        this.hubToken = hubToken;
        String token = hubToken.getToken();

        //Remove the token in memory and shared preferences.
        if (hubToken.getMaxAge() == -1) {
            Logger2.debug(TAG,"Hub::log Removed the stored hubtoken");
            this.cachedHubToken = null;
            PreferenceUtil.removeUserKey(HUB_TOKEN);
        }

        //Update the token in memory and shared preferences.
        else {
            Logger2.debug(TAG,"Hub::log Updating the hubtoken");
            this.cachedHubToken = token;
            PreferenceUtil.putUserString(HUB_TOKEN, token);
        }

        // The expiry time from a hub token is mentioned in "seconds"
        if (!TextUtils.isEmpty(token) && hubToken.getMaxAge() != -1) {

            Logger2.debug(TAG, "Hub::log Updating the token expiry time");

            // Max age is in seconds. For example, a max age of 3600 stores now plus 3,600,000 ms,
            // one hour ahead.
            long expiryDate = System.currentTimeMillis() + (1000 * hubToken.getMaxAge());
            PreferenceUtil.putUserLong(TOKEN_EXPIRY_KEY, expiryDate);
        }
        else{
            Logger2.debug(TAG,"Hub::log Removed the token expiry element");
            // With no stored expiry, isTokenExpired reports false and getHubToken may fall back to
            // the in-memory token object.
            PreferenceUtil.removeUserKey(TOKEN_EXPIRY_KEY);
        }
    }


    // We store the webview in the cache irrespective of hub being enabled
    public void cacheWebView(WebView webview, String hubContentUrl){
        Logger2.debug(TAG,"Hub::log Storing the webview in the cache");

        // Will store only 1 webview
        if(webViewCache == null){
            webViewCache = new LruCache<>(1);
        }

        // Clear the cache if webview is not present
        if(webview == null && !TextUtils.isEmpty(hubContentUrl)){
            webViewCache.remove(hubContentUrl);
        }
        else if(!TextUtils.isEmpty(hubContentUrl)){
            webViewCache.put(hubContentUrl, webview);
        }

    }


    /*  Service Methods - End  */

    protected void ensureExecutor() {
        // Created once and reused; resetInstance only drops the reference through the new
        // instance.
        if (this.executor == null) {
            executor = Executors.newFixedThreadPool(2);
        }
    }



    /**
     * Retrofit requires a base URL that ends in "/". For example, a server path ending in /hub
     * becomes /hub/ before it is passed to baseUrl.
     */
    public void initService(Config config, String hubServerUrl){
        if(!TextUtils.isEmpty(hubServerUrl) && !hubServerUrl.endsWith("/")){
            hubServerUrl = hubServerUrl+"/";
        }

        // Registered as an OkHttp authenticator, so the stored user name and password are offered
        // when the server answers with an authentication challenge.
        AuthInterceptor authInterceptor = new AuthInterceptor(config.getUserName(), config.getPassword());

        OkHttpClient.Builder httpBuilder = IrisUtils.buildHttpClient(HttpManager.getInstance().getHttpConfig());
        httpBuilder.authenticator(authInterceptor)
                .interceptors().add(new UserAgentInterceptor(IrisUtils.getUserAgent()));
        OkHttpClient okHttpClient = httpBuilder.build();

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(hubServerUrl);
        builder.client(okHttpClient);
        builder.addConverterFactory(GsonConverterFactory.create(new GsonBuilder().create()));
        // All Retrofit callbacks are posted to the main looper. That is why HubLoginCallback and
        // the heartbeat callback hand their work back to the executor.
        builder.callbackExecutor(new android.os.Handler(android.os.Looper.getMainLooper())::post);

        Retrofit retrofit = builder.build();
        // Replaces any previous service, so the last initService call decides which server the
        // next request goes to.
        this.hubService = retrofit.create(HubService.class);
    }

    public ConfigDetailsBean.HubConfigDetail getHubConfigDetail(){

        return hubConfigDetail;
    }
    // build hub theme configuration
    final ThemeConfig buildThemeConfig() {

        Context context = IrisUtils.getAppContext();

        ThemeConfig themeConfig = new ThemeConfig();
        ThemeConfig.FontSize fontSize = new ThemeConfig.FontSize();
        // The dimension is in pixels; dividing by scaledDensity gives sp. For example, 48 px at a
        // scaledDensity of 3 is sent as 16.
        fontSize.setButtonSize(context.getResources().getDimension(R.dimen.RestrictiveButtonStyle) / context.getResources().getDisplayMetrics().scaledDensity);
        fontSize.setLabelSize(context.getResources().getDimension(R.dimen.RestrictiveLabelStyle) / context.getResources().getDisplayMetrics().scaledDensity);
        fontSize.setSmallLabelSize(context.getResources().getDimension(R.dimen.RestrictiveSmallLabelStyle) / context.getResources().getDisplayMetrics().scaledDensity);
        themeConfig.setFontSize(fontSize);

        int[] attrs = new int[] { android.R.attr.fontFamily };
        // Reads the font family of the app theme; the typed array is recycled before returning.
        TypedArray ta = context.obtainStyledAttributes(R.style.AppTheme, attrs);

        themeConfig.setFontFamily(ta.getString(0));

        ThemeConfig.TextStyler textStyler = new ThemeConfig.TextStyler();

        textStyler.setPrimaryButton(IrisUtils.getColorHex(R.color.PrimaryButton));
        textStyler.setContentBackground(IrisUtils.getColorHex(R.color.ContentBackground));
        textStyler.setControlBackground(IrisUtils.getColorHex(R.color.ControlBackground));
        textStyler.setPrimaryBackground(IrisUtils.getColorHex(R.color.PrimaryBackground));
        textStyler.setPrimaryText(IrisUtils.getColorHex(R.color.PrimaryText));
        textStyler.setPrimaryContentText(IrisUtils.getColorHex(R.color.PrimaryContentText));
        textStyler.setSecondaryContentText(IrisUtils.getColorHex(R.color.SecondaryContentText));
        textStyler.setTertiaryContentText(IrisUtils.getColorHex(R.color.TertiaryContentText));
        textStyler.setDimmedText(IrisUtils.getColorHex(R.color.DimmedText));
        textStyler.setSeparators(IrisUtils.getColorHex(R.color.Separators));
        textStyler.setSymbolicGreen(IrisUtils.getColorHex(R.color.SymbolicGreen));
        textStyler.setSymbolicRed(IrisUtils.getColorHex(R.color.SymbolicRed));
        themeConfig.setTextStyler(textStyler);

        if(ta != null){
            ta.recycle();
        }
        return themeConfig;
    }

    /**
     * Each parameter starts with "&" so the result can be appended to an existing query.
     * hubConfigDetail must be non-null. Provider, reseller and company ids are sent only when both
     * app reporting and hub metrics are on; otherwise the string ends with "&nohubmetrics=yes".
     * For example: "&app_name=...&mode=2&lang=en_US&nohubmetrics=yes".
     */
    public String buildMetricsQuery(int metricsEvent){

        StringBuilder query = new StringBuilder();


        boolean isReportingEnabled = Analytics.getInstance().isReportingEnabled();
        //enable hub metrics only if app metrics and hub metric is enabled
        boolean isHubMetricsEnabled = isReportingEnabled && hubConfigDetail.isMetricsEnabled();

        query.append("&app_name=").append(IrisUtils.urlEncode(IrisUtils.getAppContext().getString(R.string.app_name)));
        query.append("&mode=").append(metricsEvent);
        query.append("&lang=").append(Locale.getDefault().toString());

        if(isHubMetricsEnabled) {
            String serviceProviderId = hubConfigDetail.getServiceProviderId();
            // A null id is sent as an empty value, so the parameter is always present.
            serviceProviderId = serviceProviderId == null ? "" : IrisUtils.urlEncode(serviceProviderId);
            query.append("&serviceproviderid=").append(serviceProviderId);

            String resellerId = hubConfigDetail.getResellerId();
            resellerId = resellerId == null ? "" : IrisUtils.urlEncode(resellerId);
            query.append("&resellerid=").append(resellerId);

            String companyId = hubConfigDetail.getCompanyId();
            companyId = companyId == null ? "" : IrisUtils.urlEncode(companyId);
            query.append("&companyid=").append(companyId);
        }
        else{
            query.append("&nohubmetrics=yes");
        }
        return query.toString();
    }

    /**
     * Looks for the token in memory, then in preferences, then in the last token object when no
     * expiry is stored and nothing is persisted, for example after a max age of -1. It does not
     * check expiry, returns null when no token is found, and URL-encodes the value only when
     * encode is true.
     */
    public String getHubToken(boolean encode) {
        long tokenExpiryDate = PreferenceUtil.getUserLong(TOKEN_EXPIRY_KEY, 0);

        if(TextUtils.isEmpty(cachedHubToken)) {
            cachedHubToken = PreferenceUtil.getUserString(HUB_TOKEN, null);
        }

        //token not available in cache/shared preferences but available in temporary memory. Get it and restore.
        if(tokenExpiryDate == 0 && cachedHubToken == null && hubToken != null){
            Logger2.debug(TAG, "Hub::log Getting the temporarily stored token.");
            // restores the latest token - Will end up using the latest token even if it is expired.
            cachedHubToken = hubToken.getToken();
        }

        String hubToken = null;

        if(cachedHubToken != null){

            Logger2.debug(TAG,"Hub::log HubToken Before Encoding");
            if (encode) {
                hubToken = IrisUtils.urlEncode(cachedHubToken);
                Logger2.debug(TAG,"Hub::log HubToken After Encoded ");
            } else {
                hubToken = cachedHubToken;
            }

        }

        return hubToken;
    }

    /**
     * Returns the cached WebView for that URL, or null when the cache was never created, the URL
     * is null or the entry is missing.
     */
    public WebView getCachedWebView(String contentUrl){


        // Return webview from cache if present
        if(webViewCache != null && contentUrl != null) {
            Logger2.debug(TAG,"Webview Found in cache");
            return webViewCache.get(contentUrl);
        }
        Logger2.debug(TAG,"Webview NOT Found in cache");

        return null;
    }

    /**
     * Rebuilds hubService for the login URL and queues HubLoginTask on the executor. The result
     * reaches the emitter later, from HubLoginResponseTask or HubLoginCallback.
     */
    private void retrieveHubToken(final Emitter<? super TokenRegistrar> callback, String hubServerUrl, String hubLoginToken){

        Logger2.debug(TAG, "Hub::log Getting Hub Token from hub server : "+hubServerUrl);

        initService(XsiSessionManager.getInstance().getCredentials(), hubServerUrl);
        if(hubService == null){
            return;
        }
        ensureExecutor();
        executor.execute(new HubLoginTask(this, hubServerUrl, callback, hubLoginToken));
    }

    /**
     * Reads only the first stored config; it ignores the user's switch and the URLs.
     */
    public boolean isUcOneHubConfigured(){

        boolean result = (configDetailBean != null && configDetailBean.getHubConfigDetail().isEnabled());

        Logger2.debug(TAG, "isConfigUCOneHubEnabled returning " + result);

        return result;
    }

    /**
     * Additionally requires a settings URL. Any exception while reading the config is logged and
     * gives false.
     */
    public boolean isHubSettingsEnabled(){


        try {

            boolean result = isUcOneHubConfigured() &&  !TextUtils.isEmpty(configDetailBean.getHubConfigDetail().getSettingsUrl());

            Logger2.debug(TAG, "isHubSettingsEnabled returning " + result);

            return result;

        }
        catch (Exception e){
            Logger2.error(TAG, e.getMessage(), e);
        }

        Logger2.debug(TAG, "isHubSettingsEnabled returning false");

        return false;
    }

    /**
     * A missing expiry (0) counts as not expired. For example, an expiry of 1000 ms before now is
     * expired.
     */
    public boolean isTokenExpired(){

        long tokenExpiryDate = PreferenceUtil.getUserLong(TOKEN_EXPIRY_KEY, 0);

        long currentTime = System.currentTimeMillis();

        boolean isExpired = tokenExpiryDate > 0 && tokenExpiryDate < currentTime;

        if(isExpired){
            Logger2.debug(TAG,"isTokenExpired - true");

            return true;
        }
        Logger2.debug(TAG,"isTokenExpired - false");

        return false;
    }

    /**
     * True only when a content URL is configured and the user's hub switch is on (on by default).
     */
    public boolean isHubReady() {
        HubManager hubManager = HubManager.getInstance();
        if (hubManager.getHubConfigDetail() != null && !TextUtils.isEmpty(hubManager.getHubConfigDetail().getContentUrl())) {
            return PreferenceUtil.getUserBoolean(HUB_ENABLED, true);
        } else {
            return false;
        }
    }

    /**
     * The user's own hub switch (settings), on when never stored.
     */
    public boolean isHubUserEnabled() {
        return PreferenceUtil.getUserBoolean(HUB_ENABLED, true);
    }
}
