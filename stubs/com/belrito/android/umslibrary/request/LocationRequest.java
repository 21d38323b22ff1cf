// Stand-in for the maker's messaging-server model library: LocationRequest bean, written from the app's calls.
package com.belrito.android.umslibrary.request;

import com.belrito.android.umslibrary.model.PresenceBean;

public class LocationRequest {

    private PresenceBean.PresenceLocation location;

    public LocationRequest() {
    }

    public LocationRequest(PresenceBean.PresenceLocation location) {
        this.location = location;
    }
}
