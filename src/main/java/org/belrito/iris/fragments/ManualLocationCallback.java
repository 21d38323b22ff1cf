/*
 * Handles the server reply to a manual location update. A missing body or an error flag counts as
 * a failure, so ManualLocationError handles both failure paths. Success posts
 * ManualLocationSuccess to the fragment's UI thread. The fragment, the sent entity and the tapped
 * row are kept for those runnables.
 */
package org.belrito.iris.fragments;

import com.belrito.android.umslibrary.response.UMSResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.belrito.iris.datamodel.LocationItem;
import org.belrito.iris.datamodel.db.LocationEntity;

/**
 * Set manual location completion callback.
 */

class ManualLocationCallback implements Callback<UMSResponse> {
    final LocationFragment fragment;
    final LocationEntity location;
    final LocationItem item;

    ManualLocationCallback(LocationFragment fragment, LocationEntity location, LocationItem item) {
        this.fragment = fragment;
        this.location = location;
        this.item = item;
    }

    @Override
    public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {

        UMSResponse umsResponse = response.body();

        if (umsResponse == null || umsResponse.isErrorResponse()) {
            // The throwable is null on this path.
            onFailure(call, null);
            return;
        }

        fragment.runOnUiThread(new ManualLocationSuccess(this));
    }

    @Override
    public void onFailure(Call<UMSResponse> call, Throwable t) {
        fragment.runOnUiThread(new ManualLocationError(this));
    }
}
