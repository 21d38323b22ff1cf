package client.app.core.listeners;

/**
 * Result of a runtime permission request.
 */
public interface PermissionCallback {

    void onResult(boolean granted);

    void onDenied();
}
