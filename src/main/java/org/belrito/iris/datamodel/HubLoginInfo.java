package org.belrito.iris.datamodel;

/**
 * Hub login body: the telephony user, the login token from the telephony server, the current hub
 * token when one is held, and the app theme for the hub pages.
 */
public class HubLoginInfo {

    private String userId;
    private String userName;
    private String loginToken;
    private String hubToken;
    private ThemeConfig theme;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setLoginToken(String loginToken) {
        this.loginToken = loginToken;
    }

    public void setHubToken(String hubToken) {
        this.hubToken = hubToken;
    }

    public void setTheme(ThemeConfig theme) {
        this.theme = theme;
    }
}
