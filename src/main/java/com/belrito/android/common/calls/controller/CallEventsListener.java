package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.sip.VideoUpgradeListener;

/**
 * Call screen callbacks from the CallController (the SIP call screen implements it).
 */
public interface CallEventsListener {

    void createVideoAcceptDialog(Call call, VideoUpgradeListener videoUpgradeListener);

    void removeVideoAcceptDialog();

    void updateCallQuality(int quality);

    void updateTimer(String time);

    void updateUI();
}
