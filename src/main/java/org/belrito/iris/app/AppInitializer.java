/*
 * Drives app startup and sign-in. It initialises Firebase, the session store and analytics off the
 * main thread. It sends the launching activity to the EULA, tour, self-activation or login screen,
 * or turns VIEW/DIAL/CALL deep links into home-screen intents. The RxJava login chains restore or
 * download the configuration, open the XSI session, then load the user profile, call features and
 * device profile. They then apply the config, fetch the assigned services and navigate home. The
 * fields credentials, password, config and ucaasConfig cache state between these chains, and
 * disposable collects login subscriptions so a cancel or sign-out can stop them. Network steps run
 * on a two-thread pool or IO, and screen updates hop back to the main thread with observeOn.
 */
package org.belrito.iris.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import app.calls.prefs.CallPreferences;
import app.conversation.AppSettings;
import app.calls.CallSettingsSync;
import app.logging.Logger2;
import common.android.lib.util.hash.HashUtils;
import app.xsi.Config;
import app.xsi.error.CancelledException;
import app.xsi.error.LoginDeniedException;
import app.xsi.error.NotReadyException;
import app.xsi.error.SearchError;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.n;
import com.belrito.android.xsilibrary.core.e_2;
import com.belrito.android.xsilibrary.core.b;
import com.belrito.android.xsilibrary.core.i_2;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.m;
import com.belrito.android.xsilibrary.core.h_2;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.swisscom.businesstelephony.android.R;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import app.actions.AutomaticUpgradeManager;
import app.actions.CallCapabilityManager;
import app.actions.CallSettingsStore;
import app.actions.HubManager;
import app.actions.PresenceManager2;
import app.actions.SystemNotificationManager;
import app.actions.XsiSessionManager;
import app.analytics.Analytics;
import app.call.callbacks.CallingModuleManager;
import app.chat.listener.ScfModuleManager;
import sdk.iris.core.errors.ErrorCodeException;
import app.http.HttpManager;
import app.http.UrlResolver;
import app.http.UCaaSManager;
import sdk.iris.core.session.SessionManager;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.EulaActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.IrisTourActivity;
import org.belrito.iris.activity.LoginActivity;
import org.belrito.iris.datamodel.SyncNotification;
import org.belrito.iris.util.DynamicBrandingUtil;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.NavigationUtil;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.RestorePrefs;
import org.belrito.iris.util.SavedContactsSync;
import org.simpleframework.xml.core.Persister;

public class AppInitializer {

    private static final String Tag = "AppInitializer";
    /**
     * The factory is static, so its counter is shared by every instance: threads are named
     * "AppInitializer #1", "AppInitializer #2" and so on across all pools created here.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AppInitializer #" + counter.getAndIncrement());
        }
    };
    /**
     * Each instance owns a fixed pool of two threads. getScheduler, getBackgroundScheduler and the
     * non-UCaaS branch of loginFromForm all wrap this same pool, so their work competes for those
     * two threads.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, threadFactory);
    /**
     * Filled only by loadSavedCredentials and cleared again when saved credentials are missing.
     * buildCredentials copies whatever it holds into the Config it builds.
     */
    private String password;
    /**
     * Cached login credentials. They are set by loadSavedCredentials, replaced by
     * updateSessionCredentials only when already set, and dropped by clearCachedState.
     */
    private Config credentials;
    /**
     * Regular config parsed from the stored raw XML. loadConfigFromStorage parses it only while
     * this is null, so later calls reuse the parsed object until clearCachedState.
     */
    private ConfigDetailsBean config;
    /**
     * UCaaS config parsed from its own stored raw XML. When both configs exist, the regular one is
     * merged into this object and this object becomes the active one.
     */
    private ConfigDetailsBean ucaasConfig;
    private CompositeDisposable disposable;
    private Context context;
    /**
     * Guards refreshConfigIfStale so a second call does not start another download while one is
     * running. It is reset on both success and error.
     */
    private boolean configDownloading;

    public AppInitializer(Context context) {
        this.context = context;
    }

    /**
     * Schedulers.from builds a new Scheduler wrapper on every call, but each wrapper runs on the
     * same two-thread executor.
     */
    public Scheduler getScheduler() {
        return Schedulers.from(executor);
    }

    public Scheduler getBackgroundScheduler() {
        return Schedulers.from(executor);
    }

    /**
     * Scheduler of the background work of callers (the same pool as getBackgroundScheduler).
     */
    public Scheduler background() {
        return getBackgroundScheduler();
    }

    /**
     * Restores the stored config and session (the push path uses it when the calling module has
     * no config yet).
     */
    public Flowable<IrisUtils.Optional<ConfigDetailsBean>> initialize() {
        return loadConfigObservable();
    }

    /**
     * The stored XSI credentials, as the session provider of callers.
     */
    public Observable<Config> fetchConfig() {
        return getSavedCredentials();
    }

    /**
     * The credentials of the session: cached ones, else built from preferences.
     */
    public Config getCredentials() {
        // buildCredentials does not store its result in the field, so until loadSavedCredentials
        // caches credentials each call rebuilds them from preferences.
        return credentials != null ? credentials : buildCredentials();
    }

    /**
     * Re-reads the XSI server settings into the session credentials after they changed.
     */
    public void resetXsi() {
        updateSessionCredentials();
    }

