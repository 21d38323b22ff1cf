/*
 * Stand-in for the native VoIP/SIP engine behind com.belrito.voipclient: a plain Java engine that
 * answers the app's calls so that call flows run without the native library.
 */
package com.belrito.voipclient;

/**
 * Message counts of a message-waiting indication.
 */
public class MWIMessagesInfo
{
    private final int newMessages;

    public MWIMessagesInfo(int newMessages)
    {
        this.newMessages = newMessages;
    }

    public int getNewMessages()
    {
        return newMessages;
    }
}
