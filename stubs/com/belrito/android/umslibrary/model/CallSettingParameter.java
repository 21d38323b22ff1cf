// Stand-in for the maker's messaging model library: one extra parameter (key, value, type) of the client
// configuration.
package com.belrito.android.umslibrary.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "parameter", strict = false)
public class CallSettingParameter {

    @Element(required = false)
    private String key;
    @Element(required = false)
    private String value;
    @Element(required = false)
    private String type;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
