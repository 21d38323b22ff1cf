// Stand-in for the maker's XSI model library: one message-list entry: a voicemail message, or a call-log record of one kind.
package com.belrito.android.xsilibrary.core;

public class l implements Comparable<l> {

    public static final int KIND_PLACED = 0;
    public static final int KIND_RECEIVED = 1;
    public static final int KIND_MISSED = 2;

    private String id;
    private String number;
    private String name;
    private String userId;
    private long time;
    private int duration;
    private int kind;
    private boolean read;
    private boolean callLog;
    private int mediaPart;

    public l() {
    }

    /** The entry's id. */
    public String j() {
        return id;
    }

    public void a(String id) {
        this.id = id;
    }

    /** The caller's number. */
    public String k() {
        return number;
    }

    public void b(String number) {
        this.number = number;
    }

    /** The caller's name. */
    public String m() {
        return name;
    }

    public void c(String name) {
        this.name = name;
    }

    /** The caller's user id, when the caller is a known user. */
    public String v() {
        return userId;
    }

    public void d(String userId) {
        this.userId = userId;
    }

    /** The time in milliseconds. */
    public long w() {
        return time;
    }

    public void e(long time) {
        this.time = time;
    }

    /** The message part / state flags; 1024 marks a deleted message. */
    public int t() {
        return mediaPart;
    }

    public void f(int mediaPart) {
        this.mediaPart = mediaPart;
    }

    /** Whether the message has been read. */
    public boolean E() {
        return read;
    }

    public void g(boolean read) {
        this.read = read;
    }

    /** Whether the entry is a call-log record (served under the calls path). */
    public boolean y() {
        return callLog;
    }

    public void h(boolean callLog) {
        this.callLog = callLog;
    }

    public boolean F() {
        return kind == KIND_RECEIVED;
    }

    public boolean B() {
        return kind == KIND_MISSED;
    }

    public void i(int kind) {
        this.kind = kind;
    }

    public int n() {
        return duration;
    }

    public void o(int duration) {
        this.duration = duration;
    }

    /** Newest first. */
    @Override
    public int compareTo(l other) {
        return Long.compare(other.time, time);
    }
}
