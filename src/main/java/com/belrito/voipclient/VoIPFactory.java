package com.belrito.voipclient;

import android.content.Context;

import org.webrtc.voiceengine.WebRtcAudioManager;

/**
 * VoIP factory
 * 
 * Factory class for {@link IVoIPClient} instance creation
 * 
 */
public final class VoIPFactory
{
    /**
     * Passes its arguments straight to the BSVoIPClient constructor; any exception thrown there
     * reaches the caller unchanged.
     */
    public static IVoIPClient createVoIPClient(BSVoIPConfig configuration, boolean enableEnhancedDebug, IVoIPDelegate delegate, IExternalStorage storage) throws Exception
    {
        return new BSVoIPClient(configuration, enableEnhancedDebug, delegate, storage);
    }
    
    /**
     * Enabled/disables FIPS-Wrapper module.
     * 
     * @return true if FIPS is enabled otherwise false.
     */
    public static boolean enableFIPS(boolean enable)
    {
        return BSVoIPClient.enableFIPS(enable);
    }

    /**
     * Get VoIP module version
     * 
     * @return VoIP module version
     */
    public static String getVersion()
    {
        return BSVoIPClient.getVersion();
    }

    
    /**
     * Initializes the VoIP environment.
     * This method should be called once on the application start to init all VoIP structures.
     * 
     * @param androidContext The Android context
     * @throws Exception If the VoIP environment can't be initialized
     */
    public static void initEnvironment(Context androidContext) throws Exception
    {
        // The WebRTC OpenSL ES setting below runs only after this returns. If environment
        // initialization throws, that setting is skipped.
        BSVoIPClient.initEnvironment(androidContext);

    	// Keep WebRTC from using OpenSL ES for audio
    	WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true);
    }

    /**
     * Uninitializes the VoIP environment.
     * This method should be called once on the application end to release all VoIP structures.
     * 
     */
    public static void uninitEnvironment()
    {
        // Counterpart of initEnvironment. It only calls BSVoIPClient and does not undo the WebRTC
        // audio setting made during init.
        BSVoIPClient.uninitEnvironment();
    }
}
