// Stand-in for the maker's XSI model library: a conference bridge: its ids and dial-in numbers.
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class ConferenceBridgeInfo {

    private final String conferenceId;
    private final String alternateId;
    private final ArrayList<BridgePhoneNumber> phoneNumbers = new ArrayList<BridgePhoneNumber>();

    public ConferenceBridgeInfo(String conferenceId, String alternateId) {
        this.conferenceId = conferenceId;
        this.alternateId = alternateId;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public String getAlternateId() {
        return alternateId;
    }

    public ArrayList<BridgePhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }
}
