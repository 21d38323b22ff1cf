// Stand-in for the maker's messaging-server model library: SubscriberDetailsRequest bean, written from the app's calls.
package com.belrito.android.umslibrary.request;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SubscriberDetailsRequest {

    private List<String> ids;
    private SearchType searchType;
    private boolean flag;

    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }

    public SearchType getSearchType() {
        return searchType;
    }

    public void setSearchType(SearchType searchType) {
        this.searchType = searchType;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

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
