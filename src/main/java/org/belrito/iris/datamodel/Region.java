package org.belrito.iris.datamodel;

/**
 * A server region offered on the access-code screen: name, discovery URL, domain, and whether
 * the user types the server address himself (manual).
 */
public class Region {

    private final String name;
    private final String url;
    private final String domain;
    private final boolean manual;

    public Region(String name, String url, String domain, boolean manual) {
        this.name = name;
        this.url = url;
        this.domain = domain;
        this.manual = manual;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getDomain() {
        return domain;
    }

    public boolean isManual() {
        return manual;
    }

    @Override
    public String toString() {
        return name;
    }
}
