/*
 * Maps each UI color role to a color resource and resolves it to an ARGB int with
 * ContextCompat.getColor. ViewBranding obtains an instance from AppSettings and reads colors for
 * each view it tints.
 */
package app.sso;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.swisscom.businesstelephony.android.R;

public class ThemeColors {
    /**
     * ContextCompat.getColor resolves against the given context's theme on API 23 and later, so
     * results can differ between an Activity and the application context. A missing resource
     * throws Resources.NotFoundException.
     */
    @ColorInt
    public int getPrimaryColor(Context context) {
        return ContextCompat.getColor(context, R.color.primary);
    }

    @ColorInt
    public int getSecondaryColor(Context context) {
        return ContextCompat.getColor(context, R.color.secondary);
    }

    @ColorInt
    public int getTextColor(Context context) {
        return ContextCompat.getColor(context, R.color.text);
    }

    @ColorInt
    public int getBorderColor(Context context) {
        return ContextCompat.getColor(context, R.color.border);
    }

    @ColorInt
    public int getHintColor(Context context) {
        return ContextCompat.getColor(context, R.color.hint);
    }

    @ColorInt
    public int getErrorColor(Context context) {
        return ContextCompat.getColor(context, R.color.error);
    }

    @ColorInt
    public int getAccentColor(Context context) {
        return ContextCompat.getColor(context, R.color.accent);
    }

    @ColorInt
    public int getDisabledColor(Context context) {
        // ViewBranding uses this as the hint text color for edit texts and, with reduced alpha, as
        // the disabled button text color.
        return ContextCompat.getColor(context, R.color.disabled);
    }

    @ColorInt
    public int getHighlightColor(Context context) {
        return ContextCompat.getColor(context, R.color.highlight);
    }

    /**
     * Reads the same resource as getBorderColor, so divider and border always resolve to one
     * color.
     */
    @ColorInt
    public int getDividerColor(Context context) {
        return ContextCompat.getColor(context, R.color.border);
    }

    @ColorInt
    public int getSurfaceColor(Context context) {
        return ContextCompat.getColor(context, R.color.surface);
    }

    @ColorInt
    public int getStatusBarColor(Context context) {
        return ContextCompat.getColor(context, R.color.status_bar);
    }

    @ColorInt
    public int getHeaderColor(Context context) {
        return ContextCompat.getColor(context, R.color.header);
    }

    @ColorInt
    public int getIconColor(Context context) {
        return ContextCompat.getColor(context, R.color.icon);
    }

    @ColorInt
    public int getLinkColor(Context context) {
        return ContextCompat.getColor(context, R.color.link);
    }

    @ColorInt
    public int getButtonTextColor(Context context) {
        return ContextCompat.getColor(context, R.color.button_text);
    }
}
