package com.belrito.android.common.calls.controller;

/**
 * A pending call request waiting for the user's choice: the kind of call (1 voice chooser,
 * 2 video) and the number it is for.
 */
public interface ICallRequestMode {

    int getCallType();

    String getNumber();
}
