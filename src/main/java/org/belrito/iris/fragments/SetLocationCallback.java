/*
 * Handles the server reply to choosing the suggested location. A missing body or an error flag
 * counts as a failure and ends in SetLocationError. Success posts SetLocationSuccess to the
 * fragment's UI thread. The fragment and the sent entity are kept for those runnables.
 */
package org.belrito.iris.fragments;

import com.belrito.android.umslibrary.response.UMSResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.belrito.iris.datamodel.db.LocationEntity;

/**
 * To be invoked once a suggested location is selected.
 */
class SetLocationCallback implements Callback<UMSResponse> {
    final LocationFragment fragment;
    final LocationEntity location;

    SetLocationCallback(LocationFragment fragment, LocationEntity location) {
        this.fragment = fragment;
        this.location = location;
    }

    @Override
    public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {

        UMSResponse umsResponse = response.body();

        if (umsResponse == null || umsResponse.isErrorResponse()) {
            // The throwable is null on this path.
            onFailure(call, null);
            return;
        }

        fragment.runOnUiThread(new SetLocationSuccess(this));
    }

    @Override
    public void onFailure(Call<UMSResponse> call, Throwable t) {
        fragment.runOnUiThread(new SetLocationError(this));
    }
}
