/*
 * Keeps each call both in a map keyed by its id at the moment addCall runs and in a list in the
 * order of adding; removeCall drops it from both.
 */
package com.belrito.android.common.calls;

import java.util.ArrayList;
import java.util.HashMap;

public class CallInfoHolder {

    private HashMap<Integer, Call> callsMap;
    private ArrayList<Call> callsList;

    public CallInfoHolder() {
        callsMap = new HashMap<>();
        callsList = new ArrayList<>();
    }

    /**
     * A duplicate id replaces the map entry but leaves both calls in the list.
     */
    public void addCall(Call call) {

        int callId = call.getId();
        callsMap.put(callId, call);
        callsList.add(call);
    }

    public Call getCall(int callId) {
        return callsMap.get(callId);
    }

    public ArrayList<Call> getCallsList() {
        return callsList;
    }

    public HashMap<Integer, Call> getCallsMap() {
        return callsMap;
    }

    public void removeCall(int callId) {

        Call callToRemove = callsMap.get(callId);

        callsMap.remove(callId);
        callsList.remove(callToRemove);
    }
}
