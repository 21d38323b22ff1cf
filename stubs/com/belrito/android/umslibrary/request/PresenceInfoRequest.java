// Stand-in for the maker's messaging-server model library: PresenceInfoRequest bean, written from the app's calls.
package com.belrito.android.umslibrary.request;

import java.util.List;

public class PresenceInfoRequest {

    private List<String> jids;

    public void setJids(List<String> jids) {
        this.jids = jids;
    }
}
