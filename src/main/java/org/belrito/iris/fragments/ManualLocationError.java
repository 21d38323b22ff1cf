/*
 * Runs on the UI thread after a failed manual location update. It dismisses the loading dialog and
 * shows the generic error dialog, which needs the fragment still attached to a BaseActivity.
 */
package org.belrito.iris.fragments;

import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.util.IrisUtils;

class ManualLocationError implements Runnable {
    final ManualLocationCallback callback;

    ManualLocationError(ManualLocationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        IrisUtils.dismissProgressDialog();
        ((BaseActivity) callback.fragment.getActivity()).showInfoDialog(
                callback.fragment.getString(R.string.error),
                callback.fragment.getString(R.string.unable_to_process));
    }
}
