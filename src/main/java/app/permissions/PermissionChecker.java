package app.permissions;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.belrito.android.common.calls.controller.CallController;

/**
 * Helper class with permission checks.
 */
public class PermissionChecker {

    /**
     * Checks if Contact permissions have been granted.
     */
    public static boolean hasContactPermissions() {
        // Both permissions must be granted. The grant state is read on every call, so the result
        // changes after the user revokes a permission in settings.
        return ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
                Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks if Call permissions (outgoing and reading phone state ) have been granted.
     */
    public static boolean hasCallPermissions() {
        // Both permissions must be granted; if either is missing the result is false.
        return ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks if CAMERA and RECORD_AUDIO permissions have been granted.
     */
    public static boolean hasVideoCallPermissions() {
        // Video needs both camera and microphone, so this already covers the
        // hasRecordAudioPermission check.
        return ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks if RECORD_AUDIO permission has been granted.
     */
    public static boolean hasRecordAudioPermission() {
        // Uses the context held by the CallController singleton, as the other checks do.
        return ContextCompat.checkSelfPermission(CallController.getInstance().getContext(),
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }
}
