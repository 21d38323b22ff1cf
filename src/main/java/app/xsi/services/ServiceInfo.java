/*
 * Carries one service's settings for one device: the constructor copies the given map into an
 * insertion-ordered map, and the cached flag stays false until setCached is called.
 */
package app.xsi.services;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One service's settings for one device, fetched from the server or taken from the cache.
 */
public class ServiceInfo {

    private final String deviceName;
    private final String serviceName;
    private final Map<String, String> values = new LinkedHashMap<String, String>();
    private boolean cached;

    public ServiceInfo(String deviceName, String serviceName, Map<String, String> values) {
        this.deviceName = deviceName;
        this.serviceName = serviceName;
        // A null map is accepted and leaves the settings empty.
        if (values != null) {
            this.values.putAll(values);
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }
}
