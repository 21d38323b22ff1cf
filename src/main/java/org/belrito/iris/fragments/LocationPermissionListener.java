/*
 * Receives the answer to the location permission request started by LocationFragment. On a grant
 * it shows a loading dialog. If the device location service is on, it subscribes a
 * LocationFetchObserver to PresenceManager2's location stream, and that observer finishes the work
 * on the fragment; otherwise the dialog is dismissed again. The automatic flag picks the
 * observer's completion path, and a denial only dismisses the dialog.
 */
package org.belrito.iris.fragments;

import app.actions.PresenceManager2;
import client.app.core.listeners.PermissionCallback;

import app.logging.Logger2;

import org.belrito.iris.util.IrisUtils;

/**
 * On result from a permission request.
 */

class LocationPermissionListener implements PermissionCallback {
    final LocationFragment fragment;
    /**
     * True when the request came from turning on the automatic switch; LocationFetchObserver reads
     * it.
     */
    final boolean automatic;

    LocationPermissionListener(LocationFragment fragment, boolean automatic) {
        this.fragment = fragment;
        this.automatic = automatic;
    }

    @Override
    public void onResult(boolean granted) {

        if (!granted) {
            // A refusal reported here leaves any dialog unchanged.
            return;
        }

        // Permission granted.

        /*
         * Fetch the current location if the location service is enabled.
         *
         */

        IrisUtils.showLoadingDialog(fragment.getActivity(), "");

        if (PresenceManager2.getInstance().isLocationServiceEnabled()) {
            Logger2.debug(LocationFragment.TAG, "Location::log Setting the Location immediately after the device location service is enabled.");
            PresenceManager2.getInstance().createLocationStream().subscribe(new LocationFetchObserver(this));
        } else {
            IrisUtils.dismissProgressDialog();
        }
    }

    @Override
    public void onDenied() {
        IrisUtils.dismissProgressDialog();
    }
}
