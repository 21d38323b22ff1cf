package org.belrito.iris.datamodel;

/**
 * Heartbeat body sent to the hub server.
 */
public class HubInfo {

    private String token;

    public void setToken(String token) {
        this.token = token;
    }
}
