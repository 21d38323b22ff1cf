/*
 * Signs the user in to the call settings web server and hands the server's answer to a Dismissable
 * listener. loadCallSettings fetches a hub login token. authenticateUser then has buildRequestBody
 * turn it into a JSON body from the user, the device, the theme and the configured services and
 * parameters, and postLoginRequest posts that body and emits the response text. Loaded and error
 * results reach the listener on the main thread. onRedirect is called on the thread that sent the
 * request, and the no-connection error is called on the caller's thread.
 */
package app.actions;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;

import app.logging.Logger2;

import com.belrito.android.umslibrary.model.CallSettingParameter;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.model.ServiceSettings;
import com.swisscom.businesstelephony.android.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.http.HttpManager;
import app.core.common.callbacks.Dismissable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * class used to retrieve call settings from call settings web.
 * 
 */

public class CallSettingsManager {
    private static final String TAG = "CSWManager";

    private Context context;

    private List<ServiceSettings> services;
    private List<CallSettingParameter> parameters;

    private Dismissable listener;
    private String serverUrl;

    /**
     * Only ever incremented, so each instance retries after a 401 at most once.
     */
    private AtomicInteger retryCount = new AtomicInteger();

    public CallSettingsManager(Context context, Dismissable listener, LinkBean.Link link, String serverUrl) {
        super();
        this.context = context;
        this.listener = listener;
        this.serverUrl = serverUrl;

        // With no link and no config details, services and parameters stay null and
        // buildRequestBody leaves those parts out.
        if (link == null) {
            ConfigDetailsBean configDetailsBean = HttpManager.getInstance()
                    .getConfigDetails();
            if (configDetailsBean != null) {
                this.services = configDetailsBean.getServices();
                this.parameters = configDetailsBean.getParameters();
            }
        } else {
            this.services = link.getServices();
            this.parameters = link.getParameters();
        }
    }

