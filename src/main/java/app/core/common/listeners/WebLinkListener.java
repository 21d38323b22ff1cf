package app.core.common.listeners;

/**
 * Told when a web link screen has been dismissed.
 */
public interface WebLinkListener {

    void onDismissed();
}
