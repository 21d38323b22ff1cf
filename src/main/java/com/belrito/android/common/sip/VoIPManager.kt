package com.belrito.android.common.sip

import android.view.View
import android.widget.RelativeLayout
import app.calls.prefs.AppPreferences
import com.belrito.core.Logger
import app.util.LooperThread
import app.util.PreferenceStorage
import com.belrito.android.common.calls.controller.CallController
import com.belrito.android.common.calls.xsi.XsiCallManager
import com.belrito.voipclient.BSVoIPConfig
import com.belrito.voipclient.IUri
import com.belrito.voipclient.IVoIPCall
import com.belrito.voipclient.IVoIPClient
import com.belrito.voipclient.IVoIPConferenceCall
import com.belrito.voipclient.IVoIPDelegate
import com.belrito.voipclient.VoIPFactory
import java.util.HashMap
import java.util.Locale
import com.swisscom.businesstelephony.android.R

/**
 * Holds a registered client and an optional one-time regless client. activeClient points at
 * whichever was last connected, and most call operations use it. Incoming accept/reject, URI
 * creation, FAC lookup and push handling always use the registered client.
 */
class VoIPManager {

    /**
     * Thread used for handling VoIP client delegates.
     */
    private val looperThread = LooperThread(LOOPER_THREAD_NAME)

    /** Delegate for cloud VoIP client.  */
    private val voipDelegate: IVoIPDelegate

    /** Delegate for regless VoIP client.  */
    private val oneTimeVoipDelegate: IVoIPDelegate

    /**
     * Cloud VoIP client provides access to the VoIP functionality.
     */
    private var voipClient: IVoIPClient? = null

    /**
     * One time VoIP client provides access to the VoIP functionality for regless call.
     */
    private var oneTimeVoipClient: IVoIPClient? = null

    /**
     * Active VoIP client, interface for voip functionality.
     */
    private var activeClient: IVoIPClient? = null

    /**
     * Initializes IVoIPClient for one time call.
     *
     * @param config VoIP client configuration.
     */
    private fun initOneTimeVoipClient(config: BSVoIPConfig) {

        // Uses its own "regLess" storage so its persisted state stays apart from the registered
        // client's.
        oneTimeVoipClient = VoIPFactory.createVoIPClient(
                config, config.isVoIPPushNotificationsEnabled,
                oneTimeVoipDelegate, regLessexternalStorage
        )

        // On creation only the caller-id case sets 0. updateConfig sets 2 otherwise.
        if (CallController.getInstance().ucConfiguration?.isShowCallerId == true) {
            oneTimeVoipClient?.setReglessInvites(0)
        }
    }

    private fun releaseOneTimeVoipClient() {
        oneTimeVoipClient?.release()
        // Nulling makes isOneTimeVoipReady report state 0 and lets updateConfig recreate the
        // client.
        oneTimeVoipClient = null
    }

    /**
     * Accepts the incoming audio call.
     *
     * @param callId Previously assigned call id.
     */
    fun acceptIncomingAudioCall(callId: Int) {
        // Looks up the call on the registered client only. 0 selects audio, matching
        // startOutgoingCall.
        voipClient?.getCall(callId)?.acceptCall(0)
    }

    /**
     * Accepts the video call.
     *
     * @param callId Previously assigned call id.
     */
    fun acceptIncomingVideoCall(callId: Int) {
        // 1 selects video, matching startOutgoingCall.
        voipClient?.getCall(callId)?.acceptCall(1)
    }

    /**
     * Accepts the video call.
     *
     * @param callId Previously assigned call id.
     */
    fun acceptVideoInvite(callId: Int) {
        activeClient?.getCall(callId)?.acceptCall(1)
    }

    /**
     * Adds additional participant to conference call.
     *
     * @param conferenceCallId Id of conference call.
     * @param callIds list of additional participants
     */
    fun addParticipantToConferenceWithID(conferenceCallId: Int, callIds: IntArray) {
        // An unknown id, or no active client, leaves a null entry that is passed on as is.
        val participantList = arrayOfNulls<IVoIPCall>(callIds.size)
        for (i in callIds.indices)
            participantList[i] = activeClient?.getCall(callIds[i])

        (activeClient?.getCall(conferenceCallId) as IVoIPConferenceCall).addParticipantToConferenceWithCalls(participantList)
    }

