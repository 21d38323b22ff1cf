/*
 * Holds the theme as values set from outside: a ThemeConfig takes a FontSize, a font family and a
 * TextStyler, and no getter reads any of them back. The values therefore leave the object only
 * through its fields, so renaming a field changes what a field-based reader sees. Nothing here
 * checks or converts a value; null and any string pass through as given.
 */
package org.belrito.iris.datamodel;

/**
 * App theme sent with the hub login so that the hub pages match the app: font sizes in sp, font
 * family and colours as "#RRGGBB".
 */
public class ThemeConfig {

    /**
     * Null until setFontSize is called.
     */
    private FontSize fontSize;
    /**
     * Font family name exactly as given; not checked.
     */
    private String fontFamily;
    /**
     * Null until setTextStyler is called.
     */
    private TextStyler textStyler;

    public void setFontSize(FontSize fontSize) {
        this.fontSize = fontSize;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public void setTextStyler(TextStyler textStyler) {
        this.textStyler = textStyler;
    }

    /**
     * Three text sizes in sp; a size that is never set stays 0.
     */
    public static class FontSize {

        private float buttonSize;
        private float labelSize;
        private float smallLabelSize;

        public void setButtonSize(float buttonSize) {
            this.buttonSize = buttonSize;
        }

        public void setLabelSize(float labelSize) {
            this.labelSize = labelSize;
        }

        public void setSmallLabelSize(float smallLabelSize) {
            this.smallLabelSize = smallLabelSize;
        }
    }

    /**
     * Twelve colour strings, each "#RRGGBB" by the class comment; none is checked here, so any
     * string or null is kept.
     */
    public static class TextStyler {

        private String primaryButton;
        private String contentBackground;
        private String controlBackground;
        private String primaryBackground;
        private String primaryText;
        private String primaryContentText;
        private String secondaryContentText;
        private String tertiaryContentText;
        private String dimmedText;
        private String separators;
        private String symbolicGreen;
        private String symbolicRed;

        /**
         * Stored as given, with no format check.
         */
        public void setPrimaryButton(String primaryButton) {
            this.primaryButton = primaryButton;
        }

        public void setContentBackground(String contentBackground) {
            this.contentBackground = contentBackground;
        }

        public void setControlBackground(String controlBackground) {
            this.controlBackground = controlBackground;
        }

        public void setPrimaryBackground(String primaryBackground) {
            this.primaryBackground = primaryBackground;
        }

        public void setPrimaryText(String primaryText) {
            this.primaryText = primaryText;
        }

        public void setPrimaryContentText(String primaryContentText) {
            this.primaryContentText = primaryContentText;
        }

        public void setSecondaryContentText(String secondaryContentText) {
            this.secondaryContentText = secondaryContentText;
        }

        public void setTertiaryContentText(String tertiaryContentText) {
            this.tertiaryContentText = tertiaryContentText;
        }

        public void setDimmedText(String dimmedText) {
            this.dimmedText = dimmedText;
        }

        public void setSeparators(String separators) {
            this.separators = separators;
        }

        public void setSymbolicGreen(String symbolicGreen) {
            this.symbolicGreen = symbolicGreen;
        }

        public void setSymbolicRed(String symbolicRed) {
            this.symbolicRed = symbolicRed;
        }
    }
}
