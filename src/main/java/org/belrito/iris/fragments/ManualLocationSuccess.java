/*
 * Runs on the UI thread after a successful manual location update. It applies the sent entity,
 * drops the suggested row, reads the saved selection again and selects the tapped row.
 */
package org.belrito.iris.fragments;

import app.actions.PresenceManager2;

import org.belrito.iris.util.IrisUtils;

class ManualLocationSuccess implements Runnable {
    final ManualLocationCallback callback;

    ManualLocationSuccess(ManualLocationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        IrisUtils.dismissProgressDialog();
        // save location to the SDK
        PresenceManager2.getInstance().applyLocation(callback.location);
        // Delete the suggested item from the list.
        callback.fragment.removeSuggestedItem();
        callback.fragment.restoreSavedLocation();
        // Runs last because it rebuilds the list and marks the clear row from the state set above.
        callback.fragment.setSelectedItem(callback.item);
    }
}
