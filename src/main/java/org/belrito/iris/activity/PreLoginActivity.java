/*
 * Pre-login screen that collects an access code and a region or manual server address, runs
 * discovery through the application's discovery manager, then applies branding and starts either
 * SSO or regular login and finishes. Continue stores the code and URL and checks permissions; on
 * grant it clears the session and calls discoverBam. The discovery observer restores the form with
 * an error alert on failure, or applies branding and downloads the logo before proceedWithLogin on
 * success. An intent with action action_skip_code runs the same discovery on create with the
 * stored URL.
 */
package org.belrito.iris.activity;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.conversation.AppSettings;
import app.sso.ViewBranding;
import app.common.AppVersion;
import app.logging.Logger2;

import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.swisscom.businesstelephony.android.R;

import io.reactivex.observers.DisposableObserver;

import sdk.iris.core.session.SessionManager;
import app.actions.PermissionManager;

import java.net.URI;
import java.net.URISyntaxException;

import retrofit2.HttpException;

import org.belrito.iris.adapters.RegionAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.Region;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.util.DynamicBrandingUtil;
import org.belrito.iris.util.RecyclerHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.IrisUtils;

public class PreLoginActivity extends BaseActivity implements View.OnClickListener, RecyclerHelper.ItemClickListener, MenuItem.OnMenuItemClickListener {

    private static final String TAG = "PreLoginActivity";
    private Button continueButton;
    private View loadingView;
    private Button cancelButton;
    /**
     * Set by Cancel and consumed by proceedWithLogin. Continue clears it, so a cancel never skips
     * the login launch of a later attempt.
     */
    private boolean cancelled = false;
    /**
     * Observer of the latest discovery call, kept so onDestroy can dispose it; each discoverBam
     * call, the 400 retry included, replaces it.
     */
    private DisposableObserver<Boolean> discoveryObserver;
    /**
     * Shared by the access-code and server-address fields, so any edit re-evaluates whether
     * Continue is enabled.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            updateContinueButton();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    };
    /**
     * Discovery URL, set from the chosen region, or from the server-address field when no region
     * or a manual one is chosen.
     */
    private String ucaasUrl;
    private EditText userInput;
    private EditText serverAddress;
    private TextView selectRegionText;
    private RegionAdapter regionAdapter;
    /**
     * Null until a region is picked or the adapter holds exactly one region.
     */
    private Region selectedRegion;
    private TextView regionLabel;
    private View selectRegionPanel;
    private View userInputLayout;
    private BottomSheetDialog regionDialog;
    private ImageView settingsAndAboutButton;
    private LinearLayout serverAddressPanel;
    private ImageView viewMoreRegion;
    private LinearLayout rootLayout;
    private RelativeLayout bottomPanel;

    private void updateContinueButton() {
        boolean isNotEmpty = false;
        if (selectRegionText.getText().length() > 0) {
            // The manual region is detected by comparing the shown text with the localized
            // region_manual string.
            if (selectRegionText.getText().equals(getString(R.string.region_manual))) {
                String javelinStr = serverAddress.getText().toString();
                if (!TextUtils.isEmpty(javelinStr) && (javelinStr.length() > 8)) {
                    isNotEmpty = true;
                }
            } else {
                if (userInput.length() > 0) {
                    isNotEmpty = true;
                }
            }
        }

        // A disabled button is also dimmed to half opacity.
        if (isNotEmpty) {
            continueButton.setEnabled(true);
            continueButton.setAlpha(1.0f);
        } else {
            continueButton.setEnabled(false);
            continueButton.setAlpha(0.5f);
        }
    }

