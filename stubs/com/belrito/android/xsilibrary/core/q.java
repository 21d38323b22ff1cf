// Stand-in for the maker's XSI model library: the user's feature access codes, by feature name.
package com.belrito.android.xsilibrary.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class q {

    private final LinkedHashMap<String, String> codes = new LinkedHashMap<String, String>();

    public void a(String name, String code) {
        codes.put(name, code);
    }

    /** The code of the named feature, or null. */
    public String b(String name) {
        return codes.get(name);
    }
}
