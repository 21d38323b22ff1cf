package app.conversation;

/**
 * Told how a chat sign-in ends: connected, or disconnected. Missing stored credentials and a
 * failure while reading the stored profile end the attempt like a disconnect unless the
 * implementer reports them otherwise.
 */
public interface SignInCallback {

    void connect();

    void disconnect();

    default void onMissingCredentials() {
        disconnect();
    }

    default void onFailure() {
        disconnect();
    }
}
