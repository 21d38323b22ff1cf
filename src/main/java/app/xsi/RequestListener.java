package app.xsi;

/**
 * Told by the XSI client when the server refuses the account: 403 (disabled) or 401 (the
 * credentials no longer work).
 */
public interface RequestListener {

    void onAccountDisabled();

    void onAuthenticationFailed();
}
