/*
 * Handles the decline button of the waiting-call dialog that ActiveCallFragment builds. It closes
 * the dialog first and then asks the shared CallController's XSI manager to decline the call by
 * its id. The dialog and the call are both fixed when the listener is constructed.
 */
package com.belrito.android.common.activity.dialog;

import android.view.View;

import com.belrito.android.common.activity.ActionDialog;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCall;

import kotlin.jvm.internal.Intrinsics;

final class DeclineCallListener implements View.OnClickListener {
    final ActionDialog dialog;
    final XsiCall call;

    DeclineCallListener(ActionDialog dialog, XsiCall call) {
        this.dialog = dialog;
        this.call = call;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
        CallController callController = CallController.getInstance();
        Intrinsics.checkNotNullExpressionValue(callController, "CallController.getInstance()");
        callController.getXsiCallManager().declineIncomingCall(call.getCallId());
    }
}
