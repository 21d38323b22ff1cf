package com.belrito.android.common.activity;

/**
 * What the call screen's avatar shows.
 */
public enum AvatarMode {
    NONE,
    CONFERENCE,
    TEST,
    ROOM,
    USER
}
