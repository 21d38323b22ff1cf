package com.belrito.android.common.activity.dialog

import android.content.DialogInterface
import com.belrito.android.common.calls.controller.CallController

/**
 * Cancel listener that dismisses the dialog through the call controller's proximity handling.
 */
internal object DialogCancelListener : DialogInterface.OnCancelListener {
    /**
     * Every cancel goes through the controller's proximity-aware dismissal instead of being
     * handled here.
     */
    override fun onCancel(di: DialogInterface) {
        CallController.getInstance().dismissDialogWithProximityChange(di)
    }
}
