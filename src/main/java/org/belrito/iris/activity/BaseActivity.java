/*
 * Common base for the app's activities. It applies the stored light or dark appearance to the base
 * context before anything else, and it routes pause, resume and configuration changes to a
 * DeferredDialogHelper that is created on first use. It also gives subclasses a fixed create
 * sequence: setupActivity runs super.onCreate itself, inflates the layout, creates the Handler and
 * then calls the empty hooks getUiControls, setupToolbar and onContentReady in that order.
 * setupBasicActivity does the same without the hooks. The Handler post helpers ignore null
 * runnables and rely on one of those setup methods having run.
 */
package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.util.DynamicBrandingUtil;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.IrisUtils;

public abstract class BaseActivity extends AppCompatActivity {
    private Handler handler;
    private DeferredDialogHelper dialogHelper;


    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the context before the superclass stores it, so every resource this activity loads
        // resolves with the night mode chosen in wrapWithAppearance.
        super.attachBaseContext(wrapWithAppearance(base));
    }

    public void applyStatusBarColor(int colorResourceId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The translucent flag is cleared and system-bar background drawing is enabled because
            // the window only paints the colour from setStatusBarColor under those flags.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(DynamicBrandingUtil.getColor(this, colorResourceId));
        }
    }

    public void applyStatusBarColorIfSupported(int colorResourceId) {
        // Same as applyStatusBarColor but only on API 23 and newer; on older releases the status
        // bar is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            applyStatusBarColor(colorResourceId);
        }
    }

    public DeferredDialogHelper getDialogHelper() {
        // Created on first use and then reused, so the pause state it tracks belongs to this one
        // activity instance.
        if (dialogHelper == null) {
            dialogHelper = DeferredDialogHelper.attach(this);
        }
        return dialogHelper;
    }


    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the helper can keep a configuration that arrives while the activity is
        // paused and replay it on resume.
        getDialogHelper().storeConfiguration(newConfig);
    }


    @Override
    protected void onPause() {
        super.onPause();
        getDialogHelper().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getDialogHelper().onResume();
    }


    protected void setupActivity(int layout, Bundle savedInstanceState) {
        // Must come before setContentView, because a window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The superclass onCreate is called here, so subclasses call setupActivity in place of
        // super.onCreate, not both.
        super.onCreate(savedInstanceState);
        setContentView(layout);
        handler = new Handler();
        // The hooks run only after setContentView, so overrides can find views; getUiControls
        // always receives null from here.
        getUiControls(null);
        setupToolbar();
        onContentReady();
        // A resource flag decides whether FLAG_SECURE is set, which keeps the window out of
        // screenshots and off non-secure displays.
        if (getResources().getBoolean(R.bool.disable_screenshot)) {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    protected void setupBasicActivity(int layout, Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(layout);
        handler = new Handler();
        if (getResources().getBoolean(R.bool.disable_screenshot)) {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    public void postDelayedOnHandler(Runnable runnable, long delay) {
        // handler is only created by setupActivity or setupBasicActivity; null runnables are
        // ignored here and in the two methods below.
        if (runnable != null) {
            handler.postDelayed(runnable, delay);
        }
    }

    public void postOnHandler(Runnable runnable) {
        if (runnable != null) {
            handler.post(runnable);
        }
    }

    public void removeFromHandler(Runnable runnable) {
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    public void getUiControls(View v) {
    }

    public void setupToolbar() {
    }

    public void onContentReady() {
    }

    public Context wrapWithAppearance(Context context) {
        Resources resources = context.getResources();
        boolean isDarkModeOn;
        int appearanceMode = PreferenceUtil.getInt("key_appearance_mode", 0);
        // Mode 0 follows the system, where a getSystemNightMode result of 2 counts as dark; any
        // other stored mode uses the explicit dark-mode flag, which defaults to false.
        if (appearanceMode == 0) {
            isDarkModeOn = 2 == IrisUtils.getSystemNightMode(context);
        } else {
            isDarkModeOn = PreferenceUtil.getBoolean("key_dark_mode", false);
        }
        int themeMode;
        if (isDarkModeOn) {
            // This also sets the process-wide AppCompat default, so activities created later get
            // the same mode.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            themeMode = Configuration.UI_MODE_NIGHT_YES;
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            themeMode = Configuration.UI_MODE_NIGHT_NO;
        }
        Configuration conf = new Configuration(resources.getConfiguration());
        // Clears only the night bits and sets the chosen ones, keeping the UI type bits; e.g. 0x11
        // (normal, night no) becomes 0x21 when dark is chosen.
        conf.uiMode = themeMode | (conf.uiMode & ~Configuration.UI_MODE_NIGHT_MASK);
        context = context.createConfigurationContext(conf);
        return context;
    }

    public Dialog showInfoDialog(String title, String message) {
        // Info dialog with a single OK button and no click listener.
        return IrisUtils.showAlertDialog(this, title, message, getString(R.string.ok), null, null);
    }

    public Dialog showDialog(String title, String message, String positive, String negative, DialogInterface.OnClickListener dialogClickListener) {
        return IrisUtils.showAlertDialog(this, title, message, positive, negative, dialogClickListener);
    }
}
