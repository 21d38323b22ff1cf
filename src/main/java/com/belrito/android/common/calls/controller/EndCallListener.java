package com.belrito.android.common.calls.controller;

/**
 * Told when the last call has ended.
 */
public interface EndCallListener {

    void onCallEnded();
}
