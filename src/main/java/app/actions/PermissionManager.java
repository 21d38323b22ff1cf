/*
 * Asks the user for Android runtime permissions through Dexter and, when some are denied, explains
 * the missing permission groups in a dialog or snackbar that can open the app's system settings
 * page. Each public check method builds a DialogPermissionListener or SnackbarPermissionListener,
 * giving it a numeric type, texts, an on-dismiss Runnable and a button handler, then passes it to
 * Dexter with the permissions to request. When Dexter reports back, the listener either runs the
 * on-dismiss callback or maps the denied permissions to group names through getPermissionGroupName
 * and shows them. The button handler then closes the dialog, runs fallbacks or launches a settings
 * screen. Static helpers also test single permissions, overlay drawing and background-data
 * restriction, and read the app's declared permissions minus fixed exclusions.
 */
package app.actions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.Snackbar.Callback;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;
import com.swisscom.businesstelephony.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.logging.Logger2;
import org.belrito.iris.util.IrisUtils;

/**
 * Has only static entry points and nested listener types and keeps no state between calls, so
 * every check builds a fresh listener.
 */
public class PermissionManager {
    /**
     * Log tag for the debug and error messages that this class writes through Logger2.
     */
    private static final String CONNECTION_PERM_MANAGER = "ConnectionPermissionManager";

