/*
 * Builds state-aware drawables and color lists from ThemeColors and applies them to edit texts,
 * buttons, check boxes, progress bars, plain views and TextInputLayout labels. Each public tint or
 * create method reads colors from AppSettings at call time and composes private helpers that
 * create rounded or stroked GradientDrawables. It wraps these in StateListDrawables or
 * ColorStateLists and sets the result on the view. Alpha values come from integer resources
 * holding percentages. Where the platform offers no public API, the cursor and floating label are
 * tinted by reflection, and any failure there is logged and leaves the view's default look.
 */
package app.sso;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.StateSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import app.conversation.AppSettings;
import app.logging.Logger2;
import com.swisscom.businesstelephony.android.R;

public class ViewBranding {
    /**
     * Applies background, text and hint colors, then tints the cursor with the accent color; the
     * cursor path depends on the API level.
     */
    public static void tintEditText(EditText editText) {
        Context context = editText.getContext();
        // Using half the height as the radius rounds the ends fully; for example, an
        // edit_text_height of 48 px gives a 24 px radius.
        editText.setBackground(createEditTextBackground(context, context.getResources().getDimensionPixelSize(R.dimen.edit_text_height) / 2));

        ThemeColors colors = AppSettings.getInstance().getThemeColors();
        editText.setHintTextColor(colors.getDisabledColor(context));
        editText.setTextColor(colors.getAccentColor(context));

        @ColorInt int color = colors.getAccentColor(context);
        // setTextCursorDrawable exists from API 29, which is what SDK_INT > 28 selects.
        if (Build.VERSION.SDK_INT > 28) {
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.cursor);
            if (drawable != null) {
                // SRC_IN keeps the cursor drawable's shape and alpha but replaces its color. When
                // the drawable is missing, the null is passed on untinted.
                drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }

            editText.setTextCursorDrawable(drawable);
        }else {
            // Before API 29 the cursor drawable can only be tinted through the hidden editor fields
            try {
                Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
                field.setAccessible(true);
                int cursorRes = field.getInt(editText);
                Field field2 = TextView.class.getDeclaredField("mEditor");
                field2.setAccessible(true);
                Object editor = field2.get(editText);
                Field field3 = editor.getClass().getDeclaredField("mCursorDrawable");
                field3.setAccessible(true);
                // Both slots of the editor's cursor array get their own tinted copy of the
                // resource the TextView already uses.
                Drawable[] drawables = new Drawable[2];
                for (int i=0; i<drawables.length; i++) {
                    drawables[i] = context.getResources().getDrawable(cursorRes);
                    drawables[i].setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }

                field3.set(editor, drawables);
            } catch (Exception e) {
                Logger2.error("DynamicBranding", "applyEditTextBranding() failed", e);
            }
        }
    }

    /**
     * Square-cornered fill used for every state of createStateBackground.
     */
    private static GradientDrawable createFilledShape(int backgroundColor) {
        GradientDrawable rectangle = new GradientDrawable();
        rectangle.setShape(GradientDrawable.RECTANGLE);
        rectangle.setColor(backgroundColor);
        return rectangle;
    }

    private static GradientDrawable createRoundedShape(int backgroundColor, float radius) {
        GradientDrawable rectangle = new GradientDrawable();
        rectangle.setShape(GradientDrawable.RECTANGLE);
        rectangle.setColor(backgroundColor);
        rectangle.setCornerRadius(radius);
        return rectangle;
    }

    /**
     * StateListDrawable picks the first entry whose states match. The disabled entry must
     * therefore come first to win over pressed, and the empty set must come last to catch every
     * remaining state.
     */
    private static StateListDrawable createButtonBackground(Resources resources, @ColorInt int backgroundColor, @ColorInt int disabledBackgroundColor, int radius) {
        StateListDrawable states = new StateListDrawable();
        states.addState(
                new int[]{-android.R.attr.state_enabled},
                createRoundedShape(disabledBackgroundColor, radius));

        states.addState(
                new int[]{android.R.attr.state_pressed},
                createRoundedShape(darkenColor(backgroundColor, 0.85f), radius));

        states.addState(
                new int[] { },
                createRoundedShape(backgroundColor, radius));

        return states;
    }

    /**
     * Scales red, green and blue by factor and keeps alpha unchanged. With 0.85, a channel of 200
     * becomes round(170.0) = 170 and 255 becomes round(216.75) = 217. The cap at 255 only matters
     * for factors above 1.
     */
    private static @ColorInt int darkenColor(@ColorInt int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);

        return Color.argb(a,
                Math.min(r,255),
                Math.min(g,255),
                Math.min(b,255));
    }

    // The integer resource is an opacity in percent, capped at 100
    private static @ColorInt int getAlphaColor(Context context, int alphaId, @ColorInt int color) {
        int limit = Math.min(context.getResources().getInteger(alphaId), 100);
        // Multiplying by 2.55 maps 0 to 100 onto 0 to 255, and the cast truncates: 40 gives 102,
        // while 33 gives 84.15 and so 84. The RGB channels are kept from the input color.
        float percent = limit * 2.55F;
        return Color.argb((int) percent, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Focused and default drawables are built from the same surface color and alpha resource, so
     * every state shows the same fill, drawn by two separate drawable instances.
     */
    private static StateListDrawable createEditTextBackground(Context context, int radius) {
        ThemeColors colors = AppSettings.getInstance().getThemeColors();
        StateListDrawable states = new StateListDrawable();

        LayerDrawable editTextActive = createLayerDrawable(
                getAlphaColor(context, R.integer.edit_text_background_alpha, colors.getSurfaceColor(context)), radius);

        LayerDrawable editTextDefault = createLayerDrawable(
                getAlphaColor(context, R.integer.edit_text_background_alpha, colors.getSurfaceColor(context)), radius);

        states.addState(new int[]{android.R.attr.state_focused}, editTextActive);
        states.addState(new int[]{-android.R.attr.state_focused}, editTextDefault);

        states.addState(new int[] {android.R.attr.state_pressed}, editTextActive);
        states.addState(new int[]{android.R.attr.state_enabled}, editTextDefault);
        states.addState(new int[] {-android.R.attr.state_enabled}, editTextDefault);

        states.addState(StateSet.WILD_CARD, editTextDefault);

        return states;
    }

    /**
     * Wraps one rounded, filled rectangle in a single-layer LayerDrawable; the radius is in
     * pixels.
     */
    private static LayerDrawable createLayerDrawable(@ColorInt int color, float radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(radius);
        shape.setColor(color);

        Drawable[] layers = new Drawable[1];
        layers[0] = shape;

        return new LayerDrawable(layers);
    }

    /**
     * Public variant of the edit text background with a radius of half edit_text_height. Focused
     * or pressed states use the active layer, and any other state falls to the wildcard entry,
     * which must stay last because it matches everything.
     */
    public static Drawable createTextFieldBackground(Context context) {
        ThemeColors colors = AppSettings.getInstance().getThemeColors();
        StateListDrawable states = new StateListDrawable();

        int radius = context.getResources().getDimensionPixelSize(R.dimen.edit_text_height) / 2;
        LayerDrawable editTextActive = createLayerDrawable(
                getAlphaColor(context, R.integer.edit_text_background_alpha, colors.getSurfaceColor(context)), radius);

        LayerDrawable editTextDefault = createLayerDrawable(
                getAlphaColor(context, R.integer.edit_text_background_alpha, colors.getSurfaceColor(context)), radius);

        states.addState(new int[]{android.R.attr.state_focused}, editTextActive);
        states.addState(new int[]{android.R.attr.state_pressed}, editTextActive);
        states.addState(StateSet.WILD_CARD, editTextDefault);

        return states;
    }

    /**
     * Every state is filled with the secondary color. Focused or pressed states draw a
     * border-colored stroke at border_width_focused, and all other states draw an accent stroke at
     * border_width_default. getDimensionPixelOffset truncates the dimensions to whole pixels.
     */
    public static StateListDrawable createOutlineBackground(Context context) {
        ThemeColors colors = AppSettings.getInstance().getThemeColors();
        StateListDrawable states = new StateListDrawable();

        int focusedBorderWidth = context.getResources().getDimensionPixelOffset(R.dimen.border_width_focused);
        int defaultBorderWidth = context.getResources().getDimensionPixelOffset(R.dimen.border_width_default);
        Drawable drawable1 = createStrokedShape(colors.getSecondaryColor(context),
                colors.getBorderColor(context), focusedBorderWidth);

        Drawable drawable2 = createStrokedShape(colors.getSecondaryColor(context),
                colors.getAccentColor(context), defaultBorderWidth);

        states.addState(new int[]{android.R.attr.state_focused}, drawable1);
        states.addState(new int[]{android.R.attr.state_pressed}, drawable1);
        states.addState(StateSet.WILD_CARD, drawable2);

        return states;
    }

    /**
     * Order sets priority: a view both focused and pressed shows activeColor, and one pressed or
     * selected but not focused shows pressedColor. The wildcard default must stay last.
     */
    private static StateListDrawable createStateBackground(@ColorInt int activeColor, @ColorInt int pressedColor, @ColorInt int defaultColor) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, createFilledShape(activeColor));
        states.addState(new int[]{android.R.attr.state_pressed}, createFilledShape(pressedColor));
        states.addState(new int[]{android.R.attr.state_selected}, createFilledShape(pressedColor));
        states.addState(StateSet.WILD_CARD, createFilledShape(defaultColor));
        return states;
    }

    private static Drawable createStrokedShape(int backgroundColor, int borderColor, int borderWidth) {
        GradientDrawable rectangle = new GradientDrawable();
        rectangle.setShape(GradientDrawable.RECTANGLE);
        rectangle.setColor(backgroundColor);
        rectangle.setStroke(borderWidth, borderColor);
        return rectangle;
    }

    /**
     * The empty set matches any state, so the disabled entry has to come before it, or disabled
     * views would show the enabled color.
     */
    private static ColorStateList createColorStateList(@ColorInt int disabled, @ColorInt int enabled) {
        return new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled}, //disabled
                        new int[]{} //enabled
                },
                new int[] {
                        disabled, //disabled
                        enabled //enabled
                }
        );
    }

    /**
     * Produces a filled pill button with the hint color as fill and the error color as text.
     * Disabled buttons use the surface fill and the disabled text color, each reduced by its own
     * alpha resource. The radius is half the button_height dimension.
     */
    public static void tintButton(Context context, Button button) {
        int roundedRadius = context.getResources().getDimensionPixelSize(R.dimen.button_height) / 2;

        int buttonColor = AppSettings.getInstance().getThemeColors().getHintColor(context);
        int buttonDisabledColor = AppSettings.getInstance().getThemeColors().getSurfaceColor(context);
        int textColorDisabled = AppSettings.getInstance().getThemeColors().getDisabledColor(context);
        int textColor = AppSettings.getInstance().getThemeColors().getErrorColor(context);
        int textColorDisabledWithAlpha = getAlphaColor(context, R.integer.button_disabled_text_alpha, textColorDisabled);
        int buttonDisabledColorWithAlpha = getAlphaColor(context, R.integer.button_disabled_alpha, buttonDisabledColor);
        button.setTextColor(createColorStateList(textColorDisabledWithAlpha, textColor));
        button.setBackground(
                createButtonBackground(
                        context.getResources(), buttonColor, buttonDisabledColorWithAlpha, roundedRadius));
    }

    /**
     * Unchecked boxes use the surface color at the checkbox_unchecked_alpha opacity, and checked
     * boxes use the hint color.
     */
    public static void tintCheckBox(Context context, CheckBox checkBox) {
        ThemeColors colors = AppSettings.getInstance().getThemeColors();
        ColorStateList tint = new ColorStateList(
                new int[][] {
                        new int[] { -android.R.attr.state_checked },
                        new int[] { android.R.attr.state_checked }
                },
                new int[] {
                        getAlphaColor(context, R.integer.checkbox_unchecked_alpha, colors.getSurfaceColor(context)),
                        colors.getHintColor(context)
                });

        // setButtonTintList on CheckBox is available from API 21; older devices go through
        // CompoundButtonCompat.
        if (Build.VERSION.SDK_INT < 21) {
            CompoundButtonCompat.setButtonTintList(checkBox, tint);
        }else {
            checkBox.setButtonTintList(tint);
        }
    }

    /**
     * Focused, pressed and selected states share the primary color. All other states take the
     * secondary color, read from the resource directly rather than through ThemeColors.
     */
    public static void tintBackground(Context context, View view) {
        int backgroundActive = AppSettings.getInstance().getThemeColors().getPrimaryColor(context);
        view.setBackground(createStateBackground(
                backgroundActive,
                backgroundActive,
                ContextCompat.getColor(context, R.color.secondary)));
    }

    /**
     * Uses the same colors, alpha resources and radius as tintButton and draws no stroke, so the
     * result matches a filled button.
     */
    public static void tintOutlinedButton(Context context, Button button) {
        int strokedRadius = context.getResources().getDimensionPixelSize(R.dimen.button_height) / 2;
        int strokedButtonColor = AppSettings.getInstance().getThemeColors().getHintColor(context);
        int strokedButtonDisabledColor = AppSettings.getInstance().getThemeColors().getSurfaceColor(context);
        int strokedTextColorDisabled = AppSettings.getInstance().getThemeColors().getDisabledColor(context);
        int strokedTextColor = AppSettings.getInstance().getThemeColors().getErrorColor(context);
        int strokedTextColorDisabledWithAlpha = getAlphaColor(context, R.integer.button_disabled_text_alpha, strokedTextColorDisabled);
        int strokedButtonDisabledColorWithAlpha = getAlphaColor(context, R.integer.button_disabled_alpha, strokedButtonDisabledColor);
        button.setTextColor(createColorStateList(strokedTextColorDisabledWithAlpha, strokedTextColor));
        button.setBackground(
                createButtonBackground(
                        context.getResources(),
                        strokedButtonColor,
                        strokedButtonDisabledColorWithAlpha,
                        strokedRadius));
    }

    public static void tintProgressBar(Context context, ProgressBar progressBar) {
        ThemeColors colors = AppSettings.getInstance().getThemeColors();
        // mutate() gives this bar its own drawable state, so the color filter does not spread to
        // other drawables loaded from the same resource. MULTIPLY multiplies the drawable's colors
        // by the hint color.
        Drawable wiggleDrawable = progressBar.getIndeterminateDrawable().mutate();
        wiggleDrawable.setColorFilter(colors.getHintColor(context), PorterDuff.Mode.MULTIPLY);
        progressBar.setIndeterminateDrawable(wiggleDrawable);
    }

    public static void tintHintColor(Context context, TextInputLayout inputLayout) {
        ThemeColors colors = AppSettings.getInstance().getThemeColors();
        @ColorInt int activeColor = colors.getBorderColor(context);
        try {
            Field focusedTextColor = inputLayout.getClass().getDeclaredField("mFocusedTextColor");
            focusedTextColor.setAccessible(true);

            // A single empty state set makes the focused label use the border color in every
            // state.
            int[][] states = new int[][] {
                    new int[] {},
            };

            int[] colors2 = new int[] { activeColor };
            ColorStateList myList = new ColorStateList(states, colors2);
            focusedTextColor.set(inputLayout, myList);

            Method updateLabelState = inputLayout.getClass().getDeclaredMethod("updateLabelState", boolean.class);
            updateLabelState.setAccessible(true);
            // Calls the layout's hidden updateLabelState with true so the label is refreshed with
            // the new color. A renamed field or method throws and is logged below.
            updateLabelState.invoke(inputLayout, true);
        } catch (Exception e) {
            Logger2.error("DynamicBranding", "setTextInputLayoutHintColor() failed", e);
        }
    }
}
