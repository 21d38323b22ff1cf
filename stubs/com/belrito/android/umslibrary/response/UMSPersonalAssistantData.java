package com.belrito.android.umslibrary.response;

/**
 * Stand-in for the messaging-server client library: personal assistant data of the user as
 * returned by the server; callers pass it on whole.
 */
public class UMSPersonalAssistantData {
}
