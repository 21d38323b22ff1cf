/*
 * Static helpers built around one application context that setAppContext stores at start-up and
 * most other methods read: feature switches from boolean resources, modes from the IrisApp
 * instance, user and global preferences and the server config; name, number and text formatting;
 * appearance and tinting; dialogs and activity starts; file paths; and a lazily created thread
 * pool, looper thread and web view cache. Methods that use appContext directly, rather than
 * through getBool or getString, need setAppContext to have run first. The static fields (progress
 * dialog, dark-mode memory, web view cache) are shared by every caller in the process.
 */
package org.belrito.iris.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.swisscom.businesstelephony.android.R;

import app.http.HttpManager;
import app.logging.Logger2;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.Region;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.xsi.contacts.ContactInfo;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.UCaaSSubscriberEntity;

/**
 * Static helpers of the app: the application context, modes and features read from config and
 * preferences, names, formatting, tinting and dialogs.
 */
public class IrisUtils {

    private static final String TAG = "IrisUtils";

    /**
     * Holds the application context where one exists, which lives as long as the process, so
     * keeping it in a static field pins no activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    private IrisUtils() {
    }

    public static void setAppContext(Context context) {
        // Falls back to the given context itself when getApplicationContext returns null.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Context getContext() {
        return appContext;
    }

    /** Whether chat notifications may alert (sound/vibration); false for silent pushes. */
    public static boolean notificationAlertEnabled = true;

    /**
     * Null before setAppContext or when the context is not an IrisApp; each isFullMode,
     * isSoftPhoneMode and isMlMode check is then false, and isNotMlMode true.
     */
    private static IrisApp.AppMode getAppMode() {
        return appContext instanceof IrisApp ? ((IrisApp) appContext).getAppMode() : null;
    }

    /**
     * Returns false instead of throwing when no context is set yet, so every switch read through
     * getBool is off before start-up.
     */
    private static boolean getBool(int resId) {
        return appContext != null && appContext.getResources().getBoolean(resId);
    }

    // ---- modes and features ----

    public static boolean isUcaasEnabled() {
        return getBool(R.bool.isUcaasEnabled);
    }

    public static boolean isBamOnboarding() {
        return getBool(R.bool.isBamOnboardingEnabled);
    }

    public static boolean isFmcEnabled() {
        return getBool(R.bool.isFmcEnabled);
    }

    public static boolean isFullMode() {
        return getAppMode() == IrisApp.AppMode.FULL_MODE;
    }

    public static boolean isSoftPhoneMode() {
        return getAppMode() == IrisApp.AppMode.SOFT_PHONE_MODE;
    }

    public static boolean isMlMode() {
        return getAppMode() == IrisApp.AppMode.ML_MODE;
    }

    public static boolean isNotMlMode() {
        return !isMlMode();
    }

    /**
     * Calling only: a calling-only build, or a config without messaging (soft phone mode).
     */
    public static boolean isCallingOnlyMode() {
        // A build with isCallingOnly false is still calling-only while the app runs in soft phone
        // mode.
        return getBool(R.bool.isCallingOnly) || isSoftPhoneMode();
    }

    public static boolean isMessagingSupported() {
        // Both conditions must hold; ML mode turns messaging off through isUmsDisabled, and a
        // calling-only build or soft phone mode through isCallingOnlyMode.
        return !isCallingOnlyMode() && !isUmsDisabled();
    }

    public static boolean isUmsDisabled() {
        return getBool(R.bool.disableUms) || isMlMode();
    }

    public static void stopUms() {
        Logger2.debug(TAG, "stopUms");
        HttpManager.getInstance().stopMessaging();
    }

    public static boolean isPasswordExpiryCheckEnabled() {
        return getBool(R.bool.passwordExpiryCheckEnabled);
    }

    public static boolean isPhoneNumberHidden() {
        return getBool(R.bool.hidePhoneNumber);
    }

    public static boolean isMobilityEnabled() {
        return getBool(R.bool.isMobilityEnabled);
    }

    public static boolean isAutoConfigEnabled() {
        return getBool(R.bool.isAutoConfigEnabled);
    }

    /**
     * The feature id under which the provisioning service enables the daily config refresh.
     */
    public static String getFeatureId() {
        return appContext != null ? appContext.getString(R.string.config_refresh_feature_id) : null;
    }

    public static boolean isSsoLoginEnabled() {
        return getBool(R.bool.isSsoLoginEnabled);
    }

    public static void setSsoLogin(boolean enabled) {
        PreferenceUtil.setGlobalBoolean("SSO_LOGIN", enabled);
    }

    public static boolean isScfEnabled() {
        return PreferenceUtil.getInstance().isScfConfigured();
    }

    /**
     * True only while the appearance follows the system (mode 0) and the system night state
     * disagrees with the stored key_dark_mode, e.g. system dark with stored false gives true; with
     * a fixed light or dark appearance it is always false.
     */
    public static boolean shouldRecreateOnConfigurationChange() {
        if (appContext == null) {
            return false;
        }
        // getSystemNightMode gives 2 for night and 1 otherwise, so this compares against 2.
        boolean dark = getSystemNightMode(appContext) == 2;
        return PreferenceUtil.getGlobalInt("key_appearance_mode", 0) == 0
                && dark != PreferenceUtil.getGlobalBoolean("key_dark_mode", false);
    }

    /**
     * Clears what a previous login attempt left in memory before a new one starts.
     */
    public static void prepareLogin() {
        PreferenceUtil.getCache().clear();
        PreferenceUtil.getInstance().openUserPrefs(PreferenceUtil.getUserName());
    }

    /**
     * Points the branding logo cache at the log directory before branding is loaded.
     */
    public static void prepareBranding() {
        // Only the first call sets the directory; a directory already set is kept.
        if (DynamicBrandingUtil.cacheDir == null) {
            DynamicBrandingUtil.cacheDir = getLogDirectory();
        }
    }

    public static ConfigDetailsBean getConfigBean() {
        return HttpManager.getInstance().getConfigDetails();
    }

