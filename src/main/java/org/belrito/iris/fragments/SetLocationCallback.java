package org.belrito.iris.fragments;

import com.belrito.android.umslibrary.response.UMSResponse;

import k.d_2;
import k.f_2;
import k.t;

import org.belrito.iris.datamodel.db.LocationEntity;

/**
 * To be invoked once a suggested location is selected.
 */
class SetLocationCallback implements f_2<UMSResponse> {
    /**
     * The fragment receives the UI work, and location is applied on success.
     */
    final LocationFragment fragment;
    final LocationEntity location;

    SetLocationCallback(LocationFragment fragment, LocationEntity location) {
        this.fragment = fragment;
        this.location = location;
    }

    @Override
    public void D(d_2<UMSResponse> call, t<UMSResponse> response) {

        UMSResponse umsResponse = response.a();

        // A null or error UMSResponse takes the same path as o, so both end in SetLocationError.
        if (umsResponse == null || umsResponse.isErrorResponse()) {
            o(call, null);
            return;
        }

        // List and dialog changes are posted to the UI thread.
        fragment.runOnUiThread(new SetLocationSuccess(this));
    }

    @Override
    public void o(d_2<UMSResponse> call, Throwable t) {
        fragment.runOnUiThread(new SetLocationError(this));
    }
}
