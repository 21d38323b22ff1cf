package com.belrito.android.common.calls;

/**
 * Told about the video streams of the current call, so the call screen can size its views.
 */
public interface VideoViewsAspectRatioListener {

    void onRemoteVideoStarted();

    void onRemoteVideoStopped();

    void setLocalVideoViewAspectRatio(float aspectRatio);

    void setRemoteVideoViewAspectRatio(float aspectRatio);
}
