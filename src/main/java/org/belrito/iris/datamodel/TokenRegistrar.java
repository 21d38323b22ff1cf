package org.belrito.iris.datamodel;

/**
 * Hub login reply: the hub token and its lifetime in seconds (-1 asks the client to delete the
 * stored token).
 */
public class TokenRegistrar {

    private String token;
    private long maxAge;

    public String getToken() {
        return token;
    }

    public long getMaxAge() {
        return maxAge;
    }
}
