// Stand-in for the maker's XSI model library: the user's call logs (placed, received, missed) in one list.
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class CallLogData {

    private final ArrayList<l> callLogs = new ArrayList<l>();

    public ArrayList<l> getCallLogs() {
        return callLogs;
    }
}
