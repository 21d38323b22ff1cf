// Stand-in for the maker's XSI model library: the user's service list: service name to its URI.
package com.belrito.android.xsilibrary.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class n {

    private final LinkedHashMap<String, String> services = new LinkedHashMap<String, String>();

    public void a(String name, String uri) {
        services.put(name, uri);
    }

    public Map<String, String> b() {
        return services;
    }
}