    /**
     * Requests RECORD_AUDIO alone through the shared type 2 path; onDismiss is handed on to the
     * listener unchanged.
     */
    public static void checkRecordAudioPermission(Activity activity, Runnable onDismiss) {
        requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, onDismiss);
    }

    /**
     * Shared path for both audio checks. A null activity returns at once, so Dexter is never
     * called and onDismiss never runs on that path.
     */
    private static void requestPermissions(Activity activity, String[] permissions, Runnable onDismiss) {
        if (activity == null) {
            return;
        }

        // The message set here comes from the full request list. The text the dialog shows on
        // denial is built later, in onPermissionsChecked, from the denied responses only.
        DialogPermissionListener listener = DialogPermissionListener.DialogBuilder.create(activity)
                .setType(2)
                .setTitle(activity.getString(R.string.permission_error_title))
                .setMessage(buildPermissionMessage(permissions))
                .setPositiveText(R.string.ok)
                .setNegativeText(R.string.settings)
                .setIcon(R.mipmap.ic_launcher)
                .setOnDismiss(onDismiss)
                .setListener((dialog, which) -> {
                    // OK only closes the dialog and adds no callback of its own.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        dialog.dismiss();
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        // The activity was already checked for null on entry, so this test always
                        // passes inside the handler.
                        if (activity != null) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A "package" URI holding this app's package name makes
                            // ACTION_APPLICATION_DETAILS_SETTINGS open this app's own page in
                            // system settings.
                            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                            activity.startActivity(intent);
                        }
                    }
                }).build();

        // check() starts the request. The result arrives later in the listener's
        // onPermissionsChecked, which decides whether to run onDismiss or show the dialog.
        Dexter.withActivity(activity)
                .withPermissions(permissions)
                .withListener(listener)
                .check();
    }

    /**
     * Uses the same type 2 path as the audio-only check, so a denial of either permission is
     * handled the same way.
     */
    public static void checkAudioAndCameraPermissions(Activity activity, Runnable onDismiss) {
        requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, onDismiss);
    }

    /**
     * Requests every permission the app declares, except the exclusions made in
     * getFilteredManifestPermissions. Type 1 makes the listener run onDismiss on any denial and
     * never show the dialog.
     */
    public static void checkManifestPermissions(final Activity activity, final Runnable onDismiss) {
        if (activity == null) {
            return;
        }
        // If the package lookup fails, this is an empty array and the message is built from no
        // names.
        final String[] permissions = getFilteredManifestPermissions(activity);
        final DialogPermissionListener listener = DialogPermissionListener.DialogBuilder.create(activity)
                .setType(1)
                .setTitle(activity.getString(R.string.permission_error_title))
                .setMessage(buildPermissionMessage(permissions))
                .setPositiveText(R.string.ok)
                .setNegativeText(R.string.settings)
                .setIcon(R.mipmap.ic_launcher)
                .setOnDismiss(onDismiss)
                .setListener((dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        dialog.dismiss();
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        if (activity != null) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                            activity.startActivity(intent);
                        }
                    }
                }).build();
        Dexter.withActivity(activity)
                .withPermissions(permissions)
                .withListener(listener).check();
    }

    /**
     * Type 7 request for external storage read and write. onReadWriteDeny runs only when the
     * Settings button is pressed, and before the settings page opens.
     */
    public static void checkStoragePermissions(final Activity activity, final Runnable onDismiss, final Runnable onReadWriteDeny) {
        if (activity == null) {
            return;
        }

        final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        final DialogPermissionListener listener = DialogPermissionListener.DialogBuilder.create(activity)
                .setType(7)
                .setTitle(activity.getString(R.string.permission_error_title))
                .setMessage(buildPermissionMessage(permissions))
                .setPositiveText(R.string.ok)
                .setNegativeText(R.string.settings)
                .setIcon(R.mipmap.ic_launcher)
                .setOnDismiss(onDismiss)
                .setListener((dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        dialog.dismiss();
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        // A null onReadWriteDeny is allowed; the settings page still opens.
                        if (onReadWriteDeny != null) {
                            onReadWriteDeny.run();
                        }
                        if (activity != null) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                            activity.startActivity(intent);
                        }
                    }
                }).build();
        Dexter.withActivity(activity)
                .withPermissions(permissions)
                .withListener(listener).check();
    }

    /**
     * Type 6 request for CAMERA alone. The dialog lists the camera group if the permission is
     * denied.
     */
    public static void checkCameraPermission(final Activity activity, final Runnable onDismiss) {
        if (activity == null) {
            return;
        }
        final DialogPermissionListener listener = DialogPermissionListener.DialogBuilder.create(activity)
                .setType(6)
                .setTitle(activity.getString(R.string.permission_error_title))
                .setMessage(buildPermissionMessage(Manifest.permission.CAMERA))
                .setPositiveText(R.string.ok)
                .setNegativeText(R.string.settings)
                .setIcon(R.mipmap.ic_launcher)
                .setOnDismiss(onDismiss)
                .setListener((dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        dialog.dismiss();
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        if (activity != null) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                            activity.startActivity(intent);
                        }
                    }
                }).build();
        Dexter.withActivity(activity)
                .withPermissions(Manifest.permission.CAMERA)
                .withListener(listener).check();
    }

    /**
     * Snackbar variant for READ_CONTACTS. onDismiss is wired in as the granted callback, so it
     * runs only when the permission is granted, not after a denial.
     */
    public static void checkContactsPermissionWithSnackbar(final Activity activity, ViewGroup snackbarViewGroup, final Runnable onDismiss) {
        if (activity == null) {
            return;
        }
        SnackbarPermissionListener listener = SnackbarPermissionListener.SnackbarBuilder.create(snackbarViewGroup, buildPermissionMessage(Manifest.permission.READ_CONTACTS))
                .setOnGranted(onDismiss)
                .setActionRes(R.string.settings, view -> {
                    if (activity != null) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                })
                .setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);
                    }

                    @Override
                    public void onShown(Snackbar sb) {
                        super.onShown(sb);
                    }
                }).build();
        // Dexter sends the result to the snackbar listener, which either shows the snackbar or
        // runs the granted callback.
        Dexter.withActivity(activity)
                .withPermissions(Manifest.permission.READ_CONTACTS)
                .withListener(listener).check();
    }

    /**
     * Told when the requested permissions were granted.
     */
    public interface PermissionListener {
        void onPermissionsApproved();
    }

    /**
     * Adapts a PermissionListener to the Runnable overload. A null listener becomes a null
     * Runnable, so nothing runs when permission is granted.
     */
    public static void checkContactsPermissionWithSnackbar(final Activity activity, ViewGroup snackbarViewGroup, final PermissionListener listener) {
        checkContactsPermissionWithSnackbar(activity, snackbarViewGroup, listener == null ? null : (Runnable) listener::onPermissionsApproved);
    }

    /**
     * Check whether the device is on mobile data and, if background data is restricted for the app,
     * display an alert that leads to the unrestricted data settings
     *
     * @param mActivity the UI activity
     */
    public static void checkUnrestrictedDataAccess(final Activity mActivity) {
        // getRestrictBackgroundStatus exists only from API 24 (N), so on older devices the whole
        // check is skipped and no alert appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            CallCapabilityManager.getInstance();
            // Null when there is no active network; then nothing is shown.
            NetworkInfo currentNetwork = CallCapabilityManager.getActiveNetworkInfo(IrisUtils.getAppContext());
            if (currentNetwork != null) {
                // Only mobile data is checked; Wi-Fi and other network types never lead to the
                // alert.
                if (currentNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {//network type is mobile data
                    Logger2.debug(CONNECTION_PERM_MANAGER, "Connected to mobile network");
                    // True only for RESTRICT_BACKGROUND_STATUS_ENABLED, so a whitelisted app or a
                    // device with Data Saver off shows no alert.
                    if (isBackgroundDataRestricted(IrisUtils.getAppContext())) {
                        DialogInterface.OnClickListener clickListener;
                        clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The "package:" URI points the settings screen at this app's
                                    // entry in the background-data exceptions list.
                                    android.content.Intent intent = new android.content.Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, Uri.parse("package:" + IrisUtils.getAppContext().getPackageName()));
                                    // The activity is started from the application context, not an
                                    // Activity, and Android requires FLAG_ACTIVITY_NEW_TASK in
                                    // that case.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    IrisUtils.getAppContext().startActivity(intent);
                                }
                            }
                        };
                        // mActivity must be non-null here because its resources are read directly.
                        // Cancel has no branch in clickListener, so it only closes the alert.
                        IrisUtils.showDialog(mActivity, null, mActivity.getResources().getString(R.string.unrestricted_data_message), mActivity.getResources().getString(R.string.ok), mActivity.getResources().getString(R.string.cancel), clickListener);
                    }
                }
            }
        }
    }

    /**
     * Type 5 storage request. onFallback runs on either dialog button, before the dialog closes or
     * the settings page opens.
     */
    public static void checkStoragePermissionsWithFallback(final Activity activity, final Runnable onDismiss, final Runnable onFallback) {
        if (activity == null) {
            return;
        }

        final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        final DialogPermissionListener listener = DialogPermissionListener.DialogBuilder.create(activity)
                .setType(5)
                .setTitle(activity.getString(R.string.permission_error_title))
                .setMessage(buildPermissionMessage(permissions))
                .setPositiveText(R.string.ok)
                .setNegativeText(R.string.settings)
                .setIcon(R.mipmap.ic_launcher)
                .setOnDismiss(onDismiss)
                .setListener((dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (onFallback != null) {
                            onFallback.run();
                        }
                        dialog.dismiss();
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        if (onFallback != null) {
                            onFallback.run();
                        }
                        if (activity != null) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                            activity.startActivity(intent);
                        }
                    }
                }).build();
        Dexter.withActivity(activity)
                .withPermissions(permissions)
                .withListener(listener).check();
    }

    /**
     * Type 3 request for SYSTEM_ALERT_WINDOW. Type 3 is the only type whose denied list keeps
     * SYSTEM_ALERT_WINDOW, so a denial here still produces a message.
     */
    public static void checkOverlayPermission(final Activity activity, final Runnable onDismiss, final Runnable onFallback) {
        if (activity == null) {
            return;
        }

        final DialogPermissionListener listener = DialogPermissionListener.DialogBuilder.create(activity)
                .setType(3)
                .setTitle(activity.getString(R.string.permission_error_title))
                .setMessage(buildPermissionMessage(Manifest.permission.SYSTEM_ALERT_WINDOW))
                .setPositiveText(R.string.ok)
                .setNegativeText(R.string.settings)
                .setIcon(R.mipmap.ic_launcher)
                .setOnDismiss(onDismiss)
                .setListener((dialog, which) -> {
                    // Both buttons run onFallback first; only Settings then opens a screen.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (onFallback != null) {
                            onFallback.run();
                        }
                        dialog.dismiss();
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        if (onFallback != null) {
                            onFallback.run();
                        }
                        if (activity != null) {
                            // 23 is API level M. From there overlay drawing is granted on its own
                            // settings screen; older releases fall back to the app details page.
                            if (Build.VERSION.SDK_INT >= 23) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                                // Started for a result, so the activity later gets request code
                                // 1020 in its onActivityResult.
                                activity.startActivityForResult(intent, 1020);
                            } else {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                                activity.startActivityForResult(intent, 1020);
                            }
                        }
                    }
                }).build();
        Dexter.withActivity(activity)
                .withPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW)
                .withListener(listener).check();
    }

    /**
     * Type 8 request for coarse and fine location.
     */
    public static void checkLocationPermission(final Activity activity, final Runnable onDismiss) {
        if (activity == null) {
            return;
        }

        // When the disableGeoLocation resource is true, this returns before any request, and
        // onDismiss is not run.
        if (activity.getResources().getBoolean(R.bool.disableGeoLocation)) {
            return;
        }

        final String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        final DialogPermissionListener listener = DialogPermissionListener.DialogBuilder.create(activity)
                .setType(8)
                .setTitle(activity.getString(R.string.permission_error_title))
                .setMessage(buildPermissionMessage(permissions))
                .setPositiveText(R.string.ok)
                .setNegativeText(R.string.settings)
                .setIcon(R.mipmap.ic_launcher)
                .setOnDismiss(onDismiss)
                .setListener((dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        dialog.dismiss();
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        if (activity != null) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                            activity.startActivity(intent);
                        }
                    }
                }).build();
        Dexter.withActivity(activity)
                .withPermissions(permissions)
                .withListener(listener).check();
    }

    /**
     * Type 9 request for the declared permissions left by getFilteredRequestedPermissions. The
     * outcome depends on READ_PHONE_STATE: if it is held, the listener runs onDismiss on denial,
     * and the buttons below choose between onDismiss and onFallback.
     */
    public static void checkPermissions(final Activity activity, final Runnable onDismiss, final Runnable onFallback) {
        if (activity == null) {
            return;
        }

        // This set leaves out location, contacts, camera and audio, which other methods here
        // request.
        final String[] permissions = getFilteredRequestedPermissions(activity);
        final DialogPermissionListener listener = DialogPermissionListener.DialogBuilder.create(activity)
                .setType(9)
                .setTitle(activity.getString(R.string.permission_error_title))
                .setMessage(buildPermissionMessage(permissions))
                .setPositiveText(R.string.ok)
                .setNegativeText(R.string.settings)
                .setIcon(R.mipmap.ic_launcher)
                .setOnDismiss(onDismiss)
                .setListener((dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        dialog.dismiss();
                        // OK closes the dialog and then runs onDismiss if READ_PHONE_STATE is now
                        // granted or no fallback was given; otherwise it runs onFallback.
                        if (hasPhoneStatePermission(activity) || onFallback == null) {
                            onDismiss.run();
                        } else {
                            onFallback.run();
                        }
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        if (activity != null) {
                            // onFallback runs before the settings page opens, and only while
                            // READ_PHONE_STATE is still missing.
                            if (!hasPhoneStatePermission(activity) && onFallback != null) {
                                onFallback.run();
                            }
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                            activity.startActivity(intent);
                        }
                    }
                }).build();
        Dexter.withActivity(activity)
                .withPermissions(permissions)
                .withListener(listener).check();
    }

    /**
     * The single permission whose state decides type 9 handling, both in the listener and in the
     * button handler.
     */
    private static boolean hasPhoneStatePermission(Context context) {
        return hasPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * checkCallingOrSelfPermission checks this app's own grant when not serving an IPC call. A
     * null context throws.
     */
    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Type 4 request for CALL_PHONE alone. On denial, the dialog names the calls group.
     */
    public static void checkCallPhonePermission(final Activity activity, final Runnable onDismiss) {
        if (activity == null) {
            return;
        }
        final DialogPermissionListener listener = DialogPermissionListener.DialogBuilder.create(activity)
                .setType(4)
                .setTitle(activity.getString(R.string.permission_error_title))
                .setMessage(buildPermissionMessage(Manifest.permission.CALL_PHONE))
                .setPositiveText(R.string.ok)
                .setNegativeText(R.string.settings)
                .setIcon(R.mipmap.ic_launcher)
                .setOnDismiss(onDismiss)
                .setListener((dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        dialog.dismiss();
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        if (activity != null) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                            activity.startActivity(intent);
                        }
                    }
                }).build();
        Dexter.withActivity(activity)
                .withPermissions(Manifest.permission.CALL_PHONE)
                .withListener(listener).check();
    }

    /**
     * From API 23 (M), overlay access is a special setting that the normal permission check does
     * not report, so Settings.canDrawOverlays is used. Below that, the ordinary grant check
     * applies.
     */
    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(context) :
                context.checkCallingOrSelfPermission(Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads the app's declared permissions and removes a fixed set. It returns an empty array if
     * the lookup or conversion throws, for example when the package declares no permissions and
     * requestedPermissions is null.
     */
    private static String[] getFilteredRequestedPermissions(Activity activity) {
        String[] permissions;
        List<String> permissions2 = new ArrayList<>();
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            // Arrays.asList gives a fixed-size view, so it is copied into an ArrayList before any
            // element is removed.
            List<String> reqPermissions = Arrays.asList(packageInfo.requestedPermissions);
            permissions2 = new ArrayList<>(reqPermissions);
            // remove(Object) drops only the first matching entry; names that are not declared are
            // ignored.
            permissions2.remove(android.Manifest.permission.SYSTEM_ALERT_WINDOW);
            permissions2.remove(android.Manifest.permission.CHANGE_NETWORK_STATE);
            permissions2.remove(android.Manifest.permission.FOREGROUND_SERVICE);
            permissions2.remove(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            permissions2.remove(android.Manifest.permission.USE_FULL_SCREEN_INTENT);
            permissions2.remove(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            permissions2.remove(android.Manifest.permission.ACCESS_FINE_LOCATION);
            permissions2.remove(android.Manifest.permission.ACCESS_MEDIA_LOCATION);
            permissions2.remove(android.Manifest.permission.READ_CONTACTS);
            permissions2.remove(android.Manifest.permission.WRITE_CONTACTS);
            permissions2.remove(android.Manifest.permission.GET_ACCOUNTS);
            permissions2.remove(android.Manifest.permission.CAMERA);
            permissions2.remove(android.Manifest.permission.RECORD_AUDIO);
            // Copies into an exactly sized array, so the result holds no null slots.
            permissions = new String[permissions2.size()];
            permissions2.toArray(permissions);
        } catch (Exception e) {
            // The exception is not logged, only the fixed text, and the caller gets an empty
            // request list.
            Logger2.error(CONNECTION_PERM_MANAGER, "Failed to get permissions");
            permissions = new String[0];
        }
        return permissions;
    }

    /**
     * Dexter listener behind every dialog-based check. On a denial it decides, by type, whether to
     * stay silent or show an explanation dialog whose buttons go to the caller's handler.
     */
    public static class DialogPermissionListener extends BaseMultiplePermissionsListener {

        /**
         * Must be an Activity, because showDialog casts it to one. Every builder call in this file
         * passes an Activity.
         */
        private final Context context;
        private final String title;
        private final String positiveText;
        private final String negativeText;
        private final Runnable onDismiss;
        /**
         * Button handler given to the shown dialog; it receives BUTTON_POSITIVE or
         * BUTTON_NEGATIVE.
         */
        private final DialogInterface.OnClickListener listener;
        // kind of request this listener was built for; decides how denials are handled
        private int type;

        /**
         * Only built through DialogBuilder.build, which swaps null strings for empty ones before
         * calling this.
         */
        private DialogPermissionListener(final int type, Context context, String title, String message, String positiveText, String negativeText,
                                         Drawable icon,
                                         final Runnable onDismiss, final DialogInterface.OnClickListener listener) {
            this.type = type;
            this.context = context;
            this.title = title;
            this.positiveText = positiveText;
            this.negativeText = negativeText;
            this.onDismiss = onDismiss;
            this.listener = listener;
        }

        @Override
        public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
            // Calls the base class before running its own handling.
            super.onPermissionsChecked(multiplePermissionsReport);
            if (!multiplePermissionsReport.areAllPermissionsGranted()) {
                // Type 1 always stays silent on denial. Type 9 stays silent only while
                // READ_PHONE_STATE is held. Both run onDismiss and skip the dialog.
                if (type == 1 || (type == 9 && hasPhoneStatePermission(context))) {
                    if (onDismiss != null) {
                        onDismiss.run();
                    }
                    return;
                }
                // This list is filtered in place by the iterator below.
                List<PermissionDeniedResponse> permissions = multiplePermissionsReport.getDeniedPermissionResponses();
                // For every type except 3, denials of overlay, background location and the named
                // install-referrer permission are dropped. If only these were denied, the list
                // ends up empty and onDismiss runs with no dialog.
                if (type != 3) {
                    if (permissions != null && permissions.size() > 0) {
                        Iterator<PermissionDeniedResponse> iterator = permissions.iterator();
                        while (iterator.hasNext()) {
                            PermissionDeniedResponse permissionDeniedResponse = iterator.next();
                            // Compared without regard to case, so the match does not depend on how
                            // Dexter cases the name.
                            if (android.Manifest.permission.SYSTEM_ALERT_WINDOW.equalsIgnoreCase(permissionDeniedResponse.getPermissionName()) ||
                                    android.Manifest.permission.ACCESS_BACKGROUND_LOCATION.equalsIgnoreCase(permissionDeniedResponse.getPermissionName()) ||
                                    "com.google.android.finsky.permission.BIND_GET_INSTALL_REFERRER_SERVICE".equalsIgnoreCase(permissionDeniedResponse.getPermissionName())) {
                                // Removes the current entry through the iterator, so the loop
                                // never hits a ConcurrentModificationException.
                                iterator.remove();
                            }
                        }
                    }
                }
                if (permissions != null && permissions.size() > 0) {
                    String message;
                    // For type 9, while READ_PHONE_STATE is missing, the message always names the
                    // calls group, whatever else was denied.
                    if (type == 9 && !hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                        message = String.format(context.getString(R.string.permission_error),
                                context.getString(R.string.permission_group_calls));
                    } else {
                        // For example, a type 6 request with CAMERA denied yields the
                        // permission_error text filled with the camera group name.
                        message = buildDeniedMessage(permissions);
                    }
                    // An empty message means none of the remaining denied permissions maps to a
                    // group name. The user then sees nothing, and onDismiss runs as if granted.
                    if (!TextUtils.isEmpty(message)) {
                        showDialog(message);
                        // The return skips onDismiss; after this point only the dialog's button
                        // handler reacts.
                        return;
                    } else if (onDismiss != null) {
                        onDismiss.run();
                    }
                } else {
                    if (onDismiss != null) {
                        onDismiss.run();
                    }
                }
            } else {
                // Every requested permission was granted, so only onDismiss runs.
                if (onDismiss != null) {
                    onDismiss.run();
                }
            }
        }

        /**
         * The shown dialog uses the stored title and button texts with the denial text passed in,
         * and hands clicks to listener.
         */
        private void showDialog(String text) {
            IrisUtils.showDialog((Activity) context, title, text, positiveText, negativeText, listener);
        }

        /**
         * Builds a DialogPermissionListener. create needs a usable context, because setIcon and
         * the text setters resolve resources at once.
         */
        public static class DialogBuilder {

            private final Context context;
            /**
             * Stays 0 if setType is never called; 0 matches none of the special cases in
             * onPermissionsChecked.
             */
            private int type;
            private String title;
            private String message;
            private String positiveText;
            private String negativeText;
            private Drawable icon;
            private Runnable onDismiss;
            private DialogInterface.OnClickListener listener;

            private DialogBuilder(Context context) {
                this.context = context;
            }

            public static DialogBuilder create(Context context) {
                return new DialogBuilder(context);
            }

            /**
             * Replaces missing strings with empty ones, so the listener never holds null title or
             * button texts. onDismiss and listener may stay null.
             */
            public DialogPermissionListener build() {
                if (title == null) {
                    title = "";
                }
                if (message == null) {
                    message = "";
                }
                if (positiveText == null) {
                    positiveText = "";
                }
                if (negativeText == null) {
                    negativeText = "";
                }
                return new DialogPermissionListener(type, context, title, message, positiveText, negativeText, icon, onDismiss, listener);
            }

            public DialogBuilder setListener(DialogInterface.OnClickListener listener) {
                this.listener = listener;
                return this;
            }

            /**
             * Loads the drawable at once, so an invalid resource id fails here rather than when
             * the dialog is shown.
             */
            public DialogBuilder setIcon(@DrawableRes int iconRes) {
                this.icon = ContextCompat.getDrawable(context, iconRes);
                return this;
            }

            public DialogBuilder setMessage(String message) {
                this.message = message;
                return this;
            }

            /**
             * Resolved to text right away, with the builder's context.
             */
            public DialogBuilder setNegativeText(@StringRes int negativeTextRes) {
                this.negativeText = context.getString(negativeTextRes);
                return this;
            }

            public DialogBuilder setOnDismiss(Runnable onDismiss) {
                this.onDismiss = onDismiss;
                return this;
            }

            public DialogBuilder setPositiveText(@StringRes int positiveStringRes) {
                this.positiveText = context.getString(positiveStringRes);
                return this;
            }

            public DialogBuilder setTitle(String title) {
                this.title = title;
                return this;
            }

            public DialogBuilder setType(int type) {
                this.type = type;
                return this;
            }
        }
    }

    /**
     * Dexter listener for the snackbar check. On denial it shows a white-text snackbar with an
     * optional action; when everything is granted it runs onGranted.
     */
    public static class SnackbarPermissionListener extends BaseMultiplePermissionsListener {

        private final ViewGroup base;
        private final String message;
        private final String action;
        private final OnClickListener onClickListener;
        private final Callback callback;
        /**
         * Snackbar duration constant; the builder's default 0 is Snackbar.LENGTH_LONG.
         */
        private final int duration;
        private final Runnable onGranted;

        /**
         * base must be a view that Snackbar.make can attach to; the snackbar is rebuilt on every
         * denial.
         */
        private void showSnackbar() {
            Snackbar snackbar = Snackbar.make(base, message, duration);
            // Looks up the message TextView inside the snackbar layout by id and recolours it
            // white. This relies on that id existing in the layout.
            TextView textView = snackbar.getView().findViewById(com.karumi.dexter.R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            // The action button is added only when both a label and a click handler were set, so
            // half a pair shows no button.
            if (action != null && onClickListener != null) {
                snackbar.setAction(action, onClickListener);
            }
            if (callback != null) {
                snackbar.setCallback(callback);
            }
            snackbar.show();
        }

        @Override
        public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
            super.onPermissionsChecked(multiplePermissionsReport);
            // Any denial, even of a single permission in a group, shows the same fixed message.
            if (!multiplePermissionsReport.areAllPermissionsGranted()) {
                showSnackbar();
            } else {
                if (onGranted != null) {
                    onGranted.run();
                }
            }
        }

        private SnackbarPermissionListener(ViewGroup base, String message, String action, OnClickListener onClickListener,
                                           Callback callback, int duration, Runnable onGranted) {
            this.base = base;
            this.message = message;
            this.action = action;
            this.onClickListener = onClickListener;
            this.callback = callback;
            this.duration = duration;
            this.onGranted = onGranted;
        }

        /**
         * Builds a SnackbarPermissionListener. base and message are fixed at creation, and the
         * other settings are optional.
         */
        public static class SnackbarBuilder {

            private final ViewGroup base;
            private final String message;
            private String action;
            private OnClickListener onClickListener;
            private Callback callback;
            private int duration = 0;
            private Runnable onGranted;

            private SnackbarBuilder(ViewGroup base, String message) {
                this.base = base;
                this.message = message;
            }

            public static SnackbarBuilder create(ViewGroup base, String message) {
                return new SnackbarBuilder(base, message);
            }

            public SnackbarPermissionListener build() {
                return new SnackbarPermissionListener(base, message, action, onClickListener, callback, duration, onGranted);
            }

            /**
             * Resolves the label from base's context, so base must already be non-null here.
             */
            public SnackbarBuilder setActionRes(@StringRes int actionRes, OnClickListener onClickListener) {
                setActionText(base.getContext().getString(actionRes), onClickListener);
                return this;
            }

            public SnackbarBuilder setActionText(String action, OnClickListener onClickListener) {
                this.action = action;
                this.onClickListener = onClickListener;
                return this;
            }

            public SnackbarBuilder setCallback(Callback callback) {
                this.callback = callback;
                return this;
            }

            public SnackbarBuilder setOnGranted(Runnable onGranted) {
                this.onGranted = onGranted;
                return this;
            }
        }
    }

    /**
     * Joins the distinct group names of the denied permissions with a bare comma and fills them
     * into permission_error. For example, denied CAMERA, READ_CONTACTS and WRITE_CONTACTS give the
     * camera name, a comma, and the contacts name once. Returns null if no denied permission has a
     * group.
     */
    public static String buildDeniedMessage(List<PermissionDeniedResponse> permissions) {
        // The application context is used, so texts follow the app locale and no Activity is
        // needed.
        final Context context = IrisUtils.getAppContext();
        List<String> permissionListName = new ArrayList<>();
        for (PermissionDeniedResponse permissionDeniedResponse : permissions) {
            String permissionName = PermissionManager.getPermissionGroupName(permissionDeniedResponse.getPermissionName());
            // Skips permissions with no group, and repeats such as READ and WRITE of the same
            // group.
            if (!TextUtils.isEmpty(permissionName) && !permissionListName.contains(permissionName)) {
                permissionListName.add(permissionName);
            }
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String permissionName : permissionListName) {
            sb.append(permissionName);
            // The comma is added after every name except the last, so the text never ends with a
            // separator.
            if (permissionListName.size() - 1 != i) {
                sb.append(",");
            }
            i++;
        }
        String permissionName = sb.toString();
        if (!TextUtils.isEmpty(permissionName)) {
            return String.format(context.getString(R.string.permission_error), permissionName);
        }
        return null;
    }

    /**
     * Builds the same kind of text for the permissions being requested, with repeated group names
     * removed.
     */
    public static String buildPermissionMessage(String... permissions) {
        final Context context = IrisUtils.getAppContext();
        List<String> permissionListName = new ArrayList<>();
        for (String permission : permissions) {
            String permissionName = PermissionManager.getPermissionGroupName(permission);
            if (!permissionListName.contains(permissionName)) {
                permissionListName.add(permissionName);
            }
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String permissionName : permissionListName) {
            sb.append(permissionName);
            if (permissionListName.size() - 1 != i) {
                sb.append(",");
            }
            i++;
        }
        // The joined names fill the placeholder in permission_error.
        return String.format(context.getString(R.string.permission_error), sb.toString());
    }

    /**
     * Maps a permission to the display name of its group. Pairs such as READ and WRITE storage
     * share one name. Unmapped permissions return null. permissionName must be non-null, because
     * equalsIgnoreCase is called on it.
     */
    public static String getPermissionGroupName(String permissionName) {
        final Context context = IrisUtils.getAppContext();
        if (permissionName.equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE) || permissionName.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return context.getString(R.string.permission_group_storage);
        } else if (permissionName.equalsIgnoreCase(Manifest.permission.CALL_PHONE) || permissionName.equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
            return context.getString(R.string.permission_group_calls);
        } else if (permissionName.equalsIgnoreCase(Manifest.permission.CAMERA)) {
            return context.getString(R.string.permission_group_camera);
        } else if (permissionName.equalsIgnoreCase(Manifest.permission.READ_CONTACTS) || permissionName.equalsIgnoreCase(Manifest.permission.WRITE_CONTACTS)) {
            return context.getString(R.string.permission_group_contacts);
        } else if (permissionName.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
            return context.getString(R.string.permission_group_audio);
        } else if (permissionName.equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION) || permissionName.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return context.getString(R.string.permission_group_location);
        } else if (permissionName.equalsIgnoreCase(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            return context.getString(R.string.permission_group_drawoverapps);
        } else if (permissionName.equalsIgnoreCase(Manifest.permission.READ_CALL_LOG)) {
            return context.getString(R.string.permission_call_log);
        }
        return null;
    }

    /**
     * Like getFilteredRequestedPermissions but with fewer exclusions. Location is removed only
     * when disableGeoLocation is true, and contacts, camera and audio stay in. It also returns an
     * empty array on any failure.
     */
    private static String[] getFilteredManifestPermissions(Activity activity) {
        String[] permissions;
        List<String> permissions2 = new ArrayList<>();
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            List<String> reqPermissions = Arrays.asList(packageInfo.requestedPermissions);
            permissions2 = new ArrayList<>(reqPermissions);
            permissions2.remove(android.Manifest.permission.SYSTEM_ALERT_WINDOW);
            permissions2.remove(android.Manifest.permission.CHANGE_NETWORK_STATE);
            permissions2.remove(android.Manifest.permission.FOREGROUND_SERVICE);
            permissions2.remove(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            permissions2.remove(android.Manifest.permission.USE_FULL_SCREEN_INTENT);
            // The same resource flag makes checkLocationPermission return early, so location is
            // not requested by this path either when it is set.
            if (activity.getResources().getBoolean(R.bool.disableGeoLocation)) {
                permissions2.remove(Manifest.permission.ACCESS_COARSE_LOCATION);
                permissions2.remove(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            permissions = new String[permissions2.size()];
            permissions2.toArray(permissions);
        } catch (Exception e) {
            Logger2.error(CONNECTION_PERM_MANAGER, "Failed to get permissions");
            permissions = new String[0];
        }

        return permissions;
    }

    /**
     * Check whether background data is restricted for the application
     *
     * @param context the context of application
     * @return true if the application is restricted
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private static boolean isBackgroundDataRestricted(final Context context) {
        // A null service makes this report false, so no alert is shown.
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            int restrictBackgroundStatus = connectivityManager.getRestrictBackgroundStatus();
            Logger2.debug(CONNECTION_PERM_MANAGER, "RestrictBackgroundStatus " + restrictBackgroundStatus);
            // RESTRICT_BACKGROUND_STATUS_ENABLED means Data Saver is on and this app is not
            // whitelisted. DISABLED and WHITELISTED both return false.
            if (restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                return true;
            }
        }
        return false;
    }


}
