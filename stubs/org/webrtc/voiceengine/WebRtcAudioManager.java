/*
 * Stand-in for the legacy WebRTC voice engine's audio manager, which the native VoIP engine ships
 * with: only the OpenSL ES device flag that VoIPFactory sets.
 */
package org.webrtc.voiceengine;

public class WebRtcAudioManager {

    private static boolean blacklistDeviceForOpenSLESUsage;

    public static synchronized void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
        blacklistDeviceForOpenSLESUsage = enable;
    }
}
