// Stand-in for the maker's messaging model library: one service entry (name, visible) of the client configuration.
package com.belrito.android.umslibrary.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "service", strict = false)
public class ServiceSettings {

    @Element(required = false)
    private String name;
    @Element(required = false)
    private boolean visible;

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }
}
