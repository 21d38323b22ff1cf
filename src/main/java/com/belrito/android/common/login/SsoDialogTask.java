package com.belrito.android.common.login;

import app.core.client.auth.token.IdentityProvider;
import app.core.client.ui.widget.BrandedDialog.AlertBuilder;

import gen.common.login.ui.res.StringIds;

/**
 * Preselects the matched provider, then shows a non-cancelable message dialog whose OK button may
 * retry SSO. The dialog is skipped if the activity is finishing.
 */
class SsoDialogTask implements Runnable {
    final LoginActivity activity;
    final IdentityProvider entry;
    final int messageId;

    SsoDialogTask(LoginActivity activity, IdentityProvider entry, int messageId) {
        this.activity = activity;
        this.entry = entry;
        this.messageId = messageId;
    }

    @Override
    public void run() {
        if (this.entry != null) {
            this.activity.selectSsoIdp(this.entry);
        }

        if (this.activity != null && !this.activity.isFinishing()) {
            AlertBuilder alertDialogBuilder = new AlertBuilder(this.activity);
            alertDialogBuilder.setTitle((String) null);
            alertDialogBuilder.setMessageRes(this.messageId);
            alertDialogBuilder.setPositiveButton(StringIds.ok, new SsoDialogClickListener(this));
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.create().show();
        }

    }
}
