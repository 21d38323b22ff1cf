// Stand-in for the maker's messaging model library: deployment model part of the client configuration (which
// components the deployment has, and the landing page).
package com.belrito.android.umslibrary.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

@Root(name = "deploymentModel", strict = false)
public class DeploymentModel {

    public enum TargetType {
        DIAL_PAD, MESSAGING, RECENT_CALLS, CONTACTS, LANDING_PAGE
    }

    @ElementList(required = false, entry = "component")
    private List<String> components;
    @Element(required = false)
    private String targetType;
    @Element(required = false)
    private LinkBean.Link landingPageLink;

    /**
     * A component name is matched ignoring case. With no component list at all, defaultValue is
     * returned.
     */
    public boolean isComponentPresent(String component, boolean defaultValue) {
        if (components == null) {
            return defaultValue;
        }
        for (String name : components) {
            if (name != null && name.trim().equalsIgnoreCase(component)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The configured landing target; an unknown or missing value gives null.
     */
    public TargetType getTargetType() {
        if (targetType == null) {
            return null;
        }
        for (TargetType type : TargetType.values()) {
            if (type.name().equalsIgnoreCase(targetType.trim().replace('-', '_'))) {
                return type;
            }
        }
        return null;
    }

    public LinkBean.Link getLandingPageLink() {
        return landingPageLink;
    }
}
