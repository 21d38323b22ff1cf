/*
 * Immutable holder of the account credentials, server address, actions path and TLS flag. Both
 * constructors set port to -1.
 */
package app.xsi;

/**
 * The credentials and server address an XsiService talks to.
 */
public class Config {

    private final String username;
    private final String password;
    private final int tokenType;
    private final String serverUrl;
    private final String actionPath;
    private final int port;
    private final boolean secure;

    public Config(String username, String password, String serverUrl, String actionPath, boolean secure) {
        // Delegates with tokenType -1, used when no token type is given.
        this(username, password, -1, serverUrl, actionPath, secure);
    }

    public Config(String username, String password, int tokenType, String serverUrl, String actionPath, boolean secure) {
        this.username = username;
        this.password = password;
        this.tokenType = tokenType;
        this.serverUrl = serverUrl;
        this.actionPath = actionPath;
        this.secure = secure;
        this.port = -1;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Returns the same field as getUsername.
     */
    public String getUserName() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Returns the same field as getServerUrl; no separate root is stored.
     */
    public String getServerRoot() {
        return serverUrl;
    }

    /**
     * The actions root under the server (e.g. "/com.belrito.xsi-actions/"), or null for the
     * default root.
     */
    public String getAppId() {
        return actionPath;
    }

    /**
     * Returns the same field as getAppId, so null here also means the default root.
     */
    public String getActionPath() {
        return actionPath;
    }

    /**
     * -1: no explicit port.
     */
    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return secure;
    }
}
