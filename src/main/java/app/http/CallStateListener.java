package app.http;

/**
 * Told the outcome of a contact storage update: 200 when it was stored on the server, 300 when it
 * failed.
 */
public interface CallStateListener {

    void onStateChanged(int state);
}
