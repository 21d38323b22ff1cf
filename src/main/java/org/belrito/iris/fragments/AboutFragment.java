package org.belrito.iris.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.swisscom.businesstelephony.android.R;

import app.logging.Logger2;

import app.analytics.Analytics;

import java.io.InputStream;

import org.belrito.iris.activity.DeferredDialogHelper;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.util.DynamicBrandingUtil;
import org.belrito.iris.util.ExternalLinkWebViewClient;
import org.belrito.iris.util.IrisUtils;

public class AboutFragment extends BaseDialogFragment implements View.OnClickListener {

    private TextView versionNameView;
    private TextView buildNumberView;
    private TextView sendEmailView;
    private TextView privacyPolicyView;
    private ScrollView infoScrollView;


    public static final String TAG = AboutFragment.class.getSimpleName();

    private String versionName = "";
    private String buildNumber = "";

    private WebView aboutWebView;
    private WebView legalWebView;

    private TextView copyrightView;
    private TextView packageNameView;
    private View rootView;


    private Button infoButton;
    private Button privacyButton;
    private Button legalButton;
    private Button tutorialButton;

    private View copyrightFooter;

    /**
     * Id of the last opened tab button, or -1 when none has been opened yet. As a plain field it
     * lasts as long as this fragment instance, so a rebuilt view can reopen the same tab.
     */
    private int selectedTab = -1;

    /**
     * onClick ignores a tab whose button is already selected, so the selected flag is cleared
     * first; otherwise a restored tab whose button still reads selected would not reload its
     * content.
     */
    private void selectTab(Button tabButton) {
        tabButton.setSelected(false);
        tabButton.performClick();
    }

    // Re-opens the last selected tab, or the info tab if none was selected yet.
    private void restoreSelectedTab() {
        switch (selectedTab) {
            case R.id.info:
                selectTab(infoButton);
                break;
            case R.id.privacy:
                selectTab(privacyButton);
                break;
            case R.id.legal:
                selectTab(legalButton);
                break;
            default:
                // With selectedTab still -1 a plain click opens info, which acts only if the info
                // button is not already selected.
                infoButton.performClick();
        }
    }

    /**
     * Reads the whole raw resource into memory and decodes it with the platform default charset;
     * returns null only if the stream is null.
     */
    public String readRawResource(int identifier) {
        InputStream in = getContext().getResources().openRawResource(identifier);
        if (in == null) return null;
        return new String(IrisUtils.readAllBytes(in));
    }

