package core.client.android.common.settings;

/**
 * What a finished sign-in hands over to be stored: user name, password (or session secret), the
 * database row of the stored account, the login type (1 OIDC, 2 JWT, other plain) and the token.
 */
public interface CredentialsInfo {

    String getUsername();

    String getPassword();

    long getRowId();

    int getLoginType();

    String getToken();
}
