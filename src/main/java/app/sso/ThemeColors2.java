/*
 * Supplies the app's theme colours and applies them to views and drawables. Most getters resolve a
 * single colour resource through ContextCompat. getButtonColorStateList, setBackgroundColorState
 * and applyBubbleColor build on those getters, so editing a colour resource changes every place
 * that uses it. The instance methods keep no fields, so one instance behaves like any other.
 */
package app.sso;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.StateSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.swisscom.businesstelephony.android.R;

public class ThemeColors2 {

    /**
     * Scales the colour's existing alpha rather than replacing it. An opaque 255 at 0.5 gives
     * round(127.5) = 128, while a colour already at alpha 100 drops to 50.
     */
    private int withAlpha(int color, float alpha) {
        int alphaInt = Math.round(Color.alpha(color) * alpha);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(alphaInt, r, g, b);
    }

    /**
     * Returns null if the resource yields no drawable. SRC_ATOP keeps the drawable's shape and
     * paints the colour over its opaque pixels.
     */
    public static Drawable tintDrawable(@DrawableRes int drawableResId, @ColorInt int color, Context context) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
        if (drawable != null) {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        return drawable;
    }

    /**
     * Like the other colour getters, this resolves the resource on each call; nothing is cached.
     */
    @ColorInt
    public int getPrimaryColor(Context context) {
        return ContextCompat.getColor(context, R.color.primaryColor);
    }

    /**
     * A ColorStateList uses the first row that matches the view's state. Enabled views get the
     * base colour, disabled ones get the base colour at half its alpha, and the wildcard row is
     * the fallback, transparent.
     */
    public ColorStateList getButtonColorStateList(Context context) {
        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled},
                StateSet.WILD_CARD,
        };
        final int[] colors = new int[]{
                getBaseColor(context),
                withAlpha(getBaseColor(context), .5f),
                ContextCompat.getColor(context, android.R.color.transparent)
        };
        return new ColorStateList(states, colors);
    }

    @ColorInt
    public int getSecondaryColor(Context context) {
        return ContextCompat.getColor(context, R.color.secondaryColor);
    }

    @ColorInt
    public int getTertiaryColor(Context context) {
        return ContextCompat.getColor(context, R.color.tertiaryColor);
    }

    @ColorInt
    public int getHighlightColor(Context context) {
        return ContextCompat.getColor(context, R.color.highlightColor);
    }

    @ColorInt
    public int getBackgroundColor(Context context) {
        return ContextCompat.getColor(context, R.color.appBackgroundColor);
    }

    @ColorInt
    public int getSelectedColor(Context context) {
        return ContextCompat.getColor(context, R.color.appBackgroundSelectedColor);
    }

    @ColorInt
    public int getBorderColor(Context context) {
        return ContextCompat.getColor(context, R.color.borderColor);
    }

    @ColorInt
    public int getBaseColor(Context context) {
        return ContextCompat.getColor(context, R.color.baseColor);
    }

    @ColorInt
    public int getErrorColor(Context context) {
        return ContextCompat.getColor(context, R.color.errorColor);
    }

    @ColorInt
    public int getHintColor(Context context) {
        return ContextCompat.getColor(context, R.color.hintColor);
    }

    @ColorInt
    public int getDividerColor(Context context) {
        return ContextCompat.getColor(context, R.color.dividerColor);
    }

    public Drawable getDefaultDrawable() {
        return null;
    }

    @ColorInt
    public int getShadowColor(Context context) {
        return ContextCompat.getColor(context, R.color.shadowColor);
    }

    @ColorInt
    public int getLinkColor(Context context) {
        return ContextCompat.getColor(context, R.color.linkColor);
    }

    /**
     * The view's background must be a GradientDrawable or null, since the cast throws
     * ClassCastException for any other drawable type. mutate gives this view its own drawable
     * state, so recolouring it leaves other views built from the same resource unchanged.
     */
    public void setBackgroundColorState(Context context, View view, boolean isSelected) {
        GradientDrawable drawable = (GradientDrawable) view.getBackground();
        if (drawable != null) {
            drawable = (GradientDrawable) drawable.mutate();
            if (isSelected) {
                drawable.setColor(getSelectedColor(context));
            } else {
                drawable.setColor(getBackgroundColor(context));
            }
        }
    }

    @ColorInt
    public int getTextColor(Context context) {
        return ContextCompat.getColor(context, R.color.textColor);
    }

    @ColorInt
    public int getSecondaryTextColor(Context context) {
        return ContextCompat.getColor(context, R.color.secondaryTextColor);
    }

    @ColorInt
    public int getOwnNameColor(Context context) {
        return ContextCompat.getColor(context, R.color.ownNameColor);
    }

    /**
     * Tints a chat bubble's background: the selected colour for outgoing bubbles, the background
     * colour for incoming ones. The drawable is mutated first so other bubbles sharing the resource
     * keep their own colour. A view with no background is left unchanged.
     */
    public void applyBubbleColor(Context context, View bubble, boolean isOutgoing) {
        Drawable drawable = bubble.getBackground();
        if (drawable != null) {
            drawable.mutate().setColorFilter(isOutgoing ? getSelectedColor(context) : getBackgroundColor(context), PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void styleButton(Button button) {
    }

    public void styleEditText(EditText editText) {
    }

}