    public void initViews(View rootView) {
        infoScrollView = rootView.findViewById(R.id.infoView);
        aboutWebView = (WebView) rootView.findViewById(R.id.aboutWebView);
        aboutWebView.getSettings().setUseWideViewPort(true);
        aboutWebView.getSettings().setLoadWithOverviewMode(true);
        // The about page gets no JavaScript and no zoom; link handling is delegated to
        // ExternalLinkWebViewClient.
        aboutWebView.getSettings().setJavaScriptEnabled(false);
        aboutWebView.getSettings().setBuiltInZoomControls(false);
        aboutWebView.getSettings().setSupportZoom(false);
        aboutWebView.setBackgroundColor(Color.TRANSPARENT);
        aboutWebView.setWebViewClient(new ExternalLinkWebViewClient(getContext()));
        aboutWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        infoButton = (Button) rootView.findViewById(R.id.info);
        infoButton.setText(getResources().getString(R.string.info));
        infoButton.setOnClickListener(this);
        DynamicBrandingUtil.applyButtonStyle(getContext(), infoButton);
        DynamicBrandingUtil.applyButtonTextColor(getContext(), infoButton);

        privacyButton = (Button) rootView.findViewById(R.id.privacy);
        privacyButton.setText(getResources().getString(R.string.license));
        privacyButton.setOnClickListener(this);
        DynamicBrandingUtil.applyButtonStyle(getContext(), privacyButton);
        DynamicBrandingUtil.applyButtonTextColor(getContext(), privacyButton);

        legalButton = (Button) rootView.findViewById(R.id.legal);
        legalButton.setText(getResources().getString(R.string.legal));
        legalButton.setOnClickListener(this);
        DynamicBrandingUtil.applyButtonStyle(getContext(), legalButton);
        DynamicBrandingUtil.applyButtonTextColor(getContext(), legalButton);

        setNavigationIcon(R.drawable.action_top_nav_close_icon);

        // The about_header template takes the app name as its single argument.
        String headerText = String.format(getResources().getString(R.string.about_header), getResources().getString(R.string.app_name));
        setToolbarTitle(headerText);
        setToolbarIconVisibility(View.GONE);
        copyrightFooter = rootView.findViewById(R.id.copyright_footer);
        // If the package lookup throws, the error is logged and versionName and buildNumber keep
        // their empty defaults, so both views show blank text.
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0);
            versionName = String.format(getString(R.string.version_number), packageInfo.versionName);
            buildNumber = String.format(getString(R.string.build_number), String.valueOf(packageInfo.versionCode));
        } catch (Exception e) {
            Logger2.e(TAG, e.getMessage(), e);
        }


        versionNameView = (TextView) rootView.findViewById(R.id.version_name);
        buildNumberView = (TextView) rootView.findViewById(R.id.build_number);

        packageNameView = rootView.findViewById(R.id.packageName);

        copyrightView = (TextView) rootView.findViewById(R.id.copyright);

        // Drop the last version segment when the version has three dots.
        if (IrisApp.countOccurrences(versionName, '.') == 3) {
            int last = versionName.lastIndexOf('.');
            versionName = versionName.substring(0, last);
        }

        versionNameView.setText(versionName);
        buildNumberView.setText(buildNumber);

        String appName = getString(R.string.app_full_name);
        copyrightView.setText(Html.fromHtml(String.format(getString(R.string.copyright), appName)));

        String appId = getString(R.string.app_id) + " ";
        packageNameView.setText(appId + getContext().getPackageName());

        // Selecting text on these views still works, but the callback below stops the copy/share
        // menu from appearing.
        versionNameView.setCustomSelectionActionModeCallback(noActionModeCallback);
        buildNumberView.setCustomSelectionActionModeCallback(noActionModeCallback);
        copyrightView.setCustomSelectionActionModeCallback(noActionModeCallback);
        packageNameView.setCustomSelectionActionModeCallback(noActionModeCallback);

        infoScrollView.setLongClickable(true);
        // Returning true consumes the long press, so no default long-press handling runs on the
        // scroll view or, below, on the web view.
        infoScrollView.setOnLongClickListener((v) -> {
            return true;
        });

        aboutWebView.setLongClickable(true);
        aboutWebView.setOnLongClickListener((v) -> {
            return true;
        });
        tutorialButton = (Button) rootView.findViewById(R.id.tutorial);
        tutorialButton.setText(getResources().getString(R.string.tutorial));
        tutorialButton.setTextColor(DynamicBrandingUtil.getBrandedColor(getContext(), R.color.PrimaryButtonReverse));
        // When the welcome screen is disabled, the tutorial button is hidden and never gets a
        // click listener, so the tutorial case in onClick cannot fire.
        if (getResources().getBoolean(R.bool.disableWelcomeScreen)) {
            tutorialButton.setVisibility(View.GONE);
        } else {
            tutorialButton.setVisibility(View.VISIBLE);
            DynamicBrandingUtil.applyButtonReverseStyle(getSafeContext(), tutorialButton);
            tutorialButton.setOnClickListener(this);
        }
        legalWebView = (WebView) rootView.findViewById(R.id.legalWebView);
        legalWebView.getSettings().setLoadWithOverviewMode(true);
        legalWebView.getSettings().setJavaScriptEnabled(false);
        legalWebView.getSettings().setBuiltInZoomControls(false);
        legalWebView.getSettings().setSupportZoom(false);
        legalWebView.setWebViewClient(new ExternalLinkWebViewClient(getContext()));
        // Unlike the about page, the legal web view does not use a wide viewport.
        legalWebView.getSettings().setUseWideViewPort(false);
        legalWebView.setBackgroundColor(Color.TRANSPARENT);
        legalWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        sendEmailView = rootView.findViewById(R.id.sendEmail);
        sendEmailView.setText(getResources().getString(R.string.send_by_email));
        sendEmailView.setTextColor(DynamicBrandingUtil.getBrandedColor(getContext(), R.color.PrimaryButton));
        sendEmailView.setOnClickListener(this);

        privacyPolicyView = rootView.findViewById(R.id.privacyPolicyTxtview);
        privacyPolicyView.setText(getResources().getString(R.string.privacy_policy));

        // Without a privacy policy URL, no listener is attached and the view keeps the visibility
        // set in the layout.
        if(!TextUtils.isEmpty(getString(R.string.privacy_policy_url))){
            privacyPolicyView.setVisibility(View.VISIBLE);
            privacyPolicyView.setTextColor(DynamicBrandingUtil.getBrandedColor(getContext(), R.color.PrimaryButton));
            privacyPolicyView.setOnClickListener(this);
        }

        restoreSelectedTab();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept in rootView and inflated without a parent; the dialog base class places
        // it.
        rootView = inflater.inflate(R.layout.fragment_about, null, false);
        return rootView;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tutorial:
                Logger2.debug(TAG, "Launching the Tutorial Screen");
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // The tutorial opens as a child dialog of this fragment and only while an
                    // activity is attached.
                    DeferredDialogHelper.attach(activity).showDialog(new TutorialFragment(),
                            getChildFragmentManager(), TutorialFragment.TAG);
                }
                break;
            case R.id.info:
                // Tapping the tab that is already open does nothing, so its page is not reloaded
                // or tracked again.
                if (!infoButton.isSelected()) {
                    Logger2.debug(TAG, "Launching the Info Tab inside the About Screen");
                    selectedTab = R.id.info;
                    infoScrollView.setVisibility(View.VISIBLE);
                    Analytics.getInstance().trackScreen("About Info");
                    legalWebView.setVisibility(View.GONE);
                    // The info page goes into aboutWebView, which lives inside the info scroll
                    // view, while the shared legal web view is hidden.
                    DynamicBrandingUtil.loadInfoPage(aboutWebView, getContext());
                    infoButton.setSelected(true);
                    privacyButton.setSelected(false);
                    legalButton.setSelected(false);
                    copyrightFooter.setVisibility(View.VISIBLE);
                    sendEmailView.setVisibility(View.GONE);
                }
                break;
            case R.id.legal:
                if (!legalButton.isSelected()) {
                    Logger2.debug(TAG, "Launching the License Tab inside the About Screen");
                    selectedTab = R.id.legal;
                    infoScrollView.setVisibility(View.GONE);
                    legalWebView.setVisibility(View.VISIBLE);
                    Analytics.getInstance().trackScreen("About Legal");

                    // The handler runs on the thread that handles the click. After 100 ms it
                    // scrolls the shared web view to the top, so the new document does not keep
                    // the offset of the one shown before.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            legalWebView.scrollTo(0,0);
                        }
                    }, 100);
                    // The raw-resource base URL lets relative references inside the HTML resolve
                    // to other raw resources.
                    legalWebView.loadDataWithBaseURL("file:///android_res/raw/", readRawResource(R.raw.legal), "text/html", null, null);
                    infoButton.setSelected(false);
                    privacyButton.setSelected(false);
                    legalButton.setSelected(true);
                    copyrightFooter.setVisibility(View.GONE);
                    sendEmailView.setVisibility(View.GONE);
                }
                break;
            case R.id.privacy:
                // The button with id privacy is labelled as the license tab, loads the license
                // resource and is the only tab that shows the email link.
                if (!privacyButton.isSelected()) {
                    Logger2.debug(TAG, "Launching the Privacy Tab inside the About Screen");
                    Analytics.getInstance().trackScreen("About License");
                    selectedTab = R.id.privacy;
                    infoScrollView.setVisibility(View.GONE);
                    legalWebView.setVisibility(View.VISIBLE);

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            legalWebView.scrollTo(0,0);
                        }
                    }, 100);
                    legalWebView.loadDataWithBaseURL("file:///android_res/raw/", readRawResource(R.raw.license), "text/html", null, null);
                    infoButton.setSelected(false);
                    privacyButton.setSelected(true);
                    legalButton.setSelected(false);
                    copyrightFooter.setVisibility(View.GONE);
                    sendEmailView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.sendEmail:
                // The license HTML is reduced to plain text for the message body. The subject
                // reads "-" plus app name plus "- " plus the license agreement title.
                String licenseAgreement = IrisUtils.readLicenseText();
                String subject = "-" + getResources().getString(R.string.app_name) + "- " + getResources().getString(R.string.license_agreement);
                IrisUtils.shareZip(getContext(), subject, Html.fromHtml(licenseAgreement).toString(), null,null);
                break;
            case R.id.privacyPolicyTxtview:
            String policyUrl = getString(R.string.privacy_policy_url);
            // Opens the configured privacy policy URL with whatever app handles ACTION_VIEW for
            // it.
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(policyUrl));
            IrisUtils.startIntentWithFlag(myIntent);
            break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-frame style with the app dialog theme gives the dialog no default frame.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    // Suppresses the text selection action menu on the info texts.
    private ActionMode.Callback noActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning false here aborts the action mode, so no selection menu is ever shown.
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    };

}
