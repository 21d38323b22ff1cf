/*
 * Keeps one account's calling configuration as mutable fields with built-in defaults, filled
 * through setters and read through getters and a few derived checks. Most setters store the value
 * as given. setUserUri lowercases non-empty input, setConferenceType folds any input into one of
 * three labels, and setTelephoneNumberShown also copies its value into the shared CallSettings
 * instance. The derived checks combine fields: the transfer checks pair featureEnabled with
 * transferMode, isSipEnabled weighs sipEnabled against the conference type and proxy address, and
 * isSpecialNumber tests a number against the special-number list and Android's emergency-number
 * check. Several getters are aliases that read the same field, so one stored value shows through
 * all of them.
 */
package app.calls.prefs;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import app.util.NumberUtils;

import com.belrito.android.common.calls.CallSettings;

import java.util.ArrayList;

public class CallPreferences {

    private String accountName;

    /**
     * Holds the lowercased form of the last non-empty value passed to setUserUri, or the rewrite
     * made by setDomainIfMissing; it stays null until one of them assigns it.
     */
    private String userUri;

    private String sipDomain;

    /**
     * Apart from its setter, only isSipEnabled reads this. There, null, empty or the bare "sip:"
     * prefix in any letter case all count as no proxy.
     */
    private String proxyAddress;

    private String port;

    private String outboundProxy;

    private String serverAddress;

    /**
     * Compared case-insensitively with "cs-first" and "voip-only". While it is null, as it is by
     * default, isCsFirst and isVoipOnly both return false, and any other text also leaves both
     * false.
     */
    private String callPriority;

    private boolean anonymousBlocked = false;

    private boolean roamingAllowed = false;

    /**
     * Stored as the opposite of its reader: isShowCallerId returns the negation, so the default
     * false means the caller ID is shown.
     */
    private boolean hideCallerId = false;

    private String connectionMode = "always-on";

    private boolean voicemailEnabled = true;

    private boolean callWaiting = true;

    private boolean callForwarding = true;

    private boolean callRecording = true;

    /**
     * Gates both transfer checks: when false, isBlindTransferAllowed and isTalkFirstAllowed return
     * false whatever transferMode holds.
     */
    private boolean featureEnabled = true;

    /**
     * Matched case-insensitively. "full" satisfies both transfer checks, "blind" only the blind
     * one and "talk-first" only the talk-first one; anything else, including null, satisfies
     * neither.
     */
    private String transferMode = "full";

    private boolean dialAssist = false;

    private boolean privacyMode = false;

    private boolean autoDial = false;

    private boolean autoStart = false;

    private String pickupMode = "first";

    private String nameOrder = "fullname";

    /**
     * Consulted only when the special-number list is non-null and non-empty. With no list,
     * isSpecialNumber falls back to the emergency check whatever this flag holds.
     */
    private boolean emergencyFallback = true;

    private boolean conferenceEnabled = false;

    private int timeout = 900;

    private boolean silentRinging = false;

    private boolean autoConnect = false;

    private String forwardMode = "always";

    private boolean dialOut = false;

    /**
     * Paired with conferenceReady: isConferenceReady needs both to be true, and both start false.
     */
    private boolean meetingMode = false;

    private boolean conferenceReady = false;

    /**
     * One list instance for the object's whole life. getEntries, getTestNumbers and
     * getConfiguredNumbers all return this same reference, so a change a caller makes through any
     * of them shows through the others.
     */
    private ArrayList<StringPair> entries = new ArrayList<StringPair>();

    /**
     * Both start as empty strings rather than null, so getAlternateNumber and getShortNumber
     * return "" until a setter changes them.
     */
    private String alternateNumber = "", shortNumber = "";

    private boolean anonymousCall = true;

    /**
     * Needed but not enough for isSipEnabled, which also requires UVS conference mode or a usable
     * proxy address.
     */
    private boolean sipEnabled = true;

    private boolean internalDialing = true;

    private boolean dialingEnabled = true;

    private String authId;

    private String gateway;

    private boolean dialTone = false;

    private boolean echoCancel = true;

    private boolean sendRinging = true;

