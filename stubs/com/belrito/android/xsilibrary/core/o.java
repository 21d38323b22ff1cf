// Stand-in for the maker's XSI model library: the details of one service: its name and its settings as name/value pairs.
package com.belrito.android.xsilibrary.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class o {

    private final String name;
    private final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

    public o(String name) {
        this.name = name;
    }

    public String a() {
        return name;
    }

    public Map<String, String> b() {
        return values;
    }

    public void d(String key, String value) {
        values.put(key, value);
    }
}
