package com.belrito.android.common.calls;

/**
 * Receives the details found for the remote party of a call.
 */
public interface CallInfoUpdateListener {

    void onCallInfoUpdated(String nameToDisplay, String companyToDisplay, String title);
}