    /**
     * Builds regions from three resource arrays read by the same index; names sets the count and a
     * shorter urls or domains array gives empty strings for the missing entries. The fourth
     * argument is true exactly when the url is empty, e.g. names [North, South] with urls [x] give
     * (North, x, …, false) and (South, "", …, true).
     */
    public static List<Region> getRegions(Context context) {
        Resources res = context.getResources();
        String[] names = res.getStringArray(R.array.region_names);
        String[] urls = res.getStringArray(R.array.region_urls);
        String[] domains = res.getStringArray(R.array.region_domains);
        List<Region> regions = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            String url = i < urls.length ? urls[i] : "";
            String domain = i < domains.length ? domains[i] : "";
            regions.add(new Region(names[i], url, domain, TextUtils.isEmpty(url)));
        }
        return regions;
    }

    // ---- night mode ----

    public static int getSystemNightMode(Context context) {
        // Keeps only the night bits of uiMode and maps night to 2 and anything else, an undefined
        // night state included, to 1, the values of AppCompatDelegate.MODE_NIGHT_YES and
        // MODE_NIGHT_NO.
        int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return uiMode == Configuration.UI_MODE_NIGHT_YES ? 2 : 1;
    }

    public static int getNightMode(Context context) {
        return getSystemNightMode(context);
    }

    // ---- numbers and text ----

    public static long toLong(String value) {
        try {
            // Any failure, null input included, gives 0, so a real 0 cannot be told from
            // unparseable input; " 42 " gives 42, "4.2" gives 0.
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Trims first, so " 7 " gives 7; null, empty, decimal or out-of-int-range input gives
     * defValue.
     */
    public static int parseIntOrDefault(String value, int defValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defValue;
        }
    }

    public static String unescapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // Html.fromHtml decodes entities and drops tags, e.g. "a &amp; b" becomes "a & b" and
        // "<b>x</b>" becomes "x".
        return Html.fromHtml(text).toString();
    }

    /**
     * First letter of the first word of firstName, then, only when lastName is empty, the first
     * letter of its last word, then the first letter of lastName. ("anna maria", "") gives "AM",
     * ("anna maria", "berg") gives "AB", (null, "berg") gives "B"; a blank lastName " " is not
     * empty, so ("anna maria", " ") gives just "A".
     */
    public static String getFullInitials(String firstName, String lastName) {
        StringBuilder initials = new StringBuilder();
        if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(firstName.trim())) {
            String[] parts = firstName.trim().split("\\s+");
            initials.append(parts[0].charAt(0));
            if (TextUtils.isEmpty(lastName) && parts.length > 1) {
                initials.append(parts[parts.length - 1].charAt(0));
            }
        }
        if (!TextUtils.isEmpty(lastName) && !TextUtils.isEmpty(lastName.trim())) {
            initials.append(lastName.trim().charAt(0));
        }
        // Uppercased in the device locale, so locale-specific casing rules apply to the letters.
        return initials.toString().toUpperCase(Locale.getDefault());
    }

    public static String getLanguage2() {
        return Locale.getDefault().getLanguage();
    }

    public static String bytesToHex(byte[] bytes) {
        // Two lowercase hex digits per byte; the & 0xff stops negative bytes from sign-extending,
        // e.g. {0x0A, (byte) 0xFF} gives "0aff".
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDevicePhoneNumber(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null ? tm.getLine1Number() : null;
        } catch (SecurityException e) {
            Logger2.debug(TAG, "No permission to read the device number");
            return null;
        }
    }

    // ---- files ----

    public static String getLogDirectory() {
        // External app files directory when one is available, else internal files; the path is
        // also where prepareBranding points the branding cache. Needs setAppContext to have run.
        File dir = appContext.getExternalFilesDir(null);
        if (dir == null) {
            dir = appContext.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    public static boolean ensureDirectory(String parent, String name) {
        File dir = new File(parent, name);
        // True when the directory exists afterwards; mkdirs also creates missing parent
        // directories.
        return dir.isDirectory() || dir.mkdirs();
    }

    /** The whole stream; an unreadable stream gives what was read so far. */
    public static byte[] readBytes(InputStream stream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads 8 KB at a time; an IOException midway is logged and the bytes read before it are
        // returned, so a result cannot show whether the stream was complete. The stream stays open
        // here; readAllBytes closes it.
        byte[] buffer = new byte[8192];
        int n;
        try {
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Logger2.error(TAG, e.getMessage(), e);
        }
        return out.toByteArray();
    }

    // ---- images ----

    public static Bitmap loadAvatarBitmap(String userName) {
        if (TextUtils.isEmpty(userName) || appContext == null) {
            return null;
        }
        // Avatars are files named by the user name under cache/avatars; a missing file gives null,
        // and so does a file BitmapFactory cannot decode.
        File file = new File(new File(appContext.getCacheDir(), "avatars"), userName);
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    /**
     * The fewest characters a directory or contact search runs with ("*" aside); shorter input
     * clears the results. The search debounce starts at 2 characters.
     */
    public static int getMinSize() {
        return 2;
    }

    public static Bitmap drawableToSizedBitmap(Context context, Drawable drawable) {
        // Renders into a square of the platform's large notification icon width, stretching the
        // drawable when its aspect ratio differs.
        int size = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Drawable applyTint(Drawable drawable, int colorResId) {
        if (drawable == null) {
            return null;
        }
        // mutate keeps the tint from reaching other drawables loaded from the same resource, which
        // share constant state.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        // The app's own appearance setting reaches its screens, not the application context.
        Configuration conf = new Configuration(appContext.getResources().getConfiguration());
        // Replaces only the night bits of uiMode with the app's own dark or light choice and keeps
        // the rest of the configuration, so getBrandedColor resolves the day or night colour that
        // the screens show.
        conf.uiMode = (conf.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | (isDarkModeActive(appContext)
                ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
        DrawableCompat.setTint(wrapped, DynamicBrandingUtil.getBrandedColor(appContext.createConfigurationContext(conf), colorResId));
        return wrapped;
    }

    public static void tintImage(ImageView imageView, int colorResId) {
        if (imageView != null && imageView.getDrawable() != null) {
            // The tinted wrapper is set back on the view because wrap may return a different
            // object from the one the view holds.
            imageView.setImageDrawable(applyTint(imageView.getDrawable(), colorResId));
        }
    }

    public static Drawable getTintedDrawable(int drawableResId, int colorResId) {
        return applyTint(ContextCompat.getDrawable(appContext, drawableResId), colorResId);
    }

    // ---- dialogs ----

    public static Dialog showAlertDialog(Activity activity, String title, String message, String positive,
                                         String negative, DialogInterface.OnClickListener listener) {
        // Not cancelable, so back or an outside tap cannot close it; only the buttons can, and
        // both report to the same listener, which tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). A null label leaves that button out.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false);
        if (positive != null) {
            builder.setPositiveButton(positive, listener);
        }
        if (negative != null) {
            builder.setNegativeButton(negative, listener);
        }
        AlertDialog dialog = builder.create();
        // Showing on a finishing activity can fail for lack of a window, so the dialog is then
        // built but not shown; the caller still receives it.
        if (!activity.isFinishing()) {
            dialog.show();
        }
        return dialog;
    }

    public static Dialog showDialog(Activity activity, String title, String message, String positive,
                                    String negative, DialogInterface.OnClickListener listener) {
        return showAlertDialog(activity, title, message, positive, negative, listener);
    }

    /**
     * A client builder with the given logging interceptor and the app's connection timeouts;
     * callers add their own interceptors and build it.
     */
    public static okhttp3.OkHttpClient.Builder buildHttpClient(okhttp3.logging.HttpLoggingInterceptor logger) {
        // Both connect and read timeouts are 30 seconds; the logger, when given, is added before
        // any interceptors the caller adds afterwards.
        okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder()
                .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS);
        if (logger != null) {
            builder.addInterceptor(logger);
        }
        return builder;
    }

    /**
     * HTTP logging: headers only in debuggable builds, none otherwise (bodies carry credentials).
     */
    public static okhttp3.logging.HttpLoggingInterceptor.Level getLoggingLevel() {
        // FLAG_DEBUGGABLE comes from the manifest of the installed build; with no context the
        // level is NONE.
        boolean debuggable = appContext != null
                && (appContext.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return debuggable ? okhttp3.logging.HttpLoggingInterceptor.Level.HEADERS
                : okhttp3.logging.HttpLoggingInterceptor.Level.NONE;
    }

    public static String getUserAgent() {
        return appContext == null ? null : app.util.UserAgents.userAgent(appContext);
    }

    public static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            // Form encoding: spaces become '+', not %20, e.g. "a b&c" gives "a+b%26c"; every Java
            // platform supports UTF-8, so the catch only satisfies the checked exception.
            return java.net.URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Gives an empty string, not null, when there is no context, no package info or no
     * versionName.
     */
    public static String getAppVersionName() {
        if (appContext == null) {
            return "";
        }
        try {
            String name = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getColorHex(int colorResId) {
        int color = ContextCompat.getColor(appContext, colorResId);
        // Drops the alpha byte and prints six upper-case hex digits, e.g. 0x80FF8800 gives
        // "#FF8800"; Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "#%06X", 0xFFFFFF & color);
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static byte[] loadContactStorage() {
        // The contact store is contact_storage.xml in internal files; a missing file or a failure
        // to open it gives null, while a read failure partway gives the bytes read so far (see
        // readBytes).
        File file = new File(appContext.getFilesDir(), "contact_storage.xml");
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new java.io.FileInputStream(file)) {
            return readBytes(in);
        } catch (IOException e) {
            Logger2.error(TAG, e.getMessage(), e);
            return null;
        }
    }

    public static void saveContactStorage(byte[] xml) {
        File file = new File(appContext.getFilesDir(), "contact_storage.xml");
        // Replaces the whole file; a write failure is only logged, and the file may then hold part
        // of the data.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            out.write(xml);
        } catch (IOException e) {
            Logger2.error(TAG, e.getMessage(), e);
        }
    }

    /**
     * A value that may be absent; RxJava streams carry no nulls, so absent values travel as
     * Optional.empty().
     */
    public static final class Optional<T> {
        /**
         * One shared empty instance; of(null) builds a separate instance that also holds null, so
         * absence is tested with get() == null, not by identity with empty().
         */
        private static final Optional<?> EMPTY = new Optional<>(null);

        private final T value;

        private Optional(T value) {
            this.value = value;
        }

        public static <T> Optional<T> of(T value) {
            return new Optional<>(value);
        }

        @SuppressWarnings("unchecked")
        public static <T> Optional<T> empty() {
            // The cast cannot fail in use because EMPTY holds null, which fits every T.
            return (Optional<T>) EMPTY;
        }

        public T get() {
            return value;
        }

        @Override
        public String toString() {
            return "Optional[" + value + "]";
        }
    }

    /**
     * The one loading dialog tracked at a time; showLoadingDialog replaces it and
     * dismissProgressDialog clears it.
     */
    private static Dialog progressDialog;

    public static boolean isUcaasMode() {
        return isUcaasEnabled();
    }

    /**
     * Presence travels through the messaging server, so it is there whenever messaging is.
     */
    public static boolean isPresenceSupported() {
        return isMessagingSupported();
    }

    /**
     * Presence of the second chat framework is in use (in-call texts and call-forward dates).
     */
    public static boolean isScfPresenceActive() {
        return isScfEnabled();
    }

    public static boolean isAssistantEnabled() {
        return app.actions.FeatureManager.getInstance().hasExtendedPersonalAssistant();
    }

    public static String capitalize(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // Only the first character changes, e.g. "voice mail" gives "Voice mail" and "hELLO" gives
        // "HELLO".
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /**
     * Trims each part and adds one space when the first part was non-empty; a blank last name
     * still adds it, so ("Ann", " ") gives "Ann ", and (" ", "Lee") gives "Lee".
     */
    public static String formatFullName(String firstName, String lastName) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(firstName)) {
            builder.append(firstName.trim());
        }
        if (!TextUtils.isEmpty(lastName)) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(lastName.trim());
        }
        return builder.toString();
    }

    public static String hexToString(String hex) {
        // Returns the input unchanged when it is empty, of odd length or has a non-hex character;
        // otherwise each pair of hex digits becomes one byte and the bytes are read as UTF-8, e.g.
        // "4869" gives "Hi".
        if (TextUtils.isEmpty(hex) || hex.length() % 2 != 0) {
            return hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return hex;
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * True for a phone number written with digits, '+' and the separators that
     * PhoneNumberUtils.stripSeparators removes (space, '-', '.', '/', '(' and ')'), e.g.
     * "+41 21 555-01 03".
     */
    public static boolean isNumeric(String text) {
        // '*', '#' and letters fail here, so "*21#" is false, while isPhoneNumber accepts it.
        return !TextUtils.isEmpty(text) && text.matches("[0-9+ ./()-]+");
    }

    public static void playRingtone(int rawRes) {
        if (appContext == null) {
            return;
        }
        try {
            // MediaPlayer.create returns null when the resource cannot be prepared; the player
            // releases itself on completion, so no reference to it is kept.
            android.media.MediaPlayer player = android.media.MediaPlayer.create(appContext, rawRes);
            if (player != null) {
                player.setOnCompletionListener(android.media.MediaPlayer::release);
                player.start();
            }
        } catch (Exception e) {
            Logger2.error(TAG, "Could not play sound " + rawRes, e);
        }
    }

    public static Dialog showLoadingDialog(Context activity, String message) {
        // The earlier loading dialog is dismissed first, so at most one is tracked in
        // progressDialog.
        dismissProgressDialog();
        android.app.ProgressDialog dialog = new android.app.ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        // A context that is not an activity has no finishing state and the dialog is shown for it;
        // a finishing activity gets it stored but not shown.
        if (!(activity instanceof Activity) || !((Activity) activity).isFinishing()) {
            dialog.show();
        }
        progressDialog = dialog;
        return dialog;
    }

    public static void dismissProgressDialog() {
        // The field is cleared before dismissing, so a second call finds nothing to do; a dismiss
        // that fails, e.g. after the window is gone, is logged instead of thrown.
        Dialog dialog = progressDialog;
        progressDialog = null;
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Logger2.error(TAG, "Could not dismiss progress dialog", e);
            }
        }
    }

    public static String getEntityDisplayName(org.belrito.iris.datamodel.db.Contact2 contact) {
        return contact == null ? "" : contact.getName();
    }

    /**
     * The folder of the chat controller's files (downloaded attachments go to its "Downloads"
     * subfolder).
     */
    public static String getChatEnvironment() {
        // Needs setAppContext to have run; the folder is internal storage, private to the app.
        return appContext.getFilesDir().getAbsolutePath();
    }

    // ---- shared state of callers ----

    /** Whether the own contact stays in directory results (DirectorySearchRecyclerView). */
    public static boolean includeOwnContact = false;

    /** Whether the current user stays in contact search results (DirectorySearchView). */
    public static boolean includeSelfInResults = false;

    /**
     * Created by the first getExecutor call and kept for the process.
     */
    private static ExecutorService executor;
    private static HandlerThread backgroundThread;
    /**
     * Guarded by its own monitor in cacheSmallWebView and getSmallWebViewFromCache; an entry stays
     * until the same url is stored again with a null view.
     */
    private static final Map<String, WebView> smallWebViewCache = new HashMap<>();
    /**
     * State of isDarkModeChanged; lastDarkModeKnown false means no call has been made yet.
     */
    private static boolean lastDarkMode;
    private static boolean lastDarkModeKnown;

    private static DatabaseManager getDatabaseManager() {
        // Null before setup or outside IrisApp, and the subscriber lookups then return null.
        return appContext instanceof IrisApp ? ((IrisApp) appContext).getDatabaseManager() : null;
    }

    private static String getString(int resId) {
        // Empty string with no context, so the label getters give "" rather than null before
        // start-up.
        return appContext != null ? appContext.getString(resId) : "";
    }

    // ---- modes and features (more) ----

    /** Mobile-link mode places calls through the remote device instead of the messaging server. */
    public static boolean isRemoteCallSupported() {
        return isMlMode();
    }

    /** The deployment type stored from the config: "ott" (the default) or a carrier type. */
    public static boolean isOttDeployment() {
        // A missing preference counts as ott, and the comparison ignores case, so "OTT" matches
        // too.
        return "ott".equalsIgnoreCase(PreferenceUtil.getUserString("config_deploymenttype", "ott"));
    }

    /** Presence is offered by this build and mode (CallCapabilityManager adds the server check). */
    public static boolean isPresenceEnabled() {
        return isPresenceSupported();
    }

    /** Presence requests ask for the alert-me-first flag when the assistant offers it. */
    public static boolean isAlertMeEnabled() {
        return isAssistantEnabled();
    }

    public static boolean isJoinRoomEnabled() {
        return getBool(R.bool.isJoinRoomEnabled);
    }

    public static boolean completeOnEmptyServerResult() {
        return getBool(R.bool.completeOnEmptyServerResult);
    }

    public static boolean isCallControlNotificationEnabled() {
        return getBool(R.bool.isCallControlNotificationEnabled);
    }

    public static boolean isCallControlWidgetEnabled() {
        return getBool(R.bool.isCallControlWidgetEnabled);
    }

    /** The next start signs in by itself (set after a successful login, cleared on sign-out). */
    public static boolean isAutoLoginEnabled() {
        return PreferenceUtil.getBoolean("autoLogin", false);
    }

    public static boolean isVoicemailRestricted() {
        return getBool(R.bool.isVoicemailRestricted);
    }

    public static boolean isVoipSupported() {
        return getBool(R.bool.isVoipSupported);
    }

    /** VoIP calling is switched on: the build supports it and the user's VoIP mode is on. */
    public static boolean isVoipEnabled() {
        return isVoipSupported() && app.calls.prefs.AppPreferences.isVoipModeActive();
    }

    /** The VoIP option is offered: the build supports it and the config enables VoIP calls. */
    public static boolean isVoipOptionEnabled() {
        ConfigDetailsBean config = getConfigBean();
        return isVoipSupported() && config != null && config.isCallVoipEnabled();
    }

    public static boolean shouldUseVoipCall() {
        // Each step must hold in turn: build support, the user's VoIP mode, a context, then
        // CallCapabilityManager's availability check, which runs only when the earlier ones pass.
        return isVoipEnabled() && appContext != null
                && app.actions.CallCapabilityManager.getInstance().isVoipAvailable(appContext);
    }

    public static boolean isVideoCallAvailable() {
        return shouldUseVoipCall() && app.call.callbacks.CallingModuleManager.getInstance().isVideoCallAllowed();
    }

    public static boolean isDualPersonaEnabled() {
        ConfigDetailsBean config = getConfigBean();
        return config != null && config.isDualPersonaEnabled();
    }

    /** A device without telephony (tablet, Chromebook) cannot place cellular calls. */
    public static boolean isDataOnlyDevice() {
        if (appContext == null) {
            return false;
        }
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager also counts as data-only.
        return tm == null || tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
    }

    public static boolean isArcDevice() {
        return appContext != null
                && appContext.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    public static boolean isTabletLayout() {
        return getBool(R.bool.isTablet);
    }

    public static boolean isTabletLandscape() {
        // The orientation comes from the application context's current configuration; needs
        // setAppContext to have run when the tablet switch is on.
        return isTabletLayout() && appContext.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isNetworkConnected() {
        if (appContext == null) {
            return false;
        }
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Uses the older NetworkInfo API: true means an active network that reports itself
        // connected, not that a server is reachable.
        android.net.NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** The messaging gateway answered the last check (chat to numbers is possible). */
    public static boolean isMessageGatewayValid() {
        return MessagingStatus.getInstance().isGatewayReachable();
    }

    /**
     * The label of the stored outgoing call option (0 call through, 1 call back, 2 this phone,
     * 3 VoIP); null when none is stored.
     */
    public static String getOutgoingCallOptionLabel() {
        // -1 stands for nothing stored and falls to default together with any value outside 0 to
        // 3.
        switch (PreferenceUtil.getUserInt("lastOutgoingCallOption", -1)) {
            case 0:
                return getString(R.string.call_through);
            case 1:
                return getString(R.string.call_back);
            case 2:
                return getString(R.string.this_phone);
            case 3:
                return getVoipLabel();
            default:
                return null;
        }
    }

    public static String getVoipLabel() {
        return getString(R.string.voip_call);
    }

    public static void setLaunchFromNativeEnabled(Context context, boolean enabled) {
        PreferenceUtil.setGlobalBoolean("KEY_LAUNCH_FROM_NATIVE", enabled);
    }

    // ---- appearance ----

    /**
     * Stores the appearance mode ("0" follows the system, "1" light, "2" dark) and applies it; an
     * empty mode re-applies the stored one.
     */
    public static void setAppearanceMode(Context context, String mode) {
        // A non-numeric mode parses to 0, follow the system. Mode "1" or "2" also sets
        // key_dark_mode to false or true; "0" leaves it at its old value, which isDarkModeActive
        // then ignores.
        if (!TextUtils.isEmpty(mode)) {
            int value = parseIntOrDefault(mode, 0);
            PreferenceUtil.putGlobalInt("key_appearance_mode", value);
            if (value != 0) {
                PreferenceUtil.setGlobalBoolean("key_dark_mode", value == 2);
            }
        }
        PreferenceUtil.syncDarkMode();
        // The AppCompat default is always set to an explicit yes or no, never to follow-system, so
        // a later system change takes effect only when this runs again.
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(isDarkModeActive(context)
                ? androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
                : androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO);
    }

    /**
     * Mode 0, or no mode stored, follows the system; modes 1 and 2 use the stored key_dark_mode.
     */
    public static boolean isDarkModeActive(Context context) {
        if (PreferenceUtil.getGlobalInt("key_appearance_mode", 0) == 0) {
            return getSystemNightMode(context) == 2;
        }
        return PreferenceUtil.getGlobalBoolean("key_dark_mode", false);
    }

    /** True when the dark appearance differs from the one seen at the previous call. */
    public static synchronized boolean isDarkModeChanged() {
        if (appContext == null) {
            return false;
        }
        boolean dark = isDarkModeActive(appContext);
        // Calls that see light, light, dark, dark return false, false, true, false; the first call
        // returns false because there is nothing to compare with yet.
        boolean changed = lastDarkModeKnown && dark != lastDarkMode;
        lastDarkMode = dark;
        lastDarkModeKnown = true;
        return changed;
    }

    /** Sets the SCF flag that isScfEnabled reports. */
    public static void setScfEnabled(boolean enabled) {
        PreferenceUtil.getInstance().setScfConfigured(enabled);
    }

    public static String colorToHex(int colorResId) {
        return getColorHex(colorResId);
    }

    public static void tintImageView(ImageView imageView, int colorResId) {
        tintImage(imageView, colorResId);
    }

    public static Drawable wrapTintedDrawable(int drawableResId, int colorResId) {
        return getTintedDrawable(drawableResId, colorResId);
    }

    public static void applyBranding(DynamicBrandingResponse brandingResponse) {
        // The response is handed over even when no context is set; only the applying step needs
        // the context.
        DynamicBrandingUtil.setBrandingResponse(brandingResponse);
        if (appContext != null) {
            DynamicBrandingUtil.applyBranding(appContext);
        }
    }

    // ---- threads ----

    public static synchronized Executor getExecutor() {
        if (executor == null) {
            // Four threads; further tasks wait in the pool's queue. The pool is not shut down
            // anywhere in this class.
            executor = Executors.newFixedThreadPool(4);
        }
        return executor;
    }

    public static synchronized Looper getBackgroundLooper() {
        if (backgroundThread == null) {
            // One background looper thread, started on first use and kept running; synchronized so
            // that two first callers cannot start two threads.
            backgroundThread = new HandlerThread("IrisBackground");
            backgroundThread.start();
        }
        return backgroundThread.getLooper();
    }

    // ---- server paths and domains ----

    public static String formatActionPath(String actionPath) {
        return withSlashes(actionPath);
    }

    /**
     * Trims, then ensures one leading and one trailing slash: "api/v1" gives "/api/v1/", "/" stays
     * "/", and "" becomes "/"; slashes inside the path are left as they are.
     */
    public static String withSlashes(String path) {
        if (path == null) {
            return null;
        }
        String p = path.trim();
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        if (!p.endsWith("/")) {
            p = p + "/";
        }
        return p;
    }

    /**
     * Null or empty input comes back unchanged, and unlike withSlashes nothing is trimmed.
     */
    public static String withTrailingSlash(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        return url.endsWith("/") ? url : url + "/";
    }

    public static String getConfigFileName() {
        return getString(R.string.config_file_name);
    }

    public static String getAnywherePortalNumber() {
        ConfigDetailsBean config = getConfigBean();
        return config != null ? config.getBroadWorksAnywherePortalPhoneNumber() : null;
    }

    public static String getConferencePauseString() {
        return getString(R.string.conference_pause);
    }

    public static String getUserDomain() {
        // "name@domain/resource" gives "domain"; an empty jid or one without '@' gives "".
        String jid = HttpManager.getInstance().getUserJid();
        if (TextUtils.isEmpty(jid) || !jid.contains("@")) {
            return "";
        }
        String domain = jid.substring(jid.indexOf('@') + 1);
        int slash = domain.indexOf('/');
        return slash >= 0 ? domain.substring(0, slash) : domain;
    }

    public static boolean isSameDomain(String address) {
        String domain = getUserDomain();
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(domain)) {
            return false;
        }
        // Takes the part after the first '@', or the whole input when it has none, and compares
        // ignoring case; a resource after '/' is kept, so "n@domain/r" does not match "domain".
        String other = address.contains("@") ? address.substring(address.indexOf('@') + 1) : address;
        return other.equalsIgnoreCase(domain);
    }

    /** A message to the bare own domain goes to the whole company. */
    public static boolean isCompanyBroadcast(String to) {
        // With no known user domain getUserDomain gives "", which a non-empty to never equals, so
        // the result is then false.
        return !TextUtils.isEmpty(to) && !to.contains("@") && to.equalsIgnoreCase(getUserDomain());
    }

    private static String getSmsDomain() {
        return getString(R.string.sms_domain);
    }

    public static boolean hasSmsDomain() {
        return !TextUtils.isEmpty(getSmsDomain());
    }

    public static String getSmsDomainWithAt() {
        // A domain resource "sms.example" gives "@sms.example"; an empty resource gives "", so
        // appending the suffix leaves a number as it is.
        return hasSmsDomain() ? "@" + getSmsDomain() : "";
    }

    public static String getSmsSuffix() {
        return getSmsDomainWithAt();
    }

    // ---- accounts ----

    public static void storeAccountKey(String accountId) {
        // A null id removes the key, so getStoredAccount then returns null instead of an earlier
        // account.
        if (accountId == null) {
            PreferenceUtil.removeUserKey("KEY_SCF_ACCOUNT");
        } else {
            PreferenceUtil.putUserString("KEY_SCF_ACCOUNT", accountId);
        }
    }

    public static String getStoredAccount() {
        return PreferenceUtil.getUserString("KEY_SCF_ACCOUNT", null);
    }

    public static String getAppName() {
        return getString(R.string.app_name);
    }

    // ---- names and numbers ----

    public static String normalizeCallerName(String name) {
        if (TextUtils.isEmpty(name)) {
            return name;
        }
        // Lowercases everything after the first letter, so "ANNA" gives "Anna" and "van Berg"
        // gives "Van berg".
        return name.substring(0, 1).toUpperCase(Locale.getDefault()) + name.substring(1).toLowerCase(Locale.getDefault());
    }

    public static String stripNumberSeparators(String number) {
        return number == null ? null : android.telephony.PhoneNumberUtils.stripSeparators(number);
    }

    public static boolean isPhoneNumber(String value) {
        // Any letter in any script rejects the value before stripping, so "call 123" is false;
        // after stripping separators an optional leading '+' then only digits, '*' or '#' must
        // remain, e.g. "+41 (0) 79" becomes "+41079" and passes.
        if (TextUtils.isEmpty(value) || value.matches(".*\\p{L}.*")) {
            return false;
        }
        String stripped = android.telephony.PhoneNumberUtils.stripSeparators(value);
        return !TextUtils.isEmpty(stripped) && stripped.matches("\\+?[0-9*#]+");
    }

    public static String formatPhoneNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return number;
        }
        // Formats for the default locale's country; formatNumber returns null when it cannot
        // format, and the number is then returned as given.
        String formatted = android.telephony.PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        return formatted != null ? formatted : number;
    }

    public static boolean isValidEmailOrPhone(String text, int chatType) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // Accepts either text matching Patterns.EMAIL_ADDRESS or a value that isPhoneNumber
        // accepts.
        return android.util.Patterns.EMAIL_ADDRESS.matcher(text).matches() || isPhoneNumber(text);
    }

    /**
     * Order: phone number, then mobile number, then the extension, which may itself be null.
     */
    public static String getClickToCall(Contact2 contact) {
        if (contact == null) {
            return null;
        }
        if (!TextUtils.isEmpty(contact.getPhoneNumber())) {
            return contact.getPhoneNumber();
        }
        if (!TextUtils.isEmpty(contact.getMobileNumber())) {
            return contact.getMobileNumber();
        }
        return contact.getExtension();
    }

    public static String getClickToCallForNumber(String number) {
        return stripNumberSeparators(number);
    }

    /**
     * A non-empty number wins; otherwise the name is used when isPhoneNumber accepts it, stripped
     * of separators, and "" when it is not.
     */
    public static String getClickToCallForName(String name, String number) {
        if (!TextUtils.isEmpty(number)) {
            return number;
        }
        return isPhoneNumber(name) ? stripNumberSeparators(name) : "";
    }

    public static String getFullName(Contact2 contact) {
        if (contact == null) {
            return "";
        }
        String name = formatFullName(contact.getFirstName(), contact.getLastName());
        // Falls back to the contact's single name field when first and last name are both empty.
        return TextUtils.isEmpty(name) ? contact.getName() : name;
    }

    public static String getDisplayName(Contact2 contact) {
        return getDisplayName(contact, false);
    }

    /**
     * With shortName the first name and then the nickname are tried first; after that the display
     * name, then getFullName.
     */
    public static String getDisplayName(Contact2 contact, boolean shortName) {
        if (contact == null) {
            return "";
        }
        if (shortName) {
            if (!TextUtils.isEmpty(contact.getFirstName())) {
                return contact.getFirstName();
            }
            if (!TextUtils.isEmpty(contact.getNickname())) {
                return contact.getNickname();
            }
        }
        if (!TextUtils.isEmpty(contact.getDisplayName())) {
            return contact.getDisplayName();
        }
        return getFullName(contact);
    }

    public static String buildEntityName(Contact2 contact, boolean preferDisplayName) {
        if (contact == null) {
            return "";
        }
        if (preferDisplayName && !TextUtils.isEmpty(contact.getDisplayName())) {
            return contact.getDisplayName();
        }
        return getFullName(contact);
    }

    public static String getEntityContactName(Contact2 contact) {
        if (contact == null) {
            return "";
        }
        String initials = getFullInitials(contact.getFirstName(), contact.getLastName());
        // Initials from first and last name, else from the single name field, which gives "" when
        // that name is a phone number (see getInitialsSafe).
        return TextUtils.isEmpty(initials) ? getInitialsSafe(contact.getName()) : initials;
    }

    public static String getInitials(ContactInfo contact) {
        if (contact == null) {
            return "";
        }
        String initials = getFullInitials(contact.getFirstName(), contact.getLastName());
        return TextUtils.isEmpty(initials) ? getInitialsSafe(getDisplayNameOf(contact)) : initials;
    }

    public static String getInitialsSafe(String name) {
        // A name is treated as a first name with no last name, so "ann lee" gives "AL"; a value
        // isPhoneNumber accepts gives "".
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim()) || isPhoneNumber(name)) {
            return "";
        }
        return getFullInitials(name.trim(), null);
    }

    public static String getDisplayNameOf(ContactInfo contact) {
        if (contact == null) {
            return "";
        }
        // Order: display name, full name, first plus last name, then the phone number, then "".
        if (!TextUtils.isEmpty(contact.getDisplayName())) {
            return contact.getDisplayName();
        }
        if (!TextUtils.isEmpty(contact.getFullName())) {
            return contact.getFullName();
        }
        String name = formatFullName(contact.getFirstName(), contact.getLastName());
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return contact.getPhoneNumber() != null ? contact.getPhoneNumber() : "";
    }

    public static String formatName(String first, String last) {
        return formatFullName(first, last);
    }

    public static String formatName(String name) {
        if (name == null) {
            return "";
        }
        // Decodes HTML entities and tags, then trims; null gives "".
        return unescapeHtml(name).trim();
    }

    public static String getGuestName(Context context, String firstName, String lastName, String participant,
                                      boolean markGuest) {
        // Without first or last name the text after the last '/' of participant is used, e.g.
        // "room/guest1" gives "guest1". When participant is null too and markGuest is set the
        // result starts with " (", and with no context at all the guest mark is left off.
        String name = formatFullName(firstName, lastName);
        if (TextUtils.isEmpty(name) && participant != null) {
            int slash = participant.lastIndexOf('/');
            name = slash >= 0 ? participant.substring(slash + 1) : participant;
        }
        if (markGuest) {
            Context ctx = context != null ? context : appContext;
            if (ctx != null) {
                name = name + " (" + ctx.getString(R.string.guest) + ")";
            }
        }
        return name;
    }

    /** The digits to dial for a contact: its extension when it has one. */
    public static String getSearchKey(ContactInfo contact) {
        if (contact == null) {
            return null;
        }
        // Extension first, else the number, which may be null.
        return !TextUtils.isEmpty(contact.getExtension()) ? contact.getExtension() : contact.getNumber();
    }

    public static void fillConferenceDetails(ContactInfo contact) {
        // Does nothing when a bridge number is already set; otherwise copies the conference number
        // from the cached vCard of the contact, when it has one.
        if (contact == null || !TextUtils.isEmpty(contact.getBridgeNumber())) {
            return;
        }
        com.belrito.android.umslibrary.model.VCardBean vCard =
                app.actions.ContactsManager.getInstance().getVCardBean(contact.getContactId());
        if (vCard != null && !TextUtils.isEmpty(vCard.getConfCall())) {
            contact.setBridgeNumber(vCard.getConfCall());
        }
    }

    public static String getPresenceText(ContactInfo contact) {
        if (contact == null) {
            return "";
        }
        // Presence is looked up by jid, falling back to the IMP id; a status text wins over the
        // location text, and any missing piece gives "".
        String id = !TextUtils.isEmpty(contact.getJid()) ? contact.getJid() : contact.getImpId();
        PresenceBean presence = TextUtils.isEmpty(id) ? null : app.actions.PresenceManager2.getInstance().getCachedPresence(id);
        if (presence == null) {
            return "";
        }
        if (!TextUtils.isEmpty(presence.getStatus())) {
            return presence.getStatus();
        }
        return presence.getLocation() != null && presence.getLocation().getText() != null
                ? presence.getLocation().getText() : "";
    }

    public static PresenceBean copyOfflinePresence(PresenceBean presence) {
        PresenceBean copy = new PresenceBean();
        // The copy takes only jid and resource from the original and is set to offline; its other
        // fields keep the PresenceBean defaults.
        copy.setShow(copy.getShowValue(PresenceBean.PresenceState.PRESENCE_OFFLINE));
        if (presence != null) {
            copy.setJid(presence.getJid());
            copy.setRes(presence.getRes());
        }
        return copy;
    }

    public static boolean isSentByMe(com.belrito.android.umslibrary.model.Message message) {
        if (message == null) {
            return false;
        }
        if (message.isSender()) {
            return true;
        }
        String own = HttpManager.getInstance().getUserJid();
        String from = message.getFrom();
        // Own when flagged as sent, or when from equals the own jid or is it plus a resource,
        // ignoring case: own "name@domain" matches "NAME@DOMAIN/phone" but not "name@domain2".
        return !TextUtils.isEmpty(own) && from != null
                && (from.equalsIgnoreCase(own) || from.toLowerCase(Locale.US).startsWith(own.toLowerCase(Locale.US) + "/"));
    }

    public static String formatMessageBody(String body) {
        if (body == null) {
            return "";
        }
        return unescapeHtml(body).trim();
    }

    public static String formatTimestamp(long timestamp) {
        if (appContext == null) {
            return String.valueOf(timestamp);
        }
        java.util.Date date = new java.util.Date(timestamp);
        // Today's messages show only the time, older ones only the date, both in the system
        // format; with no context the raw milliseconds are returned.
        if (android.text.format.DateUtils.isToday(timestamp)) {
            return android.text.format.DateFormat.getTimeFormat(appContext).format(date);
        }
        return android.text.format.DateFormat.getDateFormat(appContext).format(date);
    }

    // ---- subscribers ----

    public static UCaaSSubscriberEntity findContact(String userId, String impId) {
        DatabaseManager db = getDatabaseManager();
        return db == null ? null : db.getSubscriberDetails(userId, impId);
    }

    public static UCaaSSubscriberEntity findContactOrFallback(String id, String fallbackImpId) {
        DatabaseManager db = getDatabaseManager();
        if (db == null) {
            return null;
        }
        // Contact id first, then the IMP id; an empty id skips the first lookup.
        UCaaSSubscriberEntity entity = TextUtils.isEmpty(id) ? null : db.getSubscriberByContactId(id);
        if (entity == null && !TextUtils.isEmpty(fallbackImpId)) {
            entity = db.getSubscriberByImpId(fallbackImpId);
        }
        return entity;
    }

    public static UCaaSSubscriberEntity findSubscriber(String accountId, String userId) {
        // The arguments swap places: userId goes in as the contact id and accountId as the IMP
        // fallback.
        return findContactOrFallback(userId, accountId);
    }

    public static void updateCachedContactsState() {
    }

    // ---- voicemail files ----

    private static File getVoicemailDir() {
        // Decrypted temporary files live in cache/voicemail, apart from the downloads under
        // files/voicemail.
        File dir = new File(appContext.getCacheDir(), "voicemail");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** The downloaded (encrypted) file of a voicemail part. */
    public static String getVoicemailFilePath(Context context, String messageId, int partIndex) {
        File dir = new File(context.getFilesDir(), "voicemail");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        // Named messageId_partIndex, e.g. message "42" part 1 gives files/voicemail/42_1.
        return new File(dir, messageId + "_" + partIndex).getAbsolutePath();
    }

    /** The decrypted temporary file of a voicemail part; only one is kept (deleteTempVoicemail). */
    public static String getVoicemailPath(String messageId, int partIndex) {
        return new File(getVoicemailDir(), "vm_" + messageId + "_" + partIndex + ".wav").getAbsolutePath();
    }

    public static void deleteTempVoicemail() {
        // Removes only files with the vm_ prefix; a failed delete is logged and the loop goes on.
        File[] files = getVoicemailDir().listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().startsWith("vm_") && !f.delete()) {
                    Logger2.warn(TAG, "Could not delete " + f.getName());
                }
            }
        }
    }

    public static long getAvailableStorageKb() {
        android.os.StatFs stat = new android.os.StatFs(appContext.getCacheDir().getAbsolutePath());
        // Bytes free to the app on the cache volume, rounded down to whole KB.
        return stat.getAvailableBytes() / 1024;
    }

    // ---- files and text ----

    /** The whole stream, which is then closed. */
    public static byte[] readAllBytes(InputStream in) {
        // The finally closes the stream even when reading ends on an error; a failure to close is
        // ignored.
        try {
            return readBytes(in);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static String readLicenseText() {
        return appContext == null ? "" : DynamicBrandingUtil.readRawResource(R.raw.license_agreement, appContext);
    }

    public static void shareZip(Context context, String subject, String text, File attachment, String recipient) {
        // Without an attachment this is a plain mailto SENDTO; with one, a SEND of a zip whose
        // content URI comes from the FileProvider, with read permission granted to the app that
        // receives it.
        Intent intent = new Intent(attachment != null ? Intent.ACTION_SEND : Intent.ACTION_SENDTO);
        if (attachment == null) {
            intent.setData(Uri.parse("mailto:" + (recipient != null ? recipient : "")));
        } else {
            intent.setType("application/zip");
            if (recipient != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
            }
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // the provider shares.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(appContext, FileAuthority.getAuthority(appContext), attachment));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser makes the user pick the target app each time.
        startActivitySafely(Intent.createChooser(intent, subject), context);
    }

    // ---- activities, dialogs and views ----

    public static void startActivitySafely(Intent intent, Context context) {
        Context ctx = context != null ? context : appContext;
        if (ctx == null) {
            return;
        }
        // A context that is not an activity needs NEW_TASK to start an activity; a missing handler
        // is logged instead of thrown.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            ctx.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Logger2.warn(TAG, "No activity for " + intent);
        }
    }

    public static void startIntentWithFlag(Intent intent) {
        // Always starts from the application context as a new task, so it works from code that has
        // no activity at hand.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivitySafely(intent, appContext);
    }

    public static void openMeetUrl(Uri uri) {
        startIntentWithFlag(new Intent(Intent.ACTION_VIEW, uri));
    }

    public static void startNotificationService(Context context, String action) {
        Intent intent = new Intent(context, org.belrito.iris.service.NotificationReplyService.class);
        intent.setAction(action);
        try {
            // On recent Android versions startService throws IllegalStateException while the app
            // is in the background; the action is then logged and dropped.
            context.startService(intent);
        } catch (IllegalStateException e) {
            Logger2.warn(TAG, "Could not start notification service: " + e.getMessage());
        }
    }

    public static Dialog showProgressDialog(Activity activity, String message) {
        return showLoadingDialog(activity, message);
    }

    public static void showToast(Context context, String message, int duration) {
        if (context != null) {
            Toast.makeText(context, message, duration).show();
        }
    }

    public static void openContextMenu2(androidx.fragment.app.Fragment fragment, View view) {
        // Registers and then opens the menu at once, so it appears without a long press; nothing
        // opens while the fragment has no activity.
        fragment.registerForContextMenu(view);
        if (fragment.getActivity() != null) {
            fragment.getActivity().openContextMenu(view);
        }
    }

    public static TextView.OnEditorActionListener createEditorActionListener(final EditText editText) {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                // Returns true, consuming the event, for Send, Done or an Enter key, and performs
                // no action of its own.
                return actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER);
            }
        };
    }

    public static Bitmap getCircularBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // Crops to a centred square of the shorter side: the circle is drawn first, then SRC_IN
        // keeps only the image pixels inside it; a 200x100 image is drawn at x -50 and gives a
        // 100x100 circle of its middle.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }

    public static Bitmap toCircleBitmap(Bitmap bitmap) {
        return getCircularBitmap(bitmap);
    }

    // ---- web view cache ----

    /** The persistent page of the link viewer, kept by the hub manager's one-view cache. */
    public static void cacheWebView(WebView webView, String url) {
        // HubManager keeps these pages, apart from the small views held in this class's map.
        app.actions.HubManager.getInstance().cacheWebView(webView, url);
    }

    public static WebView getWebViewFromCache(String url) {
        return app.actions.HubManager.getInstance().getCachedWebView(url);
    }

    public static void cacheSmallWebView(WebView webView, String url) {
        synchronized (smallWebViewCache) {
            // A null view removes the url's entry; any other view replaces the one stored before.
            if (webView == null) {
                smallWebViewCache.remove(url);
            } else {
                smallWebViewCache.put(url, webView);
            }
        }
    }

    public static WebView getSmallWebViewFromCache(String url) {
        synchronized (smallWebViewCache) {
            return smallWebViewCache.get(url);
        }
    }
}
