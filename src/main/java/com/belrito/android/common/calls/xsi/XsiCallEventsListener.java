/*
 * Screen callbacks, with the clock text, that XsiCallManager posts to the main thread.
 */
package com.belrito.android.common.calls.xsi;

import com.belrito.android.common.calls.CallTimerListener;

/**
 * XSI call screen callbacks from XsiCallManager.
 */
public interface XsiCallEventsListener extends CallTimerListener {

    void updateUI();

    void onHoldStateChanged(XsiCall call);

    void onWaitingCallTerminated();
}