    private void discoverBam(boolean skipCache, boolean shouldRetry) {
        Logger2.debug(TAG, "Inside discoverBAM method");

        // Without a URL there is nothing to query, so the form is restored with the default code
        // and no request is made.
        if (TextUtils.isEmpty(this.ucaasUrl)) {
            setAccessCode(getResources().getString(R.string.accessCode));
            updateRegionState();
            return;
        }
        // The code is captured now, so later edits do not change what proceedWithLogin receives.
        final String enteredCode = userInput.getText().toString().trim();

        Runnable proceedWithLoginRunnable = () -> proceedWithLogin(enteredCode);

        DisposableObserver<Boolean> completionCallback = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean value) {
                Logger2.debug(TAG, "ThreadInfo::onNext" + Thread.currentThread().getName() + "   " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
            }

            @Override
            public void onError(Throwable err) {
                Logger2.debug(TAG, "ThreadInfo::onError" + Thread.currentThread().getName() + "   " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
                String message = null;
                // A 404 means an invalid access code; a 400 is retried once, and any other error
                // falls through to the generic message.
                if(err instanceof HttpException &&  ((HttpException) err).code()== 404) {
                    message = getString(R.string.invalid_access_code);
                }
                else if ((err instanceof HttpException &&  ((HttpException) err).code()== 400) ) {
                     // The retry passes skipCache false and shouldRetry false, so a second 400
                     // shows unable_to_process instead of retrying again.
                     if(shouldRetry) {
                       // retry once on a 400 response
                        discoverBam(false, false);
                        return;
                    } else {
                        message = getString(R.string.unable_to_process);
                    }

                }
                // Restores the hidden form and the default code before the alert is shown.
                updateRegionState();
                setAccessCode(getResources().getString(R.string.accessCode));
                // Any error not mapped above, including a non-HTTP one, gets unable_to_process.
                message = TextUtils.isEmpty(message) ? getString(R.string.unable_to_process) : message;
                IrisUtils.showAlertDialog(PreLoginActivity.this, getString(R.string.error),
                        message, getString(R.string.ok), null, null);
            }

            @Override
            public void onComplete() {
                Logger2.debug(TAG, "ThreadInfo::onComplete" + Thread.currentThread().getName() + "   " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
                // download the logo, then continue with the login
                DynamicBrandingUtil.applyBranding(PreLoginActivity.this);
                // Login continues only when downloadLogo runs proceedWithLoginRunnable, and a
                // cancel made during the download is still caught by the cancelled flag.
                DynamicBrandingUtil.downloadLogo(PreLoginActivity.this, DynamicBrandingUtil.getLogoFileName(R.drawable.logo_top), null, R.drawable.logo_top, proceedWithLoginRunnable);
            }

        };


       // Stored before discovery starts, so onDestroy can dispose it even while the request is
       // pending.
       discoveryObserver = completionCallback;
       ((IrisApp) getApplicationContext()).getDiscoveryManager().discoverBam(enteredCode, ucaasUrl, skipCache, completionCallback);
    }

    /**
     * Returns whether a dialog was actually showing, which lets showRegionPicker act as a toggle.
     */
    private boolean dismissRegionDialog() {
        if (regionDialog != null && regionDialog.isShowing()) {
            regionDialog.dismiss();
            return true;
        }
        return false;
    }

    private void initViews() {
        rootLayout = findViewById(R.id.prelogin_root);
        bottomPanel = findViewById(R.id.bottom_panel);
        // Uses the tablet layout when the smallest width exceeds 600dp; exactly 600 still gets the
        // full-width phone layout.
        applyLayoutWidth(getResources().getConfiguration().smallestScreenWidthDp > 600);

        userInput = findViewById(R.id.userInput);
        continueButton = findViewById(R.id.continueBtn);
        continueButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        DynamicBrandingUtil.styleButton(this, continueButton);
        DynamicBrandingUtil.styleButton(this, cancelButton);

        settingsAndAboutButton = findViewById(R.id.settingsAndAbout);
        settingsAndAboutButton.setOnClickListener(this);

        loadingView = findViewById(R.id.loadingView);
        selectRegionPanel = findViewById(R.id.select_region_panel);
        selectRegionPanel.setOnClickListener(this);

        selectRegionText = findViewById(R.id.select_region);
        selectRegionText.setBackground(ViewBranding.createTextFieldBackground(this));

        regionLabel = findViewById(R.id.region_label);
        regionLabel.setBackground(ViewBranding.createTextFieldBackground(this));

        viewMoreRegion = findViewById(R.id.view_more_region);

        IrisUtils.tintImage(viewMoreRegion, R.color.PrimaryContentText);

        userInputLayout = findViewById(R.id.userInputLayout);
        // Both editable fields share textWatcher, so the Continue state tracks either one.
        userInput.addTextChangedListener(textWatcher);
        ViewBranding.tintEditText(userInput);

        serverAddressPanel = findViewById(R.id.server_address_panel);
        // The adapter is built once here; updateRegionState and onItemClick read regions from it
        // by position.
        regionAdapter = new RegionAdapter(IrisUtils.getRegions(this));


        serverAddress = findViewById(R.id.serverAddress);
        serverAddress.addTextChangedListener(textWatcher);
        ViewBranding.tintEditText(serverAddress);

        TextView loginFooterLogoText = findViewById(R.id.login_footer_logo_text);

        // The footer is shown only when a text is configured, and LinkMovementMethod makes any
        // links in it clickable.
        if (!TextUtils.isEmpty(AppSettings.getInstance().getFooterText())) {
            loginFooterLogoText.setText(AppSettings.getInstance().getFooterText());
            loginFooterLogoText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            loginFooterLogoText.setVisibility(View.GONE);
        }
        ImageView connectLogo = findViewById(R.id.connect_logo);
        // Logo load errors are only logged, leaving the view as laid out.
        try {
            DynamicBrandingUtil.loadLogo(PreLoginActivity.this, connectLogo, R.drawable.logo_top);
        } catch (Exception e) {
            Logger2.error(TAG, e.getMessage(), e);
        }
        // Sets the region state before the first Continue check below, since that check reads the
        // region text.
        updateRegionState();

        String version;
        version = AppSettings.getInstance().getVersion();
        // Falls back to the app's own version when the settings give none.
        if (TextUtils.isEmpty(version))
            version = AppVersion.getAppVersion(this);

        TextView versionText = findViewById(R.id.version);
        versionText.setText(version);
        IrisUtils.tintImage(settingsAndAboutButton, R.color.SecondaryText);
        updateContinueButton();
        // Prefills the last stored code, defaulting to the accessCode resource; the text change
        // fires textWatcher, which checks Continue again.
        setAccessCode(PreferenceUtil.getString("SP_CODE", getResources().getString(R.string.accessCode)));
    }

    private void proceedWithLogin(String enteredCode) {
        // A cancel made during discovery is consumed here: the flag is reset and the activity
        // stays open without launching login.
        if (cancelled) {
            cancelled = false;
            return;
        }

        String domain = selectedRegion != null ? selectedRegion.getDomain() : null;
        // The domain is stored only when the selected region has one.
        if (!TextUtils.isEmpty(domain)) {
            PreferenceUtil.putString("selectedUcaasDomain", selectedRegion.getDomain());
        }

        DynamicBrandingResponse dynamicBrandingResponse = DynamicBrandingUtil.getBrandingResponse();
        Resources res = IrisUtils.getAppContext().getResources();
        boolean isWXTEnabled = res.getBoolean(R.bool.enableWXTMessaging);
        // SSO needs all four conditions: SSO enabled, a branding response, a non-empty SSO URL and
        // WXT messaging enabled; otherwise regular login runs.
        if (IrisUtils.isSsoLoginEnabled() && dynamicBrandingResponse != null && !TextUtils.isEmpty(dynamicBrandingResponse.getSsoUrl()) && isWXTEnabled) {
            IrisUtils.setSsoLogin(true);
            AppSettings.getInstance().launchSsoLogin(PreLoginActivity.this, dynamicBrandingResponse.getSsoUrl(), enteredCode, false);
        } else {
            IrisUtils.setSsoLogin(false);
            AppSettings.getInstance().launchLogin(this);
        }
        // Finishes in both branches, so this screen closes once a login screen is launched.
        finish();
    }

    private void onContinueGranted() {
        // Clears any stored session, then starts discovery with skipCache true and one retry
        // allowed on a 400.
        SessionManager.getInstance().clear();
        discoverBam(true, true);
    }

    private void onContinueDenied() {

        // Without permissions the form is restored with the default code and no discovery runs.
        setAccessCode(getResources().getString(R.string.accessCode));
        updateRegionState();
    }

    private void onSkipCodeGranted() {
        // Same as the Continue path: the session is cleared, then discovery runs with skipCache
        // true and a retry allowed.
        SessionManager.getInstance().clear();
        discoverBam(true, true);
    }

    private void onSkipCodeDenied() {
        setAccessCode(getResources().getString(R.string.accessCode));
        updateRegionState();
    }


    private void setAccessCode(String accessCode) {
        // An empty argument falls back to the stored code; if that is empty too, the field is left
        // unchanged, otherwise the cursor moves to the end of the new text.
        if (TextUtils.isEmpty(accessCode)) {
            accessCode = PreferenceUtil.getString("SP_CODE", null);
        }
        if (!TextUtils.isEmpty(accessCode)) {
            userInput.setText(accessCode);
            userInput.setSelection(userInput.getText().length());
        }
    }

    // Shows the region panel; if the adapter holds a single region it is selected by default
    // and the panel is hidden.
    private void updateRegionState() {
        loadingView.setVisibility(View.GONE);
        continueButton.setVisibility(View.VISIBLE);
        userInputLayout.setVisibility(View.VISIBLE);
        // With one region, a region picked earlier is kept; only the first pass sets
        // selectedRegion and ucaasUrl.
        if (regionAdapter != null && regionAdapter.getItemCount() == 1) {
            Region region = regionAdapter.getItem(0);
            if (region != null) {
                if (selectedRegion == null) {
                    selectedRegion = region;
                    ucaasUrl = selectedRegion.getUrl();
                }
                selectRegionPanel.setVisibility(View.GONE);
                selectRegionText.setText(selectedRegion.getName());
                if (!TextUtils.isEmpty(selectedRegion.getName())) {
                    boolean isChecked = selectedRegion.getName().equalsIgnoreCase(getString(R.string.region_manual));
                    setServerAddressVisible(isChecked);
                }
                return;
            }
        }
        // Otherwise the server field is shown only while the displayed region is the manual one.
        setServerAddressVisible(selectRegionText.getText().toString().equalsIgnoreCase(getString(R.string.region_manual)));
        selectRegionPanel.setVisibility(View.VISIBLE);
    }

    private void applyLayoutWidth(boolean tablet) {
        // These casts require rootLayout and bottomPanel to sit inside RelativeLayouts.
        ViewGroup.LayoutParams rootLayoutParams = rootLayout.getLayoutParams();
        RelativeLayout.LayoutParams bottomPanelLayoutParams = (RelativeLayout.LayoutParams) bottomPanel.getLayoutParams();

        RelativeLayout.LayoutParams rootLayoutRelativeLayoutParams = (RelativeLayout.LayoutParams) rootLayoutParams;

        if (tablet) {
            rootLayoutRelativeLayoutParams.width = (int) getResources().getDimensionPixelOffset(R.dimen.login_screen_max_width);
            rootLayoutRelativeLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            bottomPanelLayoutParams.width = (int) getResources().getDimensionPixelOffset(R.dimen.login_screen_max_width);
            bottomPanelLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        } else {
            rootLayoutRelativeLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            rootLayoutRelativeLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            bottomPanelLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            bottomPanelLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }
        // Reassigning the params makes both views lay out again with the new sizes.
        rootLayout.setLayoutParams(rootLayoutParams);
        bottomPanel.setLayoutParams(bottomPanelLayoutParams);
    }

    private void showRegionPicker() {
        // A second tap while the sheet is open just closes it.
        if (dismissRegionDialog()) {
            return;
        }
        View sheetView = getLayoutInflater().inflate(R.layout.login_info_region_recyclerview, null);
        TextView title = sheetView.findViewById(R.id.title);
        title.setText(getString(R.string.title_select_ucaas));
        RecyclerView recyclerView = sheetView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));
        recyclerView.setAdapter(regionAdapter);
        // Item clicks go to onItemClick, and a new BottomSheetDialog is built each time the sheet
        // opens.
        RecyclerHelper.addTo(recyclerView).setOnItemClickListener(this);
        regionDialog = new BottomSheetDialog(PreLoginActivity.this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        regionDialog.setContentView(sheetView, layoutParams);
        regionDialog.show();
    }

