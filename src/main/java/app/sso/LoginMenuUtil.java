/*
 * Builds and caches the login server menu and runs the checks made before login. getLoginMenuItems
 * is the way into the menu: it fills the static loginMenuItems list through loadLoginMenuItems,
 * either from settings or from a resource array. hasLoginMenuItem, hasSingleNonUserDefinedItem and
 * updateUserDefinedItem all read or patch that shared list. fetchServiceItems first asks the
 * server which login modes it supports and records the answer as a login state in AppSettings;
 * only after that does it request the SSO providers, and it sends the same buildUserAgent string
 * on both calls. The other helpers set the status bar colour, hide the keyboard, check
 * connectivity and look up dimensions.
 */
package app.sso;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.common.AppVersion;
import app.logging.Logger2;
import app.conversation.AppSettings;
import app.xsi.XsiService;
import app.xsi.token.SsoProvider;
import app.xsi.error.SearchError;
import app.xsi.url.AuthResult;
import com.belrito.android.common.login.LoginEntry;
import com.swisscom.businesstelephony.android.R;

public class LoginMenuUtil {
    private static final String logTag = LoginMenuUtil.class.getName();
    /**
     * Shared cache of menu entries. It is null until the first getLoginMenuItems call, and each
     * reload assigns a new list, so a reference taken before a reload keeps the old entries.
     */
    private static List<LoginEntry> loginMenuItems = null;

