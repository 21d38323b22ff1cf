package app.analytics;

import app.logging.Logger2;

/**
 * Usage analytics of the app: events are handed to the tracker, which records them in the log
 * under the "Analytics" tag.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    private static Analytics instance;

    private final Tracker tracker = new Tracker();

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public Tracker getTracker() {
        return tracker;
    }

    private boolean sessionStarted;

    public synchronized void startSession() {
        sessionStarted = true;
        Logger2.info(TAG, "session start");
    }

    public synchronized void logEvent(String category, String action, String label) {
        String event = category + " : " + action + (label != null ? " : " + label : "");
        Logger2.info(TAG, "event " + event);
    }

    public void trackEvent(String category, String action) {
        logEvent(category, action, null);
    }

    public void trackEvent(String category, String action, String label) {
        logEvent(category, action, label);
    }

    /** Reporting is on while a session is running. */
    public synchronized boolean isReportingEnabled() {
        return sessionStarted;
    }

    public void trackScreen(String screenName) {
        logEvent("Screen", screenName, null);
    }

    /** A call was started from a contact; label names how, or null. */
    public void trackCall(String label) {
        logEvent("Call", "Contact", label);
    }

    public void trackFavoriteAdded() {
        logEvent("Contact", "Favorite", "add");
    }

    public void trackFavoriteRemoved() {
        logEvent("Contact", "Favorite", "remove");
    }

    /** A number was dialled directly; label names how, or null. */
    public void onDirectDial(String label) {
        logEvent("Call", "Direct", label);
    }

    /** A conference (room or bridge) was dialled; label names how, or null. */
    public void onConferenceDial(String label) {
        logEvent("Call", "Conference", label);
    }

    /** A message of messageType was sent to participantCount participants. */
    public void trackMessageSent(String messageType, int participantCount) {
        logEvent("Message", "Sent", messageType + " : " + participantCount);
    }

    /** The user's own photo was cleared. */
    public void clearPhotoCache() {
        logEvent("Profile", "Photo", "clear");
    }

    /**
     * Records events as "category : action" lines.
     */
    public static class Tracker {

        public void trackEvent(String category, String action) {
            Logger2.info(TAG, "event " + category + " : " + action);
        }

        /** A push of the given type arrived; silent pushes show nothing to the user. */
        public void trackPushReceived(String notificationType, boolean silent) {
            trackEvent("Push", notificationType + (silent ? " (silent)" : ""));
        }
    }
}
