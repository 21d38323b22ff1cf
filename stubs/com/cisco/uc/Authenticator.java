// Stand-in for the chat service SDK: sign-in state of the client (refresh-token sign-in, fast sign-in, sign-out).
package com.cisco.uc;

public class Authenticator {

    public interface Complete {
        void complete(boolean success);
    }

    public interface DeauthorizeComplete {
        void complete(boolean wasRemoveInvoked);
    }

    private volatile boolean authorized;
    private String refreshToken;
    private String account;
    private Runnable onChange;

    public boolean isAuthorized() {
        return authorized;
    }

    /** Called by the client to learn of sign-in and sign-out. */
    public void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    /** The account (e-mail) of the last sign-in. */
    public String getAccount() {
        return account;
    }

    /**
     * Signs in with a refresh token for an account; an empty token or account fails.
     */
    public void authorizeWithRefreshToken(String refreshToken, String account, Complete callback) {
        boolean ok = refreshToken != null && !refreshToken.isEmpty() && account != null && !account.isEmpty();
        if (ok) {
            this.refreshToken = refreshToken;
            this.account = account;
            authorized = true;
            if (onChange != null) {
                onChange.run();
            }
        }
        if (callback != null) {
            callback.complete(ok);
        }
    }

    /**
     * Signs in again with the token of the last sign-in, when there is one.
     */
    public void tryFastSignIn(Complete callback) {
        boolean ok = refreshToken != null;
        if (ok && !authorized) {
            authorized = true;
            if (onChange != null) {
                onChange.run();
            }
        }
        if (callback != null) {
            callback.complete(ok);
        }
    }

    public void deauthorize(DeauthorizeComplete callback) {
        boolean was = authorized;
        authorized = false;
        refreshToken = null;
        if (was && onChange != null) {
            onChange.run();
        }
        if (callback != null) {
            callback.complete(was);
        }
    }
}