    /**
     * Fire-and-forget: doInit runs on an IO thread, and this subscription has no error consumer,
     * so an exception thrown there is not handled here.
     */
    public void initAsync() {
        Completable.fromAction(this::doInit)
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    /**
     * Firebase is set up first and the session store is started next. The last two calls are made
     * only for their side effects and their return values are ignored.
     */
    private void doInit() {
        initFirebase();
        initDataStore();
        PreferenceUtil.getCache();
        Analytics.getInstance();
    }

    private void initDataStore() {
        SessionManager sessionManager = SessionManager.getInstance(context);
        sessionManager.init(context, false);
        sessionManager.start();
    }

    /**
     * The Firebase options come from string resources, so the project, key, sender and app ids all
     * follow the build's resource set.
     */
    public void initFirebase() {
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setProjectId(context.getString(R.string.project_id))
                .setApiKey(context.getString(R.string.google_api_key))
                .setGcmSenderId(context.getString(R.string.gcm_defaultSenderId))
                .setApplicationId(context.getString(R.string.google_app_id))
                .build();

        FirebaseApp.initializeApp(context, options);
    }


    /**
     * Returns true only when auto-login is on and the BAM check passes, leaving the caller to
     * continue the login. Otherwise the startup screen is started (which finishes the activity),
     * the URL-scheme component is updated and false is returned.
     */
    public <T extends Activity> boolean handleStartIntent(T activity, Intent intent) {
        boolean autoLogin = isAutoLoginEnabled();
        if (autoLogin && checkBamUrlPresent()) {
            return true;
        }
        showStartupScreen(activity);
        updateUrlSchemeComponent();
        return false;
    }

    /**
     * Auto-login needs a non-empty value from PreferenceUtil.getPassword and the autoLogin flag,
     * which defaults to false when unset.
     */
    private boolean isAutoLoginEnabled() {
        String userName = PreferenceUtil.getPassword();
        return !TextUtils.isEmpty(userName) && PreferenceUtil.getBoolean("autoLogin", false);
    }

    /**
     * Returns false only when UCaaS and BAM onboarding are both on and no BAM_URL is stored. In
     * that case SELF_ACTIVATION is also cleared, so showStartupScreen routes to self-activation.
     */
    private boolean checkBamUrlPresent() {
        if (IrisUtils.isUcaasEnabled() && IrisUtils.isBamOnboarding()) {
            String bamUrl = PreferenceUtil.getString("BAM_URL", null);
            if (TextUtils.isEmpty(bamUrl)) {
                Logger2.debug(Tag, "BAM url is empty");
                PreferenceUtil.putBoolean("SELF_ACTIVATION", false);
                return false;
            }
        }
        return true;
    }

    /**
     * Picks the first screen from stored flags. While EULA is still true (its default), the EULA
     * screen is shown, or the tour when disclaimer text exists. Otherwise a pending privacy flag
     * shows the policy screen. Otherwise the tour, self-activation or login follows. Example: EULA
     * false, privacy off, key_welcome_screen false means the login path is taken.
     */
    public <T extends Activity> void showStartupScreen(T activity) {
        Intent intent;
        boolean eulaFlow = PreferenceUtil.getBoolean("EULA", true);
        boolean privacyFlow = false;
        if (activity.getResources().getBoolean(R.bool.showPrivacyPolicy)) {
            privacyFlow = PreferenceUtil.getBoolean("PRIVACY_POLICY", false);
        }
        String off = context.getString(R.string.login_footer_text);
        if (eulaFlow) {
            PreferenceUtil.putBoolean("PRIVACY_POLICY", true);
            if (TextUtils.isEmpty(off)) {
                Logger2.info(Tag, "No Disclaimer text, Launching Eula screen");
                intent = new Intent(activity, EulaActivity.class);
            } else {
                Logger2.info(Tag, "Since disclaimer text is there, directly showing welcome screens");
                PreferenceUtil.putBoolean("EULA", false);
                intent = new Intent(activity, IrisTourActivity.class);
            }
            activity.startActivity(intent);
        } else if (privacyFlow) {
            intent = new Intent(activity, EulaActivity.class);
            intent.putExtra("isLicense", false);
            activity.startActivity(intent);
        } else {
            boolean show = PreferenceUtil.getBoolean("key_welcome_screen", true);
            // The variable holds the disableWelcomeScreen resource. The tour is shown only when
            // the welcome flag is still true and that resource is false.
            boolean enabled = activity.getResources().getBoolean(R.bool.disableWelcomeScreen);
            if (show && !enabled) {
                activity.startActivity(new Intent(activity, IrisTourActivity.class));
            } else {
                Logger2.info(Tag, "Launching Login screen");
                // SELF_ACTIVATION is cleared by checkBamUrlPresent when the BAM URL is missing,
                // which sends BAM users back to self-activation here.
                if (IrisUtils.isUcaasEnabled() && IrisUtils.isBamOnboarding() && !PreferenceUtil.getBoolean("SELF_ACTIVATION", false)) {
                    NavigationUtil.openSelfActivation(activity);
                } else {
                    // continue_login is a one-shot flag written by handleUpgradeResult. It is
                    // cleared right after use, and this branch returns before the fade transition
                    // is applied.
                    if (PreferenceUtil.getUserBoolean("continue_login", false)) {
                        intent = new Intent(activity, LoginActivity.class);
                        intent.setAction("DO_LOGIN");
                        activity.startActivity(intent);
                        PreferenceUtil.putUserBoolean("continue_login", false);
                        activity.finish();
                        return;
                    }
                    NavigationUtil.openLogin(activity);
                }
            }
        }
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        activity.finish();
    }

    /**
     * Turns off the URL-scheme activity by its class name. DONT_KILL_APP keeps the running process
     * alive, and failures are only logged. It is used when switching to mobile-link mode.
     */
    private void disableUrlSchemeComponent(Context context) {
        try {
            PackageManager localPackageManager = context.getApplicationContext().getPackageManager();
            String packageName = context.getPackageName();
            ComponentName ms = new ComponentName(packageName, "com.belrito.android.common.activity.UrlSchemeActivity");
            localPackageManager.setComponentEnabledSetting(ms, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            Logger2.exception(Tag, e.getMessage(), e);
        }
    }

    /**
     * The component is enabled by default and disabled only when the resource is non-empty and not
     * "true", compared case-insensitively by Boolean.parseBoolean. Example: "false" or "no"
     * disables it, while "" or "TRUE" keeps it enabled.
     */
    private void updateUrlSchemeComponent() {
        try {
            PackageManager localPackageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            String value = context.getString(R.string.EnableBundleURLSchemeHandling);
            int urlSchehmeSetting = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            if (!TextUtils.isEmpty(value) && !Boolean.parseBoolean(value)) {
                urlSchehmeSetting = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            }
            ComponentName ms = new ComponentName(packageName, "com.belrito.android.common.activity.UrlSchemeActivity");
            localPackageManager.setComponentEnabledSetting(ms, urlSchehmeSetting, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            Logger2.exception(Tag, e.getMessage(), e);
        }
    }


    /**
     * Runs the post-login chain on the pool and observes on the main thread. Both the result and
     * any error are only logged, and the subscription is not added to disposable.
     */
    public void startPostLogin(BaseActivity activity) {
        startLoginChain(activity)
                .subscribeOn(getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> Logger2.debug(Tag, "PostLoginFlow " + result.toString()), error -> Logger2.debug(Tag, error.getMessage()));
    }

    /**
     * Clears the auto-login flag and the preference cache, then tears down the XSI session:
     * disconnect when a connection exists, otherwise a plain reset.
     */
    public void resetLoginPage() {
        Logger2.info(Tag, "resetLoginPage");
        PreferenceUtil.putBoolean("autoLogin", false);
        PreferenceUtil.getCache().clear();

        // The calling module is released only if it was already initialised, and the chat module
        // is destroyed only in FMC builds.
        if (XsiSessionManager.getInstance().getConnection() != null)
            XsiSessionManager.getInstance().disconnect(true);
        else
            XsiSessionManager.getInstance().reset(true);
        if (CallingModuleManager.isInitialized()) {
            CallingModuleManager.getInstance().release(true);
        }
        if (IrisUtils.isFmcEnabled()) {
            ScfModuleManager.destroy();
        }
    }

    /**
     * Only deployment types starting with "mno" (any case) are checked. If the stored phone number
     * does not match the number in feature 208's value, persona is turned off and the service type
     * is forced to "ott", and the method returns early so those preferences stay. On every other
     * path both keys are removed.
     */
    public void applyPersonaSettings() {
        ConfigDetailsBean configBean = HttpManager.getInstance().getConfigDetails();
        if (configBean != null) {
            String configDeploymentType = configBean.getDeploymentType();
            if (configDeploymentType != null && configDeploymentType.toLowerCase().startsWith("mno")) {
                CallSettingsStore.Feature<?> bwksSetting = CallSettingsStore.getInstance().getFeature(208);
                if (bwksSetting != null && bwksSetting.isSuccessful()) {
                    String localNumber = PreferenceUtil.getPhoneNumber(null);
                    e_2 bwksLocation = (e_2) bwksSetting.getValue();
                    if (bwksLocation != null && !TextUtils.isEmpty(localNumber)) {
                        PhoneNumberUtil.MatchType matchResult = PhoneNumberUtil.getInstance().isNumberMatch(localNumber, bwksLocation.getPhoneNumber());
                        // Any match type other than NO_MATCH and NOT_A_NUMBER (exact, national or
                        // short national match) counts as the same number, so persona stays
                        // enabled.
                        boolean personaEnabled = !PhoneNumberUtil.MatchType.NO_MATCH.equals(matchResult)
                                && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(matchResult);
                        if (!personaEnabled) {
                            CallPreferences pref = CallController.getInstance().getUCConfiguration();
                            PreferenceUtil.putUserBoolean("config_persona_enabled", false);
                            PreferenceUtil.putSecureString("config_deploymenttype", "ott");
                            pref.setServiceType("ott");
                            pref.setPersonaEnabled(false);
                            return;
                        }
                    }
                }
            }
        }
        // Reached when the config, the deployment type, the feature or the numbers do not lead to
        // the early return. Removing the keys drops any earlier "ott" override.
        PreferenceUtil.remove("config_persona_enabled");
        PreferenceUtil.remove("config_deploymenttype");
    }

    /**
     * Keeps the user name from the cached or session credentials, but re-reads password, token
     * type and XSI paths from preferences and pushes the new Config to the session manager.
     * Nothing happens when neither source has credentials.
     */
    public void updateSessionCredentials() {
        Config cachedCreds = this.credentials;
        if (cachedCreds == null) {
            cachedCreds = XsiSessionManager.getInstance().getCredentials();
        }
        if (cachedCreds != null) {
            // The dedicated config keys take precedence, and the older uServerAdd/uAction keys are
            // only fallbacks.
            String xsiRoot = PreferenceUtil.getString("KEY_CONFIG_XSI_ROOT", PreferenceUtil.getString("uServerAdd", null));
            String xsiActionsPath = PreferenceUtil.getString("KEY_CONFIG_XSI_ACTION_PATH", PreferenceUtil.getString("uAction", null));
            int tokenType = PreferenceUtil.getInt("uTokenType", -1);
            String savedPassword = PreferenceUtil.getPassword();
            Config updatedCredentials = new Config(cachedCreds.getUserName(), savedPassword, tokenType, xsiRoot, xsiActionsPath, false);
            XsiSessionManager.getInstance().setCredentials(updatedCredentials);

            // The field is updated only if it was already cached, so this method never starts
            // caching credentials on its own.
            if (this.credentials != null) {
                this.credentials = updatedCredentials;
            }
        }
    }


    /**
     * A new instance replaces disposable only when none exists or the previous one was disposed,
     * so every subscription added since then is reachable through it.
     */
    public void addSubscription(Disposable subscription) {
        if (disposable == null || disposable.isDisposed()) {
            disposable = new CompositeDisposable();
        }
        disposable.add(subscription);
    }

    /**
     * A null config selects ML_MODE. The messaging component counts as present when there is no
     * deployment model, and FULL_MODE also needs the message gateway enabled; any other case is
     * SOFT_PHONE_MODE. The application context must be an IrisApp.
     */
    public void updateAppMode(ConfigDetailsBean config) {
        if (config != null) {
            boolean isMessagingEnabled = true;
            if (config.getDeploymentModel() != null) {
                isMessagingEnabled = config.getDeploymentModel().isComponentPresent("messaging", true);
            }
            if (isMessagingEnabled && config.isMessageGatewayEnabled()) {
                ((IrisApp) context.getApplicationContext()).setAppMode(IrisApp.AppMode.FULL_MODE);
            } else {
                ((IrisApp) context.getApplicationContext()).setAppMode(IrisApp.AppMode.SOFT_PHONE_MODE);
            }
        } else {
            ((IrisApp) context.getApplicationContext()).setAppMode(IrisApp.AppMode.ML_MODE);
        }
    }

    /**
     * Two requests are chained: the value from requestConfig is passed to downloadConfig, and the
     * downloaded text is stored and parsed by parseConfigResponse.
     */
    public Flowable<ConfigDetailsBean> fetchConfigDetails(AccessDevice deviceSettings) {
        return XsiSessionManager.getInstance().requestConfig(deviceSettings)
                .flatMap(response ->
                        XsiSessionManager.getInstance().downloadConfig(deviceSettings, response.get()))
                .flatMap(this::parseConfigResponse);
    }

    /**
     * Deferred: every subscription runs loadConfigFromStorage on the subscribing thread. It emits
     * exactly one Optional and completes, or errors if parsing throws.
     */
    public Flowable<IrisUtils.Optional<ConfigDetailsBean>> loadConfigObservable() {
        return Flowable.create(this::loadConfigFromStorage, BackpressureStrategy.LATEST);
    }

    /**
     * The remote UCaaS config is the base and the local bean is merged into it. If the remote one
     * is absent, the local bean is passed through unchanged.
     */
    public Observable<ConfigDetailsBean> mergeConfigWithRemote(ConfigDetailsBean configDetailsBean) {
        return UCaaSManager.getInstance().fetchConfig()
                .flatMap(remoteConfig -> {
                    ConfigDetailsBean mergedConfig = configDetailsBean;
                    if (remoteConfig != null && mergedConfig != null) {
                        // merge the local config into the remote one
                        remoteConfig.mergeConfigDetailBeans(mergedConfig);
                        mergedConfig = remoteConfig;
                    } else if (remoteConfig != null && mergedConfig == null) {
                        mergedConfig = remoteConfig;
                    }
                    return Observable.just(mergedConfig);
                });
    }

    /**
     * Restores the XSI session first, then rebuilds configs from the stored raw XML and starts the
     * calling module with whichever raw text exists. It picks the active config and, if there is
     * one, hands it to the HTTP and hub managers, starts fast login and sets the app mode before
     * emitting.
     */
    private void loadConfigFromStorage(FlowableEmitter<IrisUtils.Optional<ConfigDetailsBean>> emitter) throws Exception {
        XsiSessionManager.getInstance().restoreSession();
        String rawConfig = PreferenceUtil.getSecureString("RAW_CONFIG_DATA", null);
        // Parsing happens once per cached state: once config is set, later calls skip the XML read
        // even if the stored text has changed.
        if (!TextUtils.isEmpty(rawConfig) && config == null) {
            Persister serializer = new Persister();
            config = serializer.read(ConfigDetailsBean.class, new StringReader(rawConfig), false);
        }
        if (!TextUtils.isEmpty(rawConfig)) {
            CallingModuleManager.getInstance().setConfigDetails(config);
            CallingModuleManager.getInstance().initWithConfig(rawConfig, true);
        }
        // The UCaaS raw config is re-parsed on every call. It starts the calling module only when
        // no regular raw config exists, so the regular config wins when both are stored.
        if (IrisUtils.isUcaasEnabled()) {
            String rawUcaasConfig = PreferenceUtil.getSecureString("RAW_UCAAS_CONFIG_DATA", null);
            if (!TextUtils.isEmpty(rawUcaasConfig)) {

                Persister serializer = new Persister();
                ucaasConfig = serializer.read(ConfigDetailsBean.class, new StringReader(rawUcaasConfig), false);

                // Start the calling module with the UCaaS config when no regular config is stored.
                if (TextUtils.isEmpty(rawConfig)) {
                    CallingModuleManager.getInstance().setConfigDetails(ucaasConfig);
                    CallingModuleManager.getInstance().initWithConfig(rawUcaasConfig, true);
                }
            }
        }
        // Precedence: with both configs present, the regular one is merged into ucaasConfig and
        // that merged object is used; otherwise whichever one exists is used. Example: only UCaaS
        // stored means ucaasConfig is emitted.
        ConfigDetailsBean cachedConfig = null;
        if (config != null && ucaasConfig != null) {
            ucaasConfig.mergeConfigDetailBeans(config);
            cachedConfig = ucaasConfig;
        } else if (config != null) {
            cachedConfig = config;
        } else if (ucaasConfig != null) {
            cachedConfig = ucaasConfig;
        }
        // An empty Optional, rather than an error, tells subscribers that no config was stored.
        if (cachedConfig != null) {
            HttpManager.getInstance().setConfigDetails(cachedConfig);
            HubManager.getInstance().restoreConfig(cachedConfig);
            HttpManager.getInstance().fastLogin();
            updateAppMode(cachedConfig);
            emitter.onNext(IrisUtils.Optional.of(cachedConfig));
        } else {
            emitter.onNext(IrisUtils.Optional.empty());
        }
        emitter.onComplete();
    }

    /**
     * Returns null when no user name is stored. The token type defaults to -1, and the password
     * comes from the field, which is null until loadSavedCredentials has filled it.
     */
    public Config buildCredentials() {
        String userName = PreferenceUtil.getString("uName", null);
        if (!TextUtils.isEmpty(userName)) {
            int tokenType = PreferenceUtil.getInt("uTokenType", -1);
            String xsiRoot = PreferenceUtil.getString("KEY_CONFIG_XSI_ROOT", PreferenceUtil.getString("uServerAdd", null));
            String xsiActionsPath = PreferenceUtil.getString("KEY_CONFIG_XSI_ACTION_PATH", PreferenceUtil.getString("uAction", null));
            // The last Config argument is false here, as in every other place this class builds a
            // Config.
            return new Config(userName, password, tokenType, xsiRoot, xsiActionsPath, false);
        }
        return null;
    }

    /**
     * Stops every tracked login subscription, resets the session and the auto-login flag, then
     * either opens the login screen (UCaaS) or shows an empty login error before finishing the
     * activity.
     */
    public <T extends Activity> void onLoginCancelled(T activity) {
        if (disposable != null) {
            // dispose leaves the composite disposed, so the next addSubscription creates a fresh
            // CompositeDisposable instead of adding to this one.
            disposable.dispose();
            disposable.clear();
        }
        Logger2.info(Tag, "LoginTask onCancelled");
        resetLoginPage();
        PreferenceUtil.putBoolean("autoLogin", false);
        if (IrisUtils.isUcaasEnabled()) {
            NavigationUtil.openLogin(activity);
        } else {
            AppSettings.getInstance().showLoginError("");
        }
        activity.finish();
    }

    public <T extends Activity> boolean handleViewIntent(T ctx, Intent intent) {
        if ("org.chromium.arc.intent.action.VIEW".equalsIgnoreCase(intent.getAction()) || "android.intent.action.VIEW".equalsIgnoreCase(intent.getAction())
                || "android.intent.action.DIAL".equalsIgnoreCase(intent.getAction()) || "android.intent.action.CALL".equalsIgnoreCase(intent.getAction())) {
            Uri deepLinkUri = intent.getData();
            String scheme = null;
            if (deepLinkUri != null) {
                scheme = deepLinkUri.getScheme();
            }
            // A null scheme never matches either comparison, so deepLinkUri is known to be
            // non-null inside this block.
            if (ctx.getString(R.string.CFBundleURLSchemes)
                    .equalsIgnoreCase(scheme) || "tel".equalsIgnoreCase(scheme)) {
                Logger2.debug(Tag, "Before replace " + deepLinkUri.toString());
                String uriStr = deepLinkUri.toString();
                uriStr = uriStr.replaceFirst(scheme + ":[//]?[/]?", scheme + "://");
                Logger2.debug(Tag, "After replace " + uriStr);
                deepLinkUri = Uri.parse(uriStr);

                String action = deepLinkUri.getHost();
                List<String> mRecipients = new ArrayList<>();
                String type = null;
                List<String> thePathSegments = deepLinkUri.getPathSegments();
                int slasHCount = thePathSegments.size();
                if (slasHCount == 0) {
                    String deepLinkKey = deepLinkUri.getAuthority();
                    if (!TextUtils.isEmpty(deepLinkKey)) {
                        mRecipients.add(deepLinkKey);
                        type = "number";
                        launchDeepLinkActivity(ctx, "call", type, mRecipients);
                        return true;
                    }
                }
                // A link with no path segments and an empty authority falls through both branches
                // and returns false.
                if (slasHCount > 0) {
                    type = thePathSegments.get(0);
                    if (ctx.getResources().getBoolean(R.bool.disableBroadcast) && "broadcast".equals(type)) {
                        return false;
                    }
                    if (slasHCount > 1) {
                        mRecipients.add(thePathSegments.get(1));
                    } else {
                        // The raw data string is parsed here, not the normalised URI, so the query
                        // keeps its original form.
                        String deepLink = intent.getDataString();
                        mRecipients = getDeepLinkParameters("to[]", deepLink);
                    }
                    if (mRecipients.size() > 0) {
                        // Only the part before '?' is sent to analytics, so recipient query values
                        // are not logged there.
                        String url = deepLinkUri.toString();
                        int index = url.indexOf('?');
                        if (index != -1) {
                            url = url.substring(0, index);
                        }
                        Analytics.getInstance().logEvent("InterApp", "Handle", url);
                        launchDeepLinkActivity(ctx, action, type, mRecipients);
                        return true;
                    } else {
                        Logger2.debug(Tag, "Deep Link Launch Failed. Action :" + action + ", Type :" + type + ", Recipient :" + mRecipients);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Decodes the whole link before parsing, so encoded separators inside values become real
     * separators. "&amp;" is turned into "&" for links that arrive HTML-escaped. If decoding fails
     * the raw link is parsed instead. Keys match case-insensitively and duplicate keys each add a
     * value.
     */
    private List<String> getDeepLinkParameters(String key, String deepLink) {
        String value;
        try {
            value = URLDecoder.decode(deepLink, "UTF-8");
            value = value.replaceAll("&amp;", "&");
        } catch (Exception e) {
            Logger2.exception(Tag, e.getMessage(), e);
            value = deepLink;
        }
        // UrlQuerySanitizer parses only the text after the first '?'. With no query the list is
        // empty, and the caller then logs a failed launch.
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(value);
        List<UrlQuerySanitizer.ParameterValuePair> mParameters = sanitizer.getParameterList();
        List<String> mValues = new ArrayList<>();
        for (UrlQuerySanitizer.ParameterValuePair pair : mParameters) {
            if (key.equalsIgnoreCase(pair.mParameter)) {
                mValues.add(pair.mValue);
            }
        }
        return mValues;
    }

    /**
     * Only the "message" action gets a thread id. The recipients extra is copied after
     * buildThreadId has sorted the list, so message links carry the recipients in sorted order.
     */
    private <T extends Activity> void launchDeepLinkActivity(T ctx, String action, String type, List<String> recipients) {
        Logger2.info(Tag, "Deep Link Parameters Action=" + action + ", Type=" + type + ", recipients=" + recipients);

        Intent deepLinkIntent = new Intent(ctx, HomeScreenActivity.class);
        if ("message".equalsIgnoreCase(action)) {
            String threadId = buildThreadId(type, recipients);
            if (!TextUtils.isEmpty(threadId)) {
                deepLinkIntent.putExtra("threadId", threadId);
            }
        }
        deepLinkIntent.putExtra("launch-action", action);
        deepLinkIntent.putExtra("launch-type", type);
        deepLinkIntent.putStringArrayListExtra("recipients", new ArrayList<>(recipients));

        // Outside the home screen, the launch is recorded with the session manager before the new
        // activity starts and this one finishes. The home screen itself handles the intent in
        // place.
        if(!(ctx instanceof HomeScreenActivity)){
            XsiSessionManager.getInstance().markHomeLaunched();
            ctx.startActivity(deepLinkIntent);
            ctx.finish();
            return;
        }

        ((HomeScreenActivity) ctx).handleLaunchIntent(deepLinkIntent);
    }

    /**
     * A single chat recipient is used as the thread id directly. Otherwise the type (renamed
     * "groupalias" for chat, "groupalert" for broadcast), the sorted recipients and the own number
     * are joined, lowercased and hashed. Broadcast ids also get "-groupalert" appended.
     */
    private String buildThreadId(String type, List<String> recipients) {
        boolean isGroup = false;
        if ("chat".equalsIgnoreCase(type)) {
            if (recipients.size() == 1) {
                return recipients.get(0);
            }
            type = "groupalias";
        } else if ("broadcast".equalsIgnoreCase(type)) {
            isGroup = true;
            type = "groupalert";
        }
        // The own number is added only for hashing and removed again below, so the caller's list
        // ends up sorted but otherwise unchanged. Example: [bob, alice] plus "+4100" sorts to
        // "+4100", "alice", "bob", giving "groupalias+4100alicebob" before hashing.
        String ownNumber = HttpManager.getInstance().getOwnNumber();
        if (!TextUtils.isEmpty(ownNumber)) {
            recipients.add(ownNumber);
        }
        // Sorting makes the id independent of the order in which recipients appeared in the link.
        Collections.sort(recipients);
        StringBuilder taskBuff = new StringBuilder();
        taskBuff.append(type);
        for (String recipient : recipients) {
            taskBuff.append(recipient);
        }
        String lowerCase = taskBuff.toString().toLowerCase();
        String threadId = HashUtils.hash(lowerCase);
        if (isGroup) {
            threadId = threadId + "-" + type;
        }
        // remove(Object) deletes the first equal entry, which restores the list to its earlier
        // length.
        if (!TextUtils.isEmpty(ownNumber)) {
            recipients.remove(ownNumber);
        }
        return threadId;
    }

    /**
     * Copies notification extras from the preflight intent into a home-screen intent, then starts
     * it or hands it to an existing home screen, as deep links do.
     */
    public <T extends Activity> void launchHomeScreen(T activity, Intent preflightIntent) {
        Logger2.debug(Tag, "User is logged in, Profile Data : " + XsiSessionManager.getInstance().getUserProfile());
        Intent intent = new Intent(context, HomeScreenActivity.class);
        String type = preflightIntent.getStringExtra("launch-type");
        // Within each launch type the checks run in a fixed order. For MucInvite an accept bundle
        // wins over a reject bundle, which wins over the plain invite, and GcJoin follows the same
        // pattern.
        if (!TextUtils.isEmpty(type) && type.equalsIgnoreCase("MucInvite")
                && preflightIntent.hasExtra("mucAcceptInviteNotification")) {
            intent.putExtra("mucAcceptInviteNotification", preflightIntent.getBundleExtra("mucAcceptInviteNotification"));
        } else if (!TextUtils.isEmpty(type) && type.equalsIgnoreCase("MucInvite")
                && preflightIntent.hasExtra("mucRejectInviteNotification")) {
            intent.putExtra("mucRejectInviteNotification", preflightIntent.getBundleExtra("mucRejectInviteNotification"));
        } else if (!TextUtils.isEmpty(type) && type.equalsIgnoreCase("MucInvite")) {
            intent.putExtra("mucinvite", preflightIntent.getBundleExtra("mucinvite"));
        } else if (!TextUtils.isEmpty(type) && type.equalsIgnoreCase("GcJoin")
                && preflightIntent.hasExtra("mucAcceptGcJoinInviteNotification")) {
            intent.putExtra("mucAcceptGcJoinInviteNotification", preflightIntent.getBundleExtra("mucAcceptGcJoinInviteNotification"));
        } else if (!TextUtils.isEmpty(type) && type.equalsIgnoreCase("GcJoin")
                && preflightIntent.hasExtra("mucRejectGcJoinInviteNotification")) {
            intent.putExtra("mucRejectGcJoinInviteNotification", preflightIntent.getBundleExtra("mucRejectGcJoinInviteNotification"));
        } else if (!TextUtils.isEmpty(type) && type.equalsIgnoreCase("GcJoin")) {
            intent.putExtra("mucgcjoin", preflightIntent.getBundleExtra("mucgcjoin"));
        } else if (!TextUtils.isEmpty(type) && (type.equalsIgnoreCase("MUC_JOIN_REQUEST") || type.equalsIgnoreCase("MUC_JOIN_ACCEPTED") || type.equalsIgnoreCase("MUC_JOIN_REJECTED"))) {
            intent.putExtra("mucAccessRequest", preflightIntent.getBundleExtra("mucAccessRequest"));
        } else {
            String msgId = preflightIntent.getStringExtra("msgId");
            if (!TextUtils.isEmpty(msgId)) {
                Logger2.info(Tag, "Launching Homescreen with msgId");
                intent.putExtra("msgId", msgId);
            }
            String threadId = preflightIntent.getStringExtra("threadId");
            if (!TextUtils.isEmpty(threadId)) {
                Logger2.info(Tag, "Launching Homescreen with threadId");
                intent.putExtra("threadId", threadId);
                intent.putExtra("launch-action", "message");
            }
        }
        // launch-type is copied for every branch, even when it is null.
        intent.putExtra("launch-type", preflightIntent.getStringExtra("launch-type"));
        // REORDER_TO_FRONT brings an existing home-screen instance forward instead of stacking a
        // new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Log.d(Tag, "=============== Starting Homescreen activity " + System.currentTimeMillis());

        if (!(activity instanceof HomeScreenActivity)) {
            XsiSessionManager.getInstance().markHomeLaunched();
            activity.startActivity(intent);
            activity.finish();
        } else {
            ((HomeScreenActivity) activity).handleLaunchIntent(intent);
        }
        Logger2.info(Tag, "Launching Homescreen since user is already logged in");
    }

    /**
     * A deep link takes priority, and the home screen is opened only when handleViewIntent returns
     * false.
     */
    public <T extends Activity> void handleIntent(T activity, Intent startIntent) {
        if (!handleViewIntent(activity, startIntent)) {
            launchHomeScreen(activity, startIntent);
        }
    }

    /**
     * Only checked when expiry checking is enabled and a profile is loaded. The value is converted
     * with IrisUtils.toLong, and zero or less means expired. Example: "0" is expired, "5" is not,
     * and an empty value is not.
     */
    public boolean isPasswordExpired() {
        if (IrisUtils.isPasswordExpiryCheckEnabled()) {
            UserProfileData profile = XsiSessionManager.getInstance().getUserProfile();
            if (profile != null) {
                // check whether the login password is expired
                String days = profile.getPasswordExpiresDays();
                if (!TextUtils.isEmpty(days)) {
                    if (IrisUtils.toLong(days) <= 0) {
                        Logger2.warn(Tag, "Login password was expired");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The hidden-number setting wins. Otherwise the active config decides, and without a config
     * the number stays enabled.
     */
    public boolean isPhoneNumberDisabled() {
        boolean disable = IrisUtils.isPhoneNumberHidden();
        if (!disable) {
            ConfigDetailsBean config = HttpManager.getInstance().getConfigDetails();
            if (config != null) {
                disable = !config.isPhoneNumberEnabled();
            }
        }
        return disable;
    }

    /**
     * After this, loadConfigFromStorage re-parses the stored XML and getSavedCredentials reloads
     * credentials from preferences.
     */
    public void clearCachedState() {
        this.credentials = null;
        this.password = null;
        this.config = null;
        this.ucaasConfig = null;
    }

    /**
     * Auto-login resumes with the cached credentials, which getSavedCredentials must have loaded.
     * A manual login runs doConfigInit as version 1 with the login chain.
     */
    public Flowable<Boolean> continueLogin(BaseActivity activity, boolean isAutoLogin) {
        return isAutoLogin ? continueFastLogin(activity, credentials) : doConfigInit(activity, true, 1);
    }

    /**
     * Version 2 without the login chain: loginIfRequested only emits true. The subscription is
     * tracked so a cancel can stop it; success sets login state 7 and errors go to
     * handleLoginFailure.
     */
    public void continueLogin(BaseActivity activity) {
        Logger2.debug(Tag, "Continue login");
        addSubscription(doConfigInit(activity, false, 2)
                .subscribeOn(getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> XsiSessionManager.getInstance().setLoginState(7), error -> handleLoginFailure(activity, error)));
    }

    /**
     * Skipped in calling-only mode, when the feature is not enabled, or while a download is
     * already running. The device-or-profile login re-downloads and re-applies the config.
     */
    public void refreshConfigIfStale(BaseActivity activity) {
        if (IrisUtils.isCallingOnlyMode() || !CallCapabilityManager.getInstance().isEnabled(IrisUtils.getFeatureId()) || configDownloading) {
            return;
        }
        long lastConfigDownloadedTime = PreferenceUtil.getLong("config_downloaded_timestamp", 0L);
        // A stored timestamp of 0 means no config was ever downloaded, so nothing is refreshed.
        // The limit is 86,400,000 ms; for example, a config downloaded 25 hours ago is refreshed.
        boolean timeForReDownloadConfig = lastConfigDownloadedTime != 0 && System.currentTimeMillis() - lastConfigDownloadedTime > 24 * 60 * 60 * 1000;
        if (timeForReDownloadConfig) {
            Logger2.debug(Tag, "Last downloaded config time is more than 24hr, download new one");
            configDownloading = true;
            Flowable.just(true)
                    .flatMap(aBoolean -> loginWithDeviceOrPhone(activity, aBoolean))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(configDownload -> clearConfigDownloading(configDownload),
                            error -> clearConfigDownloadingOnError(error));
        }
    }

    /**
     * Releases any running calling module and sets login state 3. UCaaS builds may provision
     * first, then replace the form's server settings from branding; other builds log in with the
     * form credentials directly.
     */
    public void loginFromForm(BaseActivity activity, LoginActivity.LoginForm form) {
        IrisUtils.prepareLogin();
        if (CallingModuleManager.isInitialized()) {
            CallingModuleManager.getInstance().release(true);
        }
        XsiSessionManager.getInstance().setLoginState(3);
        if (IrisUtils.isUcaasEnabled()) {
            UCaaSManager.getInstance().reset();
            if (((IrisApp) activity.getApplicationContext()).getAppMode() == null) {
                // no app mode has been set yet
                ((IrisApp) activity.getApplicationContext()).setAppMode(IrisApp.AppMode.FULL_MODE);
            }
            // When the form needs provisioning, UCaaS provisioning runs with the stored SP_CODE;
            // otherwise false is passed on without provisioning.
            addSubscription(Flowable.just(form.needsProvisioning())
                    .<Boolean>flatMap(identityNumbers -> {
                        if (identityNumbers) {
                            return UCaaSManager.getInstance().provision(PreferenceUtil.getString("SP_CODE", null))
                                    .toFlowable(BackpressureStrategy.LATEST);
                        }
                        return Flowable.just(false);
                    })
                    .flatMap(credentials -> applyLoginCredentials(form, credentials)
                    )
                    .flatMap(config -> loginWithSession(activity, config)
                    )
                    .subscribeOn(getScheduler())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(config -> XsiSessionManager.getInstance().setLoginState(7),
                            error -> handleErrorState(activity, error)));
        } else {
            // This branch observes on the pool rather than the main thread, so its success and
            // error callbacks run on a pool thread.
            addSubscription(Flowable.just(form.getCredentials())
                    .flatMap(credentials ->
                            loginWithCredentials(activity, credentials))
                    .subscribeOn(Schedulers.from(executor))
                    .observeOn(getScheduler())
                    .subscribe(config -> XsiSessionManager.getInstance().setLoginState(7),
                            error -> handleSessionError(activity, error)));
        }

    }


    /**
     * Cached credentials are returned at once. Otherwise a deferred load reads them when
     * subscribed and errors if they are not fully stored.
     */
    public Observable<Config> getSavedCredentials() {
        Log.d("333333", "====== " + Thread.currentThread().getName());
        if (credentials != null) {
            return Observable.just(credentials);
        }
        return Observable.create(this::loadSavedCredentials);
    }

    /**
     * Credentials are built only when a password, the autoLogin flag and a user name are all
     * present. Otherwise the password field is cleared and the stream errors.
     */
    private void loadSavedCredentials(ObservableEmitter<Config> emitter) throws Exception {
        String userName = PreferenceUtil.getString("uName", null);

        password = PreferenceUtil.getPassword();

        if (!TextUtils.isEmpty(password) && PreferenceUtil.getBoolean("autoLogin", false)
                && !TextUtils.isEmpty(userName)) {
            credentials = buildCredentials();
            emitter.onNext(credentials);
            emitter.onComplete();
        } else {
            // Clearing the field keeps a later buildCredentials from copying a password that did
            // not pass these checks.
            password = null;
            emitter.onError(new Exception("credentials not available"));
        }
    }

    /**
     * Sets login state 4 and stores the credentials before any session request, starts an
     * analytics session, then waits for the session and profile. The config is restored from
     * storage before continueFastLogin runs.
     */
    public Flowable<Boolean> fastLogin(BaseActivity activity, Config creds) {
        IrisUtils.prepareLogin();
        XsiSessionManager.getInstance().setLoginState(4);
        // The restored config starts the calling module, whose requests need the credentials.
        XsiSessionManager.getInstance().setCredentials(creds);
        Analytics.getInstance().startSession();
        // The values passed between these steps only set the order: the capabilities and the
        // restored config are not used by the next step.
        return XsiSessionManager.getInstance().observeSession(true)
                .subscribeOn(Schedulers.io())
                .flatMap(capabilities -> XsiSessionManager.getInstance().observeUserProfile(true))
                .flatMap(this::handleUserData)
                .flatMap(cachedConfig -> continueFastLoginAfter(activity, creds, cachedConfig));

    }

    private Flowable<Boolean> continueFastLoginAfter(BaseActivity activity, Config creds, IrisUtils.Optional<ConfigDetailsBean> cachedConfig) throws Exception {
        return continueFastLogin(activity, creds);
    }

    /**
     * First refreshes the home screen on the main thread when capabilities exist. It then opens a
     * fresh session on IO and continues through profile, call features, stored device settings and
     * device login. A successful session step casts the activity to HomeScreenActivity, so it must
     * be one.
     */
    public Flowable<Boolean> continueFastLogin(BaseActivity activity, Config creds) {
        Logger2.debug(Tag, "continueFastLogin");
        return Flowable.just(true)
                // The home screen's views are refreshed on the main thread, the session below on IO.
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(aBoolean -> {
                    // A missing stored phone number makes the home screen ask for one.
                    if (XsiSessionManager.getInstance().getCapabilities() != null && activity instanceof HomeScreenActivity) {
                        HomeScreenActivity homescreen = (HomeScreenActivity) activity;
                        homescreen.prepareFastLogin();
                        homescreen.refreshTabs();
                        homescreen.refreshDrawer();
                        homescreen.refreshProfileViews();
                        homescreen.refreshCallViews();
                        if (TextUtils.isEmpty(PreferenceUtil.getPhoneNumber(null))) {
                            homescreen.requestPhoneNumber();
                        }
                        CallingModuleManager.getInstance().refreshCallBar();
                    }
                    return Flowable.just(true);
                })
                .observeOn(Schedulers.io())
                .flatMap(aBoolean -> {
                    // A new request manager is built from the given credentials before observing
                    // the session, so the session uses those credentials.
                    XsiSessionManager.getInstance().createRequestManager(creds);
                    return XsiSessionManager.getInstance().observeSession(false);
                })
                .flatMap(xsiInstance -> handleFastLoginResult(creds, activity, xsiInstance))
                .flatMap(profile -> handleProfileResult(profile))
                .flatMap(userServices -> handleHomeScreenResult(activity, userServices))
                .flatMap(settings -> handleDeviceLoginResult(activity, settings));
    }

    /**
     * Sets login state 8 before showing the error, which also resets the session and finishes the
     * activity.
     */
    private void handleErrorState(BaseActivity activity, Throwable error) throws Exception {
        XsiSessionManager.getInstance().setLoginState(8);
        showLoginError(activity, error);
    }

    /**
     * Final login stage shared by several paths. On the main thread it turns auto-login on for the
     * next launch and rebuilds the calling module's XSI managers; on IO it connects messaging and
     * fetches services; on the main thread it finishes and navigates.
     */
    private Flowable<Boolean> startLoginChain(BaseActivity activity) {
        return Flowable.just("loggedInSuccessfully")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(status -> {
                    // The return value of getUserBoolean is not used here.
                    PreferenceUtil.putBoolean("autoLogin", true);
                    PreferenceUtil.getUserBoolean("specific_encryption", true);
                    if (CallingModuleManager.isInitialized()) {
                        CallingModuleManager.getInstance().recreateXsiManagers(true);
                    }
                    return Flowable.just(true);
                })
                .observeOn(Schedulers.io())
                .flatMap(result -> openHomeAfterConfig(activity, result))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(result -> finishLoginAndNavigate(activity, result));
    }

    /**
     * Refreshes the call-settings store and notifies its listeners, refreshes the call bar and
     * logs room settings. Navigation happens only away from the home screen and with a stored
     * password.
     */
    private Flowable<Boolean> finishLoginAndNavigate(BaseActivity activity, Boolean logConfig) throws Exception {
        CallSettingsStore.getInstance().refresh();
        CallSettingsStore.getInstance().notifyListeners();

        CallingModuleManager.getInstance().refreshCallBar();
        logRoomSettings();

        // getPhoneNumberField returns null or a field key. A disabled number always passes null so
        // the home screen asks for nothing.
        boolean loginExponea = !(activity instanceof HomeScreenActivity)
                && !TextUtils.isEmpty(PreferenceUtil.getPassword());
        if (loginExponea) {
            applyPersonaSettings();
            if (isPhoneNumberDisabled()) {
                NavigationUtil.openHome(activity, null);
            } else {
                NavigationUtil.openHome(activity, getPhoneNumberField());
            }
        }
        return Flowable.just(true);
    }

    private void logRoomSettings() {
        ConfigDetailsBean config = HttpManager.getInstance().getConfigDetails();
        if (config != null) {
            Logger2.debug(Tag, "Room Enabled:" + config.isRoomsEnabled());
            Logger2.debug(Tag, "MyRoom Enabled:" + config.isMyRoomEnabled());
            Logger2.debug(Tag, "MyRoom Show Enabled:" + config.isMyRoomShowEnabled());
            Logger2.debug(Tag, "GuestLink Supported:" + config.isGuestClientEnabled());
            Logger2.debug(Tag, "GuestLink URL:" + config.getGuestClientUrl());
            Logger2.debug(Tag, "Search Sources-->[" +
                    "EnterpriseSource:" + config.getEnterpriseSourceEnabled() + "]," +
                    "[EnterpriseCommonSource:" + config.getEnterpriseCommonSourceEnabled() + "]," +
                    "[PersonalSource:" + config.getPersonalSourceEnabled() + "]" +
                    "[GroupCommonSource:" + config.getGroupCommonSourceEnabled() + "]");
        }
    }

    /**
     * The settings store is always cleared but refreshed only when features were returned.
     * Calling-only mode emits a plain Object, so handleDeviceLoginResult skips the device branch.
     */
    private Flowable<Object> handleHomeScreenResult(BaseActivity activity, m capabilities) throws Exception {
        CallSettingsStore.getInstance().clear();
        if (capabilities != null) {
            CallSettingsStore.getInstance().refresh();
        }
        if (activity instanceof HomeScreenActivity) {
            ((HomeScreenActivity) activity).refreshProfileViews();
        }
        // loadDeviceSettings always returns an object, so outside calling-only mode the next step
        // decides by its server URL.
        if (!IrisUtils.isCallingOnlyMode()) {
            return Flowable.<Object>just(loadDeviceSettings());
        } else {
            return Flowable.just(new Object());
        }
    }

    /**
     * A stored device with a server URL leads to device login (version 1 with login chain), and
     * UCaaS leads to profile login. Otherwise the calling module and messaging are torn down as in
     * resetToMlMode, without the mode change, before the login chain runs.
     */
    private Flowable<Boolean> handleDeviceLoginResult(BaseActivity activity, Object result) throws Exception {
        if (result instanceof AccessDevice) {
            AccessDevice settings = (AccessDevice) result;
            if (!TextUtils.isEmpty(settings.getServerUrl())) {
                return loginWithDevice(1, settings, activity, true);
            }
        }
        if (IrisUtils.isUcaasEnabled()) {
            return loginWithProfile(1, activity, true);
        }
        // Services are initialised before the calling module is destroyed, and the restore info is
        // stored with the current capabilities.
        XsiSessionManager.getInstance().initServices();
        CallingModuleManager.destroyInstance();
        HttpManager.getInstance().stopMessaging();
        CallingModuleManager.getInstance().release(false);
        RestorePrefs.storeRestoreInfo(null, XsiSessionManager.getInstance().getCapabilities());
        return startLoginChain(activity);
    }

    /**
     * Only a caller that asked for the login screen continues into startLoginChain; the others
     * finish with true.
     */
    private Flowable<Boolean> loginIfRequested(boolean login, BaseActivity activity, Boolean configUpdated) throws Exception {
        return login ? startLoginChain(activity) : Flowable.just(true);
    }

    /**
     * The home screen is attached to the calling module, messaging is connected and the module is
     * told login finished before services are fetched.
     */
    private Flowable<Boolean> openHomeAfterConfig(BaseActivity activity, Boolean configUpdated) throws Exception {
        if (activity instanceof HomeScreenActivity) {
            CallingModuleManager.getInstance().attachActivity(activity);
        }
        HttpManager.getInstance().connectMessaging();
        CallingModuleManager.getInstance().onLoginCompleted();
        return buildLoginChain();
    }

    // Fetches the assigned services one after the other and caches them in the settings store.
    private Flowable<Boolean> buildLoginChain() {
        // Capabilities are read when the chain is built, so the session must already hold them.
        // Each service is marked with 1L before its fetch and stored with 2L on success. A failed
        // fetch becomes an empty Optional so later services are still fetched. Example: with only
        // service 200 assigned, the first two stages pass empties and only the third fetches.
        m services = XsiSessionManager.getInstance().getCapabilities();
        return Flowable.just(services.hasService(208))
                .<Object>flatMap(assigned -> {
                    if (assigned) {
                        CallSettingsStore.getInstance().updateService(208, null, 1L);
                        return XsiSessionManager.getInstance().fetchServiceNumber();
                    }
                    return Flowable.just(IrisUtils.Optional.empty());
                })
                .onErrorResumeNext((Throwable error) -> Flowable.just(IrisUtils.Optional.empty()))
                .flatMap(result -> {
                    if (result instanceof e_2) {
                        CallSettingsStore.getInstance().updateService(208, result, 2L);
                        // the calling options (call-back, call-through) read the services here
                        com.belrito.android.common.calls.CallSettings.getInstance().setMobilityData((e_2) result);
                    }
                    return Flowable.just(services.hasService(207));
                })
                .<Object>flatMap(assigned -> {
                    if (assigned) {
                        CallSettingsStore.getInstance().updateService(207, null, 1L);
                        return XsiSessionManager.getInstance().fetchServiceProfile();
                    }
                    return Flowable.just(IrisUtils.Optional.empty());
                })
                .onErrorResumeNext((Throwable error) -> Flowable.just(IrisUtils.Optional.empty()))
                .flatMap(result -> {
                    if (result instanceof b) {
                        CallSettingsStore.getInstance().updateService(207, result, 2L);
                        com.belrito.android.common.calls.CallSettings.getInstance().setAnywhereData((b) result);
                    }
                    return Flowable.just(services.hasService(200));
                })
                .<Object>flatMap(assigned -> {
                    if (assigned) {
                        CallSettingsStore.getInstance().updateService(200, null, 1L);
                        return XsiSessionManager.getInstance().fetchServiceSettings();
                    }
                    return Flowable.just(IrisUtils.Optional.empty());
                })
                .onErrorResumeNext((Throwable error) -> Flowable.just(IrisUtils.Optional.empty()))
                .flatMap(result -> {
                    if (result instanceof i_2) {
                        CallSettingsStore.getInstance().updateService(200, result, 2L);
                    }
                    return Flowable.just(true);
                });
    }

    /**
     * Builds a request manager from the given credentials, then runs the shared session flow.
     */
    private Flowable<Boolean> loginWithCredentials(BaseActivity activity, Config creds) throws Exception {
        XsiSessionManager.getInstance().createRequestManager(creds);
        return loginWithSessionFlow(creds, activity);
    }

    private Flowable<Boolean> loginWithSession(BaseActivity activity, Config data) throws Exception {
        XsiSessionManager.getInstance().createRequestManager(data);
        return loginWithSessionFlow(data, activity);
    }

    /**
     * Stores the credentials, waits for the session, loads profile and call features, refreshes
     * the settings store, then loads the device profile. The device profile decides the login
     * path.
     */
    public Flowable<Boolean> loginWithSessionFlow(Config creds, BaseActivity activity) {
        XsiSessionManager.getInstance().setCredentials(creds);
        return XsiSessionManager.getInstance().observeSession(false)
                .observeOn(Schedulers.io())
                .flatMap(xsiInstance -> checkSessionResult(xsiInstance))
                .flatMap(userProfileData -> handleUserProfile(userProfileData))
                .flatMap(capabilities -> {
                    CallSettingsStore.getInstance().clear();
                    if (capabilities != null) {
                        CallSettingsStore.getInstance().refresh();
                    }
                    return XsiSessionManager.getInstance().observeDeviceProfile();
                })
                .flatMap(settings -> handleDeviceProfile(activity, settings));
    }

    /**
     * Decision order: mobile link with a device profile saves it and does device login version 2;
     * else UCaaS profile login version 2; else the allowed fallback enters ML mode or shows
     * password expiry; else mobile link without a device gives code -4; anything else is a license
     * error.
     */
    private Flowable<Boolean> handleDeviceProfile(BaseActivity activity, IrisUtils.Optional<AccessDevice> settingsOpt) throws Exception {
        boolean isML = XsiSessionManager.getInstance().isMobileLinkEnabled();
        AccessDevice settings = settingsOpt.get();
        if (isML && settings != null) {
            saveDeviceSettings(settings);
            return loginWithDevice(2, settings, activity, false);
        } else if (IrisUtils.isUcaasEnabled()) {
            return loginWithProfile(2, activity, false);
        } else if (XsiSessionManager.getInstance().isMobileLinkFallbackAllowed()) {
            // The log text depends on whether mobile link is enabled; both cases take the same
            // fallback.
            String message = isML ? "Device profile not available, ML enabled" : "Communicator mobile license not assigned";
            Logger2.debug(Tag, message);
            if (!isPasswordExpired()) {
                XsiSessionManager.getInstance().initServices();
                resetToMlMode();
                return startLoginChain(activity);
            } else {
                return handlePasswordExpired(activity);
            }
        } else if (isML) {
            return Flowable.error(new ErrorCodeException(-4, null));
        }
        // The message equals license_not_available, which showLoginError keeps instead of
        // replacing it with the generic login failure.
        return Flowable.error(new Throwable(context.getString(R.string.license_not_available)));
    }

    private void resetToMlMode() {
        ((IrisApp) context).setAppMode(IrisApp.AppMode.ML_MODE);
        // The app mode is set by casting context itself, so the constructor must receive the
        // IrisApp instance. The config is cleared, the landing page is resolved without a config,
        // the calling module and messaging are torn down and the URL scheme is disabled.
        XsiSessionManager.getInstance().setConfigDetails(null);
        resolveLandingPage(null);
        CallingModuleManager.destroyInstance();
        HttpManager.getInstance().stopMessaging();
        CallingModuleManager.getInstance().release(false);
        RestorePrefs.storeRestoreInfo(null, XsiSessionManager.getInstance().getCapabilities());
        disableUrlSchemeComponent(context);
    }

    /**
     * Navigates on the main thread and emits true, so the chain completes normally instead of
     * failing.
     */
    private Flowable<Boolean> handlePasswordExpired(BaseActivity activity) {
        return Flowable.just("onPasswordExpired")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(status -> {
                    NavigationUtil.openPasswordExpired(activity);
                    return Flowable.just(true);
                });
    }

    /**
     * A missing profile becomes an error carrying the login_failed text, which showLoginError maps
     * to code -3.
     */
    private Flowable<m> handleUserProfile(IrisUtils.Optional<UserProfileData> profileOpt) throws Exception {
        UserProfileData profile = profileOpt.get();
        if (profile != null) {
            XsiSessionManager.getInstance().setUserProfile(profile);
            return XsiSessionManager.getInstance().observeCallFeatures();
        }
        return Flowable.error(new Throwable(context.getString(R.string.login_failed)));
    }

    /**
     * When the stored user name differs (ignoring case) from the last logged-in one, the VoIP-mode
     * flag is removed from the default shared preferences. The stored name defaults to the current
     * one, so a first login removes nothing.
     */
    private void clearStaleLoginPrefs() {
        String userName = PreferenceUtil.getString("uName", null);
        String lastLoggedIn = PreferenceUtil.getString("lastLoggedInUserName", userName);
        if (!lastLoggedIn.equalsIgnoreCase(userName)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove("key_voip_mode_active").apply();
        }
        PreferenceUtil.putString("lastLoggedInUserName", userName);
    }

    /**
     * Applies the matched config, checks for an app upgrade, and runs doConfigInit with the same
     * login version only when the upgrade check allows it.
     */
    private Flowable<Boolean> processProfileMatch(ConfigDetailsBean matchedConfig, int loginVersion, BaseActivity activity, boolean showLoginScreen) {
        Logger2.debug(Tag, "Process profile match");
        return Flowable.just(matchedConfig)
                .flatMap(foundConfig -> applyConfigAndUpgrade(activity, showLoginScreen, foundConfig))
                .flatMap(upgradeResult -> upgradeIfNeeded(activity, showLoginScreen, loginVersion, upgradeResult));
    }

    /**
     * The config goes to the calling module and HTTP manager before the upgrade check.
     * showLoginScreen is passed as the active-call check and the upgrade is not marked optional.
     */
    private Flowable<Boolean> applyConfigAndUpgrade(BaseActivity activity, boolean isFlagEnabled, ConfigDetailsBean foundConfig) throws Exception {
        CallingModuleManager.getInstance().setConfigDetails(foundConfig);
        HttpManager.getInstance().setConfigDetails(foundConfig);
        return checkAppUpgrade(activity, isFlagEnabled, false);
    }

    /**
     * A false upgrade result ends the chain with false and config initialisation is skipped.
     */
    private Flowable<Boolean> upgradeIfNeeded(BaseActivity activity, boolean isFlagEnabled, int code, Boolean upgradeMatch) throws Exception {
        return upgradeMatch ? doConfigInit(activity, isFlagEnabled, code) : Flowable.just(false);
    }

    public Flowable<Boolean> checkAppUpgrade(BaseActivity activity, boolean checkActiveCall, boolean isOptional) {
        Logger2.debug(Tag, "App upgrade check");
        return Flowable.just(AutomaticUpgradeManager.getInstance().getUpgradeAction())
                .flatMap(action -> handleUpgradeResult(checkActiveCall, activity, isOptional, action));
    }

    /**
     * During an active call (checked only when checkFlag is set) the action is saved as pending
     * and the login continues. Otherwise action 1001 cancels all tracked subscriptions and signs
     * out, 1002 shows the optional-update prompt, and both return false. Any other value
     * continues.
     */
    private Flowable<Boolean> handleUpgradeResult(boolean checkFlag, BaseActivity activity, boolean isOptional, Integer action) throws Exception {
        boolean inCall = checkFlag && CallingModuleManager.getInstance().isCallActive();
        if (inCall) {
            AutomaticUpgradeManager.getInstance().setPendingAction(action);
        }
        // The action is read once, when checkAppUpgrade builds its chain, so a later change of
        // upgrade state does not affect this step.
        if (!inCall && action.intValue() == 1001) {
            if (disposable != null) {
                disposable.dispose();
                disposable.clear();
            }
            AutomaticUpgradeManager.getInstance().signOutForMandatoryUpdate(activity);
            return Flowable.just(false);
        } else if (!inCall && action.intValue() == 1002) {
            // Stores !checkFlag. Example: when the upgrade check skipped the call check,
            // continue_login becomes true and showStartupScreen later resumes login directly.
            PreferenceUtil.putUserBoolean("continue_login", !checkFlag);
            AutomaticUpgradeManager.getInstance().showOptionalUpdateLater(activity, isOptional);
            return Flowable.just(false);
        }
        return Flowable.just(true);
    }

    /**
     * The boolean flag is ignored. Branding is prepared and loaded only when none is loaded yet;
     * failures are logged and the stream still emits true.
     */
    public void initIfNeeded() {
        Flowable.just(IrisUtils.isUcaasEnabled())
                .flatMap(this::initLibraryIfNeeded)
                .subscribeOn(getScheduler())
                .subscribe();
    }

    /**
     * Loads branding again even if it is already loaded, on the pool, without waiting for
     * completion.
     */
    public void initUcaasIfNeeded() {
        Flowable.just(IrisUtils.isUcaasEnabled())
                .flatMap(this::initXsiLibrary)
                .subscribeOn(getScheduler())
                .subscribe();
    }

    private Flowable<Boolean> initLibraryIfNeeded(Boolean flag) throws Exception {
        if (DynamicBrandingUtil.getBranding() == null) {
            try {
                IrisUtils.prepareBranding();
                DynamicBrandingUtil.load(context);
            } catch (Exception e) {
                Logger2.exception(Tag, e.getMessage(), e);
            }
        }
        return Flowable.just(true);
    }

    private Flowable<Boolean> initXsiLibrary(Boolean flag) throws Exception {
        try {
            DynamicBrandingUtil.load(context);
        } catch (Exception e) {
            Logger2.exception(Tag, e.getMessage(), e);
        }
        return Flowable.just(true);
    }

    /**
     * The deployment model's target is used, with MESSAGING downgraded to RECENT_CALLS when
     * messaging is unsupported. Calling-only mode overrides it to DIAL_PAD or RECENT_CALLS per
     * resource, and a missing target defaults to MESSAGING or RECENT_CALLS. Example: null config,
     * not calling-only, messaging supported gives MESSAGING.
     */
    public DeploymentModel.TargetType resolveLandingPage(ConfigDetailsBean config) {
        DeploymentModel.TargetType targetType = null;
        if (config != null && config.getDeploymentModel() != null) {
            targetType = config.getDeploymentModel().getTargetType();
            if (targetType != null && !IrisUtils.isMessagingSupported() && targetType == DeploymentModel.TargetType.MESSAGING) {
                targetType = DeploymentModel.TargetType.RECENT_CALLS;
            }
        }
        if (IrisUtils.isCallingOnlyMode()) {
            if (context.getResources().getBoolean(R.bool.dialpadAsHomescreen)) {
                targetType = DeploymentModel.TargetType.DIAL_PAD;
            } else {
                targetType = DeploymentModel.TargetType.RECENT_CALLS;
            }
        } else if (targetType == null) {
            if (!IrisUtils.isMessagingSupported()) {
                targetType = DeploymentModel.TargetType.RECENT_CALLS;
            } else targetType = DeploymentModel.TargetType.MESSAGING;
        }
        // Every branch above leaves a non-null target. It is stored as the enum ordinal, so
        // reordering TargetType changes the meaning of stored values.
        PreferenceUtil.putInt("landing_page", targetType.ordinal());
        Logger2.debug(Tag, "DeploymentModel Landing Page" + targetType.name());
        return targetType;
    }

    /**
     * The active config is read when the chain is built. Errors from applying it or loading call
     * info become an empty Optional, so presence is marked unavailable instead of failing.
     * Password expiry then opens the expiry screen, or a LoginActivity is told config is ready.
     */
    public Flowable<Boolean> doConfigInit(BaseActivity activity, boolean showLoginScreen, int loginVersion) {
        Logger2.debug(Tag, "doConfigInitialization");
        // With showLoginScreen true the chain ends in startLoginChain; otherwise it emits true
        // after the main-thread step.
        return Flowable.just(HttpManager.getInstance().getConfigDetails())
                .flatMap(config -> applyConfig(showLoginScreen, config))
                .flatMap(result -> finishConfigStep(loginVersion, result))
                .onErrorResumeNext((Throwable error) -> Flowable.just(IrisUtils.Optional.empty()))
                .flatMap(this::handleTokenResult)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(expired -> {
                    if (expired) {
                        NavigationUtil.openPasswordExpired(activity);
                    } else if (activity instanceof LoginActivity) {
                        ((LoginActivity) activity).onConfigInitialized();
                    }
                    return Flowable.just(true);
                })
                .flatMap(result -> loginIfRequested(showLoginScreen, activity, result));
    }

    /**
     * Only version 2 checks for a user switch; continueLogin(activity) and mobile link device login
     * pass 2.
     */
    private Flowable<IrisUtils.Optional<n>> finishConfigStep(int loginVersion, Boolean configUpdated) throws Exception {
        if (loginVersion == 2) {
            clearStaleLoginPrefs();
        }
        return XsiSessionManager.getInstance().observeCallInfo();
    }

    /**
     * Presence is available only when call info was returned. The result is the password-expiry
     * state, which doConfigInit uses to choose the next screen.
     */
    private Flowable<Boolean> handleTokenResult(IrisUtils.Optional<n> presenceOpt) throws Exception {
        n presence = presenceOpt.get();
        PresenceManager2.getInstance().setPresenceAvailable(presence != null);

        if (isPasswordExpired()) {
            return Flowable.just(true);
        }
        return Flowable.just(false);
    }

    /**
     * Starts the calling module from the regular raw config, or from the UCaaS one when the
     * regular one is empty and UCaaS is on; an empty string is passed when neither exists. The
     * active config is then distributed, and messaging is set up according to UMS and gateway
     * checks.
     */
    private Flowable<Boolean> applyConfig(boolean showLoginScreen, ConfigDetailsBean activeConfig) throws Exception {
        boolean isLaunchCallService;
        String commConfig = PreferenceUtil.getSecureString("RAW_CONFIG_DATA", "");
        if (TextUtils.isEmpty(commConfig)) {
            isLaunchCallService = IrisUtils.isUcaasEnabled();
            if (isLaunchCallService) {
                // Fall back to the UCaaS config when no regular config is stored
                commConfig = PreferenceUtil.getSecureString("RAW_UCAAS_CONFIG_DATA", "");
            }
        }
        // Services, app mode and landing page are set before the config is stored as JSON under
        // CONFIG_DATA and handed to the other managers.
        CallingModuleManager.getInstance().startCallWithConfig(commConfig);

        XsiSessionManager.getInstance().initServices();

        updateAppMode(activeConfig);
        resolveLandingPage(activeConfig);

        PreferenceUtil.putSecureString("CONFIG_DATA", new Gson().toJson(activeConfig));

        XsiSessionManager.getInstance().setConfigDetails(activeConfig);
        HubManager.getInstance().setConfig(activeConfig);
        HttpManager.getInstance().setConfigDetails(activeConfig);
        // UrlResolver is given the config before getResolvedUrl is read below, so the resolved URL
        // comes from this config.
        UrlResolver.setConfig(activeConfig);
        if (IrisUtils.isUmsDisabled()) {
            Logger2.debug(Tag, "Mobile Link Mode UMS Is Disabled");
            HttpManager.getInstance().stopMessaging();
            IrisUtils.stopUms();
        } else {
            // A missing resolved URL or invalid gateway parameters queue a sync notification with
            // the gateway error text and stop messaging.
            if (TextUtils.isEmpty(UrlResolver.getResolvedUrl()) || !activeConfig.validateMessageGatewayParam()) {
                //add to notification queue
                SystemNotificationManager.getInstance().addNotification(new SyncNotification(1011, context.getResources().getString(R.string.error_message_gateway), System.currentTimeMillis()));
                Logger2.debug(Tag, "Generating token for Voip push registration");
                HttpManager.getInstance().stopMessaging();
            } else {
                // Messaging is started here only when a login screen flow requested it. The login
                // chain connects messaging later through openHomeAfterConfig.
                if (showLoginScreen) {
                    HttpManager.getInstance().initMessaging();
                    HttpManager.getInstance().connectMessaging();
                }
            }
        }

        // State sync and settings refresh run on every path, including when messaging was stopped.
        HttpManager.getInstance().syncState();
        CallSettingsStore.getInstance().refresh();
        return Flowable.just(true);
    }

    private Flowable<IrisUtils.Optional<UserProfileData>> checkSessionResult(IrisUtils.Optional<h_2> xsiOpt) throws Exception {
        h_2 instance = xsiOpt.get();
        if (instance != null) {
            return XsiSessionManager.getInstance().observeUserProfile(false);
        }
        return Flowable.error(new Throwable(context.getString(R.string.login_failed)));
    }

    /**
     * On a live session the credentials are stored again and saved contacts are refreshed through
     * the home screen before the profile is fetched. The cast requires the activity to be a
     * HomeScreenActivity.
     */
    private Flowable<IrisUtils.Optional<UserProfileData>> handleFastLoginResult(Config creds, BaseActivity activity, IrisUtils.Optional<h_2> xsiOpt) throws Exception {
        h_2 instance = xsiOpt.get();
        if (instance != null) {
            XsiSessionManager.getInstance().setCredentials(creds);
            SavedContactsSync sync = new SavedContactsSync((HomeScreenActivity) activity);
            sync.refreshContacts();
            return XsiSessionManager.getInstance().observeUserProfile(false);
        }
        return Flowable.error(new Throwable(context.getString(R.string.login_failed)));
    }

    /**
     * The boolean argument is ignored. A stored device URL refreshes through device login, UCaaS
     * through profile login; otherwise it emits true without downloading.
     */
    private Flowable<Boolean> loginWithDeviceOrPhone(BaseActivity activity, Boolean isDeviceLoginEnabled) throws Exception {
        AccessDevice settings = loadDeviceSettings();
        if (settings != null && !TextUtils.isEmpty(settings.getServerUrl())) {
            return loginWithDevice(1, settings, activity, true);
        }
        if (IrisUtils.isUcaasEnabled()) {
            return loginWithProfile(1, activity, true);
        }
        return Flowable.just(true);
    }

    /**
     * Fetches the UCaaS config and feeds it to the same matching path as device login, passing
     * flow as the login version.
     */
    public Flowable<Boolean> loginWithProfile(int flow, BaseActivity target, boolean needFallback) {
        return UCaaSManager.getInstance().fetchConfig()
                .toFlowable(BackpressureStrategy.LATEST)
                .flatMap(config ->
                        processMatchForDevice(flow, target, needFallback, config));
    }

    /**
     * The prepareDeviceRequest result only sequences the chain. The config is downloaded for the
     * device, merged with the remote UCaaS config when UCaaS is on, then processed with the given
     * version.
     */
    public Flowable<Boolean> loginWithDevice(int version, AccessDevice deviceSettings, BaseActivity activity, boolean showLoginScreen) {
        return XsiSessionManager.getInstance().prepareDeviceRequest()
                .flatMap(capabilities -> Flowable.just(deviceSettings))
                .flatMap(settings -> fetchConfigForDevice(settings))
                .flatMap(config -> mergeRemoteBean(config))
                .flatMap(config -> processMatchWithIndex(version, activity, showLoginScreen, config));
    }

    /**
     * Runs on the pool and delivers results on the main thread to the caller's observer, which
     * receives any error.
     */
    public void activateWithBam(String loginId, String activationCode, boolean reactivate, DisposableObserver<Boolean> observer) {
        UCaaSManager.getInstance().requestBamUrl(loginId, activationCode)
                .flatMap(bamUrl -> {
                    // An empty BAM URL becomes a RuntimeException, so activation is never
                    // attempted without one.
                    if (TextUtils.isEmpty(bamUrl)) {
                        throw new RuntimeException("empty bamurl");
                    }
                    return UCaaSManager.getInstance().activate(loginId, reactivate);
                })
                .subscribeOn(getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    private Flowable<ConfigDetailsBean> fetchConfigForDevice(AccessDevice settings) throws Exception {
        return fetchConfigDetails(settings);
    }

    private Flowable<ConfigDetailsBean> mergeRemoteBean(ConfigDetailsBean configDetailsBean) throws Exception {
        if (IrisUtils.isUcaasEnabled()) {
            return mergeConfigWithRemote(configDetailsBean).toFlowable(BackpressureStrategy.LATEST);
        }
        return Flowable.just(configDetailsBean);
    }

    private Flowable<Boolean> processMatchWithIndex(int flow, BaseActivity target, boolean needFallback, ConfigDetailsBean matchedConfig) throws Exception {
        return processProfileMatch(matchedConfig, flow, target, needFallback);
    }

    private Flowable<Boolean> processMatchForDevice(int flow, BaseActivity target, boolean needFallback, ConfigDetailsBean matchedConfig) throws Exception {
        return processProfileMatch(matchedConfig, flow, target, needFallback);
    }

    /**
     * A missing download fails with the config-file error text formatted with the app name.
     * Otherwise the raw XML is stored before parsing.
     */
    private Flowable<ConfigDetailsBean> parseConfigResponse(IrisUtils.Optional<String> data) throws Exception {
        String fileData = data.get();
        if (fileData == null) {
            throw new RuntimeException(String.format(context.getResources().
                               getString(R.string.config_file_error), context.getResources().getString(R.string.app_name)));
        }
        // The timestamp is written before parsing, so refreshConfigIfStale treats this download as
        // fresh even if the XML then fails to parse.
        PreferenceUtil.putSecureString("RAW_CONFIG_DATA", fileData);
        PreferenceUtil.putLong("config_downloaded_timestamp", System.currentTimeMillis());
        ConfigDetailsBean config = new Persister().read(ConfigDetailsBean.class, new StringReader(fileData), false);
        return Flowable.just(config);
    }

    /**
     * Nothing is stored unless URLUtil accepts the server URL. The URL is trimmed and the other
     * values are stored as given, under the keys loadDeviceSettings reads.
     */
    private void saveDeviceSettings(AccessDevice settings) {
        String url = settings.getServerUrl();
        if (URLUtil.isValidUrl(url)) {
            PreferenceUtil.putSecureString("IHS_DEVICE_URL", url.trim());
            PreferenceUtil.putSecureString("IHS_DEVICE_USERNAME", settings.getUserName());
            PreferenceUtil.putSecureString("IHS_DEVICE_PASSWORD", settings.getPassword());
            PreferenceUtil.putSecureString("KEY_IHS_DEVICE_NAME", settings.getDeviceName());
            PreferenceUtil.putSecureString("KEY_IHS_DEVICE_LEVEL", settings.getDeviceLevel());
        }
    }

    /**
     * Both callbacks only reset the flag, letting a later refreshConfigIfStale start another
     * download.
     */
    @SuppressWarnings("unused")
    private void clearConfigDownloading(Boolean configDownload) throws Exception {
        configDownloading = false;
    }

    private void clearConfigDownloadingOnError(Throwable error) throws Exception {
        configDownloading = false;
    }

    /**
     * Always returns a new AccessDevice; values that were never stored are null. Callers check
     * getServerUrl to decide whether a device exists.
     */
    private AccessDevice loadDeviceSettings() {
        String url = PreferenceUtil.getSecureString("IHS_DEVICE_URL", null);
        String userName = PreferenceUtil.getSecureString("IHS_DEVICE_USERNAME", null);
        String devicePassword = PreferenceUtil.getSecureString("IHS_DEVICE_PASSWORD", null);
        String name = PreferenceUtil.getSecureString("KEY_IHS_DEVICE_NAME", null);
        String level = PreferenceUtil.getSecureString("KEY_IHS_DEVICE_LEVEL", null);
        AccessDevice settings = new AccessDevice(null, name, level, url, userName, devicePassword);
        return settings;
    }

    /**
     * Returns "phone_number" when no number is stored. A stored number that differs from the
     * device number can instead return "auto_config_bwks_number", when the FMC check applies and
     * feature 207's value has no matching anywhere location. Otherwise it returns null.
     */
    public String getPhoneNumberField() {
        String field = null;
        String androidNumber = IrisUtils.getDevicePhoneNumber(context);
        String localNumber = PreferenceUtil.getPhoneNumber(null);
        if (TextUtils.isEmpty(localNumber)) {
            field = "phone_number";
        }

        // The check applies in calling-only mode, or when mobility and auto-config are both
        // enabled. An empty stored number skips it, so "phone_number" stays.
        boolean fmcPhoneCheckRequired = IrisUtils.isCallingOnlyMode() || (IrisUtils.isMobilityEnabled() && IrisUtils.isAutoConfigEnabled());
        if (fmcPhoneCheckRequired && !TextUtils.isEmpty(localNumber) && !localNumber.equals(androidNumber)) {
            try {
                if (CallSettingsStore.getInstance().getFeature(207) != null && CallSettingsStore.getInstance().getFeature(207).getValue() instanceof b) {
                    // fall back to auto_config_bwks_number when the number has no matching location
                    if (CallSettingsSync.findAnywhereLocation(localNumber) == null) {
                        field = "auto_config_bwks_number";
                    }
                }
            } catch (SearchError searchError) {
                searchError.printStackTrace();
            }
        }
        return field;
    }

    private void handleLoginFailure(BaseActivity activity, Throwable error) throws Exception {
        XsiSessionManager.getInstance().setLoginState(8);
        showLoginError(activity, error);
    }

    private void handleSessionError(BaseActivity activity, Throwable error) throws Exception {
        XsiSessionManager.getInstance().setLoginState(8);
        showLoginError(activity, error);
    }

    /**
     * Maps the error to a message and code: denied is -5, cancelled or not ready is -2 (each also
     * clears the cache), ErrorCodeException uses its own code with no message, and anything else
     * is -3. It then resets the session, shows the error or login screen, and finishes the
     * activity.
     */
    private void showLoginError(Activity activity, Throwable error) {
        String errorMessage;
        int errorCode;
        if (error instanceof LoginDeniedException) {
            errorMessage =
                    error.getMessage();
            errorCode = -5;
            // Clear the cached credentials
            PreferenceUtil.getCache().clear();
        } else if (error instanceof CancelledException) {
            errorMessage = error.getMessage();
            errorCode = -2;
            // Clear the cached credentials
            PreferenceUtil.getCache().clear();
        } else if (error instanceof NotReadyException) {
            errorMessage = error.getMessage();
            errorCode = -2;
            // Clear the cached credentials
            PreferenceUtil.getCache().clear();
        } else if (error instanceof ErrorCodeException) {
            errorMessage = null;
            errorCode = ((ErrorCodeException) error).getCode();
        } else {
            errorMessage = error instanceof SearchError ? error.getMessage() : error.getMessage();
            errorCode = -3;
        }
        // Code 0 leaves the message as it is. For ErrorCodeException that message is null.
        if (errorCode == 0) {
            // Do nothing.
        } else if (errorCode == -3) {
            if (errorMessage != null) {
                Logger2.error(Tag, errorMessage);
            }

            String licenseUnavailableError = context.getString(R.string.license_not_available);
            // Only the license message survives unchanged; every other -3 message is replaced by
            // the generic login failure. Example: a profile error carrying login_failed text also
            // ends as login_failed.
            if (!TextUtils.equals(licenseUnavailableError, errorMessage)) {
                errorMessage = context.getString(R.string.login_failed);
            }
        } else {
            errorMessage = XsiSessionManager.formatErrorCode(errorMessage, errorCode);
        }
        // resetLoginPage runs for every code, including 0, and clears the session before
        // navigation.
        resetLoginPage();

        if (IrisUtils.isFmcEnabled()) {
            NavigationUtil.openLogin(activity);
        } else {
            AppSettings.getInstance().showLoginError(errorMessage);
        }
        activity.finish();
    }

    /**
     * The boolean is the provisioning result from loginFromForm. When it is true, branding is
     * reloaded in the background before the form is checked.
     */
    private Flowable<Config> applyLoginCredentials(LoginActivity.LoginForm form, Boolean identityNumbers) throws Exception {
        if (identityNumbers) {
            initUcaasIfNeeded();
        }
        // The form's server address and action path are replaced by the branding values whenever
        // they differ, ignoring case, so login always uses the branded endpoints.
        boolean usernameMatches = form.getServerAddress().equalsIgnoreCase(DynamicBrandingUtil.getServerAddress());
        if (!usernameMatches) {
            form.setServerAddress(DynamicBrandingUtil.getServerAddress());
        }
        boolean passwordMatches = form.getActionPath().equalsIgnoreCase(DynamicBrandingUtil.getActionPath());
        if (!passwordMatches) {
            form.setActionPath(DynamicBrandingUtil.getActionPath());
        }
        return Flowable.just(form.getCredentials());
    }

    private Flowable<m> handleProfileResult(IrisUtils.Optional<UserProfileData> profileOpt) throws Exception {
        UserProfileData profile = profileOpt.get();
        if (profile != null) {
            XsiSessionManager.getInstance().setUserProfile(profile);

            return XsiSessionManager.getInstance().observeCallFeatures();
        }
        return Flowable.error(new Throwable(context.getString(R.string.login_failed)));
    }

    /**
     * Stores the profile and then restores the config from storage. That restore also restores the
     * session and starts HTTP fast login, before continueFastLogin runs.
     */
    private Flowable<IrisUtils.Optional<ConfigDetailsBean>> handleUserData(IrisUtils.Optional<UserProfileData> profileOpt) throws Exception {
        UserProfileData profile = profileOpt.get();
        if (profile != null) {
            XsiSessionManager.getInstance().setUserProfile(profile);

            return loadConfigObservable();
        }
        return Flowable.error(new Throwable(context.getString(R.string.login_failed)));
    }

}