    /**
     * Adds additional participant to conference call.
     *
     * @param conferenceCallId Id of conference call.
     * @param uris             Additional participants.
     */
    fun addParticipantToConferenceWithURI(conferenceCallId: Int, uris: Array<IUri>) {
        (activeClient?.getCall(conferenceCallId) as IVoIPConferenceCall).addParticipantToConferenceWithUris(uris)
    }

    /**
     * Switches an active audio call into Video mode.
     *
     * @param callId Id of the call.
     */
    fun addVideo(callId: Int) {
        activeClient?.getCall(callId)?.upgradeCallToVideo()
    }

    /**
     * Clear video renderers
     *
     * @param callId Id of active video call.
     *
     */
    fun clearVideoViews(callId: Int) {
        // Null holders and listener detach the views, and the renderers are refreshed.
        setVideoViews(callId, null, null, null)
    }

    /**
     * Makes the registered VoIP client active and signs it in.
     *
     * @return result of the sign in.
     */
    fun connectSip(): Boolean {
        // activeClient is set even when voipClient is null, and then the result is false.
        activeClient = voipClient
        val result = voipClient?.signIn() ?: false
        Logger.d(TAG, "[reconnectSip] connectSip $result")
        return result
    }


    /**
     * Performs connect action for oneTimeVoipClient client.
     */
    fun connectSipRegless() {
        activeClient = oneTimeVoipClient
        // signIn is called inside the log template, so removing this log line also removes the
        // sign-in.
        Logger.d(TAG, "[reconnectSip] connectSipRegless ${oneTimeVoipClient?.signIn() ?: false}")
    }

    /**
     * Creates an IUri from string that can be passed to VoipClient as a target number.
     */
    fun createUri(uri: String): IUri? {
        return voipClient?.createUri(uri)
    }

    /**
     * Disconnects SipClient if is connected.
     */
    fun disconnectSip(): Boolean {
        return voipClient?.signOut() ?: false
    }

    /**
     * Disconnects oneTimeVoipClient if is connected.
     */
    fun disconnectSipRegless() {
        // signOut runs inside the log template. activeClient is left pointing at the one-time
        // client.
        Logger.d(TAG, "[reconnectSip] disconnectSipRegless ${oneTimeVoipClient?.signOut() ?: false}")
    }

    /**
     * Forces VoipClient to check network state.
     */
    fun forceUpdateNetworkState() {
        voipClient?.forceUpdateNetworkState()
    }

    /**
     * Returns VoIP FAC number for Call Park feature.
     *
     * @return String with park FAC number or null.
     */
    fun getFacCallPark(): String? {
        // The feature name is a lookup key passed to the client. Keep these strings exactly as
        // they are.
        return voipClient?.getFACNumber("Call Park")
    }

    /**
     * Returns VoIP FAC number for Call Pull feature.
     *
     * @return String with pull FAC number or null.
     */
    fun getFacCallPull(): String? {
        // This getter uses the key "Call Retrieve", not "Call Park Retrieve".
        return voipClient?.getFACNumber("Call Retrieve")
    }

    /**
     * Returns VoIP FAC number for Call Retrieval feature.
     *
     * @return String with retrieval FAC number or null.
     */
    fun getFacCallRetrieve(): String? {
        return voipClient?.getFACNumber("Call Park Retrieve")
    }

    /**
     * Returns VoIP FAC number for PN Retrieve feature.
     *
     * @return String with retrieval FAC number or null.
     */
    fun getFacPNRetrieve(): String? {
        return voipClient?.getFACNumber("Push Notification Retrieval")
    }

    /**
     * Terminates a call with specified call id.
     *
     * @param callId The call to terminate.
     */
    fun hangupCall(callId: Int) {
        activeClient?.getCall(callId)?.endCall()
    }

    /**
     * Places the call on hold.
     *
     * @param callId        The call to be placed on hold.
     * @param holdListener The listener to be notified on when hold action is completed.
     */
    fun holdCallWithListener(callId: Int, holdListener: IVoIPCall.HoldResumeFinish) {
        activeClient?.getCall(callId)?.holdCall(holdListener)
    }

