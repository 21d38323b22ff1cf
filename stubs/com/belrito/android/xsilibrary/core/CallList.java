// Stand-in for the maker's XSI model library: the ids of the user's current calls, in server order.
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.List;

public class CallList {

    private final List<String> callIds = new ArrayList<String>();

    public CallList(List<String> callIds) {
        if (callIds != null) {
            this.callIds.addAll(callIds);
        }
    }

    public List<String> getCallIds() {
        return callIds;
    }
}
