package app.xsi.url;

/**
 * What the server's versions answer says about sign-in: whether bearer tokens and SSO are offered.
 */
public class AuthResult {

    private final boolean bearerEnabled;
    private final boolean ssoEnabled;

    public AuthResult(boolean bearerEnabled, boolean ssoEnabled) {
        this.bearerEnabled = bearerEnabled;
        this.ssoEnabled = ssoEnabled;
    }

    public boolean isBearerEnabled() {
        return bearerEnabled;
    }

    public boolean isSsoEnabled() {
        return ssoEnabled;
    }
}