    /**
     * Initializes VoIP client for use.
     *
     * @param configXml      service provider config
     * @param userAgent      user Agent
     * @param deviceLinePort device Line Port
     */
    fun init(configXml: String, userAgent: String, deviceLinePort: String, uniqueID: String): Boolean {
        var result = true
        try {
            val settings = XsiCallManager.createXsiSettings()
            val bsConfig = BSVoIPConfig(configXml, userAgent, deviceLinePort, settings, uniqueID)
            // activeClient is cleared before the old client is released so no call operation
            // reaches a released client. connectSip must run again to set it.
            activeClient = null
            voipClient?.release()
            voipClient = VoIPFactory.createVoIPClient(
                    bsConfig, bsConfig.isVoIPPushNotificationsEnabled,
                    voipDelegate, externalStorage
            )

            // Release one time VoIPClient, it will be recreated if roaming is enabled
            releaseOneTimeVoipClient()

            if (CallController.getInstance().ucConfiguration?.isRoamingAllowed == true) {
                initOneTimeVoipClient(bsConfig)
            }

            // Runs after both clients exist so the one-time client gets the preference as well.
            setVOIPOverCellularState(AppPreferences.isVoipOverCellularEnabled())

        } catch (e: Exception) {
            Logger.e(TAG, "Error", e)
            result = false
        }

        Logger.d(TAG, "[reconnectSip] initSip $result")
        return result
    }

    /**
     * Indicated whether we have an active instance of VoIPClient.
     *
     * @return true if VoIPClient is initialized, false otherwise.
     */
    fun isInitialized(): Boolean {
        return voipClient != null
    }

    /**
     * Indicated whether we have an active instance of OneTimeVoIPClient and it's connected.
     *
     * @return true if the one time VoIP client is connected, false otherwise.
     */
    fun isOneTimeVoipReady(): Boolean {
        // A missing client counts as state 0, so it reports not connected.
        val conState = oneTimeVoipClient?.connectionState ?: 0
        // 2: connected
        val res = conState == 2
        Logger.d(TAG, "[reconnectSip] isOneTimeVoipReady $res conState $conState")
        return res
    }

    /**
     * Status that indicates the SIP registration state.
     *
     * @return true if SIP is registered
     */
    fun isSipConnected(): Boolean {
        val conState = voipClient?.connectionState ?: 0
        // 2: connected
        val res = conState == 2
        Logger.d(TAG, "[reconnectSip] isSipConnected $res conState $conState")
        return res
    }

    /**
     * Status that indicates the SIP registration state if we are trying to reconnect
     *
     * @return true if SIP is reconnecting
     */
    fun isSipReconnecting(): Boolean {
        val conState = voipClient?.connectionState ?: 0
        // 4: reconnecting
        val res = conState == 4
        Logger.d(TAG, "[reconnectSip] isSipReconnecting $res conState $conState")
        return res
    }

    fun muteCall(callId: Int) {
        activeClient?.getCall(callId)?.muteAudio()
    }

    fun muteVideo(callId: Int, mute: Boolean) {
        if (mute)
            activeClient?.getCall(callId)?.muteVideo()
        else
            activeClient?.getCall(callId)?.unmuteVideo()
    }

    /**
     * Processes a VoIP push notification
     *
     * @param data The push notification payload
     * @return true if the VoIP client handled the notification
     */
    fun onPushNotification(data: HashMap<String, String>): Boolean {
        return voipClient?.handlePushNotification(data) ?: false
    }

    fun pauseCallRecording(callId: Int) {
        activeClient?.getCall(callId)?.pauseCallRecording()
    }

    /**
     * Signs the VoIP client in again unless its connection state is 4 (reconnecting),
     * 2 (connected) or 1.
     */
    fun reconnectSip() {
        // A null client yields 0, which passes the check, but signIn is then skipped by the safe
        // call.
        val conState = voipClient?.connectionState ?: 0
        if (conState != 4 &&
                conState != 2 &&
                conState != 1
        ) {
            voipClient?.signIn()
        }
    }

    /**
     * Terminates a ringing call with specified call id.
     *
     * @param callId The call to terminate.
     */
    fun rejectCall(callId: Int) {
        voipClient?.getCall(callId)?.rejectCall()
    }

    /**
     * Declines a video invite by accepting the call as audio only.
     *
     * @param callId Id of the call.
     */
    fun rejectVideoInvite(callId: Int) {
        // Declines the video part by accepting with type 0, which is audio.
        activeClient?.getCall(callId)?.acceptCall(0)
    }

    /**
     * Switches an active video call into Audio mode.
     *
     * @param callId Id of the call.
     */
    fun removeVideo(callId: Int) {
        activeClient?.getCall(callId)?.downgradeCallToAudio()
    }

    /**
     * Resumes a call in held state
     *
     * @param callId   The call to resume event refers to.
     * @param listener The listener to be notified on when the resume action is completed.
     */
    fun resumeCall(callId: Int, listener: IVoIPCall.HoldResumeFinish) {
        activeClient?.getCall(callId)?.resumeCall(listener)
    }

