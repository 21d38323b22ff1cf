// Stand-in for the chat service SDK: the client-level events (sign-in state, network, initialization).
package com.cisco.uc;

public interface SparkClient {

    interface SparkClientDelegate {
        void onSignedIn();

        void onSignedOut();

        void onNetworkStatusChanged(int newStatus);

        void onInitializationFailed(int reason);

        void onReAuthRequired();
    }
}
