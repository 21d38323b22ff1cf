/*
 * Runs the sign-in screen as three panels that replace one another: a server panel, a progress
 * panel shown while the provider list loads, and a credentials panel. The credentials panel shows
 * either a username and password form or a single sign-on prompt. The intent action is read in
 * onCreate and again in onNewIntent, and it decides which panel appears and whether sign-in starts
 * at once. Sign-in always goes through signIn. That method either saves the credentials right away
 * or waits for a SessionListener callback, then saves them and finishes. A background thread fills
 * the shared ServiceLabelUtil.items list, which the credentials panel reads afterwards.
 * updateButtons rebinds the login button whenever the selection, the field text or connectivity
 * changes.
 */
package com.belrito.android.common.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.autofill.AutofillManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.crypto.CryptoHelper;
import app.xsi.token.SsoProvider;
import com.belrito.core.Logger;
import app.conversation.AppSettings;
import app.conversation.SessionListener;
import app.sso.LoginMenuUtil;
import app.sso.ServiceLabelUtil;
import app.sso.ViewBranding;
import app.core.client.ui.widget.BrandedDialog.AlertBuilder;
import app.core.client.ui.widget.SsoListAdapter;

import com.belrito.android.common.view.TintableImageView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;

import com.swisscom.businesstelephony.android.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public class LoginActivity extends AppCompatActivity implements LoginServerNumberFragment.ServerChangeListener {
    private static final String LOG_TAG = Logger.tagFor(LoginActivity.class);
    /**
     * Actions handled by handleIntentAction. An intent carrying any other action changes no panel.
     */
    public static final String ACTION_LOGIN = "com.belrito.android.common.login.LoginActivity.ACTION_LOGIN";
    public static final String ACTION_SSO_LOGIN = "com.belrito.android.common.login.LoginActivity.ACTION_SSO_LOGIN";
    public static final String ACTION_LOGIN_FAILED = "com.belrito.android.common.login.LoginActivity.ACTION_LOGIN_FAILED";
    public static final String ACTION_SSO_LOGIN_FAILED = "com.belrito.android.common.login.LoginActivity.ACTION_SSO_LOGIN_FAILED";
    public static final String ACTION_EDIT_LOGIN_INFO = "com.belrito.android.common.login.LoginActivity.ACTION_EDIT_LOGIN_INFO ";
    public static final String ACTION_SCF_LOGIN = "com.belrito.android.common.login.LoginActivity.ACTION_SCF_LOGIN";

    /**
     * Extras read by handleIntentAction. EXTRA_SIGNIN_USER_INFO holds a serialized
     * LoginCredentials. EXTRA_SSO_LIST holds a serialized list that replaces
     * ServiceLabelUtil.items.
     */
    public static final String EXTRA_SIGNIN_USER_INFO = "com.belrito.android.common.login.LoginActivity.EXTRA_SIGNIN_USER_INFO";
    public static final String EXTRA_LOGIN_FAILED_ERROR_MESSAGE = "com.belrito.android.common.login.LoginActivity.EXTRA_LOGIN_FAILED_ERROR_MESSAGE";
    public static final String EXTRA_SSO_LIST = "com.belrito.android.common.login.LoginActivity.EXTRA_SSO_LIST";
    public static final String EXTRA_IS_TOKEN_ENCRYPTED = "com.belrito.android.common.login.LoginActivity.EXTRA_IS_TOKEN_ENCRYPTED";
    public static final String EXTRA_HAS_SERVER_CHANGE = "com.belrito.android.common.login.LoginActivity.EXTRA_HAS_SERVER_CHANGE";
    public static final String EXTRA_SCF_URL = "com.belrito.android.common.login.LoginActivity.EXTRA_SCF_URL";
    public static final String EXTRA_SCF_CODE = "com.belrito.android.common.login.LoginActivity.EXTRA_SCF_CODE";
    public static final String EXTRA_AUTO_LOGIN = "com.belrito.android.common.login.LoginActivity.EXTRA_AUTO_LOGIN";

    /**
     * Registered in onStart and unregistered in onStop, so the button state follows connectivity
     * only while the activity is started.
     */
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    private CheckBox rememberCheckBox;
    /**
     * Keeps a repeated ACTION_LOGIN, such as one arriving through onNewIntent, from starting the
     * server or provider flow again. Nothing in this class resets it.
     */
    private boolean loginStarted;
    private View serverView;
    private View progressView;
    private View credentialsView;
    private View offlineView;
    private EditText usernameField;
    private EditText passwordField;
    private Button loginButton;
    private TextView errorText;
    private TextView idpNameText;

    /**
     * User name used to prefill the form. Null means unset, and several paths turn null into ""
     * before showCredentialsScreen reads it.
     */
    private String userName;

    private BottomSheetDialog idpSheet;
    private LoginHeaderController screenTracker;
    /**
     * Provider chosen in the credentials panel. Null means the plain form; updateButtons reads it
     * to choose the button action.
     */
    private SsoProvider selectedIdp;
    /**
     * Provider-list loader that is currently running. The cancel button on the progress panel
     * flags it and drops it.
     */
    private SsoListThread ssoThread;
    /**
     * Activation portal URL built for ACTION_SCF_LOGIN. Once it is non-empty, updateButtons sends
     * the login button to the web view whatever provider is selected.
     */
    private String loginUrl;
    private String ssoPasswordKey;

    private boolean isSsoCredential(String username, String pass) {
        return pass.equalsIgnoreCase(ssoPasswordKey)
                && AppSettings.getInstance().isRememberMe()
                && username
                .equalsIgnoreCase(AppSettings.getInstance().getSavedUserName());
    }

    /**
     * Dispatches on the current intent's action. It is called from onCreate and again from
     * onNewIntent after setIntent, so it can run on views that are already set up.
     */
    private void handleIntentAction() {
        String action = getIntent().getAction();
        if (ACTION_LOGIN.equals(action)) {
            if (!loginStarted) {
                loginStarted = true;
                loadLastUserName();
                // tryAutoSignIn returns false when it did not show the server panel, and the
                // provider list is loaded instead. Passing false keeps the user name that
                // loadLastUserName restored.
                if (!tryAutoSignIn()) {
                    showSsoLoading(false);
                }
            }
        } else if (ACTION_SCF_LOGIN.equals(action)) {
            String scfUrl = getIntent().getStringExtra(EXTRA_SCF_URL);
            String spcode = getIntent().getStringExtra(EXTRA_SCF_CODE);
            // Worked example: a base "p" becomes "p/activationportal", and "p/" gets no second
            // slash. The spcode, callback and, when available, clientkey query parameters are then
            // appended.
            if (!scfUrl.endsWith("/")) {
                scfUrl = scfUrl + "/";
            }
            scfUrl += "activationportal";
            Uri.Builder uriBuilder = Uri.parse(scfUrl).buildUpon();
            uriBuilder.appendQueryParameter("spcode", spcode);
            uriBuilder.appendQueryParameter("callback", "wxteams://");

            // If the public key cannot be read, only the clientkey parameter is left out, and the
            // portal still opens.
            try {
                uriBuilder.appendQueryParameter("clientkey", CryptoHelper.encodeBase64(
                        CryptoHelper.getPublicKey2(getApplicationContext(), "initial").getEncoded()));
            } catch (Exception e) {
                Logger.d(LOG_TAG, "scflogin::isKeyUsed: false");
            }
            loginUrl = uriBuilder.toString();

            // showActivationPortal calls updateButtons, which now sees a non-empty loginUrl and
            // binds the button to startWebViewLogin. The auto-login click below therefore opens
            // the portal.
            showActivationPortal();
            if (getIntent().getBooleanExtra(EXTRA_AUTO_LOGIN, false)) {
                loginButton.performClick();
            }
        } else if (ACTION_SSO_LOGIN.equals(action)) {
            boolean isEncrypted = getIntent()
                    .getBooleanExtra(LoginActivity.EXTRA_IS_TOKEN_ENCRYPTED, false);
            // launchSsoBrowserScreen stored whether a public key was sent as the in-progress flag,
            // and the token extra must match it. For example, a key was sent (true) and the extra
            // is true, so the flag is cleared and sign-in proceeds. Any mismatch is treated as a
            // failed SSO sign-in.
            if (AppSettings.getInstance().isSsoInProgress() == isEncrypted) {
                AppSettings.getInstance().setSsoInProgress(false);

                LoginCredentials info = (LoginCredentials) getIntent()
                        .getSerializableExtra(LoginActivity.EXTRA_SIGNIN_USER_INFO);
                if (info != null) {
                    signIn(info);
                } else {
                    onSsoLoginFailed(getString(R.string.sso_login_failed));
                }
            } else {
                onSsoLoginFailed(getString(R.string.sso_login_failed));
            }
        } else if (ACTION_SSO_LOGIN_FAILED.equals(action)) {
            onSsoLoginFailed(getString(R.string.sso_login_failed));
        } else if (LoginActivity.ACTION_EDIT_LOGIN_INFO.equals(action)) {
            // Replaces the shared provider list with the intent's list. A server change or an
            // unset name clears the prefilled user name before the panel is rebuilt.
            ServiceLabelUtil.items = (ArrayList) getIntent().getSerializableExtra(EXTRA_SSO_LIST);
            if (getIntent().getBooleanExtra(EXTRA_HAS_SERVER_CHANGE, false) || this.userName == null) {
                this.userName = "";
            }
            showCredentialsScreen();
        } else if (ACTION_LOGIN_FAILED.equals(action)) {
            // The saved name is restored first so that onLoginFailed rebuilds the form with it.
            loadLastUserName();
            String errorMessage = getIntent()
                    .getStringExtra(LoginActivity.EXTRA_LOGIN_FAILED_ERROR_MESSAGE);
            onLoginFailed(errorMessage);
        }
    }

    /**
     * Returns true after showing the server panel, and false when the caller should load
     * providers. isEmailEnabled holds the negation of isEmailLogin.
     */
    private boolean tryAutoSignIn() {
        String domainName = AppSettings.getInstance().getDomain();
        boolean hasDomain = !TextUtils.isEmpty(domainName);
        boolean isEmailEnabled = !AppSettings.getInstance().isEmailLogin();
        boolean emailOk = !TextUtils.isEmpty(AppSettings.getInstance().getEmailAddress());

        // Because && binds tighter than ||, this is true in two cases. The first is email login
        // with an empty email address. The second needs all of these: no single non-user-defined
        // entry; no domain, or no menu item for it; and no domain, or a list that is not exactly
        // one user-defined entry.
        boolean canLogin = !isEmailEnabled && !emailOk || !LoginMenuUtil.hasSingleNonUserDefinedItem()
                && (!hasDomain || !LoginMenuUtil.hasLoginMenuItem(domainName))
                && (!hasDomain || LoginMenuUtil.getLoginMenuItems().size() != 1 || !LoginMenuUtil.getLoginMenuItems()
                .get(0).isUserDefined());

        if (canLogin) {
            showServerScreen();
        } else {
            // On the false path, a single non-user-defined menu entry supplies the server URL,
            // login username and host before providers are loaded.
            if (LoginMenuUtil.hasSingleNonUserDefinedItem()) {
                LoginEntry entry = LoginMenuUtil.getLoginMenuItems().get(0);
                AppSettings.getInstance().setServerUrl(entry.getServerUrl());
                AppSettings.getInstance().setLoginUsername(entry.getLoginUsername());
                AppSettings.getInstance().setServerHost(entry.getServerHost());
            }
            return false;
        }

        return true;
    }

    /**
     * Saves the login type and the credentials before finishing, so the activity closes only after
     * they are stored.
     */
    private void completeSignIn(LoginCredentials info) {
        AppSettings.getInstance().setLoginType(info.getLoginType());
        AppSettings.getInstance().persistCredentials(info, this);
        finish();
    }

    /**
     * Clearing selectedIdp makes updateButtons bind the username and password action, even when a
     * credentials-only provider was picked.
     */
    private void showCredentialsForm() {
        selectedIdp = null;

        View ssoLayout = credentialsView.findViewById(R.id.sso_layout);
        View formLayout = credentialsView.findViewById(R.id.credentials_form);
        ssoLayout.setVisibility(View.GONE);
        formLayout.setVisibility(View.VISIBLE);

        updateButtons();
    }

    /**
     * Checks and normalizes the form, then passes the result to signIn. An empty trimmed username
     * or an empty password returns silently.
     */
    private void submitCredentials(final EditText usernameField, final EditText passwordField) {
        String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString();
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            return;
        }
        // Worked example: "alice" with default domain "d" becomes "alice@d". A name that already
        // contains '@', or an empty default domain, leaves it unchanged.
        if (!username.contains("@")) {
            String defaultDomain = AppSettings.getInstance().getDefaultDomain();
            if (!TextUtils.isEmpty(defaultDomain)) {
                username = username + "@" + defaultDomain;
            }
        }
        // Runs after the domain is appended. It rejects names longer than 161 characters and names
        // containing '*', '/' or '\'. It also rejects more than one '@', detected when the first
        // and last index of character 64 ('@') differ. For example, "a@b@c" gives 1 and 3, so it
        // is rejected.
        if (username.length() > 161 || username.contains("*")
                || username.indexOf(64) != username.lastIndexOf(64) || username.contains("/") || username
                .contains("\\")) {
            Toast.makeText(this, R.string.invalid_username, Toast.LENGTH_SHORT).show();
            return;
        }
        int loginType = AppSettings.getInstance().getLoginType();
        if (isSsoCredential(username, password)) {
            String storedPassword = AppSettings.getInstance().getStoredPassword();
            if (!TextUtils.isEmpty(storedPassword)) {
                // On API 26 and later with autofill off in the settings, the current autofill
                // session is cancelled before the stored password is used.
                if (Build.VERSION.SDK_INT >= 26
                        && !AppSettings.getInstance().isAutofillEnabled()) {
                    AutofillManager amgr = getSystemService(AutofillManager.class);
                    if (amgr != null) {
                        amgr.cancel();
                    }
                }
                password = storedPassword;
            }
        } else {
            AppSettings.getInstance().clearCachedPassword();
        }

        signIn(new LoginCredentials(username, password, loginType));
    }

    /**
     * Wrapped in runOnUiThread because it is called from SessionListener callbacks as well as from
     * handleIntentAction. An empty message rebuilds the panel without showing error text.
     */
    private void onLoginFailed(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.i(LoginActivity.LOG_TAG, "onLoginFailed()#started");

                LoginActivity.this.showCredentialsScreen();
                if (!TextUtils.isEmpty(errorMessage)) {
                    LoginActivity.this.errorText.setText(errorMessage);
                    LoginActivity.this.errorText.setVisibility(View.VISIBLE);
                }

                Logger.i(LoginActivity.LOG_TAG, "onLoginFailed()#finished");
            }
        });
    }

    /**
     * Works like onLoginFailed, but reports a non-empty message in an alert dialog instead of the
     * inline error text.
     */
    private void onSsoLoginFailed(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.i(LoginActivity.LOG_TAG, "onSsoLoginFailed()#started");

                LoginActivity.this.showCredentialsScreen();
                if (!TextUtils.isEmpty(errorMessage)) {
                    AlertBuilder alertDialogBuilder = new AlertBuilder(LoginActivity.this);
                    alertDialogBuilder.setTitleRes(R.string.sso_login_failed_title);
                    alertDialogBuilder.setMessage(errorMessage);
                    alertDialogBuilder.setPositiveButton(R.string.ok, null);
                    alertDialogBuilder.create().show();
                }

                Logger.i(LoginActivity.LOG_TAG, "onSsoLoginFailed()#finished");
            }
        });
    }

    /**
     * Package-visible so that SsoDialogTask can preselect a provider. A credentials-only provider
     * shows the plain form, which also sets selectedIdp back to null. Every call resets the SSO
     * state in AppSettings.
     */
    final void selectSsoIdp(@NonNull SsoProvider item) {
        selectedIdp = item;

        String serviceLabel = ServiceLabelUtil.getLabel(this, item);
        if (ServiceLabelUtil.isCredentialsOnly(this, item)) {
            showCredentialsForm();
        } else {
            View ssoLayout = credentialsView.findViewById(R.id.sso_layout);
            View formLayout = credentialsView.findViewById(R.id.credentials_form);
            ssoLayout.setVisibility(View.VISIBLE);
            formLayout.setVisibility(View.GONE);

            updateButtons();

            String ssoMessage;
            // If formatting the prompt with the sign-in label and service label throws, the
            // unformatted prompt string is used.
            try {
                ssoMessage = getString(R.string.sso_prompt, getString(R.string.sso_sign_in), serviceLabel);
            } catch (Exception e) {
                ssoMessage = getString(R.string.sso_prompt);
            }

            TextView textView = (TextView) ssoLayout.findViewById(R.id.sso_message);
            textView.setText(ssoMessage);
        }

        idpNameText.setText(serviceLabel);
        AppSettings.getInstance().resetSsoState();
    }

    /**
     * Hides every panel first, so nothing is interactive while sign-in runs. Login types 2 and 1
     * are token types and go through the asynchronous signInWithCredentials. Any other type is
     * saved at once with row id -1.
     */
    private void signIn(final LoginCredentials credentials) {
        serverView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        credentialsView.setVisibility(View.GONE);
        screenTracker.setScreen(LoginHeaderController.ScreenType.OTHER_SCREEN);

        userName = credentials.getUsername();
        AppSettings.getInstance().setRememberMe(rememberCheckBox.isChecked());

        final boolean jwt = credentials.getLoginType() == 2;
        final boolean oidc = credentials.getLoginType() == 1;
        final boolean isToken = jwt || oidc;
        if (isToken) {
            AppSettings.getInstance()
                    .signInWithCredentials(credentials.getUsername(), credentials.getPassword(),
                            oidc, new SessionListener() {
                                @Override
                                public void onSessionStarted() {
                                    LoginActivity.this.onLoginFailed(LoginActivity.this.getString(R.string.login_failed));
                                }

                                @Override
                                public void onSessionStopped() {
                                    LoginActivity.this.onLoginFailed(LoginActivity.this.getString(R.string.login_error));
                                }

                                @Override
                                public void onSessionEvent(String eventType, long rowId) {
                                    credentials.setRowId(rowId);
                                    credentials.setPassword(eventType);
                                    if (oidc) {
                                        credentials.setToken(AppSettings.getInstance().getToken());
                                    }

                                    LoginActivity.this.completeSignIn(credentials);
                                }
                            });
        } else {
            credentials.setRowId(-1L);
            completeSignIn(credentials);
        }

    }

    /**
     * Uses callback scheme "wxteams", the same scheme put in the portal URL's callback parameter
     * by handleIntentAction.
     */
    private void startWebViewLogin() {
        Intent intent = new Intent(this, WebViewLoginActivity.class);
        intent.putExtra("extra_login_url", this.loginUrl);
        intent.putExtra("extra_login_scheme", "wxteams");
        startActivity(intent);
    }

    /**
     * Stores the provider name so that showPendingDialog can find it again. Also stores whether a
     * public key was sent, which handleIntentAction later checks against EXTRA_IS_TOKEN_ENCRYPTED.
     */
    final void loginWithSsoIdp(final SsoProvider item) {
        AppSettings.getInstance().setSsoUsername(item.getName());

        boolean isSsoInProgress = launchSsoBrowserScreen(this, item, "irissso");
        AppSettings.getInstance().setSsoInProgress(isSsoInProgress);
    }

    /**
     * Only login states -1 and 2 restore the saved name; every other state clears it to "".
     */
    private void loadLastUserName() {
        int loginState = AppSettings.getInstance().getLoginState();
        if (loginState == -1 || loginState == 2) {
            userName = AppSettings.getInstance().getSavedUserName();
        } else {
            userName = "";
        }
    }

    /**
     * Callers pass smallestScreenWidthDp > 600, so a width of exactly 600 takes the phone branch.
     * The tablet branch uses the fixed login_content_width. Both branches apply the same margin
     * and gravity to every panel's content and to the header.
     */
    private void applyScreenLayout(boolean isTablet) {
        int margin = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.login_content_margin);
        LinearLayout.LayoutParams loginParams;
        LinearLayout.LayoutParams mainParams;
        if (isTablet) {
            setRequestedOrientation(2);
            loginParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.login_content_width), -2);
            mainParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.login_content_width), -2);
        } else {
            setRequestedOrientation(1);
            loginParams = new LinearLayout.LayoutParams(-1, -2);
            mainParams = new LinearLayout.LayoutParams(-1, -2);
        }

        loginParams.setMarginStart(margin);
        loginParams.setMarginEnd(margin);
        loginParams.gravity = 17;
        mainParams.gravity = 17;
        serverView.findViewById(R.id.server_content).setLayoutParams(loginParams);
        credentialsView.findViewById(R.id.login_content).setLayoutParams(loginParams);
        credentialsView.findViewById(R.id.sso_layout).setLayoutParams(loginParams);
        progressView.findViewById(R.id.progress_content).setLayoutParams(loginParams);
        findViewById(R.id.header_container).setLayoutParams(mainParams);
    }

    private void showCredentialsScreen() {
        serverView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        credentialsView.setVisibility(View.VISIBLE);
        screenTracker.setScreen(LoginHeaderController.ScreenType.CREDENTIALS_SCREEN);

        ViewBranding.tintEditText(usernameField);
        ViewBranding.tintHintColor(this, (TextInputLayout) credentialsView.findViewById(R.id.username_input_layout));
        ViewBranding.tintEditText(passwordField);
        ViewBranding.tintOutlinedButton(this, loginButton);
        errorText.setTextColor(AppSettings.getInstance().getThemeColors().getTextColor(this));

        View idpPicker = credentialsView.findViewById(R.id.idp_picker);
        int secondaryColor = AppSettings.getInstance().getThemeColors()
                .getSecondaryColor(this);
        TextView idpTitle = (TextView) idpPicker.findViewById(R.id.idp_picker_title);
        idpTitle.setTextColor(secondaryColor);
        int iconColor = AppSettings.getInstance().getThemeColors()
                .getIconColor(this);
        TintableImageView caretIcon = (TintableImageView) idpPicker.findViewById(R.id.idp_picker_icon);
        caretIcon.setSingleColorFilter(iconColor);
        idpPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginActivity.this.showIdpPicker();
            }
        });

        final TextInputLayout passwordLayout = (TextInputLayout) credentialsView.findViewById(R.id.password_input_layout);
        ViewBranding.tintHintColor(this, passwordLayout);
        String lastUserName = userName;
        AppSettings appSettings = AppSettings.getInstance();
        if (TextUtils.isEmpty(lastUserName) && appSettings.isEmailLogin()) {
            String email = appSettings.getEmailAddress();
            int atIdx = email.indexOf(64);
            if (atIdx > 0 && email.length() > atIdx + 1 && email.substring(atIdx + 1).contains(".")) {
                lastUserName = email;
            }
        } else {
            // Otherwise the default domain is removed for display. For example, "alice@d" shows as
            // "alice" when the default domain is "d", and submitCredentials appends it again.
            String domainName = appSettings.getDefaultDomain();
            if (!TextUtils.isEmpty(domainName) && !TextUtils.isEmpty(lastUserName) && lastUserName
                    .contains(domainName)) {
                lastUserName = lastUserName.replace("@" + domainName, "");
            }
        }

        usernameField.setText(lastUserName);
        boolean hasSingleEntry = ServiceLabelUtil.items.isEmpty() || ServiceLabelUtil.items.size() == 1
                && ServiceLabelUtil.isCredentialsOnly(this, ServiceLabelUtil.items.get(0));
        boolean shouldShowRemember = appSettings.isRememberAllowed() && hasSingleEntry;
        rememberCheckBox.setVisibility(shouldShowRemember ? View.VISIBLE : View.GONE);
        // The password is filled after the username because the username watcher empties the
        // password field on every change.
        if (appSettings.isRememberAllowed()
                && !TextUtils.isEmpty(userName)
                && !TextUtils.isEmpty(appSettings.getStoredPassword())
                && appSettings.isRememberMe()
                && !appSettings.isPasswordStored()
                && hasSingleEntry) {
            // Placeholder shown in the password field while the stored password is used
            ssoPasswordKey = UUID.randomUUID().toString().replaceAll("-", "");
            // A UUID string without hyphens has 32 hex characters, so this keeps the first 10.
            ssoPasswordKey = ssoPasswordKey
                    .substring(0, Math.min(ssoPasswordKey.length(), 10));
            passwordField.setText(ssoPasswordKey);
        } else {
            passwordField.setText("");
        }

        // Checked only when the box is visible and remember-me is on in the settings.
        rememberCheckBox.setChecked(shouldShowRemember && AppSettings.getInstance().isRememberMe());
        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (Build.VERSION.SDK_INT >= 26
                        && !AppSettings.getInstance().isAutofillEnabled()
                        && TextUtils.isEmpty(s.toString())) {
                    AutofillManager amgr = LoginActivity.this.getSystemService(AutofillManager.class);
                    if (amgr != null) {
                        amgr.cancel();
                    }
                }

                LoginActivity.this.passwordField.setText("");
                LoginActivity.this.errorText.setText("");
                LoginActivity.this.errorText.setVisibility(View.GONE);
                LoginActivity.this.rememberCheckBox.setChecked(false);
            }
        });
        usernameField.setImeOptions(268435456);
        passwordField.setTypeface(usernameField.getTypeface());
        passwordField.setImeOptions(268435456);
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                LoginActivity.this.errorText.setText("");
                LoginActivity.this.errorText.setVisibility(View.GONE);
                LoginActivity.this.updateButtons();
                if (TextUtils.isEmpty(s.toString())) {
                    LoginActivity.this.ssoPasswordKey = null;
                    passwordLayout.setPasswordVisibilityToggleEnabled(false);
                } else {
                    passwordLayout.setPasswordVisibilityToggleEnabled(TextUtils.isEmpty(LoginActivity.this.ssoPasswordKey));
                }
            }
        });
        passwordLayout.setPasswordVisibilityToggleEnabled(false);
        updateButtons();
        String helpUrl = getString(R.string.help_url);
        if (!TextUtils.isEmpty(helpUrl)) {
            String helpText = getString(R.string.help_text);
            if (TextUtils.isEmpty(helpText)) {
                helpText = helpUrl;
            }

            TextView helpTextView = (TextView) credentialsView.findViewById(R.id.help_link);
            int linkColor = AppSettings.getInstance().getThemeColors()
                    .getLinkColor(this);
            helpTextView.setTextColor(linkColor);
            helpTextView.setLinkTextColor(linkColor);
            helpTextView.setVisibility(View.VISIBLE);
            helpTextView.setText(helpText);
            helpTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Appends the UI language, for example "?lang=de". On API 24 and later an
                    // empty locale list falls back to "en". A failure to start the viewer is only
                    // logged.
                    String language;
                    if (Build.VERSION.SDK_INT >= 24) {
                        LocaleList locales = LoginActivity.this.getResources().getConfiguration()
                                .getLocales();
                        language = locales.size() > 0 ? locales.get(0).getLanguage() : "en";
                    } else {
                        language = LoginActivity.this.getResources().getConfiguration().locale
                                .getLanguage();
                    }

                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(helpUrl + "?lang=" + language));
                    try {
                        LoginActivity.this.startActivity(intent);
                    } catch (Exception e) {
                        Logger.e(LoginActivity.LOG_TAG, "", e);
                    }
                }
            });
        }

        // With no providers, the picker is hidden and the plain form is shown. With one provider,
        // it is selected and the picker is hidden. With several, the first is preselected and the
        // picker is shown.
        if (ServiceLabelUtil.items.isEmpty()) {
            idpPicker.setVisibility(View.GONE);
            showCredentialsForm();
        } else {
            if (ServiceLabelUtil.items.size() == 1) {
                idpPicker.setVisibility(View.GONE);
            } else {
                idpPicker.setVisibility(View.VISIBLE);
            }
            selectSsoIdp(ServiceLabelUtil.items.get(0));
        }

        // After the refresh, at most one pending item is handled, checked in the order error,
        // warning, action. Each branch first resets the pending state to -1.
        AppSettings.getInstance().refreshSettings();
        if (AppSettings.getInstance().hasPendingError()) {
            AppSettings.getInstance().setPendingState(-1);
            showPendingDialog(R.string.pending_error);
        } else if (AppSettings.getInstance().hasPendingWarning()) {
            AppSettings.getInstance().setPendingState(-1);
            showPendingDialog(R.string.login_failed);
        } else if (AppSettings.getInstance().hasPendingAction()) {
            AppSettings.getInstance().setPendingState(-1);
            AppSettings.getInstance().showPendingScreen(this);
        }

    }

    /**
     * Shows the progress panel and starts a loader that refills ServiceLabelUtil.items and then
     * opens the credentials panel. The cancel button only flags the thread, so a fetch already
     * running still completes, but its result is discarded.
     */
    private void showSsoLoading(boolean serverChanged) {
        serverView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        credentialsView.setVisibility(View.GONE);
        screenTracker.setScreen(LoginHeaderController.ScreenType.OTHER_SCREEN);
        ViewBranding.tintProgressBar(this, (ProgressBar) progressView.findViewById(R.id.progress_bar));
        Button cancelButton = (Button) progressView.findViewById(R.id.cancel_button);
        ViewBranding.tintButton(this, cancelButton);
        boolean notEmailLogin = !AppSettings.getInstance().isEmailLogin();
        // With a single non-user-defined menu entry and no email login there is no server panel to
        // return to, so cancel is hidden.
        if (LoginMenuUtil.hasSingleNonUserDefinedItem() && notEmailLogin) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (LoginActivity.this.ssoThread != null) {
                        LoginActivity.this.ssoThread.cancel();
                        LoginActivity.this.ssoThread = null;
                    }

                    LoginActivity.this.showServerScreen();
                }
            });
        }

        this.ssoThread = new SsoListThread(this, ServiceLabelUtil.items, serverChanged);
        this.ssoThread.start();
    }

    /**
     * Reuses the SSO part of the credentials panel to show the activation prompt, with the form
     * and picker hidden. A pending action is shown here as well.
     */
    private void showActivationPortal() {
        credentialsView.setVisibility(View.VISIBLE);
        serverView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);

        View ssoLayout = credentialsView.findViewById(R.id.sso_layout);
        View formLayout = credentialsView.findViewById(R.id.credentials_form);
        View idpPicker = credentialsView.findViewById(R.id.idp_picker);

        ssoLayout.setVisibility(View.VISIBLE);
        formLayout.setVisibility(View.GONE);
        idpPicker.setVisibility(View.GONE);

        updateButtons();

        TextView ssoMessageView = (TextView) ssoLayout.findViewById(R.id.sso_message);
        ssoMessageView.setText(getString(R.string.activation_prompt));
        if (AppSettings.getInstance().hasPendingAction()) {
            AppSettings.getInstance().setPendingState(-1);
            AppSettings.getInstance().showPendingScreen(this);
        }
    }

    private void showServerScreen() {
        serverView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        credentialsView.setVisibility(View.GONE);
        screenTracker.setScreen(LoginHeaderController.ScreenType.SERVER_SCREEN);
    }

    /**
     * Does nothing when the list is empty. Tapping an entry selects that provider and dismisses
     * the sheet. The sheet's behavior state is set when it is shown.
     */
    private void showIdpPicker() {
        if (ServiceLabelUtil.items.isEmpty()) {
            return;
        }
        View dialogView = getLayoutInflater().inflate(R.layout.idp_bottom_sheet, null);
        TextView headerText = (TextView) dialogView.findViewById(R.id.idp_sheet_title);
        ViewBranding.tintBackground(this, headerText);
        headerText.setTextColor(AppSettings.getInstance().getThemeColors()
                .getHeaderColor(this));
        headerText.setText(R.string.choose_identity_provider);

        ListView listView = (ListView) dialogView.findViewById(R.id.idp_list);
        final SsoListAdapter providersAdapter = new SsoListAdapter(this, ServiceLabelUtil.items);
        listView.setAdapter(providersAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                SsoProvider entry = providersAdapter.getItem(position);
                LoginActivity.this.selectSsoIdp(entry);
                LoginActivity.this.idpSheet.dismiss();
            }
        });
        idpSheet = new BottomSheetDialog(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1);
        layoutParams.gravity = 17;
        idpSheet.setContentView(dialogView, layoutParams);
        idpSheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog sheetDialog = (BottomSheetDialog) dialog;
                View bottomSheet = sheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(3);
            }
        });
        idpSheet.show();
    }

    /**
     * Only login state 1 looks up the provider whose name matches the stored SSO username,
     * ignoring case. Otherwise the dialog carries no provider and shows only the message.
     */
    private void showPendingDialog(int messageId) {
        SsoProvider item = null;
        int pendingState = AppSettings.getInstance().getLoginState();
        if (pendingState == 1) {
            String ssoUsername = AppSettings.getInstance().getSsoUsername();
            Iterator<SsoProvider> iterator = ServiceLabelUtil.items.iterator();

            while (iterator.hasNext()) {
                SsoProvider entry = iterator.next();
                if (ssoUsername.equalsIgnoreCase(entry.getName())) {
                    item = entry;
                    break;
                }
            }
        }

        if (!this.isFinishing()) {
            runOnUiThread(new SsoDialogTask(this, item, messageId));
        }

    }

    /**
     * Button action priority: the portal URL first, then a selected SSO provider, then the
     * username and password form. When offline, the banner shows and the button is disabled. When
     * online, URL and SSO are always enabled, while the form needs a non-empty trimmed username
     * and password; for example, a username of "  " keeps it disabled.
     */
    private void updateButtons() {
        boolean isSsoIdp = this.selectedIdp != null && !ServiceLabelUtil.isCredentialsOnly(this, this.selectedIdp);
        if (!TextUtils.isEmpty(this.loginUrl)) {
            ViewBranding.tintOutlinedButton(this, this.loginButton);
            this.loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginActivity.this.startWebViewLogin();
                }
            });
            this.loginButton.setText(R.string.sso_sign_in);
        } else if (isSsoIdp) {
            this.loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.d(LoginActivity.LOG_TAG, "ssoIdp selected - " + LoginActivity.this.selectedIdp.getName());
                    LoginActivity.this.loginWithSsoIdp(LoginActivity.this.selectedIdp);
                }
            });
            this.loginButton.setText(R.string.sso_sign_in);
        } else {
            this.loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginActivity.this.submitCredentials(LoginActivity.this.usernameField, LoginActivity.this.passwordField);
                    LoginMenuUtil.hideSoftKeyboard(LoginActivity.this, LoginActivity.this.loginButton);
                }
            });
            this.loginButton.setText(R.string.sign_in);
        }

        if (LoginMenuUtil.isNetworkConnected(this)) {
            this.offlineView.setVisibility(View.GONE);
            if (isSsoIdp || !TextUtils.isEmpty(this.loginUrl)) {
                this.loginButton.setEnabled(true);
            } else {
                String username = this.usernameField.getText().toString().trim();
                if (!TextUtils.isEmpty(this.passwordField.getText().toString()) && !TextUtils.isEmpty(username)) {
                    this.loginButton.setEnabled(true);
                } else {
                    this.loginButton.setEnabled(false);
                }
            }
        } else {
            this.offlineView.setVisibility(View.VISIBLE);
            this.loginButton.setEnabled(false);
        }

    }

    /**
     * Builds the provider URL plus "?url=<scheme>%3A%2F%2FauthCallback", which is "://"
     * percent-encoded. When a key was obtained it adds "&key=<base64>", then opens the web view.
     * Returns whether the key was obtained, and loginWithSsoIdp stores that as the in-progress
     * flag.
     */
    public boolean launchSsoBrowserScreen(Context context, SsoProvider item, String urlScheme) {
        boolean isKeyUsed = false;
        String encodedPubKey = null;

        try {
            encodedPubKey = CryptoHelper.encodeBase64(CryptoHelper.getPublicKey2(context, "initial").getEncoded());
            isKeyUsed = true;
        } catch (Exception e) {
            Logger.d(LOG_TAG, "launchSsoBrowserScreen::isKeyUsed: false");
        }

        StringBuilder sb = new StringBuilder(item.getUrl());
        sb.append("?");
        sb.append("url=");
        sb.append(urlScheme);
        sb.append("%3A%2F%2F");
        sb.append("authCallback");
        if (!TextUtils.isEmpty(encodedPubKey)) {
            sb.append("&");
            sb.append("key=");
            sb.append(encodedPubKey);
        }

        String url = sb.toString();
        Intent intent = new Intent(this, WebViewLoginActivity.class);
        intent.putExtra("extra_login_url", url);
        intent.putExtra("extra_login_scheme", urlScheme);
        startActivity(intent);

        return isKeyUsed;
    }

    @Override
    public void onServerChanged(boolean serverChanged) {
        this.showSsoLoading(serverChanged);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.i(LOG_TAG, "onCreate()#started this=" + this.toString());

        super.onCreate(savedInstanceState);

        LoginMenuUtil.setStatusBarColor(this, AppSettings.getInstance().getThemeColors().getStatusBarColor(this));
        if (AppSettings.getInstance().isSecureWindow()) {
            getWindow().setFlags(8192, 8192);
        }

        setContentView(R.layout.activity_login);
        if (Build.VERSION.SDK_INT >= 26
                && AppSettings.getInstance().isAutofillEnabled()) {
            getWindow().getDecorView().setImportantForAutofill(8);
        }

        AppSettings.getInstance().loadLogo(this, (ImageView) findViewById(R.id.logo), R.drawable.login_logo);
        serverView = findViewById(R.id.server_screen);
        progressView = findViewById(R.id.progress_screen);
        credentialsView = findViewById(R.id.credentials_screen);
        offlineView = findViewById(R.id.offline_banner);
        offlineView.setVisibility(View.GONE);
        usernameField = (EditText) credentialsView.findViewById(R.id.username);
        passwordField = (EditText) credentialsView.findViewById(R.id.password);
        loginButton = (Button) credentialsView.findViewById(R.id.login_button);
        errorText = (TextView) credentialsView.findViewById(R.id.error_text);
        rememberCheckBox = (CheckBox) credentialsView.findViewById(R.id.remember_me);
        rememberCheckBox
                .setTextColor(AppSettings.getInstance().getThemeColors().getHeaderColor(this));
        ViewBranding.tintCheckBox(this, rememberCheckBox);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // For example, smallestScreenWidthDp 720 gives the tablet layout, and 600 gives the phone
        // layout.
        int smallestWidthDp = this.getResources().getConfiguration().smallestScreenWidthDp;
        applyScreenLayout(smallestWidthDp > 600);
        screenTracker = new LoginHeaderController(this, this.findViewById(R.id.header_container));
        idpNameText = (TextView) credentialsView.findViewById(R.id.idp_name);
        idpNameText.setBackground(ViewBranding.createOutlineBackground(this));
        handleIntentAction();
        AppSettings.getInstance().initSession();
        if (Build.VERSION.SDK_INT >= 26
                && !AppSettings.getInstance().isAutofillEnabled()) {
            usernameField.setAutofillHints(new String[]{"username"});
            passwordField.setAutofillHints(new String[]{"password"});
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent comes first so that handleIntentAction reads the new intent's action and
        // extras.
        setIntent(intent);
        handleIntentAction();
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(connectivityReceiver, intentFilter);
        } catch (Exception ignored) {
        }

    }

    @Override
    protected void onStop() {
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception ignored) {
        }

        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (AppSettings.getInstance().isRecreateNeeded()) {
            this.recreate();
        }

        applyScreenLayout(newConfig.smallestScreenWidthDp > 600);
    }

    /**
     * On each connectivity broadcast, recomputes the offline banner and the login button's enabled
     * state.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {
        public ConnectivityReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LoginActivity.this.updateButtons();
        }
    }

    /**
     * Loads providers off the UI thread into the shared list passed in, which is
     * ServiceLabelUtil.items.
     */
    private class SsoListThread extends Thread {
        private Activity activity;
        private ArrayList<SsoProvider> items;
        private boolean cancelled;
        private final boolean serverChanged;

        SsoListThread(@NonNull Activity activity, ArrayList<SsoProvider> items, boolean serverChanged) {
            super("getSsoThread");
            this.activity = activity;
            this.items = items;
            this.serverChanged = serverChanged;
        }

        public void cancel() {
            this.cancelled = true;
        }

        @Override
        public void run() {
            // The list is cleared before the fetch, so it stays empty while loading. If cancelled,
            // it remains empty and the UI is left unchanged.
            this.items.clear();
            ArrayList<SsoProvider> me = LoginMenuUtil.fetchServiceItems(this.activity);
            if (!this.cancelled) {
                this.items.addAll(ServiceLabelUtil.filterDisplayable(this.activity, me));
                // Posts back to the UI thread. A server change or an unset name clears the prefill
                // before the credentials panel is rebuilt from the new list.
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (SsoListThread.this.serverChanged || LoginActivity.this.userName == null) {
                            LoginActivity.this.userName = "";
                        }

                        LoginActivity.this.showCredentialsScreen();
                    }
                });
            }
        }
    }
}