    fun resumeCallRecording(callId: Int) {
        activeClient?.getCall(callId)?.resumeCallRecording()
    }

    /**
     * Sends DTMF.
     *
     * @param callId Id of the call.
     * @param dtmf   DTMF character to be sent through the server.
     */
    fun sendDTMF(callId: Int, dtmf: Char) {
        activeClient?.getCall(callId)?.sendDtmfSymbol(dtmf)
    }

    /**
     * Set start video mute state.
     *
     * @param mute start video call muted flag.
     */
    fun setInitialMuteVideo(mute: Boolean) {
        activeClient?.setStartVideoCallMuted(mute)
    }

    /**
     * Set the app server LM service authentication token.
     *
     * @param token authentication token.
     */
    fun setLMAuthToken(token: String) {
        voipClient?.setLMAuthToken(token)
    }

    /**
     * Set an echo call.
     */
    fun setNextCallIsEcho() {
        activeClient?.setNextCallIsEcho(true)
    }

    /**
     * Enables/disables the ability to perform outgoing calls over a cellular network.
     *
     * @param enabled true to allow calls over a cellular network
     */
    fun setVOIPOverCellularState(enabled: Boolean) {
        // The flag is inverted: cellular enabled means WiFi-only off.
        voipClient?.setCallsOnWiFiOnly(!enabled)
        oneTimeVoipClient?.setCallsOnWiFiOnly(!enabled)
    }

    /**
     * Sets the Communication client's view windows.
     *
     * @param remoteView An view used to display remote party's video.
     * @param localView  An view used to display local video feed.
     * @param callId     Id of active video call.
     *
     */
    fun setVideoViews(
            callId: Int,
            localView: RelativeLayout?,
            remoteView: RelativeLayout?,
            localViewTouchListener: View.OnClickListener?
    ) {
        // If the call is not found, nothing is changed and the renderers are not refreshed.
        val call = activeClient?.getCall(callId)
        if (call != null) {
            call.setLocalViewHolder(localView)
            call.setRemoteViewHolder(remoteView)
            call.setRemoteViewClickListener(localViewTouchListener)
            call.setRemoteViewZoomEnabled(CallController.getInstance().isVideoRemoteViewZoomEnabled)

            activeClient?.refreshRenderers()
        }
    }

    fun startCallRecording(callId: Int) {
        activeClient?.getCall(callId)?.startCallRecording()
    }

    /**
     * Starts conference call.
     *
     * @param conferenceCallId Id of conference call.
     * @param participantIds   participants ids.
     * @param muted            Flag indicating whether the call should start in a mute mode
     * @return object for managing N-way call.
     */
    fun startConferenceCallWithCalls(
            conferenceCallId: Int, participantIds: IntArray,
            muted: Boolean
    ): IVoIPConferenceCall? {

        // Entries are null for unknown ids and are passed on unchanged.
        val participantList = arrayOfNulls<IVoIPCall>(participantIds.size)
        for (i in participantIds.indices) {
            participantList[i] = activeClient?.getCall(participantIds[i])
        }

        // Null when the id is unknown, and it is passed to the client as such.
        val conferenceCall = activeClient?.getCall(conferenceCallId)
        return activeClient?.startConferenceCallWithCalls(conferenceCall, participantList, muted)
    }

    /**
     * Starts conference call.
     *
     * @param conferenceCallId Id of conference call.
     * @param participantList  List of participants of the conference call
     * @param muted            Flag indicating whether the call should start in a mute mode
     * @return object for managing N-way call.
     */
    fun startConferenceCallWithUris(
            conferenceCallId: Int,
            participantList: Array<IUri>, muted: Boolean
    ): IVoIPConferenceCall? {
        val conferenceCall = activeClient?.getCall(conferenceCallId)
        return activeClient?.startConferenceCallWithUris(conferenceCall, participantList, muted)
    }

    /**
     * Starts call to the specified destination.
     *
     * @param uri The destination to call.
     */
    fun startOutgoingCall(uri: String, withVideo: Boolean): IVoIPCall? {
        // 1: video call, 0: audio call
        val callType = if (withVideo) 1 else 0
        // Returns null when no client has been made active through connectSip or
        // connectSipRegless.
        return activeClient?.startCallWithUri(uri, callType)
    }

    fun stopCallRecording(callId: Int) {
        activeClient?.getCall(callId)?.stopCallRecording()
    }

    /**
     * Swaps the camera and performs necessary actions to update the renderer's view
     *
     * @param callId Previously assigned call id.
     *
     */
    fun swapCamera(callId: Int) {
        activeClient?.getCall(callId)?.swapCamera()
    }