    /**
     * Only acts on Lollipop and later. colorId is passed straight to Window.setStatusBarColor, so
     * callers must supply a resolved ARGB colour, not a resource id. The translucent-status flag
     * is cleared and system bar backgrounds are enabled so that the colour is actually drawn.
     */
    public static void setStatusBarColor(Activity activity, int colorId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(colorId);
        }
    }

    /**
     * Scans the cached menu for an entry whose server URL equals serverUrl exactly,
     * case-sensitively. serverUrl must not be null because equals is called on it, and the call
     * may trigger a menu reload.
     */
    public static boolean hasLoginMenuItem(String serverUrl) {
        boolean found = false;
        List<LoginEntry> entries = getLoginMenuItems();
        for (LoginEntry entry : entries) {
            if (serverUrl.equals(entry.getServerUrl())) {
                found = true;
                return found;
            }
        }
        return found;
    }

    /**
     * With version name V and version N on a phone the result is "bc-uc - V (N  Android Mobile)".
     * There are two spaces before the device kind because both the prefix and the append add one.
     */
    public static String buildUserAgent(Context context) {
        StringBuilder userAgent = new StringBuilder("bc-uc" + " - " + AppSettings.getInstance().getVersionName() + " (" +
                AppVersion.getVersion(context) + " ");
        if (AppSettings.getInstance().isTablet()) {
            userAgent.append(" " + "Android Tablet");
        } else {
            userAgent.append(" " + "Android Mobile");
        }
        userAgent.append(")");
        return userAgent.toString();
    }

    /**
     * Reloads when nothing is cached yet or when settings report the menu as stale. Otherwise it
     * returns the same list instance, so callers see the in-place edits made by
     * updateUserDefinedItem.
     */
    public static List<LoginEntry> getLoginMenuItems() {
        if (loginMenuItems == null || AppSettings.getInstance().isLoginMenuStale()) {
            loadLoginMenuItems();
        }
        return loginMenuItems;
    }


    public static ArrayList<SsoProvider> fetchServiceItems(Context context) {
        ArrayList<SsoProvider> entries = new ArrayList<SsoProvider>();
        AppSettings appSettings = AppSettings.getInstance();
        String accountId = null;
        try {
            accountId = appSettings.getAccountId();
            // The versions call decides the login state. Only bearer support goes on to the
            // provider lookup below. SSO-only sets state 3 and neither mode sets -1; a SearchError
            // also sets -1. Each of these returns the empty list.
            AuthResult result = XsiService.fetchVersions(context, LoginMenuUtil.buildUserAgent(context),
                    accountId);
            Logger2.debug(logTag, "Bearer enabled : " + result.isBearerEnabled() + " SSO enabled : " + result.isSsoEnabled());
            if (result.isBearerEnabled()) {
                appSettings.setLoginState(2);
            } else if (result.isSsoEnabled()) {
                appSettings.setLoginState(3);
                return entries;
            } else {
                appSettings.setLoginState(-1);
                return entries;
            }
        } catch (SearchError ex) {
            appSettings.setLoginState(-1);
            return entries;
        }

        try {
            String emailAddress;
            if (LoginMenuUtil.isUserDefinedMode(context)) {
                emailAddress = appSettings.getUserEmail();
                int domainStart = emailAddress.indexOf('@');
                // use the part after '@' when it looks like a domain
                if (domainStart > 0 && emailAddress.length() > ++domainStart) {
                    String domain = emailAddress.substring(domainStart);
                    if (domain.contains(".")) {
                        emailAddress = domain;
                    }
                }
            } else {
                // Outside user-defined mode, the configured default menu string is sent in place
                // of an address.
                emailAddress = context.getString(R.string.login_menu_default);
            }

            // If this call fails, the SearchError is swallowed. The caller then gets the empty
            // list created at the top, while the login state stays at 2.
            entries = XsiService.fetchSsoProviders(LoginMenuUtil.buildUserAgent(context),
                    accountId, emailAddress);
        } catch (SearchError ex) {
            //Do Nothing
        }
        return entries;
    }

    /**
     * True if any entry is flagged user-defined. loadLoginMenuItems uses it to admit at most one
     * such entry from the resource array.
     */
    private static boolean hasUserDefinedItem(List<LoginEntry> items) {
        boolean found = false;
        for (LoginEntry item : items) {
            if (item.isUserDefined()) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Reports only whether an active network exists and is connected; it does not contact any
     * server.
     */
    public static boolean isNetworkConnected(Context context) {

        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * True only when the menu holds exactly one entry and that entry is not user-defined. The
     * settings-URL path of loadLoginMenuItems always produces this shape.
     */
    public static boolean hasSingleNonUserDefinedItem() {
        List<LoginEntry> loginMenuItems = getLoginMenuItems();
        return loginMenuItems.size() == 1 && !loginMenuItems.get(0).isUserDefined();
    }

    /**
     * Does nothing if either argument is null. It hides the keyboard through the view's window
     * token.
     */
    public static void hideSoftKeyboard(Context context, View view) {
        if (context != null && view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Rebuilds the cache from scratch. A server URL stored in settings short-circuits everything
     * into one fixed entry. Otherwise entries come from the loginEntries resource array, then
     * locale-named entries are moved to the front, then an empty menu gets a fallback entry.
     */
    private static void loadLoginMenuItems() {
        AppSettings settings = AppSettings.getInstance();
        Resources resources = settings.getContext().getResources();

        loginMenuItems = new ArrayList<>();

        if (!TextUtils.isEmpty(settings.getServerUrl())) {
            LoginEntry item = new LoginEntry();
            item.setServerUrl(settings.getServerUrl());
            item.setLoginUsername(settings.getLoginUsername());
            item.setServerHost(settings.getServerHost());
            item.setUserDefined(false);
            loginMenuItems.add(item);
        } else {

            // The offset of each field within a five-slot group comes from an integer resource, so
            // entry i's field sits at i plus that offset. For example, with a label offset of 1,
            // the second entry's label is at index 6.
            TypedArray menuArray = resources.obtainTypedArray(R.array.loginEntries);

            // These two values override the user-defined entry and also build the fallback entry
            // at the end.
            String userDefinedServerUrl = settings.getStoredUrl();
            String userDefinedServerUsername = settings.getDefaultUsername();
            try {
                // each login entry takes five consecutive array slots
                for (int i = 0; i < menuArray.length(); i += 5) {
                    LoginEntry item = new LoginEntry();
                    String append =
                            menuArray.getString(i + resources.getInteger(R.integer.loginMenuNameIndex));
                    item.setName(append);
                    if ("user_defined".equalsIgnoreCase(item.getName())) {
                        item.setUserDefined(true);
                    }
                    item.setLabel(menuArray.getString(i + resources.getInteger(R.integer.loginMenuLabelIndex)));

                    if (item.isUserDefined() && TextUtils.isEmpty(item.getLabel())) {
                        item.setLabel(resources.getString(R.string.login_menu_user_defined_label));
                    }

                    // The user-defined entry takes the stored URL and default username only when a
                    // URL has been stored. Otherwise every entry, user-defined or not, reads both
                    // values from the array.
                    if (item.isUserDefined() && !userDefinedServerUrl.isEmpty()) {
                        item.setServerUrl(userDefinedServerUrl);
                        item.setLoginUsername(userDefinedServerUsername);
                    } else {
                        item.setServerUrl(menuArray.getString(i + resources.getInteger(R.integer.loginMenuServerUrlIndex)));
                        item.setLoginUsername(menuArray.getString(i + resources.getInteger(R.integer.loginMenuLoginUsernameIndex)));
                    }

                    item.setServerHost(menuArray.getString(i + resources.getInteger(R.integer.loginMenuServerHostIndex)));

                    // Invalid entries are dropped. A later user-defined entry is also dropped once
                    // one is in the list, so the first valid one wins.
                    if (item.isValid() && (!item.isUserDefined() || !hasUserDefinedItem(loginMenuItems))) {
                        loginMenuItems.add(item);
                    }
                }
            } catch (Exception ex) {
                Logger2.error(logTag, "Exception while parsing loginMenu.", ex);
            } finally {
                menuArray.recycle();
            }

            // On N and later, the first of the configured locales is used; earlier versions read
            // the single legacy locale field.
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = settings.getContext().getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = settings.getContext().getResources().getConfiguration().locale;
            }
            // entries named after the current locale go first
            List<LoginEntry> defaultEntry = new ArrayList<>();
            Iterator li = loginMenuItems.listIterator();
            while (li.hasNext()) {
                LoginEntry entry = (LoginEntry) li.next();
                // The match is against Locale.toString(), such as "de_CH", and is exact and
                // case-sensitive. Moved entries keep their relative order at the front.
                if (entry.getName().equals(locale.toString())) {
                    defaultEntry.add(entry);
                    li.remove();
                }
            }
            loginMenuItems.addAll(0, defaultEntry);

            // If no array entry survived, a single user-defined entry is built from the stored
            // URL, the default username and the server host, so this path never leaves the menu
            // empty.
            if (loginMenuItems.isEmpty()) {
                LoginEntry item = new LoginEntry();
                item.setServerUrl(userDefinedServerUrl);
                item.setLoginUsername(userDefinedServerUsername);
                item.setServerHost(settings.getServerHost());
                item.setUserDefined(true);
                loginMenuItems.add(item);
            }
        }
    }

    /**
     * Compares the default login menu string with "user_defined" case-sensitively, unlike the
     * case-insensitive name check in loadLoginMenuItems.
     */
    public static boolean isUserDefinedMode(Context context) {
        return "user_defined".equals(context.getString(R.string.login_menu_default));
    }

    public static int getPixelOffset(Context context, int id) {
        return context.getResources().getDimensionPixelOffset(id);
    }

    /**
     * Patches only the first user-defined entry, in place, from the current settings, and leaves
     * it unchanged when no URL is stored. It does nothing before the cache exists and does not
     * touch the stale flag.
     */
    public static void updateUserDefinedItem() {
        if (loginMenuItems == null)
            return;
        for (LoginEntry item : loginMenuItems) {
            if (item.isUserDefined()) {
                AppSettings settings = AppSettings.getInstance();
                String userDefinedServerUrl = settings.getStoredUrl();
                String userDefinedServerUsername = settings.getDefaultUsername();
                if (!userDefinedServerUrl.isEmpty()) {
                    item.setServerUrl(userDefinedServerUrl);
                    item.setLoginUsername(userDefinedServerUsername);
                }

                break;
            }
        }
    }
}
