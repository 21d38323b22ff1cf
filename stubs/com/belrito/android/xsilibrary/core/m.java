// Stand-in for the maker's XSI model library: the services assigned to the user, by service id.
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class m implements java.io.Serializable {

    private final Set<Integer> serviceIds = new HashSet<Integer>();
    private final List<String> serviceNames = new ArrayList<String>();

    public m(Set<Integer> serviceIds, List<String> serviceNames) {
        if (serviceIds != null) {
            this.serviceIds.addAll(serviceIds);
        }
        if (serviceNames != null) {
            this.serviceNames.addAll(serviceNames);
        }
    }

    /** Whether the service with this id is assigned. */
    public boolean g(int serviceId) {
        return serviceIds.contains(serviceId);
    }

    public boolean hasService(int serviceId) {
        return g(serviceId);
    }

    public List<String> a() {
        return serviceNames;
    }

    public Set<Integer> b() {
        return serviceIds;
    }

    @Override
    public String toString() {
        return serviceIds.toString();
    }

    /** Message waiting indication comes with the voice messaging service. */
    public boolean isMwiEnabled() {
        for (String name : serviceNames) {
            if (name != null && name.startsWith("Voice Messaging"))
                return true;
        }
        return false;
    }
}
