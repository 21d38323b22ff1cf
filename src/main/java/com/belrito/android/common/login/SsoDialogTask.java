/*
 * Runnable posted by showPendingDialog. It preselects the matching provider when one was found,
 * then shows a non-cancelable message dialog unless the activity is finishing. The dialog's OK
 * button passes this task to SsoDialogClickListener, which may restart SSO sign-in.
 */
package com.belrito.android.common.login;

import app.xsi.token.SsoProvider;
import app.core.client.ui.widget.BrandedDialog.AlertBuilder;

import com.swisscom.businesstelephony.android.R;

class SsoDialogTask implements Runnable {
    final LoginActivity activity;
    final SsoProvider entry;
    final int messageId;

    SsoDialogTask(LoginActivity activity, SsoProvider entry, int messageId) {
        this.activity = activity;
        this.entry = entry;
        this.messageId = messageId;
    }

    @Override
    public void run() {
        // The provider is preselected even when the activity is finishing; only the dialog is
        // skipped.
        if (this.entry != null) {
            this.activity.selectSsoIdp(this.entry);
        }

        if (this.activity != null && !this.activity.isFinishing()) {
            AlertBuilder alertDialogBuilder = new AlertBuilder(this.activity);
            alertDialogBuilder.setTitle((String) null);
            alertDialogBuilder.setMessageRes(this.messageId);
            alertDialogBuilder.setPositiveButton(R.string.ok, new SsoDialogClickListener(this));
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.create().show();
        }

    }
}
