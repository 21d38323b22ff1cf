// Stand-in for the maker's messaging-server model library: SubscriberDetailsRequest bean, written from the app's calls.
package com.belrito.android.umslibrary.request;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SubscriberDetailsRequest {

    private List<String> ids;
    private SearchType searchType;
    private boolean flag;

    public enum SearchType {
        IMP, USERID, EMAIL
    }

    public SubscriberDetailsRequest() {
    }

    public SubscriberDetailsRequest(Set<String> ids, SearchType searchType, boolean flag) {
        this.ids = new ArrayList<>(ids);
        this.searchType = searchType;
        this.flag = flag;
    }
}
