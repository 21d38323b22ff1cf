/*
 * Holds the state of one call for the controller and the UI. The int state moves between the
 * values that the mutators set (holdCall, resumeCall, startCall, terminateCall and others), and
 * the is... predicates read it. A second int, conferenceState, is set to 1, 2 or 4 by
 * initConference, setPendingParticipant and startConference, and back to -1 by
 * initConferenceFailed or resetPendingParticipant. Remote parties sit in a Vector whose first
 * entry, together with the PAI fields, feeds updateDisplayInformation; the constructors leave the
 * display fields empty, so callers must run it after setting those fields. State, conference
 * state, the video flag and the contact list are volatile so that writes show up on other threads.
 */
package com.belrito.android.common.calls;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.util.CallUtils;
import app.xsi.contacts.ContactInfo;

import com.belrito.android.common.calls.controller.CallController;
import com.google.i18n.phonenumbers.PhoneNumberUtil;


import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;
import com.swisscom.businesstelephony.android.R;

public class Call implements Cloneable {
    /**
     * Marker value for transferTalkFirstCallId: isTransferTalkFirst is false while the field holds
     * it, and transformToNormalCall writes it back.
     */
    public static final int  NO_TRANSFER_ID  = -1;

    /**
     * Values for desiredAudioMode; only the matching set...Desired and is...Desired pairs write
     * and read them, and a new call starts with BT.
     */
    private final static int HANDSET         = 1;
    private final static int SPEAKER         = 2;
    private final static int BT              = 3;

    private int              id;

    private String           originalDialedNumber = "";

    private String           displayName     = "";
    private String           displayNumber   = "";

    private String           paiName         = "";
    private String           paiNumber       = "";

    /**
     * Stays null until setAlternativeNumbers is called; the getter returns the same array, not a
     * copy.
     */
    private String[]         alternativeNumbers = null;


    private volatile Vector<ContactInfo> remoteContactInfosList  = new Vector<ContactInfo>();

    private volatile int             state;

    private boolean          isMuted;
    private boolean          isRemoteVideoAvailable;
    private boolean          isOutgoing;
    private volatile boolean isVideo;

    private Date             startTime;

    /**
     * -1 means no conference step; 1, 2 and 4 are the values tested by isPendingConference,
     * isPendingParticipant and isConference.
     */
    private volatile int     conferenceState             = -1;

    private int              desiredAudioMode            = BT;

    private int              transferTalkFirstCallId;
    private String           redirectingNumber = "";

    /**
     * Set only by the nine-argument constructor, which keeps the list it is passed; every other
     * constructor leaves it null, and hasWaitingDTMFs treats null as empty.
     */
    private ArrayList<String> waitingDTMFs;

    private boolean          isTestCall;
    private boolean          isFAC;
    private boolean          isTransferCompleted = false;

    private String roomCallName = "";

    public Call(int id, ContactInfo contactInfo, int state, boolean isvideo, int transferTalkFirstCallId) {
        this(id, contactInfo, state, isvideo, transferTalkFirstCallId, false);
    }

    /**
     * The redirecting number is stored only when it is non-null, so getRedirectingNumber keeps its
     * non-null promise; this path never sets a transfer id or FAC.
     */
    public Call(int id, ContactInfo contactInfo, int state, boolean isvideo, String redirectingNumber) {
        this(id, contactInfo, state, isvideo, NO_TRANSFER_ID, false);
        if (redirectingNumber != null) {
            this.redirectingNumber = redirectingNumber;
        }
    }

    public Call(int id,
            ContactInfo contactInfo,
            int state,
            boolean isvideo,
            int transferTalkFirstCallId,
            boolean isFAC,
            ArrayList<String> waitingDTMFs,
            boolean isTestCall,
            String originalDialedNumber) {
        this(id, contactInfo, state, isvideo, transferTalkFirstCallId, isFAC);
        this.waitingDTMFs = waitingDTMFs;
        this.isTestCall = isTestCall;
        if (originalDialedNumber != null) {
            this.originalDialedNumber = originalDialedNumber;
        }
    }

