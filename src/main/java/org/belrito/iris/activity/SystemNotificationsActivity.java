/*
 * Shows SystemNotificationsFragment inside content_frame under a branded toolbar, using
 * BaseActivity.setupActivity, which inflates the layout before calling getUiControls and
 * setupToolbar.
 */
package org.belrito.iris.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.fragments.SystemNotificationsFragment;
import org.belrito.iris.util.DynamicBrandingUtil;

public class SystemNotificationsActivity extends BaseActivity {

    @Override
    public void getUiControls(View v) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // replace removes whatever is already in content_frame, and commitAllowingStateLoss
        // commits even after state has been saved.
        transaction.replace(R.id.content_frame, new SystemNotificationsFragment(), SystemNotificationsFragment.TAG);
        transaction.commitAllowingStateLoss();
    }


    @Override
    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.content_tool_bar);
        toolbar.setBackgroundColor(DynamicBrandingUtil.getColor(this, R.color.PrimaryBackground));
        // The status bar uses the same branded colour as the toolbar.
        applyStatusBarColor(R.color.PrimaryBackground);
        setSupportActionBar(toolbar);
        // The action bar exists only after setSupportActionBar; its title is hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Used in place of super.onCreate, which setupActivity calls itself.
        super.setupActivity(R.layout.activity_system_notifications, savedInstanceState);
    }

    @Override
    public void onContentReady() {
    }

}
