// Stand-in for the maker's messaging-server model library: AuthenticateSubscriberResponse bean, written from the app's calls.
package com.belrito.android.umslibrary.response;

public class AuthenticateSubscriberResponse {

    private String ucaas_auth_token;
    private String ucaas_userid;
    private String ucaas_refresh_token;
    private String error;
    private String error_description;

    public String getUcaas_auth_token() {
        return ucaas_auth_token;
    }

    public void setUcaas_auth_token(String ucaas_auth_token) {
        this.ucaas_auth_token = ucaas_auth_token;
    }

    public String getUcaas_userid() {
        return ucaas_userid;
    }

    public void setUcaas_userid(String ucaas_userid) {
        this.ucaas_userid = ucaas_userid;
    }

    public void setUcaas_refresh_token(String ucaas_refresh_token) {
        this.ucaas_refresh_token = ucaas_refresh_token;
    }

    public String getError() {
        return error;
    }

    public String getError_description() {
        return error_description;
    }
}