    private boolean sipRegistered = false;

    /**
     * Returns true only when userName and password are both non-null and non-empty by
     * TextUtils.isEmpty. For example, a user name set with an empty password gives false, while
     * whitespace-only values have nonzero length and so count as present.
     */
    public boolean hasCredentials() {
        return !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password);
    }

    private boolean busyTone = false;

    /**
     * Compared case-sensitively by isOtt and isMnoSca, so "OTT" matches neither. The default makes
     * isOtt true until setServiceType or setDeploymentType changes it.
     */
    private String serviceType = "ott";

    /**
     * Holds whatever list reference setSpecialNumbers was given, so later edits the caller makes
     * to that list change what isSpecialNumber matches. Null or empty sends every lookup to the
     * emergency-number check alone.
     */
    private ArrayList<String> specialNumbers;

    private boolean silentMode = false;

    private boolean audioPrompt = true;

    private String remoteContact;

    private String gpsUrl;

    private int connectTimeout = 10000;

    private boolean ringbackEnabled = true;

    private boolean recordCalls = false;

    private boolean bridged = false;

    private boolean autoReconnect = true;

    private boolean callbackFailOverEnabled = false;

    private boolean forwardAll = false;

    private boolean ringtoneMuted = true;

    /**
     * isAudioMedia compares this with "audio" case-sensitively, so a value of "Audio" reads as
     * non-audio.
     */
    private String mediaType = "audio";

    private String callbackNumber;

    /**
     * The initializer "meetme" is not the "Meet-me" label that setConferenceType stores for the
     * same input. getConferenceType therefore returns "meetme" until the setter runs and "Meet-me"
     * after setConferenceType("meetme").
     */
    private String conferenceType = "meetme";

    private boolean telephoneNumberShown = true;

    private boolean reconnectAllowed = false;

    private boolean videoEnabled = true;

    private boolean moveToCellularEnabled = false;

    private boolean testCallVideoEnabled = false;

    private String remoteIssuer;

    private String password;

    private String userName;

    /**
     * roomName starts as "MyRoom" and roomPin as "", so neither getter returns null unless a
     * setter stores null.
     */
    private String roomName = "MyRoom";

    private String roomPin = "";

    // The following settings are accepted but not stored.
    public void setOption1(String value) {
    }
    public void setOption2(boolean value) {
    }
    public void setOption3(boolean value) {
    }
    public void setOption4(String value) {
    }
    public void setOption5(boolean value) {
    }
    public void setOption6(boolean value) {
    }
    public void setOption7(boolean value) {
    }
    public void setOption8(int value) {
    }
    public void setOption9(String value) {
    }
    public void setOption10(boolean value) {
    }
    public void setOption11(int value) {
    }
    public void setOption12(boolean value) {
    }
    public void setOption13(String value) {
    }
    public void setOption14(boolean value) {
    }
    public void setOption15(boolean value) {
    }
    public void setOption16(boolean value) {
    }
    public void setOption17(boolean value) {
    }
    public void setOption18(String value) {
    }
    public void setOption19(String value) {
    }
    public void setOption20(boolean value) {
    }
    public void setOption21(boolean value) {
    }
    public void setOption22(int value) {
    }
    public void setOption23(boolean value) {
    }
    public void setOption24(boolean value) {
    }
    public void setOption25(int value) {
    }
    public void setOption26(boolean value) {
    }
    public void setOption27(boolean value) {
    }
    public void setOption28(boolean value) {
    }
    public void setOption29(boolean value) {
    }
    public void setOption30(boolean value) {
    }
    public void setOption31(boolean value) {
    }
    public void setOption32(boolean value) {
    }
    public void setOption33(boolean value) {
    }
    public void setOption34(String value) {
    }
    public void setOption35(int value) {
    }
    public void setOption36(boolean value) {
    }
    public void setOption37(boolean value) {
    }
    public void setOption38(boolean value) {
    }
    public void setOption39(boolean value) {
    }
    public void setOption40(int value) {
    }
    public void setOption41(boolean value) {
    }
    public void setOption42(String value) {
    }
    public void setOption43(boolean value) {
    }
    public void setOption44(boolean value) {
    }
    public void setOption45(boolean value) {
    }
    public void setOption46(long value) {
    }
    public void setOption47(boolean value) {
    }
    public void setOption48(boolean value) {
    }
    public void setOption49(boolean value) {
    }
    public void setOption50(String value) {
    }
    public void setOption51(boolean value) {
    }
    public void setOption52(boolean value) {
    }
    public void setOption53(boolean value) {
    }
    public void setOption54(boolean value) {
    }
    public void setOption55(String value) {
    }
    public void setOption56(String value) {
    }
    public void setOption57(boolean value) {
    }
    public void setOption58(boolean value) {
    }
    public void setOption59(boolean value) {
    }
    public void setOption60(boolean value) {
    }
    public void setOption61(String value) {
    }
    public void setOption62(boolean value) {
    }
    public void setOption63(String value) {
    }
    public void setOption64(boolean value) {
    }
    public void setOption65(int value) {
    }
    public void setOption66(int value) {
    }
    public void setOption67(String value) {
    }
    public void setOption68(boolean value) {
    }
    public void setOption69(boolean value) {
    }
    public void setOption70(String value) {
    }
    public void setOption71(boolean value) {
    }
    public void setOption72(boolean value) {
    }
    public void setOption73(String value) {
    }
    public void setOption74(boolean value) {
    }
    public void setOption75(String value) {
    }
    public void setOption76(String value) {
    }
    public void setOption77(boolean value) {
    }
    public void setOption78(boolean value) {
    }
    public void setOption79(String value) {
    }
    public void setOption80(boolean value) {
    }
    public void setOption81(ArrayList<Priority> value) {
    }
    public void setOption82(String value) {
    }
    public void setOption83(String value) {
    }
    public void setOption84(boolean value) {
    }
    public void setOption85(boolean value) {
    }
    public void setOption86(boolean value) {
    }
    public void setOption87(boolean value) {
    }
    public void setOption88(String value) {
    }
    public void setOption89(boolean value) {
    }
    public void setOption90(boolean value) {
    }
    public void setOption91(boolean value) {
    }
    public void setOption92(boolean value) {
    }
    public void setOption93(boolean value) {
    }
    public void setOption94(boolean value) {
    }
    public void setOption95(boolean value) {
    }
    public void setOption96(boolean value) {
    }
    public void setOption97(boolean value) {
    }
    public void setOption98(boolean value) {
    }
    public void setOption99(boolean value) {
    }
    public void setOption100(ArrayList<String> value) {
    }
    public void setOption101(ArrayList<String> value) {
    }
    public void setOption102(String value) {
    }
    public void setOption103(String value) {
    }
    public void setOption104(int value) {
    }
    public void setOption105(boolean value) {
    }
    public void setOption106(boolean value) {
    }
    public void setOption107(boolean value) {
    }
    public void setOption108(boolean value) {
    }
    public void setOption109(String value) {
    }

    public void normalizeLowercase(String sipUri) {
        sipUri.toLowerCase();
    }

    public String getSipDomain() {
        return sipDomain;
    }

    public void setSilentMode(boolean silentMode) {
        this.silentMode = silentMode;
    }

    public void setPickupMode(String pickupMode) {
        this.pickupMode = pickupMode;
    }

    public void setInternalDialing(boolean internalDialing) {
        this.internalDialing = internalDialing;
    }

    public boolean isCallWaiting() {
        return callWaiting;
    }

    public boolean isSilentMode() {
        return silentMode;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    /**
     * Null or empty input is ignored, which keeps the previous URI instead of clearing it.
     * Lowercasing uses String.toLowerCase() with the default locale, so "User@Host" is stored as
     * "user@host".
     */
    public void setUserUri(String userUri) {
        if (!TextUtils.isEmpty(userUri)) {
            this.userUri = userUri.toLowerCase();
        }
    }

    /**
     * Example: with the defaults (featureEnabled true, transferMode "full") this returns true.
     * After setTransferMode("talk-first") it returns false, and after setFeatureEnabled(false) it
     * returns false for every mode.
     */
    public boolean isBlindTransferAllowed() {
        return featureEnabled &&
                ("blind".equalsIgnoreCase(transferMode) || "full".equalsIgnoreCase(transferMode));
    }

    public void setCallPriority(String callPriority) {
        this.callPriority = callPriority;
    }

    public boolean isBusyTone() {
        return busyTone;
    }

    /**
     * Passing null or an empty list makes isSpecialNumber treat only emergency numbers as special,
     * whatever emergencyFallback holds.
     */
    public void setSpecialNumbers(ArrayList<String> specialNumbers) {
        this.specialNumbers = specialNumbers;
    }

    // Appends the given domain to the user URI when the URI has none.
    public void setDomainIfMissing(String domain) {
        // Both parts are taken by NumberUtils from the current userUri, before any change is made.
        String username = NumberUtils.getLocalPart(userUri);
        String address = NumberUtils.getDomainPart(userUri);
        // The rewrite happens only when a non-empty domain is given and NumberUtils finds no local
        // part in the current URI. The new URI joins the old URI's domain part, "@" and the given
        // domain. A null or empty domain leaves userUri unchanged.
        if (!TextUtils.isEmpty(domain)) {
            if (TextUtils.isEmpty(username)) {
                this.userUri = address + "@" + domain;
            }

        } else if (TextUtils.isEmpty(username)) {
        }
    }

    public boolean isEchoCancel() {
        return echoCancel;
    }

    public void setSilentRinging(boolean silentRinging) {
        this.silentRinging = silentRinging;
    }

    public boolean isPrivacyMode() {
        return privacyMode;
    }

    public boolean isCallRecording() {
        return callRecording;
    }

    public boolean isAutoDial() {
        return autoDial;
    }

    public boolean isDialingEnabled() {
        return dialingEnabled;
    }

    public boolean isRingbackEnabled() {
        return ringbackEnabled;
    }

    public boolean isAudioPrompt() {
        return audioPrompt;
    }

    public boolean isSipEnabled() {
        // Example: with sipEnabled true, conferenceType "Meet-me" and proxyAddress "sip:", this
        // gives false, because the bare prefix counts as no proxy. Switching to UVS mode makes it
        // true with no proxy at all. With sipEnabled false the result is false whatever else is
        // set.
        return sipEnabled && (isUvsMode() || (!TextUtils.isEmpty(proxyAddress) && !"sip:".equalsIgnoreCase(proxyAddress)));
    }

    public boolean isUvsMode() {
        // The comparison ignores case. setConferenceType stores exactly "UVS" for any casing of
        // that input, and the default "meetme" gives false.
        return "UVS".equalsIgnoreCase(conferenceType);
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean isRecordCalls() {
        return recordCalls;
    }

    public boolean isCsFirst() {
        // Example: after setCallPriority("CS-First") this returns true and isVoipOnly returns
        // false. The two can never both be true, since one string cannot equal both labels.
        return "cs-first".equalsIgnoreCase(callPriority);
    }

    public boolean isVoipOnly() {
        return "voip-only".equalsIgnoreCase(callPriority);
    }

    public boolean isForwardAll() {
        return forwardAll;
    }

    public boolean isSpecialNumber(String number) {
        // The list path runs only for a non-empty number and a non-empty list. Otherwise control
        // drops to the bare emergency check at the end, which ignores emergencyFallback.
        if (!TextUtils.isEmpty(number) && specialNumbers != null && !specialNumbers.isEmpty()) {
            // Separators are stripped only from the number passed in, not from the list entries,
            // so entries must be stored without separators to match. For example, "12 34" becomes
            // "1234" and matches an entry "1234".
            String nonSeparated = PhoneNumberUtils.stripSeparators(number);
            for (String specialNumber : specialNumbers) {
                // The comparison ignores letter case, which matters only for entries that contain
                // letters.
                if (nonSeparated.equalsIgnoreCase(specialNumber)) {
                    return true;
                }
            }
            // Reached only when no list entry matched. With emergencyFallback off, an emergency
            // number that is missing from the list is not special on this path.
            if (emergencyFallback && PhoneNumberUtils.isEmergencyNumber(number)) {
                return true;
            }
            return false;
        }
        // Reached for an empty number and for a missing or empty list; in both cases the emergency
        // check alone decides.
        return PhoneNumberUtils.isEmergencyNumber(number);
    }

    public boolean isSilentRinging() {
        return silentRinging;
    }

    public boolean isRingtoneMuted() {
        return ringtoneMuted;
    }

    public boolean isReconnectAllowed() {
        return reconnectAllowed;
    }

    public boolean isAnonymousCall() {
        return anonymousCall;
    }

    public boolean isAudioMedia() {
        // The literal is the receiver of equals, so setMediaType(null) makes this return false
        // without an exception. The default "audio" makes it true.
        return "audio".equals(mediaType);
    }

    public boolean isSendRinging() {
        return sendRinging;
    }

    public boolean isTelephoneNumberShown() {
        return telephoneNumberShown;
    }

    public boolean isDialTone() {
        return dialTone;
    }

    public boolean isRoamingAllowed() {
        return roamingAllowed;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public boolean isShowCallerId() {
        return !hideCallerId;
    }

    public String getCallbackNumber() {
        return callbackNumber;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public String getPickupMode() {
        return pickupMode;
    }

    public boolean isVoicemailEnabled() {
        return voicemailEnabled;
    }

    public String getAccountName() {
        return accountName;
    }

    /**
     * Mirrors isBlindTransferAllowed with "talk-first" in place of "blind". With the default
     * "full" mode, both checks are true together.
     */
    public boolean isTalkFirstAllowed() {
        return featureEnabled &&
                ("talk-first".equalsIgnoreCase(transferMode) || "full".equalsIgnoreCase(transferMode));
    }

    public String getAlternateNumber() {
        return alternateNumber;
    }

    public boolean isConferenceReady() {
        return meetingMode && conferenceReady;
    }

    public boolean isFeatureEnabled() {
        return featureEnabled;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    /**
     * The field is written first and then the shared CallSettings instance. This is the only
     * setter here that also pushes its value outward, so code that reads CallSettings sees the
     * same choice. Assigning the field any other way would leave the two out of step.
     */
    public void setTelephoneNumberShown(boolean telephoneNumberShown) {
        this.telephoneNumberShown = telephoneNumberShown;
        CallSettings.getInstance().setMyTelephoneNumberShown(telephoneNumberShown);
    }

    public boolean isDialAssist() {
        return dialAssist;
    }

    public String getRemoteContact() {
        return remoteContact;
    }

    public String getRoomName() {
        return roomName;
    }

    public boolean isConferenceEnabled() {
        return conferenceEnabled;
    }

    public String getRoomPin() {
        return roomPin;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public String getConferenceType() {
        return conferenceType;
    }

    public boolean isDialOut() {
        return dialOut;
    }

    public String getPort() {
        return port;
    }

    public boolean isCallForwarding() {
        return callForwarding;
    }

    public String getOutboundProxy() {
        return outboundProxy;
    }

    public boolean isSipRegistered() {
        return sipRegistered;
    }

    public boolean isBridged() {
        return bridged;
    }

    public String getNameOrder() {
        return nameOrder;
    }

    public boolean isAnonymousBlocked() {
        return anonymousBlocked;
    }

    public String getForwardMode() {
        return forwardMode;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public boolean isInternalDialing() {
        return internalDialing;
    }

    public String getGateway() {
        return gateway;
    }

    public boolean isCallbackFailOverEnabled() {
        return callbackFailOverEnabled;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getRemoteIssuer() {
        return remoteIssuer;
    }

    public String getConnectionMode() {
        return connectionMode;
    }

    public String getAuthId() {
        return authId;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public String getGpsUrl() {
        return gpsUrl;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public void setDialOut(boolean dialOut) {
        this.dialOut = dialOut;
    }

    public void setForwardMode(String forwardMode) {
        this.forwardMode = forwardMode;
    }

    /**
     * Appends with no duplicate check, so adding the same pair twice lists it twice. The list
     * keeps insertion order, and every alias getter sees the new entry at once.
     */
    public void addEntry(StringPair sp) {
        entries.add(sp);
    }

    public ArrayList<StringPair> getEntries() {
        return entries;
    }

    public void setHideCallerId(boolean hideCallerId) {
        this.hideCallerId = hideCallerId;
    }

    public void setPrivacyMode(boolean privacyMode) {
        this.privacyMode = privacyMode;
    }

    public void setAutoDial(boolean autoDial) {
        this.autoDial = autoDial;
    }

    public void setRingbackEnabled(boolean ringbackEnabled) {
        this.ringbackEnabled = ringbackEnabled;
    }

    public void setBusyTone(boolean busyTone) {
        this.busyTone = busyTone;
    }

    public void setAudioPrompt(boolean audioPrompt) {
        this.audioPrompt = audioPrompt;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setDialAssist(boolean dialAssist) {
        this.dialAssist = dialAssist;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public void setConferenceEnabled(boolean conferenceEnabled) {
        this.conferenceEnabled = conferenceEnabled;
    }

    public void setMeetingMode(boolean meetingMode) {
        this.meetingMode = meetingMode;
    }

    public void setConferenceReady(boolean conferenceReady) {
        this.conferenceReady = conferenceReady;
    }

    public void setAnonymousBlocked(boolean anonymousBlocked) {
        this.anonymousBlocked = anonymousBlocked;
    }

    public void setAnonymousCall(boolean anonymousCall) {
        this.anonymousCall = anonymousCall;
    }

    public void setAlternateNumber(String alternateNumber) {
        this.alternateNumber = alternateNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public void setRoamingAllowed(boolean roamingAllowed) {
        this.roamingAllowed = roamingAllowed;
    }

    public void setConnectionMode(String connectionMode) {
        this.connectionMode = connectionMode;
    }

    public void setVoicemailEnabled(boolean voicemailEnabled) {
        this.voicemailEnabled = voicemailEnabled;
    }

    public void setCallWaiting(boolean callWaiting) {
        this.callWaiting = callWaiting;
    }

    public void setCallForwarding(boolean callForwarding) {
        this.callForwarding = callForwarding;
    }

    public void setCallRecording(boolean enableCallRecording) {
        this.callRecording = enableCallRecording;
    }

    public void setFeatureEnabled(boolean enabled) {
        this.featureEnabled = enabled;
    }

    public void setTransferMode(String mode) {
        this.transferMode = mode;
    }

    public void setForwardAll(boolean forwardAll) {
        this.forwardAll = forwardAll;
    }

    public void setRingtoneMuted(boolean ringtoneMuted) {
        this.ringtoneMuted = ringtoneMuted;
    }

    public void setRoomPin(String roomPin) {
        this.roomPin = roomPin;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public void setGpsUrl(String gpsUrl) {
        this.gpsUrl = gpsUrl;
    }

    public void setSendRinging(boolean sendRinging) {
        this.sendRinging = sendRinging;
    }

    public void setEchoCancel(boolean echoCancel) {
        this.echoCancel = echoCancel;
    }

    public void setDialTone(boolean dialTone) {
        this.dialTone = dialTone;
    }

    public void setDialingEnabled(boolean dialingEnabled) {
        this.dialingEnabled = dialingEnabled;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Folds the input into three labels, ignoring case: "uvs" becomes "UVS", "MeetMe" becomes
     * "Meet-me", and everything else, including null, becomes "Other". isUvsMode and
     * getConferenceType later see the stored label, not the original input.
     */
    public void setConferenceType(String conferenceType) {
        if ("UVS".equalsIgnoreCase(conferenceType)) {
            this.conferenceType = "UVS";
        } else if ("meetme".equalsIgnoreCase(conferenceType)) {
            this.conferenceType = "Meet-me";
        } else {
            this.conferenceType = "Other";
        }
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * setDeploymentType also lands here. The value is stored verbatim, so isOtt and isMnoSca match
     * only the exact lowercase "ott" and "mno_sca".
     */
    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public void setCallbackFailOverEnabled(boolean callbackFailOverEnabled) {
        this.callbackFailOverEnabled = callbackFailOverEnabled;
    }

    public void setSipDomain(String sipDomain) {
        this.sipDomain = sipDomain;
    }

    public void setReconnectAllowed(boolean reconnectAllowed) {
        this.reconnectAllowed = reconnectAllowed;
    }

    public void setRecordCalls(boolean recordCalls) {
        this.recordCalls = recordCalls;
    }

    public void setNameOrder(String nameOrder) {
        this.nameOrder = nameOrder;
    }

    public void setBridged(boolean bridged) {
        this.bridged = bridged;
    }

    public void setRemoteContact(String remoteContact) {
        this.remoteContact = remoteContact;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setEmergencyFallback(boolean emergencyFallback) {
        this.emergencyFallback = emergencyFallback;
    }

    public void setOutboundProxy(String outboundProxy) {
        this.outboundProxy = outboundProxy;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public void setCallbackNumber(String callbackNumber) {
        this.callbackNumber = callbackNumber;
    }

    public void setRemoteIssuer(String remoteIssuer) {
        this.remoteIssuer = remoteIssuer;
    }

  public boolean isOtt() {
    // The literal is the receiver, so a null serviceType gives false instead of throwing. The same
    // holds for isMnoSca.
    return "ott".equals(this.serviceType);
  }

  public boolean isMnoSca() {
    return "mno_sca".equals(this.serviceType);
  }

  public void setServerAddress(String serverAddress) {
    this.serverAddress = serverAddress;
  }

  public void setPort(String port) {
    this.port = port;
  }

  public void setProxyAddress(String proxyAddress) {
    this.proxyAddress = proxyAddress;
  }

  public void setAuthId(String authId) {
    this.authId = authId;
  }

    // ---------------------------------------------------------------- calling options of the
    // device configuration (defaults apply until the configuration sets them)

    private String voicemailNumber;

    private String shortName = "";

    private boolean callBackEnabled = false;

    private boolean callThroughEnabled = false;

    private boolean xsiCallEnabled = true;

    private boolean outgoingCallOptionEnabled = true;

    private boolean mobileCallEnabled = false;

    private boolean mobileCallRoutingEnabled = false;

    private boolean nativeCallEnabled = true;

    private boolean ownNumberSavingEnabled = false;

    private boolean personalCallingIdBlockingSupported = false;

    private boolean callServicesSyncEnabled = false;

    private boolean persistentConnectionEnabled = false;

    private boolean roomsEnabled = true;

    private boolean personaEnabled = false;

    private boolean emergencyCallOverVoipPreferred = false;

    private boolean emergencyCallOverVoipAllowed = false;

    /** "native-dialer" hands emergency numbers to the phone's dialer; anything else shows the emergency dialog. */
    private String emergencyCallMode = "native-dialer";

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    /** The voicemail (SIP) address dialled for voicemail. */
    public String getSipAddress() {
        return voicemailNumber;
    }

    /**
     * Shares the voicemailNumber field with getVoicemailNumber, so setting the SIP address also
     * changes the voicemail number. This is the only method that writes that field.
     */
    public void setSipAddress(String sipAddress) {
        this.voicemailNumber = sipAddress;
    }

    /**
     * Returns the same field as getSipAddress; it is null until setSipAddress runs.
     */
    public String getVoicemailNumber() {
        return voicemailNumber;
    }

    public String getShortName() {
        return shortName;
    }

    /** Same as getOutboundProxy. */
    public String getOutboundProxyAddress() {
        return outboundProxy;
    }

    /** Same as isRecordCalls. */
    public boolean isRecordCallsFlag() {
        return recordCalls;
    }

    /** Same as isSipEnabled. */
    public boolean isVoipEnabled() {
        return isSipEnabled();
    }

    /** Same as isSpecialNumber: a configured special number or an emergency number. */
    public boolean isEmergencyNumber(String number) {
        return isSpecialNumber(number);
    }

    /** The configured (test) numbers: number first, language second. Same list as getEntries. */
    public ArrayList<StringPair> getTestNumbers() {
        return entries;
    }

    public ArrayList<StringPair> getConfiguredNumbers() {
        return entries;
    }

    /** Same as setServiceType ("ott", "mno_sca", ...). */
    public void setDeploymentType(String deploymentType) {
        setServiceType(deploymentType);
    }

    /**
     * The value is read back through isDualPersonaCallOptionsSupported, not through a getter of
     * its own name.
     */
    public void setPersonaEnabled(boolean personaEnabled) {
        this.personaEnabled = personaEnabled;
    }

    public boolean isCallBackEnabled() {
        return callBackEnabled;
    }

    public void setCallBackEnabled(boolean callBackEnabled) {
        this.callBackEnabled = callBackEnabled;
    }

    public boolean isCallThroughEnabled() {
        return callThroughEnabled;
    }

    public void setCallThroughEnabled(boolean callThroughEnabled) {
        this.callThroughEnabled = callThroughEnabled;
    }

    public boolean isXsiCallEnabled() {
        return xsiCallEnabled;
    }

    public boolean isOutgoingCallOptionEnabled() {
        return outgoingCallOptionEnabled;
    }

    public void setOutgoingCallOptionEnabled(boolean outgoingCallOptionEnabled) {
        this.outgoingCallOptionEnabled = outgoingCallOptionEnabled;
    }

    public boolean isMobileCallEnabled() {
        return mobileCallEnabled;
    }

    public void setMobileCallEnabled(boolean mobileCallEnabled) {
        this.mobileCallEnabled = mobileCallEnabled;
    }

    public boolean isMobileCallRoutingEnabled() {
        return mobileCallRoutingEnabled;
    }

    public void setMobileCallRoutingEnabled(boolean mobileCallRoutingEnabled) {
        this.mobileCallRoutingEnabled = mobileCallRoutingEnabled;
    }

    public boolean isNativeCallEnabled() {
        return nativeCallEnabled;
    }

    public void setNativeCallEnabled(boolean nativeCallEnabled) {
        this.nativeCallEnabled = nativeCallEnabled;
    }

    public boolean isOwnNumberSavingEnabled() {
        return ownNumberSavingEnabled;
    }

    public boolean isPersonalCallingIdBlockingSupported() {
        return personalCallingIdBlockingSupported;
    }

    /** The calling ID choice before a mobile or call-through call is offered while the persona setting is on. */
    public boolean isDualPersonaCallOptionsSupported() {
        return personaEnabled;
    }

    public boolean isCallServicesSyncEnabled() {
        return callServicesSyncEnabled;
    }

    public void setCallServicesSyncEnabled(boolean callServicesSyncEnabled) {
        this.callServicesSyncEnabled = callServicesSyncEnabled;
    }

    public boolean isPersistentConnectionEnabled() {
        return persistentConnectionEnabled;
    }

    public boolean isRoomsEnabled() {
        return roomsEnabled;
    }

    public void setRoomsEnabled(boolean roomsEnabled) {
        this.roomsEnabled = roomsEnabled;
    }

    /** Emergency calls go over VoIP first. */
    public boolean isEmergencyCallOverVoipPreferred() {
        return emergencyCallOverVoipPreferred;
    }

    /** Same as isEmergencyCallOverVoipPreferred. */
    public boolean isEmergencyOverVoipEnabled() {
        return emergencyCallOverVoipPreferred;
    }

    /** Emergency calls may go over VoIP when the phone cannot place them. */
    public boolean isEmergencyCallOverVoipAllowed() {
        return emergencyCallOverVoipAllowed;
    }

    /** Same as isEmergencyCallOverVoipAllowed. */
    public boolean allowsEmergencyVoipCall() {
        return emergencyCallOverVoipAllowed;
    }

    public String getEmergencyCallMode() {
        return emergencyCallMode;
    }

    /** Same as getEmergencyCallMode. */
    public String getEmergencyDialBehavior() {
        return emergencyCallMode;
    }

    public boolean isMoveToCellularEnabled() {
        return moveToCellularEnabled;
    }

    public boolean isTestCallVideoEnabled() {
        return testCallVideoEnabled;
    }
}
