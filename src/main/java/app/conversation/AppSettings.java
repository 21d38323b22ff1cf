/*
 * Holds the sign-in screens' settings in one private preferences file behind a lazily created
 * singleton whose context comes from init, so init must run before any preference, resource or
 * sign-in call. Strings read as empty when unset and null is written as empty, so unset and empty
 * look alike. Server changes raise an in-memory stale flag that isLoginMenuStale reads and clears.
 * The remembered password is encrypted in the file and kept decrypted in memory after first use.
 * Other methods read resource flags and branding strings or start the login activities with the
 * intents they expect.
 */
package app.conversation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.login.WebViewLoginActivity;
import com.swisscom.businesstelephony.android.R;

import app.auth.token.JwtToken;
import app.common.AppVersion;
import app.crypto.CryptoHelper;
import app.logging.Logger2;
import app.sso.LoginMenuUtil;
import app.sso.ThemeColors;
import app.xsi.XsiService;
import app.xsi.error.SearchError;
import core.client.android.common.settings.CredentialsInfo;
import org.belrito.iris.util.DynamicBrandingUtil;

/**
 * Settings and state of the sign-in screens: the chosen server, remembered user name and password,
 * the login type, SSO progress, pending notices for the login screen, and the branding the screens
 * use. Kept in its own preferences file; the application calls {@link #init(Context)} once.
 */
public class AppSettings {

    private static final String TAG = "AppSettings";
    private static final String PREFS = "login_settings";
    /**
     * Alias under which CryptoHelper both encrypts and decrypts the stored password; both paths
     * must use the same one or the saved value stops decrypting.
     */
    private static final String CRYPTO_ALIAS = "login_settings";

    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_LOGIN_USERNAME = "login_username";
    private static final String KEY_SERVER_HOST = "server_host";
    private static final String KEY_STORED_URL = "stored_url";
    private static final String KEY_STORED_USERNAME = "stored_username";
    private static final String KEY_SAVED_USERNAME = "saved_username";
    private static final String KEY_STORED_PASSWORD = "stored_password";
    private static final String KEY_PASSWORD_STORED = "password_stored";
    private static final String KEY_REMEMBER_ME = "remember_me";
    private static final String KEY_LOGIN_TYPE = "login_type";
    private static final String KEY_LOGIN_STATE = "login_state";
    private static final String KEY_SSO_IN_PROGRESS = "sso_in_progress";
    private static final String KEY_SSO_USERNAME = "sso_username";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_PENDING_STATE = "pending_state";
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_DOMAIN = "domain";

    /** Pending notices shown once by the login screen. */
    public static final int PENDING_NONE = -1;
    public static final int PENDING_ERROR = 1;
    public static final int PENDING_WARNING = 2;
    public static final int PENDING_ACTION = 3;

    public interface CredentialsListener {
        void onCredentials(CredentialsInfo credentials, Activity activity);
    }

    /**
     * Created on first getInstance; until init stores the context, prefs() and every resource
     * lookup throw a NullPointerException.
     */
    private static AppSettings instance;

