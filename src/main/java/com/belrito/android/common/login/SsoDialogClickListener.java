/*
 * Handles the OK button of the pending-message dialog built by SsoDialogTask: it dismisses the
 * dialog and, when the task carries a provider, starts that provider's browser sign-in.
 */
package com.belrito.android.common.login;

import android.content.DialogInterface;

class SsoDialogClickListener implements DialogInterface.OnClickListener {
    final SsoDialogTask task;

    SsoDialogClickListener(SsoDialogTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (this.task.entry != null) {
            this.task.activity.loginWithSsoIdp(this.task.entry);
        }
    }
}
