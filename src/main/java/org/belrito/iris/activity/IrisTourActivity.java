package org.belrito.iris.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.util.PreferenceUtil;

/**
 * The welcome tour: a few pages of text; "next" walks through them and the last page (or
 * "skip") marks the tour seen and hands over to the startup routing, which opens login.
 */
public class IrisTourActivity extends BaseActivity {

    private static final String TAG = "IrisTourActivity";

    private static final int[] PAGES = {R.string.tour_page_1, R.string.tour_page_2, R.string.tour_page_3};

    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupBasicActivity(R.layout.activity_tour, savedInstanceState);
        findViewById(R.id.tour_next).setOnClickListener(v -> showPage(page + 1));
        findViewById(R.id.tour_skip).setOnClickListener(v -> finishTour());
        showPage(0);
    }

    private void showPage(int index) {
        if (index >= PAGES.length) {
            finishTour();
            return;
        }
        page = index;
        ((TextView) findViewById(R.id.tour_text)).setText(PAGES[index]);
    }

    private void finishTour() {
        PreferenceUtil.putBoolean("key_welcome_screen", false);
        ((IrisApp) getApplication()).getAppInitializer().showStartupScreen(this);
    }
}
