package org.belrito.iris.util;

/**
 * Switches for features that the server configuration can turn off for this account. All are on
 * until the configuration says otherwise.
 */
public class FeatureFlags {

    private static final FeatureFlags INSTANCE = new FeatureFlags();

    private volatile boolean chatEnabled = true;

    public static FeatureFlags getInstance() {
        return INSTANCE;
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }
}
