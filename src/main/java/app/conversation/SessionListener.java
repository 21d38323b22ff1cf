/*
 * Callbacks for a session starting, stopping, and delivering a sequenced event.
 */
package app.conversation;

public interface SessionListener {
    void onSessionStarted();
    void onSessionStopped();
    void onSessionEvent(String cid, long sequence);
}
