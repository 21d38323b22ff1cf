package org.belrito.iris.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Shows the licence agreement (extra isLicense, default true) or the privacy policy. Accepting
 * clears the EULA or PRIVACY_POLICY flag and hands over to the startup routing; declining
 * closes the app.
 */
public class EulaActivity extends BaseActivity {

    private static final String TAG = "EulaActivity";

    private boolean isLicense;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isLicense = getIntent().getBooleanExtra("isLicense", true);
        setupBasicActivity(R.layout.activity_eula, savedInstanceState);
        TextView title = findViewById(R.id.eula_title);
        TextView text = findViewById(R.id.eula_text);
        title.setText(isLicense ? R.string.eula_title : R.string.privacy_policy_title);
        text.setText(Html.fromHtml(getString(isLicense ? R.string.eula_text : R.string.privacy_policy_text)));
        findViewById(R.id.eula_accept).setOnClickListener(this::onAccept);
        findViewById(R.id.eula_decline).setOnClickListener(v -> finish());
    }

    private void onAccept(View v) {
        if (isLicense) {
            PreferenceUtil.putBoolean("EULA", false);
        } else {
            PreferenceUtil.putBoolean("PRIVACY_POLICY", false);
        }
        // The startup routing picks the next screen: privacy policy, tour or login.
        ((IrisApp) getApplication()).getAppInitializer().showStartupScreen(this);
    }
}
