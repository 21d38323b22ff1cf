/*
 * Finishes the location fetch that LocationPermissionListener starts once the permission is
 * granted, and reports back to that listener's fragment. On completion it applies the automatic
 * location if the listener was built with automatic true. Otherwise it dismisses the progress
 * dialog and rebuilds the fragment's list when a current location can now be built. Errors are
 * logged and dismiss the dialog, and values are only logged.
 */
package org.belrito.iris.fragments;

import app.actions.PresenceManager2;

import app.logging.Logger2;

import io.reactivex.observers.DefaultObserver;

import org.belrito.iris.util.IrisUtils;

/**
 * Observer to be notified about the completion of
 * location fetch request.
 */
class LocationFetchObserver extends DefaultObserver<Object> {

    final LocationPermissionListener listener;

    LocationFetchObserver(LocationPermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(Throwable e) {
        Logger2.error(LocationFragment.TAG, "Error while fetching location " + e.getLocalizedMessage(), e);
        IrisUtils.dismissProgressDialog();
    }

    @Override
    public void onNext(Object o) {
        Logger2.debug(LocationFragment.TAG, "Location fetch successful");
    }

    @Override
    public void onComplete() {

        // This branch leaves the progress dialog to the response handlers inside
        // setAutomaticLocation, which dismiss it.
        if (listener.automatic) {

            // Apply the fetched location automatically.
            listener.fragment.setAutomaticLocation();
        } else
        {
            IrisUtils.dismissProgressDialog();
            // Check if location is now available.
            if (PresenceManager2.getInstance().createCurrentLocation() != null) {
                listener.fragment.refreshList();
            }

        }
    }
}
