/*
 * Callbacks for headset connection, call-button presses and SCO audio state changes.
 */
package app.bluetooth.headset;

public interface BluetoothListener {
    void onBluetoothHeadsetConnected();

    void onBluetoothHeadsetDisconnected();

    void onBluetoothCallButtonPressed();

    void onBluetoothCallButtonLongPressed();

    void onAudioStateChanged(int i);
}
