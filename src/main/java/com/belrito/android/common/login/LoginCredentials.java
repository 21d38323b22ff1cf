package com.belrito.android.common.login;

import android.text.TextUtils;

import core.client.android.common.settings.CredentialsInfo;

import java.io.Serializable;

/**
 * This represents the credentials for use in a login action.
 */
public class LoginCredentials implements Serializable, CredentialsInfo {

    // The getters return an empty string instead of a null username or password
    private String username;
    private String password;

    private int authType;

    /**
     * Stays -1 until setRowId is called.
     */
    private long rowId = -1;
    private String token = "";

    public LoginCredentials(final String username, final String password, final int authType) {
        this.username = username;
        this.password = password;
        this.authType = authType;
    }

    @Override
    public String getUsername() {
        String name = username;
        if (name == null) {
            name = "";
        }
        return name;
    }

    @Override
    public long getRowId() {
        return rowId;
    }

    @Override
    public int getLoginType() {
        return this.authType;
    }

    /**
     * Never returns null: an unset or empty token, or any auth type other than 1, gives "".
     */
    @Override
    public String getToken() {
        String token = "";
        // the token is only handed out for auth type 1
        if (!TextUtils.isEmpty(this.token) && authType == 1) {
            token = this.token;
        }
        return token;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    public void setRowId(final long rowId) {
        this.rowId = rowId;
    }

    @Override
    public String getPassword() {
        String pass = password;
        if (pass == null) {
            pass = "";
        }
        return pass;
    }

}
