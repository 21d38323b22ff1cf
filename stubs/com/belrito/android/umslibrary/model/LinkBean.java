// Stand-in for the maker's messaging model library: the web links of the client configuration.
package com.belrito.android.umslibrary.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

@Root(name = "linkBean", strict = false)
public class LinkBean {

    @ElementList(required = false, inline = true, entry = "link")
    private List<Link> links;

    public List<Link> getLinks() {
        return links;
    }

    @Root(name = "link", strict = false)
    public static class Link implements Cloneable {

        @Element(required = false)
        private String name;
        @Element(required = false)
        private String url;
        @Element(required = false)
        private String landingPageRefreshPolicy;
        @Element(required = false)
        private boolean usePageTitle;
        @ElementList(required = false, entry = "service")
        private List<ServiceSettings> services;
        @ElementList(required = false, entry = "parameter")
        private List<CallSettingParameter> parameters;

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getLandingPageRefreshPolicy() {
            return landingPageRefreshPolicy;
        }

        public boolean isUsePageTitle() {
            return usePageTitle;
        }

        public List<ServiceSettings> getServices() {
            return services;
        }

        public List<CallSettingParameter> getParameters() {
            return parameters;
        }

        @Element(required = false)
        private String target;
        @Element(required = false)
        private boolean keepLoaded;

        /** Where the link opens: "main" (in the app), "csw" (call settings page) or a browser. */
        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        /** Whether the link's page stays loaded in a cached WebView between openings. */
        public boolean isKeepLoaded() {
            return keepLoaded;
        }

        @Override
        public Link clone() throws CloneNotSupportedException {
            return (Link) super.clone();
        }
    }
}
