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

    private final int oldMessages;

    public MWIMessagesInfo(int newMessages, int oldMessages)
    {
        this.newMessages = newMessages;
        this.oldMessages = oldMessages;
    }

    public int getNewMessages()
    {
        return newMessages;
    }

    public int getOldMessages()
    {
        return oldMessages;
    }
}
