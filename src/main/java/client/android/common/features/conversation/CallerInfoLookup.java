package client.android.common.features.conversation;

import com.belrito.android.common.calls.CallInfoUpdateListener;

/**
 * Looks up who is behind a call's number; the answer arrives through the listener.
 */
public interface CallerInfoLookup {

    void lookup(String number, String displayName, String[] alternativeNumbers, CallInfoUpdateListener listener);
}
