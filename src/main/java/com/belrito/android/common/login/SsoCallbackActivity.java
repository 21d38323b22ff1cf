package com.belrito.android.common.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.conversation.AuthParams;
import app.crypto.CryptoHelper;
import app.http.UCaaSManager;
import app.logging.Logger2;

import org.belrito.iris.util.PreferenceUtil;

/**
 * Receives the callback URL of a browser sign-in or of the activation portal
 * ({@code <scheme>://authCallback?bwjwt=..&ucaasauthtoken=..}, fired by WebViewLoginActivity) and
 * hands the signed-in user and token to LoginActivity (ACTION_SSO_LOGIN), or reports the failure
 * (ACTION_SSO_LOGIN_FAILED).
 */
public class SsoCallbackActivity extends Activity {

    private static final String TAG = "SsoCallbackActivity";

    /** Login type of a token (JWT) sign-in, see LoginActivity.signIn. */
    private static final int LOGIN_TYPE_JWT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent login = new Intent(this, LoginActivity.class);
        Uri uri = getIntent().getData();
        String query = uri == null ? null : uri.getEncodedQuery();
        try {
            AuthParams params = new AuthParams(query);
            if (TextUtils.isEmpty(params.getBwToken()) || TextUtils.isEmpty(params.getSubject())) {
                throw new IllegalArgumentException("no token in the sign-in result");
            }
            if (!TextUtils.isEmpty(params.getUcaasAuthToken())) {
                UCaaSManager.getInstance().storeUcaasToken(params);
            }
            if (!TextUtils.isEmpty(params.getClientId())) {
                PreferenceUtil.getInstance().saveCiCredentials(params);
                PreferenceUtil.getInstance().setScfConfigured(true);
            }
            login.setAction(LoginActivity.ACTION_SSO_LOGIN);
            login.putExtra(LoginActivity.EXTRA_SIGNIN_USER_INFO,
                    new LoginCredentials(params.getSubject(), params.getBwToken(), LOGIN_TYPE_JWT));
            login.putExtra(LoginActivity.EXTRA_IS_TOKEN_ENCRYPTED, isEncrypted(query));
        } catch (Exception e) {
            Logger2.error(TAG, "Sign-in result not readable", e);
            login.setAction(LoginActivity.ACTION_SSO_LOGIN_FAILED);
        }
        login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(login);
        finish();
    }

    /**
     * A token encrypted with the key the sign-in sent has a first part whose header names "enc"
     * (the rule AuthParams decrypts by).
     */
    private static boolean isEncrypted(String query) {
        Uri parsed = Uri.parse("x://x?" + query);
        String token = parsed.getQueryParameter("bwjwt");
        if (TextUtils.isEmpty(token)) {
            return false;
        }
        try {
            return new String(CryptoHelper.decodeBase64(token.split("\\.")[0]), "UTF-8").contains("enc");
        } catch (Exception e) {
            return false;
        }
    }
}
