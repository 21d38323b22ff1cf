// Stand-in for the maker's messaging-server model library: reseller branding reply bean, written from the app's calls.
package com.belrito.android.umslibrary.response;

public class DynamicBrandingResponse {

    private String brandingVersion;
    private String xsiEndpointUrl;
    private String xsiActionsPath;
    private String wdmUrl;

    public String getXsiEndpointUrl() {
        return xsiEndpointUrl;
    }

    public String getXsiActionsPath() {
        return xsiActionsPath;
    }

    public String getWdmUrl() {
        return wdmUrl;
    }

    /** A reply without a version, or an app without one, does not match. */
    public boolean validateBrandingVersion(String appBrandingVersion) {
        return brandingVersion != null && appBrandingVersion != null
                && brandingVersion.trim().equalsIgnoreCase(appBrandingVersion.trim());
    }

    @Override
    public String toString() {
        return new com.google.gson.Gson().toJson(this);
    }

    // ---- sign-in page and branding block (colours, texts, images) ----

    private String ssoUrl;
    private Branding branding;

    /** Null when the reseller has none. */
    public String getSsoUrl() {
        return ssoUrl;
    }

    public Branding getBranding() {
        return branding;
    }

    public static class Branding {

        private java.util.List<Color> colors;
        private java.util.List<Text> text;
        private Image images;
        private Boolean usernameAndPasswordPasteEditActionEnabled;

        /** Never null. */
        public java.util.List<Color> getColors() {
            return colors != null ? colors : new java.util.ArrayList<Color>();
        }

        /** Never null. */
        public java.util.List<Text> getText() {
            return text != null ? text : new java.util.ArrayList<Text>();
        }

        public Image getImages() {
            return images;
        }

        public boolean isUsernameAndPasswordPasteEditActionEnabled(boolean defaultValue) {
            return usernameAndPasswordPasteEditActionEnabled != null
                    ? usernameAndPasswordPasteEditActionEnabled : defaultValue;
        }
    }

    /** Colour resource name and its "#RRGGBB" value. */
    public static class Color {

        private String name;
        private String hex;

        public String getName() {
            return name;
        }

        public String getHex() {
            return hex;
        }
    }

    public static class Text {

        private String name;
        private String language;
        private String string;

        public String getName() {
            return name;
        }

        public String getLanguage() {
            return language;
        }

        public String getString() {
            return string;
        }
    }

    public static class Image {

        private String src;

        public String getSrc() {
            return src;
        }
    }
}
