/*
 * Stand-in for the maker's XSI client library (com.belrito.android.xsilibrary.core): data model
 * of the telephony REST server's answers, holding what the parser or the app puts in.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * What the app knows of the user's Anywhere, Mobility, Remote Office and voicemail services.
 */
public class ServiceInfo {

    private b anywhereData;

    private e_2 mobilityData;

    private boolean hasRemoteOffice;

    private boolean hasVoiceMail;

    public boolean hasAnywhere() {
        return anywhereData != null;
    }

    public ArrayList<c_2> getAnywhereLocations() {
        return anywhereData != null ? anywhereData.getLocations() : new ArrayList<c_2>();
    }

    public boolean hasAnywhereLocations() {
        return anywhereData != null && !anywhereData.getLocations().isEmpty();
    }

    public void setAnywhereData(b anywhereData) {
        this.anywhereData = anywhereData;
    }

    public boolean hasMobility() {
        return mobilityData != null;
    }

    public e_2 getMobilityData() {
        return mobilityData;
    }

    public void setMobilityData(e_2 mobilityData) {
        this.mobilityData = mobilityData;
    }

    public boolean hasRemoteOffice() {
        return hasRemoteOffice;
    }

    public void setHasRemoteOffice(boolean hasRemoteOffice) {
        this.hasRemoteOffice = hasRemoteOffice;
    }

    public boolean hasVoiceMail() {
        return hasVoiceMail;
    }

    public void setHasVoiceMail(boolean hasVoiceMail) {
        this.hasVoiceMail = hasVoiceMail;
    }
}