    /**
     * Throws IllegalStateException for any start state other than 1, 2 or 4 before any field is
     * set. Only state 1, which isCalling also tests, marks the call as outgoing. The display
     * fields stay empty because addRemoteContactInfo refreshes them only for a conference, and
     * conferenceState is still -1 here.
     */
    public Call(int id, ContactInfo contactInfo, int state, boolean isvideo, int transferTalkFirstCallId, boolean isFAC) {
        validateInitialCallState(state);
        this.id = id;
        addRemoteContactInfo(contactInfo);
        this.state = state;
        if (state == 1) {
            this.isOutgoing = true;
        } else {
            this.isOutgoing = false;
        }
        isVideo = isvideo;
        this.transferTalkFirstCallId = transferTalkFirstCallId;
        this.isFAC = isFAC;
    }

    /**
     * Appends to the end, so the first contact added stays the one getCallContactInfo returns; a
     * call already in conference redraws its display text at once.
     */
    public void addRemoteContactInfo(ContactInfo contactInfo) {
    	remoteContactInfosList.add(contactInfo);

    	if (isConference()) {
    	    updateDisplayInformation();
        }
    }

    // Set call state
    public void completeElsewhere() {
        state = 256;
    }

    public String[] getAlternativeNumbers() {
        return alternativeNumbers;
    }

