package org.belrito.iris.datamodel;

/**
 * App theme sent with the hub login so that the hub pages match the app: font sizes in sp, font
 * family and colours as "#RRGGBB".
 */
public class ThemeConfig {

    private FontSize fontSize;
    private String fontFamily;
    private TextStyler textStyler;

    public FontSize getFontSize() {
        return fontSize;
    }

    public void setFontSize(FontSize fontSize) {
        this.fontSize = fontSize;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public TextStyler getTextStyler() {
        return textStyler;
    }

    public void setTextStyler(TextStyler textStyler) {
        this.textStyler = textStyler;
    }

    public static class FontSize {

        private float buttonSize;
        private float labelSize;
        private float smallLabelSize;

        public float getButtonSize() {
            return buttonSize;
        }

        public void setButtonSize(float buttonSize) {
            this.buttonSize = buttonSize;
        }

        public float getLabelSize() {
            return labelSize;
        }

        public void setLabelSize(float labelSize) {
            this.labelSize = labelSize;
        }

        public float getSmallLabelSize() {
            return smallLabelSize;
        }

        public void setSmallLabelSize(float smallLabelSize) {
            this.smallLabelSize = smallLabelSize;
        }
    }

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

        public String getPrimaryButton() {
            return primaryButton;
        }

        public void setPrimaryButton(String primaryButton) {
            this.primaryButton = primaryButton;
        }

        public String getContentBackground() {
            return contentBackground;
        }

        public void setContentBackground(String contentBackground) {
            this.contentBackground = contentBackground;
        }

        public String getControlBackground() {
            return controlBackground;
        }

        public void setControlBackground(String controlBackground) {
            this.controlBackground = controlBackground;
        }

        public String getPrimaryBackground() {
            return primaryBackground;
        }

        public void setPrimaryBackground(String primaryBackground) {
            this.primaryBackground = primaryBackground;
        }

        public String getPrimaryText() {
            return primaryText;
        }

        public void setPrimaryText(String primaryText) {
            this.primaryText = primaryText;
        }

        public String getPrimaryContentText() {
            return primaryContentText;
        }

        public void setPrimaryContentText(String primaryContentText) {
            this.primaryContentText = primaryContentText;
        }

        public String getSecondaryContentText() {
            return secondaryContentText;
        }

        public void setSecondaryContentText(String secondaryContentText) {
            this.secondaryContentText = secondaryContentText;
        }

        public String getTertiaryContentText() {
            return tertiaryContentText;
        }

        public void setTertiaryContentText(String tertiaryContentText) {
            this.tertiaryContentText = tertiaryContentText;
        }

        public String getDimmedText() {
            return dimmedText;
        }

        public void setDimmedText(String dimmedText) {
            this.dimmedText = dimmedText;
        }

        public String getSeparators() {
            return separators;
        }

        public void setSeparators(String separators) {
            this.separators = separators;
        }

        public String getSymbolicGreen() {
            return symbolicGreen;
        }

        public void setSymbolicGreen(String symbolicGreen) {
            this.symbolicGreen = symbolicGreen;
        }

        public String getSymbolicRed() {
            return symbolicRed;
        }

        public void setSymbolicRed(String symbolicRed) {
            this.symbolicRed = symbolicRed;
        }
    }
}