    private void setServerAddressVisible(boolean isChecked) {
        if (isChecked) {
            serverAddressPanel.setVisibility(View.VISIBLE);
            // Showing the panel replaces its text with the current ucaasUrl, discarding anything
            // typed there.
            serverAddress.setText(ucaasUrl);
        } else {
            serverAddressPanel.setVisibility(View.GONE);
        }
    }


    public void openSettingsAndAbout() {
        Logger2.info(TAG, "Launching Settings and About Screen");
        SettingsFragment settingsFragment = new SettingsFragment();
        // Routed through the dialog helper, so the dialog is queued if the activity is paused.
        getDialogHelper().showDialogForActivity(settingsFragment, SettingsFragment.TAG);
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, final int position, View v) {
        // The hostname label is shown only if this resource flag allows it and the region is not
        // manual.
        boolean showRegionLabelHostName = getResources().getBoolean(R.bool.showSelectedRegionHostname);
        selectedRegion = regionAdapter.getItem(position);

        if (selectedRegion != null) {
            if (!TextUtils.isEmpty(selectedRegion.getName())) {
                selectRegionText.setText(selectedRegion.getName());
                ucaasUrl = selectedRegion.getUrl();
                Logger2.debug(TAG, "Selected UCaaS URL: " + ucaasUrl);
                if (selectedRegion.getName().equalsIgnoreCase(getString(R.string.region_manual))) {
                    setServerAddressVisible(true);
                    showRegionLabelHostName = false;
                } else {
                    setServerAddressVisible(false);
                }
            }

            if (showRegionLabelHostName) {
                regionLabel.setVisibility(View.VISIBLE);
                try {
                    if (!TextUtils.isEmpty(selectedRegion.getUrl())) {
                        URI dnsURI = new URI(selectedRegion.getUrl());
                        String hostName = dnsURI.getHost();
                        regionLabel.setText(hostName);
                    }
                } catch (URISyntaxException uriException) {
                    Logger2.error(TAG, uriException.getMessage(), uriException);
                }
            } else {
                regionLabel.setVisibility(View.GONE);
            }
        }
        // Checks Continue again for the new region, then closes the sheet.
        updateContinueButton();
        dismissRegionDialog();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.continueBtn:
                String enteredCode = userInput.getText().toString().trim();
                Logger2.debug(TAG, "Onclick of Continue button");
                // Clears a leftover cancel so this attempt can reach login.
                cancelled = false;

                if (!TextUtils.isEmpty(enteredCode)) {
                    PreferenceUtil.putString("SP_CODE", enteredCode);
                    // The log masks inner word characters, e.g. abcd123 becomes a*****3.
                    Logger2.debug(TAG, "User entered Access Code: " + enteredCode.replaceAll("\\B\\w\\B", "*"));
                }
                // With no region or a manual one, the URL comes from the server field with spaces
                // removed, e.g. "a b" gives "ab".
                if (selectedRegion == null || (selectedRegion != null && selectedRegion.isManual())) {
                    this.ucaasUrl = serverAddress.getText().toString().replaceAll(" ", "");
                }

                // The form stays hidden behind the loading view until discovery ends or fails, and
                // updateRegionState shows it again.
                loadingView.setVisibility(View.VISIBLE);
                continueButton.setVisibility(View.GONE);
                userInputLayout.setVisibility(View.GONE);
                selectRegionPanel.setVisibility(View.GONE);
                serverAddressPanel.setVisibility(View.GONE);
                // The stored URL is what the skip-code path reads on a later launch.
                PreferenceUtil.putString("UCAAS_URL", this.ucaasUrl);
                PermissionManager.checkPermissions(this, this::onContinueGranted, this::onContinueDenied);
                break;


            case R.id.cancel:
                Logger2.debug(TAG, "Onclick of Cancel button");
                // Discovery keeps running in the background while the form is restored at once.
                cancelled = true;
                setAccessCode(getResources().getString(R.string.accessCode));
                updateRegionState();
                break;

            case R.id.no_access_code:
                Logger2.debug(TAG, "Access Code not entered, User clicked on I don\u2019t have access code");
                // Drops the stored code and goes to login directly, without discovery.
                PreferenceUtil.remove("SP_CODE");
                PreferenceUtil.putString("UCAAS_URL", this.ucaasUrl);
                AppSettings.getInstance().launchLogin(this);
                finish();
                break;

            case R.id.select_region_panel:
                Logger2.debug(TAG, "Onclick of Region Panel");
                showRegionPicker();
                break;

            case R.id.settingsAndAbout:
                openSettingsAndAbout();
                break;
            default:
                break;

        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Either rebuilds the activity or only resizes the panels for the new smallest width.
        if (IrisUtils.shouldRecreateOnConfigurationChange()) {
            this.recreate();
        } else {
            applyLayoutWidth(newConfig.smallestScreenWidthDp > 600);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Calls the superclass onCreate directly instead of setupActivity, so the BaseActivity
        // hooks do not run and initViews builds the screen.
        super.onCreate(savedInstanceState);
        Logger2.debug(TAG, "launching pre-login activity");
        // The status bar colour follows only the stored dark-mode flag, not the system setting.
        if (PreferenceUtil.getBoolean("key_dark_mode", false)) {
            applyStatusBarColorIfSupported(R.color.PrimaryBackground);
        } else {
            applyStatusBarColorIfSupported(R.color.symbolic_white);
        }
        setContentView(R.layout.pre_login_layout);
        initViews();
        String action = getIntent().getAction();
        // A skip-code launch hides the form and repeats discovery with the stored URL once
        // permissions are granted.
        if ("action_skip_code".equals(action)) {
            Logger2.debug(TAG, "Skip code selection");
            loadingView.setVisibility(View.VISIBLE);
            continueButton.setVisibility(View.GONE);
            userInputLayout.setVisibility(View.GONE);
            selectRegionPanel.setVisibility(View.GONE);
            serverAddressPanel.setVisibility(View.GONE);
            this.ucaasUrl = PreferenceUtil.getString("UCAAS_URL", this.ucaasUrl);
            PermissionManager.checkPermissions(this, this::onSkipCodeGranted, this::onSkipCodeDenied);
        }
    }

    @Override
    protected void onDestroy() {
        Logger2.debug(TAG, "onDestroy of PreLoginActivity");
        // Disposing stops discovery callbacks from reaching this destroyed activity.
        if (discoveryObserver != null) {
            discoveryObserver.dispose();
        }
        // Pauses image loads that are tied to the application context.
        com.bumptech.glide.Glide.with(IrisUtils.getAppContext()).pauseRequests();
        super.onDestroy();
    }



}