    /**
     * With no remote contacts this returns a new empty ContactInfo that is not stored, so callers
     * never get null, but changes made to it are lost.
     */
    public ContactInfo getCallContactInfo() {
        if (remoteContactInfosList.size() > 0) {
            return remoteContactInfosList.get(0);
        }

        return new ContactInfo();
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public int getId() {
        return id;
    }

    @NonNull
    public String getOriginalDialedNumber() {
        return originalDialedNumber;
    }

    @NonNull
    public String getRedirectingNumber() {
        return redirectingNumber;
    }

    /**
     * Exposes the live Vector; clone gives the copy a new Vector so the two calls do not share the
     * list.
     */
    public Vector<ContactInfo> getRemoteContactInfosList() {
        return remoteContactInfosList;
    }

    /**
     * @return the roomCallName
     */
    @NonNull
    public String getRoomCallName()
    {
        return roomCallName;
    }
    public Date getStartTime() {
        return startTime;
    }

    public int getState() {
        return state;
    }

    public int getTransferTalkFirstId() {
        return transferTalkFirstCallId;
    }

    public ArrayList<String> getWaitingDTMFs() {
        return waitingDTMFs;
    }

    public boolean hasWaitingDTMFs() {
        return waitingDTMFs != null && ! waitingDTMFs.isEmpty();
    }

    public void holdCall() {
        state = 16;
    }

    public void initConference() {
        conferenceState = 1;
    }

    public void initConferenceFailed() {
        removeLastConferenceContact();
        conferenceState = -1;
    }

    /**
     * False for the start states 1, 2 and 4 and for the values set by startEarlyMedia (512) and
     * startHandover (1024). Every other value counts as accepted, including those set by holdCall,
     * terminateCall and completeElsewhere.
     */
    public boolean isAccepted() {
        return state != 2
               && state != 4
               && state != 1
               && state != 512
               && state != 1024;
    }

    public boolean isAcceptedOrHandover() {
        // isAccepted already excludes 1024, so the only case this adds is the handover state.
        return isAccepted() || state == 1024;
    }

    public boolean isBTDesired() {
        return desiredAudioMode == BT;
    }

    public boolean isCalling() {
        return (state == 1);
    }

    public boolean isCompletedElsewhere() {
        return (state == 256);
    }

    public boolean isConference() {
        return conferenceState == 4;
    }

    public boolean isFAC() {
        return isFAC;
    }

    public boolean isHandsetDesired() {
        return desiredAudioMode == HANDSET;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public boolean isOnHold() {
        // True both for the local hold that holdCall sets and for the remote hold that
        // remoteHoldCall sets.
        return state == 16 || state == 32;
    }

    public boolean isOutgoing() {
        return isOutgoing;
    }

    public boolean isPendingConference() {
        return conferenceState == 1;
    }

    public boolean isPendingParticipant() {
        return conferenceState == 2;
    }

    public boolean isRemoteHold() {
        return (state == 32);
    }

    public boolean isRemoteVideoAvailable() {
        return isRemoteVideoAvailable;
    }

    public boolean isRoomCall() {
        return !TextUtils.isEmpty(roomCallName);
    }

    public boolean isSpeakerDesired() {
        return desiredAudioMode == SPEAKER;
    }

    public boolean isTerminated() {
        return (state == 128);
    }

    public boolean isTestCall() {
        return isTestCall;
    }

    public boolean isTransferCompleted() {
        return this.isTransferCompleted;
    }

    public boolean isTransferTalkFirst() {
        return transferTalkFirstCallId != NO_TRANSFER_ID;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void muteCall() {
        isMuted = true;
    }

    // remove contact info item by number
    public void removeRemoteContactInfo(String contactNum) {
        // Removes only the first contact whose number PhoneNumberUtil reports as an exact or
        // national-significant-number match; short matches are ignored. Breaking right after the
        // removal stops the for-each from going on over the changed Vector, whose fail-fast
        // iterator could otherwise throw ConcurrentModificationException.
        for (ContactInfo contact : remoteContactInfosList) {
            String existNum = contact.getNumber();
            PhoneNumberUtil.MatchType match = PhoneNumberUtil.getInstance().isNumberMatch(contactNum, existNum);
            boolean isSameNum = PhoneNumberUtil.MatchType.NSN_MATCH.equals(match) ||
                    PhoneNumberUtil.MatchType.EXACT_MATCH.equals(match);
            if(isSameNum) {
                remoteContactInfosList.remove(contact);
                break;
            }
        }
    }

    public void remoteHoldCall() {
        state = 32;
    }

    public void resetPendingParticipant() {
        conferenceState = -1;
    }

    public void resumeCall() {
        state = 8;
    }

    public void setAlternativeNumbers(String[] altnums) {
        alternativeNumbers = altnums;
    }

    public void setBTDesired() {
        desiredAudioMode = BT;
    }

    public void setHandsetDesired() {
        desiredAudioMode = HANDSET;
    }

    public void setPaiName(String paiDN) {
        if (paiDN == null) {
            paiName = "";
        } else {
            paiName = paiDN;
        }
    }

    public void setPaiNumber(String paiN) {
        if (paiN == null) {
            paiNumber = "";
        }else {
            // The PAI number is stored normalised, while the PAI name is stored as given; null
            // becomes the empty string for both.
            paiNumber = CallUtils.normalizeNumber(paiN);
        }
    }

    public void setPendingParticipant() {
        conferenceState = 2;
    }
    public void setRemoteVideoAvailable(boolean isRemoteVideoAvailable) {
        this.isRemoteVideoAvailable = isRemoteVideoAvailable;
    }

    public void setRoomCall(String roomName) {
        roomCallName = roomName;
    }

    public void setSpeakerDesired() {
        desiredAudioMode = SPEAKER;
    }

    public void setVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }

    public void startCall() {
        // A call coming from handover keeps its earlier startTime, while any other prior state
        // stamps the current time; both paths end in the same state as resumeCall.
        if (state != 1024) {
            startTime = new Date();
        }
        state = 8;
    }

    // Set call local ID to conference ID
    public void startConference(int conferenceId) {
        // The local id is replaced, so a CallInfoHolder that stored this call keeps it under the
        // old id as the map key.
        this.id = conferenceId;
        conferenceState = 4;
        state = 8;
        // conferenceState is already 4 at this point, so this shows the conference label instead
        // of a contact.
        updateDisplayInformation();
    }

    public void startEarlyMedia() {
        state = 512;
    }

    public void startHandover() {
        state = 1024;
    }

    public void terminateCall() {
        state = 128;
    }

    public void transferCompleted() {
        isTransferCompleted = true;
    }

    public void transformToNormalCall() {
        transferTalkFirstCallId = NO_TRANSFER_ID;
    }

    public void unmuteCall() {
        isMuted = false;
    }

    public void updateDisplayInformation() {
        String displayName;
        String displayNumber;

        // Both fields get the conferenceCall string, read through the context that
        // CallController.getInstance() holds.
        if (isConference()) {
            displayName = CallController.getInstance().getContext().getString(R.string.conferenceCall);
            displayNumber = CallController.getInstance().getContext().getString(R.string.conferenceCall);
        } else {
            // A non-empty PAI number takes priority over the first contact's number.
            displayNumber = TextUtils.isEmpty(paiNumber) ? getCallContactInfo().getNumber() : paiNumber;
            displayName = CallUtils.getDisplayName(getCallContactInfo());
            // Use the PAI name when the contact name is missing or is only the number
            if (TextUtils.isEmpty(displayName)
                    || CallUtils.normalizeNumber(displayName).equals(CallUtils.normalizeNumber(displayNumber))) {
                displayName = paiName;
            }
        }

        // Clears isFAC when CallHelper.isFACNumber rejects the shown number; nothing in this
        // method sets it back to true.
        if (!CallHelper.isFACNumber(CallUtils.normalizeNumber(displayNumber))) {
            isFAC = false;
        }

        // Everything from ';roomid=' on is cut from both fields, so 'Team room;roomid=7' becomes
        // 'Team room'.
        if (displayName.contains(";roomid=")) {
            displayName = displayName.substring(0, displayName.indexOf(";roomid="));
        }
        if (displayNumber.contains(";roomid=")) {
            displayNumber = displayNumber.substring(0, displayNumber.indexOf(";roomid="));
        }
        // When there is no name, or the name is only the number, the normalised number moves into
        // displayName and displayNumber becomes empty, so one line carries the number; for
        // example, name '' and number '123' give displayName normalizeNumber('123') and
        // displayNumber ''.
        if (TextUtils.isEmpty(displayName) || CallUtils.normalizeNumber(displayName).equals(CallUtils.normalizeNumber(displayNumber))) {
            this.displayName = CallUtils.normalizeNumber(displayNumber);
            this.displayNumber = "";
        } else {
            this.displayName = displayName;
            this.displayNumber = CallUtils.normalizeNumber(displayNumber);
        }
    }

    public void updateIncoming() {
        state = 2;
    }

    @Override
    public Call clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the copy first gets its own Vector and then
        // re-adds the same ContactInfo objects. waitingDTMFs, alternativeNumbers and startTime
        // stay shared with the original, and a conference copy recomputes its display text during
        // the re-adds.
        Call call = (Call)super.clone();
        call.resetRemoteContactInfosList();
        for (ContactInfo contactInfo : remoteContactInfosList) {
            call.addRemoteContactInfo(contactInfo);
        }
        return call;
    }

    private void removeLastConferenceContact() {
        // Only a pending conference (conferenceState 1) loses its last-added contact, which is why
        // initConferenceFailed calls this before it resets conferenceState to -1.
        if (isPendingConference() && remoteContactInfosList.size() > 0) {
            remoteContactInfosList.remove(remoteContactInfosList.size() - 1);
        }
    }

    private void resetRemoteContactInfosList() {
        remoteContactInfosList = new Vector<ContactInfo>();
    }

    private void validateInitialCallState(int state) {
        if (state != 1 && state != 2 && state != 4) {
            throw new IllegalStateException();
        }
    }
}