    /**
     * Transfers a call to specified destination.
     *
     * @param callId The call to be transferred.
     * @param sipUri  Destination for the call transfer.
     */
    fun transferCall(callId: Int, sipUri: String) {
        // The URI is always built by the registered client, even when a one-time client is active,
        // and may be null.
        activeClient?.getCall(callId)?.transferCallToUri(createUri(sipUri))
    }

    fun transferCall(callId: Int, targetCallId: Int) {
        // The target is looked up on the same active client as the call being transferred.
        activeClient?.getCall(callId)?.transferCallToCall(activeClient?.getCall(targetCallId))
    }

    /**
     * Un-initializes VoIP client for use.
     */
    fun unload() {
        // activeClient is cleared last, after both clients are released.
        voipClient?.release()
        voipClient = null

        releaseOneTimeVoipClient()
        activeClient = null
    }

    /**
     * Removes MUTE feature from call
     *
     * @param callId The call that is removed from MUTE
     */
    fun unmuteCall(callId: Int) {
        activeClient?.getCall(callId)?.unmuteAudio()
    }

    /**
     * Updates the SIP configuration of the VoIP clients.
     *
     * @param configXml      service provider config
     * @param userAgent      user Agent
     * @param deviceLinePort device Line Port
     */
    fun updateConfig(
            configXml: String, userAgent: String,
            deviceLinePort: String, uniqueID: String
    ) {
        try {

            val settings = XsiCallManager.createXsiSettings()
            val bsConfig = BSVoIPConfig(configXml, userAgent, deviceLinePort, settings, uniqueID)

            // Updates the existing registered client in place, whereas init recreates it. Does
            // nothing before init.
            voipClient?.updateConfig(bsConfig)

            if (CallController.getInstance().ucConfiguration?.isRoamingAllowed == true) {
                // Created lazily when roaming becomes allowed after init, and released below when
                // it is disallowed.
                if (oneTimeVoipClient == null) {
                    initOneTimeVoipClient(bsConfig)
                } else {
                    oneTimeVoipClient?.updateConfig(bsConfig)

                    // 0 when caller id is shown, 2 otherwise.
                    if (CallController.getInstance().ucConfiguration?.isShowCallerId == true) {
                        oneTimeVoipClient?.setReglessInvites(0)
                    } else {
                        oneTimeVoipClient?.setReglessInvites(2)
                    }
                }
            } else {
                releaseOneTimeVoipClient()
            }
        } catch (e: Exception) {
            // Failures are only logged. The caller gets no result, and earlier steps stay applied.
            Logger.e(TAG, "Can't intit sip with new config", e)
        }
    }

    companion object {
        private const val TAG = "VoIPManager"
        private const val LOOPER_THREAD_NAME = "VoIPManagerLooperThread"

        /**
         * Held in the companion, so every instance shares these two stores.
         */
        private val externalStorage = PreferenceStorage("reg")
        private val regLessexternalStorage = PreferenceStorage("regLess")

        /**
         * Exposed as a static method for Java callers.
         */
        @JvmStatic
        fun localizationString(key: String): String {
            return localize(key)
        }

        fun localize(str: String): String {
            val resourceId: Int
            var res = str

            // Case-insensitive match, so "Private" also maps to PRIVATE_CALLER. Any other input is
            // returned unchanged.
            when (str.lowercase(Locale.getDefault())) {
                "unknown" -> resourceId = R.string.UNKNOWN_CALLER
                "private" -> resourceId = R.string.PRIVATE_CALLER
                "anonymous" -> resourceId = R.string.ANONYMOUS_CALLER
                else -> resourceId = -1
            }

            // -1 marks "no localized string".
            if (resourceId != -1) {
                res = CallController.getInstance().context.getString(resourceId)
            }

            return res
        }
    }

    /**
     * The looper thread must be started before awaitLooper. Both delegates are bound to this one
     * looper, so callbacks from both clients run in turn on that thread.
     */
    init {
        looperThread.start()

        /* Creates the main VoIP client delegate */
        voipDelegate = IVoIPDelegate.Factory.createDelegate(looperThread.awaitLooper())
        voipDelegate.registerHandler(VoIPHandler())

        /* Creates a delegate for regless VoIP client */
        oneTimeVoipDelegate = IVoIPDelegate.Factory.createDelegate(looperThread.awaitLooper())
        oneTimeVoipDelegate.registerHandler(OneTimeVoIPHandler())
    }
}