    /**
     * The application context, not an activity, so the singleton does not keep a screen alive.
     */
    private Context context;
    private final ThemeColors themeColors = new ThemeColors();
    private CredentialsListener credentialsListener;
    /**
     * In memory only: after a restart it starts as false even if the server changed before.
     */
    private boolean loginMenuStale;
    private boolean recreateNeeded;
    /**
     * -1 means no mode recorded yet; otherwise it holds the night bits of uiMode, as saved by
     * initSession or isRecreateNeeded.
     */
    private int lastUiMode = -1;
    /**
     * Decrypted password; null means not read yet or cleared.
     */
    private String cachedPassword;

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    public static void init(Context context) {
        getInstance().context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String getString(String key) {
        return prefs().getString(key, "");
    }

    private void putString(String key, String value) {
        // Null becomes empty so that getString's empty default and a cleared value read the same.
        prefs().edit().putString(key, value == null ? "" : value).apply();
    }

    public void setCredentialsListener(CredentialsListener listener) {
        this.credentialsListener = listener;
    }

    // ---- version and device

    public String getVersionName() {
        return AppVersion.getVersionName(context);
    }

    public String getVersion() {
        return AppVersion.getVersion(context);
    }

    public boolean isTablet() {
        // Uses the smallest width, so the answer does not change on rotation: 411 dp gives false,
        // 800 dp gives true.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // ---- server selection

    public String getServerUrl() {
        return getString(KEY_SERVER_URL);
    }

    public void setServerUrl(String url) {
        putString(KEY_SERVER_URL, url);
        // Marks the login menu for rebuilding; startLogin and launchLogin also reach this through
        // setServerUrl.
        loginMenuStale = true;
    }

    public String getLoginUsername() {
        return getString(KEY_LOGIN_USERNAME);
    }

    public void setLoginUsername(String username) {
        putString(KEY_LOGIN_USERNAME, username);
    }

    public String getServerHost() {
        return getString(KEY_SERVER_HOST);
    }

    public void setServerHost(String host) {
        putString(KEY_SERVER_HOST, host);
    }

    /** The URL the user typed for the user-defined server entry. */
    public String getStoredUrl() {
        return getString(KEY_STORED_URL);
    }

    public void setStoredUrl(String url) {
        putString(KEY_STORED_URL, url);
        loginMenuStale = true;
    }

    public String getStoredUsername() {
        return getString(KEY_STORED_USERNAME);
    }

    public void setStoredUsername(String username) {
        putString(KEY_STORED_USERNAME, username);
    }

    /** User name for the user-defined entry: the stored one, else the configured default. */
    public String getDefaultUsername() {
        String stored = getStoredUsername();
        // An empty stored name falls back to the resource default, so a cleared entry shows the
        // default again.
        return TextUtils.isEmpty(stored) ? context.getString(R.string.login_default_username) : stored;
    }

    /** The server that sign-in requests go to: the chosen one, else the user-defined one. */
    public String getAccountId() {
        String url = getServerUrl();
        // An empty chosen server falls back to the user-defined URL; if both are empty the result
        // is empty.
        return TextUtils.isEmpty(url) ? getStoredUrl() : url;
    }

    /** True once after the server selection changed, so the login menu is rebuilt. */
    public boolean isLoginMenuStale() {
        // Read and reset: after setServerUrl the first call returns true, and the next returns
        // false until another change.
        boolean stale = loginMenuStale;
        loginMenuStale = false;
        return stale;
    }

    public String getDomain() {
        return getString(KEY_DOMAIN);
    }

    public String getDefaultDomain() {
        String domain = getDomain();
        return TextUtils.isEmpty(domain) ? context.getString(R.string.login_default_domain) : domain;
    }

    public boolean isEmailLogin() {
        return context.getResources().getBoolean(R.bool.login_with_email);
    }

    public String getUserEmail() {
        return getString(KEY_USER_EMAIL);
    }

    public String getEmailAddress() {
        return getUserEmail();
    }

    // ---- remembered credentials

    public boolean isRememberAllowed() {
        return context.getResources().getBoolean(R.bool.login_remember_me_allowed);
    }

    public boolean isRememberMe() {
        return prefs().getBoolean(KEY_REMEMBER_ME, false);
    }

    public void setRememberMe(boolean rememberMe) {
        prefs().edit().putBoolean(KEY_REMEMBER_ME, rememberMe).apply();
    }

    public String getSavedUserName() {
        return getString(KEY_SAVED_USERNAME);
    }

    public String getStoredPassword() {
        // The first successful read decrypts and caches the password; later calls skip the
        // preferences and the cipher.
        if (cachedPassword == null) {
            String encrypted = getString(KEY_STORED_PASSWORD);
            // Nothing stored gives an empty password without touching the cipher or the cache.
            if (TextUtils.isEmpty(encrypted)) {
                return "";
            }
            try {
                cachedPassword = CryptoHelper.decryptString(context, CRYPTO_ALIAS, encrypted);
            } catch (Exception e) {
                Logger2.error(TAG, "stored password not readable", e);
                return "";
            }
        }
        return cachedPassword;
    }

    /** True when the app holds the password of the current sign-in itself. */
    public boolean isPasswordStored() {
        return prefs().getBoolean(KEY_PASSWORD_STORED, false);
    }

    public void clearCachedPassword() {
        // Clears memory and file together so getStoredPassword cannot return the old password
        // afterwards.
        cachedPassword = null;
        prefs().edit().remove(KEY_STORED_PASSWORD).apply();
    }

    public boolean isAutofillEnabled() {
        return context.getResources().getBoolean(R.bool.login_autofill);
    }

    public int getLoginType() {
        return prefs().getInt(KEY_LOGIN_TYPE, 0);
    }

    public void setLoginType(int loginType) {
        prefs().edit().putInt(KEY_LOGIN_TYPE, loginType).apply();
    }

    /**
     * Keeps the user name (and, with remember-me, the password) and hands the credentials to the
     * application.
     */
    public void persistCredentials(CredentialsInfo credentials, Activity activity) {
        // One editor, so the user name and the password change are written together in a single
        // apply.
        SharedPreferences.Editor editor = prefs().edit();
        editor.putString(KEY_SAVED_USERNAME, credentials.getUsername());
        // Both the user's choice and the resource flag are needed; if either is off, any earlier
        // saved password and its cached copy are removed.
        if (isRememberMe() && isRememberAllowed()) {
            cachedPassword = credentials.getPassword();
            // The plain text stays in cachedPassword, so the next getStoredPassword needs no
            // decryption.
            editor.putString(KEY_STORED_PASSWORD, CryptoHelper.encrypt(context, CRYPTO_ALIAS, cachedPassword));
        } else {
            cachedPassword = null;
            editor.remove(KEY_STORED_PASSWORD);
        }
        editor.apply();
        // Called after apply, whose in-memory update is immediate, so the listener already reads
        // the new user name; with no listener registered, only storage happens.
        if (credentialsListener != null) {
            credentialsListener.onCredentials(credentials, activity);
        }
    }

    // ---- login state and SSO

    /** -1 none, 2 token sign-in (bearer), 3 SSO only. */
    public int getLoginState() {
        // Returns -1 when no state has been saved.
        return prefs().getInt(KEY_LOGIN_STATE, -1);
    }

    public void setLoginState(int state) {
        prefs().edit().putInt(KEY_LOGIN_STATE, state).apply();
    }

    public boolean isSsoInProgress() {
        return prefs().getBoolean(KEY_SSO_IN_PROGRESS, false);
    }

    public void setSsoInProgress(boolean inProgress) {
        prefs().edit().putBoolean(KEY_SSO_IN_PROGRESS, inProgress).apply();
    }

    public String getSsoUsername() {
        return getString(KEY_SSO_USERNAME);
    }

    public void setSsoUsername(String name) {
        putString(KEY_SSO_USERNAME, name);
    }

    public void resetSsoState() {
        // Removes both keys so isSsoInProgress reads false and getSsoUsername reads empty again.
        prefs().edit().remove(KEY_SSO_IN_PROGRESS).remove(KEY_SSO_USERNAME).apply();
    }

    public String getToken() {
        return getString(KEY_TOKEN);
    }

    /**
     * Exchanges user name and password for a long-lived token on the chosen server, on a worker
     * thread. No token: onSessionStarted (sign-in refused); request error: onSessionStopped;
     * success: onSessionEvent(token, -1).
     */
    public void signInWithCredentials(final String username, final String password, final boolean oidc,
                                      final SessionListener listener) {
        // Each call starts its own thread, and every listener method here runs on that thread, not
        // the main one.
        new Thread("TokenSignIn") {
            @Override
            public void run() {
                try {
                    JwtToken token = XsiService.obtainLongLiveToken(LoginMenuUtil.buildUserAgent(context),
                            getAccountId(), username, password);
                    // An empty token in the answer stores nothing and reports a refused sign-in.
                    if (TextUtils.isEmpty(token.getToken())) {
                        listener.onSessionStarted();
                        return;
                    }
                    // Saved before notifying, so getToken already returns it inside
                    // onSessionEvent.
                    putString(KEY_TOKEN, token.getToken());
                    listener.onSessionEvent(token.getToken(), -1L);
                } catch (SearchError e) {
                    Logger2.error(TAG, "token sign-in failed", e);
                    listener.onSessionStopped();
                }
            }
        }.start();
    }

    public void initSession() {
        // The mask keeps only the night bits, so changes to other uiMode parts, such as the device
        // type, do not count.
        lastUiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    /** True when the day/night mode changed since initSession. */
    public boolean isRecreateNeeded() {
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // The first call with no recorded mode returns false. If night was recorded and day is
        // current, it returns true once; since the new mode is stored, the next call returns
        // false.
        recreateNeeded = lastUiMode != -1 && mode != lastUiMode;
        lastUiMode = mode;
        return recreateNeeded;
    }

    public void refreshSettings() {
        // Makes the next isLoginMenuStale return true without changing any stored server.
        loginMenuStale = true;
    }

    // ---- pending notices

    public void setPendingState(int state) {
        prefs().edit().putInt(KEY_PENDING_STATE, state).apply();
    }

    private int getPendingState() {
        // An unset value reads as PENDING_NONE, so none of the three checks is true.
        return prefs().getInt(KEY_PENDING_STATE, PENDING_NONE);
    }

    public boolean hasPendingError() {
        return getPendingState() == PENDING_ERROR;
    }

    public boolean hasPendingWarning() {
        return getPendingState() == PENDING_WARNING;
    }

    public boolean hasPendingAction() {
        return getPendingState() == PENDING_ACTION;
    }

    /** Why the user was signed out; 3 (mandatory update) becomes a pending action. */
    public void setSignOutReason(int reason) {
        // Stored unchanged: 1 reads as a pending error, 2 as a warning, 3 as an action, and any
        // other value as none of them.
        setPendingState(reason);
    }

    /** The pending action is the mandatory app update: its message, whose button opens the download. */
    public void showPendingScreen(Activity activity) {
        // Delegates to the upgrade manager's mandatory update dialog whichever pending state is
        // set.
        app.actions.AutomaticUpgradeManager.getInstance().showMandatoryUpdateDialog(activity);
    }

    // ---- screens

    public boolean isSecureWindow() {
        return context.getResources().getBoolean(R.bool.disable_screenshot);
    }

    public void loadLogo(Activity activity, ImageView imageView, int defaultResId) {
        DynamicBrandingUtil.loadLogoImage(activity, imageView, defaultResId);
    }

    public ThemeColors getThemeColors() {
        return themeColors;
    }

    public String getCompanyName() {
        return DynamicBrandingUtil.getLocalizedString(context, R.string.company_name);
    }

    public SpannableStringBuilder getFooterText() {
        String text = DynamicBrandingUtil.getLocalizedString(context, R.string.login_footer_text);
        // An empty branding string gives an empty builder; otherwise the text is parsed as HTML so
        // its markup becomes styled spans.
        if (TextUtils.isEmpty(text)) {
            return new SpannableStringBuilder();
        }
        return new SpannableStringBuilder(Html.fromHtml(text));
    }

    public boolean hasCustomLogin() {
        // Any non-empty custom_login_url resource switches the custom entry on; openCustomLogin
        // passes the same value.
        return !TextUtils.isEmpty(context.getString(R.string.custom_login_url));
    }

    public String getCustomLoginTitle() {
        return context.getString(R.string.custom_login_title);
    }

    public boolean isLoginLocked() {
        return context.getResources().getBoolean(R.bool.login_locked);
    }

    public boolean isRestrictedMode() {
        return context.getResources().getBoolean(R.bool.login_restricted_mode);
    }

    public void launchLogin(Activity activity) {
        // After access-code discovery the telephony server is known, so the sign-in screen uses it.
        String discoveredServer = DynamicBrandingUtil.getEndpointUrl();
        // An empty endpoint leaves the stored server as it was.
        if (!TextUtils.isEmpty(discoveredServer)) {
            setServerUrl(discoveredServer);
        }
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setAction(LoginActivity.ACTION_LOGIN);
        // Started from the given activity, so no NEW_TASK flag is needed here.
        activity.startActivity(intent);
    }

    /** Opens the sign-in screen on the activation portal of the given SSO URL. */
    public void launchSsoLogin(Activity activity, String ssoUrl, String accessCode, boolean autoLogin) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setAction(LoginActivity.ACTION_SCF_LOGIN);
        intent.putExtra(LoginActivity.EXTRA_SCF_URL, ssoUrl);
        intent.putExtra(LoginActivity.EXTRA_SCF_CODE, accessCode);
        intent.putExtra(LoginActivity.EXTRA_AUTO_LOGIN, autoLogin);
        activity.startActivity(intent);
    }

    /** "Choose server": forgets the chosen server and starts the sign-in screen afresh. */
    public void startLogin(Activity activity) {
        // Emptying the server URL makes getAccountId fall back to the stored URL and marks the
        // login menu stale.
        setServerUrl("");
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setAction(LoginActivity.ACTION_LOGIN);
        // CLEAR_TOP removes screens above an existing sign-in screen in the task, and the calling
        // activity is finished as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public void openCustomLogin(Activity activity) {
        Intent intent = new Intent(activity, WebViewLoginActivity.class);
        intent.putExtra("extra_login_url", context.getString(R.string.custom_login_url));
        intent.putExtra("extra_login_scheme", "irissso");
        activity.startActivity(intent);
    }

    public void showLoginError(String message) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setAction(LoginActivity.ACTION_LOGIN_FAILED);
        intent.putExtra(LoginActivity.EXTRA_LOGIN_FAILED_ERROR_MESSAGE, message);
        // NEW_TASK is needed because the start comes from the application context, not an
        // activity. SINGLE_TOP hands the intent to a sign-in screen already on top instead of
        // stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Whether the app's own contact features (favorites, contact groups) are on. They are kept in
     * the messaging server's contact storage, so they follow messaging support.
     */
    public boolean isEnabled() {
        return org.belrito.iris.util.IrisUtils.isMessagingSupported();
    }
}
