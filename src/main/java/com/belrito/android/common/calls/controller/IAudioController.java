package com.belrito.android.common.calls.controller;

import app.bluetooth.headset.BluetoothListener;

/**
 * Audio routing for VoIP calls: speaker, handset and Bluetooth.
 */
public interface IAudioController {

    /**
     * Told when the speakerphone or the wired headset state changes.
     */
    interface SpeakerphoneListener {

        void onSpeakerPhoneSwitched(boolean isSpeakerOn);

        void onHeadSetStateChange(boolean isPlugged);
    }

    void audioThroughBluetooth();

    void audioThroughHandset();

    void audioThroughSpeaker();

    boolean getSpeakerOn();

    boolean isAudioThroughBluetooth();

    boolean isBluetoothDeviceAvailable();

    void prepareForCall(SpeakerphoneListener speakerphoneListener, BluetoothListener bluetoothListener);

    void release(SpeakerphoneListener speakerphoneListener, BluetoothListener bluetoothListener);
}
