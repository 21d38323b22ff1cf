package org.belrito.iris.activity;

import android.os.Bundle;

import app.logging.Logger2;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import org.belrito.iris.app.AppInitializer;
import org.belrito.iris.app.IrisApp;

/**
 * The launcher: with a stored password and auto-login on, goes on to the home screen (which
 * finishes the fast login) or to the deep link; otherwise shows the startup screen (EULA, tour,
 * activation or login).
 */
public class LaunchActivity extends BaseActivity {

    private static final String TAG = "LaunchActivity";

    private Disposable credentialsCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInitializer appInitializer = ((IrisApp) getApplication()).getAppInitializer();
        if (!appInitializer.handleStartIntent(this, getIntent())) {
            // showStartupScreen has started the next screen and finished this one.
            return;
        }
        credentialsCheck = appInitializer.getSavedCredentials()
                .subscribeOn(appInitializer.getScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(credentials -> {
                    Logger2.info(TAG, "Saved credentials found, continuing with auto-login");
                    appInitializer.handleIntent(this, getIntent());
                }, error -> {
                    Logger2.info(TAG, "No saved credentials: " + error.getMessage());
                    appInitializer.showStartupScreen(this);
                });
    }

    @Override
    protected void onDestroy() {
        if (credentialsCheck != null) {
            credentialsCheck.dispose();
        }
        super.onDestroy();
    }
}
