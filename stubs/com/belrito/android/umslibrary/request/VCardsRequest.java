// Stand-in for the maker's messaging-server model library: VCardsRequest bean, written from the app's calls.
package com.belrito.android.umslibrary.request;

import java.util.List;

public class VCardsRequest {

    private List<String> jids;

    public VCardsRequest() {
    }

    public VCardsRequest(List<String> jids) {
        this.jids = jids;
    }
}
