/*
 * Holds one remote call's id, remote party and state flags; XsiCallManager creates it from XSI
 * call events and rewrites its flags on each event.
 */
package com.belrito.android.common.calls.xsi;

/**
 * A call on the user's desk phone (or other device) seen through the XSI server: its id, the
 * remote party and its state.
 */
public class XsiCall {

    /**
     * The key XsiCallManager matches events against; fixed for the call's life.
     */
    private final String callId;

    /**
     * Replaced only by non-empty names from later events, so an event without a name keeps the
     * earlier one.
     */
    private String displayName;

    private String displayNumber;

    private boolean conference;

    /**
     * Held, remotelyHeld and alerting are each set from one event state, so after any event at
     * most one of them is true.
     */
    private boolean held;

    private boolean remotelyHeld;

    private boolean alerting;

    private long startTime;

    public XsiCall(String callId, String displayName, String displayNumber) {
        this.callId = callId;
        this.displayName = displayName;
        this.displayNumber = displayNumber;
        this.startTime = System.currentTimeMillis();
    }

    public String getCallId() {
        return callId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public boolean isConference() {
        return conference;
    }

    public void setConference(boolean conference) {
        this.conference = conference;
    }

    public boolean isHeld() {
        return held;
    }

    public void setHeld(boolean held) {
        this.held = held;
    }

    public boolean isRemotelyHeld() {
        return remotelyHeld;
    }

    public void setRemotelyHeld(boolean remotelyHeld) {
        this.remotelyHeld = remotelyHeld;
    }

    public boolean isAlerting() {
        return alerting;
    }

    public void setAlerting(boolean alerting) {
        this.alerting = alerting;
    }
}
