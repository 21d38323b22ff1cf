package org.belrito.iris.fragments;

import com.belrito.android.umslibrary.response.UMSResponse;

import k.d_2;
import k.f_2;
import k.t;

import org.belrito.iris.datamodel.LocationItem;
import org.belrito.iris.datamodel.db.LocationEntity;

/**
 * Set manual location completion callback.
 */

class ManualLocationCallback implements f_2<UMSResponse> {
    final LocationFragment fragment;
    final LocationEntity location;
    /**
     * The tapped history row, which is selected on success.
     */
    final LocationItem item;

    ManualLocationCallback(LocationFragment fragment, LocationEntity location, LocationItem item) {
        this.fragment = fragment;
        this.location = location;
        this.item = item;
    }

    @Override
    public void D(d_2<UMSResponse> call, t<UMSResponse> response) {

        UMSResponse umsResponse = response.a();

        // A null or error UMSResponse takes the same path as o, so both end in ManualLocationError
        // on the UI thread.
        if (umsResponse == null || umsResponse.isErrorResponse()) {
            o(call, null);
            return;
        }

        fragment.runOnUiThread(new ManualLocationSuccess(this));
    }

    @Override
    public void o(d_2<UMSResponse> call, Throwable t) {
        fragment.runOnUiThread(new ManualLocationError(this));
    }
}