    private void postLoginRequest(AtomicReference<String> atomicJsonRequestBody,
            final ObservableEmitter<String> emitter) throws Exception {
        String requestBody = atomicJsonRequestBody.get();
        // Keeps only the cookies from the most recent response, replacing earlier ones, and offers
        // them on each later request made through this client.
        CookieJar cookieJar = new CookieJar() {
            private List cookies;

            @Override
            public void saveFromResponse(HttpUrl yVar, List<Cookie> list) {
                cookies = list;
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl yVar) {
                return (cookies != null ? cookies : new ArrayList());
            }
        };
        // The client starts from the shared HttpManager settings and adds this request's own
        // cookie jar.
        OkHttpClient.Builder httpClientBuilder = IrisUtils.buildHttpClient(HttpManager
                .getInstance().getHttpConfig());
        // to allow cookies
        httpClientBuilder.cookieJar(cookieJar);

        // Redirects are not followed, so a 301, 302 or 307 arrives here as an unsuccessful
        // response and is handled below.
        httpClientBuilder.followRedirects(false);
        OkHttpClient httpClient = httpClientBuilder.build();

        Request.Builder httpRequestBuilder = new Request.Builder();
        httpRequestBuilder.url(serverUrl);
        RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"),
                requestBody);
        httpRequestBuilder.post(body);
        httpRequestBuilder.addHeader("X-BELRITO-PROTOCOL-VERSION",
                context.getString(R.string.x_belrito_protocol_version));
        httpRequestBuilder.addHeader("User-Agent", IrisUtils.getUserAgent());
        Request httpRequest = httpRequestBuilder.build();
        Response response = null;
        try {
            // execute blocks the emitting thread, which is the background looper chosen in
            // loadCallSettings.
            response = httpClient.newCall(httpRequest).execute();
            if (!response.isSuccessful()) {
                String errorMessage = response.message();
                if (response.code() == 401) {
                    // On the first 401 a whole new load starts with a fresh token, and this stream
                    // completes without a value, so the subscriber's success handler does not run
                    // for it. A later 401 reports the server message as an error.
                    if (retryCount.get() == 0) {
                        retryCount.incrementAndGet();
                        loadCallSettings();
                        emitter.onComplete();
                    } else {
                        emitter.onError(new Exception(errorMessage));
                    }
                } else if (response.code() == HttpURLConnection.HTTP_MOVED_PERM ||
                        response.code() == HttpURLConnection.HTTP_MOVED_TEMP ||
                        response.code() == 307) {
                    String newLocation = response.header("Location");
                    Logger2.debug(TAG, "URL Redirect " + response.code() + " new location " + newLocation);
                    // A Location that differs from serverUrl, ignoring case, goes to
                    // listener.onRedirect and the stream completes without a value. A missing or
                    // unchanged Location becomes an error.
                    if (newLocation != null && !newLocation.equalsIgnoreCase(serverUrl)) {
                        listener.onRedirect(newLocation);
                        emitter.onComplete();
                        return; // bail out
                    }

                    emitter.onError(new Exception(errorMessage));
                } else {
                    // Codes 500 to 599, 404 and 405 are reported with the localized
                    // hub-not-reachable text for call settings; any other code keeps the
                    // response's reason phrase.
                    if ((response.code() >= 500 && response.code() <= 599)
                            || response.code() == 404
                                    || response.code() == HttpURLConnection.HTTP_BAD_METHOD) {
                        errorMessage = String.format(IrisUtils.getAppContext()
                                .getString(R.string.hub_not_reachable_error),
                                IrisUtils.getAppContext()
                                        .getString(R.string.call_settings));
                    }
                    emitter.onError(new Exception(errorMessage));
                }
            } else {
                // The emitted value is the raw response body, which onTokenReceived later passes
                // on to the listener.
                emitter.onNext(response.body().string());
                emitter.onComplete();
            }
        } catch (IOException e) {
            Logger2.error(TAG, e.getMessage(), e);
            emitter.onError(e);
        } finally {
            if (response != null) {
                // Closing in finally releases the response on every path, including the early
                // return after a redirect.
                response.close();
            }
        }
    }

    /********************************************
     *
     * Utility Methods
     *
     *******************************************/

    private Observable<String> authenticateUser(AtomicReference<String> atomicJsonRequestBody, String fetchedToken) throws Exception {
        // An empty or null token yields an error stream and no request is sent. Otherwise the body
        // is stored in the AtomicReference, and the post runs only once the returned Observable is
        // subscribed.
        if (!TextUtils.isEmpty(fetchedToken)) {
            Logger2.debug(TAG, "Hub::log authenticateHubUser token received");
            try {
                atomicJsonRequestBody.set(buildRequestBody(fetchedToken));
            } catch (JSONException e) {
                Logger2.error(TAG, "Error while create call settings param", e);
                return Observable.error(new Throwable(
                        "Error while create call settings param" + e.getMessage()));
            }
            return Observable.create(e -> postLoginRequest(atomicJsonRequestBody, e));
        }

        return Observable.error(new Exception("Hub login token is empty"));
    }

    /**
     * Receives the response body emitted by postLoginRequest and passes it, together with
     * serverUrl, to the listener on the main thread.
     */
    private void onTokenReceived(String token) throws Exception {
        listener.onCallSettingsLoaded(token, serverUrl);
    }

    private void onTokenError(Throwable e) throws Exception {
        listener.onCallSettingsError(e);
    }

    /**
     * Builds one flat JSON object. put replaces an existing key, so a configured parameter named
     * like a fixed field, such as userId, overrides it. A JSONException among the fixed fields
     * stops the build and is logged, and the fields added so far are still returned.
     */
    private String buildRequestBody(String fetchedToken) throws JSONException {
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("userId", XsiSessionManager.getInstance()
                    .getCredentials().getUserName());
            requestBody.put("authorization", "BroadWorksSSO " + fetchedToken);
            requestBody.put("appName",
                    context.getString(R.string.internal_app_name));
            requestBody.put("appVersion",
                    context.getString(R.string.internal_app_version));
            String phone = PreferenceUtil.getPhoneNumber("");
            requestBody.put("deviceMobileNo", phone);
            requestBody.put("language", Locale.getDefault().toString());

            String platform = "android_Mob";
            // platform becomes android_Tab when the isTablet resource is true, and stays
            // android_Mob otherwise.
            if (context.getResources().getBoolean(R.bool.isTablet)) {
                platform = "android_Tab";
            }

            requestBody.put("platform", platform);

            // Add service name and visibility
            if (services != null && services.size() > 0) {
                try {
                    // services
                    JSONArray servicesArray = new JSONArray();
                    // A service whose entry fails is logged and left out, and the other services
                    // are kept.
                    for (ServiceSettings serviceSetting : services) {
                        try {
                            String serviceName = serviceSetting.getName();
                            boolean isVisible = serviceSetting.isVisible();
                            JSONObject serviceObj = new JSONObject();
                            serviceObj.put("name", serviceName);
                            serviceObj.put("visible", isVisible);
                            servicesArray.put(serviceObj);
                        } catch (JSONException je) {
                            Logger2.error(TAG, je.getMessage(), je);
                        }
                    }
                    requestBody.put("services", servicesArray);
                } catch (JSONException e) {
                    Logger2.error(TAG, e.getMessage(), e);
                }
            }

            // Adding branding details
            JSONObject branding = new JSONObject();
            // Reads fontFamily from the AppTheme style and must recycle the TypedArray after
            // reading. The value is null when the theme defines none.
            TypedArray arr = context.obtainStyledAttributes(R.style.AppTheme,
                    new int[] { android.R.attr.fontFamily });
            String fontStyle = arr.getString(0);
            arr.recycle();
            branding.put("fontStyle", fontStyle);

            // Adding font sizes
            JSONObject sizes = new JSONObject();
            // getDimension returns pixels, so dividing by scaledDensity gives sp; for example, 32
            // px at a scaledDensity of 2.0 is sent as 16.0.
            sizes.put("RestrictiveButtonStyle", context.getResources()
                    .getDimension(R.dimen.RestrictiveButtonStyle)
                    / context.getResources().getDisplayMetrics().scaledDensity);
            sizes.put(
                    "RestrictiveLabelStyle",
                    context.getResources()
                            .getDimension(R.dimen.RestrictiveLabelStyle)
                            / context.getResources().getDisplayMetrics().scaledDensity);
            sizes.put(
                    "RestrictiveSmallLabelStyle",
                    context.getResources().getDimension(
                            R.dimen.RestrictiveSmallLabelStyle)
                            / context.getResources().getDisplayMetrics().scaledDensity);

            branding.put("fontSize", sizes);

            // Adding all colors
            JSONObject colorsObj = new JSONObject();
            // Each theme color is sent under its resource name, as the hex text that
            // IrisUtils.colorToHex produces.
            colorsObj.put("PrimaryButton",
                    IrisUtils.colorToHex(R.color.PrimaryButton));
            colorsObj.put("ContentBackground",
                    IrisUtils.colorToHex(R.color.ContentBackground));
            colorsObj.put("ControlBackground",
                    IrisUtils.colorToHex(R.color.ControlBackground));
            colorsObj.put("PrimaryBackground",
                    IrisUtils.colorToHex(R.color.PrimaryBackground));
            colorsObj.put("PrimaryText", IrisUtils
                    .colorToHex(R.color.PrimaryText));
            colorsObj.put("PrimaryContentText",
                    IrisUtils.colorToHex(R.color.PrimaryContentText));
            colorsObj.put("SecondaryContentText",
                    IrisUtils.colorToHex(R.color.SecondaryContentText));
            colorsObj.put("TertiaryContentText",
                    IrisUtils.colorToHex(R.color.TertiaryContentText));
            colorsObj.put("DimmedText", IrisUtils
                    .colorToHex(R.color.DimmedText));
            colorsObj.put("Separators", IrisUtils
                    .colorToHex(R.color.Separators));
            colorsObj.put("SymbolicGreen",
                    IrisUtils.colorToHex(R.color.SymbolicGreen));
            colorsObj.put("SymbolicRed", IrisUtils
                    .colorToHex(R.color.SymbolicRed));

            branding.put("color", colorsObj);

            // add branding to request body
            requestBody.put("branding", branding);

            // add other parameters
            if (parameters != null && parameters.size() > 0) {
                for (CallSettingParameter param : parameters) {
                    String key = param.getKey();
                    String value = param.getValue();
                    String valueType = param.getType();
                    // A parameter with a null value or a null type is skipped. The type is matched
                    // ignoring case: integer goes in as a long and decimal as a double. boolean is
                    // true only for the text true in any case, and any other type keeps the raw
                    // string.
                    if (value != null && valueType != null) {
                        switch (valueType.toLowerCase(Locale.ROOT)) {
                            case "integer":
                                requestBody.put(key, Long.parseLong(value));
                                break;
                            case "decimal":
                                requestBody.put(key, Double.parseDouble(value));
                                break;
                            case "boolean":
                                requestBody.put(key,
                                        Boolean.parseBoolean(value));
                                break;
                            default:
                                requestBody.put(key, value);
                                break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Logger2.error(TAG, "Error while create call settings param", e);
        }
        return requestBody.toString();
    }

    public void loadCallSettings() {
        // Without a connection the listener gets the hub-not-reachable error at once, and no token
        // is fetched.
        boolean isConnected = CallCapabilityManager.getInstance()
                .isConnected(IrisUtils.getAppContext());
        if (!isConnected) {
            Logger2.debug(TAG, "no internet connection unable to load call setting");
            String errorMessage = String
                    .format(IrisUtils.getAppContext().getString(
                            R.string.hub_not_reachable_error), IrisUtils
                            .getAppContext()
                            .getString(R.string.call_settings));
            listener.onCallSettingsError(new Exception(errorMessage));
            return;
        }
        Logger2.debug(TAG, "fetch login token");

        AtomicReference<String> atomicJSONRequestBody = new AtomicReference<>();
        // The hub token is fetched on the background looper and flatMapped into the login request,
        // and results are delivered to onTokenReceived or onTokenError on the main thread. The
        // AtomicReference carries the built body from authenticateUser into postLoginRequest.
        XsiSessionManager.getInstance().fetchHubLogin().flatMap(token -> authenticateUser(atomicJSONRequestBody, token)).subscribeOn(AndroidSchedulers.from(IrisUtils.getBackgroundLooper()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(token -> onTokenReceived(token), throwable -> onTokenError(throwable));
    }

}
