package org.belrito.iris.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrito.android.common.login.LoginCredentials;
import com.swisscom.businesstelephony.android.R;

import app.logging.Logger2;
import app.xsi.Config;

import org.belrito.iris.app.AppInitializer;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.util.NavigationUtil;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Runs the sign-in of the app (action DO_LOGIN): credentials come from the login library's
 * screen (extra EXTRA_SIGNIN_USER_INFO) or from the stored session, and are handed to
 * AppInitializer.loginFromForm. Once the config is initialised the post-login chain opens the
 * home screen; errors go back to the login screen.
 */
public class LoginActivity extends BaseActivity {

    private static final String TAG = "LoginActivity";

    public static final String ACTION_DO_LOGIN = "DO_LOGIN";

    private LoginForm form;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupBasicActivity(R.layout.activity_login_progress, savedInstanceState);
        LoginCredentials info = (LoginCredentials) getIntent()
                .getSerializableExtra(com.belrito.android.common.login.LoginActivity.EXTRA_SIGNIN_USER_INFO);
        if (info != null) {
            // keep the session so that the next start can log in automatically
            PreferenceUtil.getInstance().saveSession(info.getUsername(), info.getPassword(),
                    info.getLoginType(), -1L, null);
        }
        form = new LoginForm(PreferenceUtil.getUserName(), PreferenceUtil.getPassword());
        if ((!ACTION_DO_LOGIN.equals(getIntent().getAction()) && info == null) || !form.isComplete()) {
            Logger2.info(TAG, "No credentials to log in with, opening login screen");
            NavigationUtil.openLogin(this);
            return;
        }
        getAppInitializer().loginFromForm(this, form);
    }

    private AppInitializer getAppInitializer() {
        return ((IrisApp) getApplication()).getAppInitializer();
    }

    /**
     * Called on the main thread once the downloaded config is applied: runs the post-login chain,
     * which opens the home screen.
     */
    public void onConfigInitialized() {
        Logger2.info(TAG, "onConfigInitialized");
        getAppInitializer().startPostLogin(this);
    }

    public static class LoginForm {
        private final String userName;
        private final String password;
        private String serverAddress;
        private String actionPath;

        public LoginForm(String userName, String password) {
            this.userName = userName;
            this.password = password;
            this.serverAddress = PreferenceUtil.getString("KEY_CONFIG_XSI_ROOT", PreferenceUtil.getString("uServerAdd", ""));
            this.actionPath = PreferenceUtil.getString("KEY_CONFIG_XSI_ACTION_PATH", PreferenceUtil.getString("uAction", ""));
        }

        public boolean isComplete() {
            return !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password);
        }

        /**
         * UCaaS provisioning runs when an access (SP) code was entered.
         */
        public boolean needsProvisioning() {
            return !TextUtils.isEmpty(PreferenceUtil.getString("SP_CODE", null));
        }

        public Config getCredentials() {
            int tokenType = PreferenceUtil.getInt("uTokenType", -1);
            return new Config(userName, password, tokenType, serverAddress, actionPath, false);
        }

        public String getServerAddress() {
            return serverAddress;
        }

        public void setServerAddress(String serverAddress) {
            this.serverAddress = serverAddress;
            PreferenceUtil.putString("KEY_CONFIG_XSI_ROOT", serverAddress);
        }

        public String getActionPath() {
            return actionPath;
        }

        public void setActionPath(String actionPath) {
            this.actionPath = actionPath;
            PreferenceUtil.putString("KEY_CONFIG_XSI_ACTION_PATH", actionPath);
        }
    }
}
