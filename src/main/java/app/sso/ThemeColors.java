package app.sso;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import res.ColorRes;

/**
 * Resolves each color role from its color resource on every call, so the result follows the given
 * context's configuration.
 */
public class ThemeColors {
    @ColorInt
    public int getPrimaryColor(Context context) {
        return ContextCompat.getColor(context, ColorRes.primary);
    }

    @ColorInt
    public int getSecondaryColor(Context context) {
        return ContextCompat.getColor(context, ColorRes.secondary);
    }

    @ColorInt
    public int getTextColor(Context context) {
        return ContextCompat.getColor(context, ColorRes.text);
    }

    @ColorInt
    public int getBorderColor(Context context) {
        return ContextCompat.getColor(context, ColorRes.border);
    }

    @ColorInt
    public int getHintColor(Context context) {
        return ContextCompat.getColor(context, ColorRes.hint);
    }

    @ColorInt
    public int getErrorColor(Context context) {
        return ContextCompat.getColor(context, ColorRes.error);
    }

    @ColorInt
    public int getAccentColor(Context context) {
        return ContextCompat.getColor(context, ColorRes.accent);
    }

    @ColorInt
    public int getDisabledColor(Context context) {
        return ContextCompat.getColor(context, ColorRes.disabled);
    }

    @ColorInt
    public int getHighlightColor(Context context) {
        return ContextCompat.getColor(context, ColorRes.highlight);
    }

    /**
     * Reads the same resource as getBorderColor.
     */
    @ColorInt
    public int getDividerColor(Context context) {
        return ContextCompat.getColor(context, ColorRes.border);
    }

    @ColorInt
    public int getSurfaceColor(Context context) {
        return ContextCompat.getColor(context, ColorRes.surface);
    }
}
