/*
 * Holds process-wide branding state in static fields: the last DynamicBrandingResponse, a map from
 * colour resource id to branded ARGB value, per-language text overrides, and the logo base URL and
 * cache directory. load, or setBrandingResponse followed by applyBranding, fills the colour and
 * text maps and then calls setBaseUrl, which starts a logo prefetch. Almost every styling helper
 * gets its colours through applyPrimaryButtonColorValue, so views styled before applyBranding runs
 * keep the bundled resource colours. Logos are read from a disk cache under cacheDir plus
 * imagesDir; when missing, they are downloaded through Glide on the main thread and written back
 * on a worker thread. The "key_dark_mode" preference changes both the logo file names and which
 * branded colours apply.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import app.logging.Logger2;

import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.swisscom.businesstelephony.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class DynamicBrandingUtil {
    private static final String TAG = "org.belrito.iris.util.l";
    /**
     * Stays null until setBrandingResponse runs; while it is null, getEndpointUrl and
     * getActionsPath fall back to stored preferences.
     */
    private static DynamicBrandingResponse brandingResponse;
    /**
     * Keys are colour resource ids and values are ARGB ints. setColorMap replaces the whole map
     * and clearBranding empties it in place.
     */
    private static Map<Integer, Integer> colorMap = new HashMap<>();
    /**
     * The outer key is a branded text name and the inner key is a language code; applyBranding
     * builds it and the two localization getters read it.
     */
    private static Map<String, Map<String, String>> textStrings = new HashMap<>();
    /**
     * Prefix for logo download URLs. When it is empty, loadLogoImage and loadInfoPage use bundled
     * resources only.
     */
    public static String baseUrl;
    /**
     * Subdirectory under cacheDir for cached logos; File(parent, child) joins it, so the
     * surrounding slashes do no harm.
     */
    public static String imagesDir = "/Images/";
    /**
     * Set lazily from IrisUtils.getLogDirectory in loadLogoImage and clearOldLogos.
     * showCachedImage and downloadLogo read it but never set it, so one of those two must run
     * first.
     */
    public static String cacheDir;

    /**
     * Shows the logo for resId in this order: a cached branded file, then a download, then the
     * bundled drawable. imageView may be null, as in setBaseUrl, in which case the call only fills
     * the cache.
     */
    public static void loadLogoImage(Context context, ImageView imageView, int resId) {
        // cacheDir must be set before any File path below is built from it.
        if (cacheDir == null)
            cacheDir = IrisUtils.getLogDirectory();
        // Creates the Images directory so the later PNG write in downloadLogo has a place to
        // create its file.
        IrisUtils.ensureDirectory(cacheDir, imagesDir);
        // Only a non-null imageView returns early here; a null one continues to the name lookup.
        if (TextUtils.isEmpty(baseUrl) && imageView != null) {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, resId));
            return;
        }
        // Only logo_top has a branded file name. Any other id gets null and falls back to its
        // bundled drawable.
        String name = DynamicBrandingUtil.getLogoFileName(resId);
        if (name == null && imageView != null) {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, resId));
            return;
        }
        showCachedImage(context, imageView, resId, name);
    }

    /**
     * The cache-then-download path of loadLogoImage, for an explicit file name. Also used as the
     * dark-mode fallback.
     */
    public static void showCachedImage(Context context, ImageView imageView, int imageResId, String name) {
        // Uses the same directory that downloadLogo writes into, so a file saved by an earlier
        // download is found here.
        File dir = new File(cacheDir, DynamicBrandingUtil.imagesDir);
        File file = new File(dir, name);
        // A cached file that throws or decodes to a null bitmap falls through to a fresh download,
        // which then overwrites it.
        if (file.exists()) {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {
                    if (imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                    // Returns after a successful decode even when imageView is null, so a valid
                    // cache entry never triggers a download.
                    return;
                }
            } catch (Exception e) {
                Logger2.error(TAG, e.getMessage(), e);
            }
        }
        // No usable cache entry, so the download is posted to the main thread.
        postLogoLoad(context, name, imageView, imageResId);
    }

    /**
     * Gives the base name used both for the cache file and for the download URL. With dark mode
     * on, logo_top maps to "darkmode-logo-top"; otherwise it maps to "logo-top".
     */
    public static String getLogoFileName(int resId) {
        if (resId == R.drawable.logo_top) {
            return PreferenceUtil.getGlobalBoolean("key_dark_mode", false) ? "darkmode-logo-top" : "logo-top";
        }
        return null;
    }

    /**
     * Removes one cached image. A null name or a missing file does nothing, and the result of
     * delete is ignored.
     */
    public static void deleteCachedFile(String name) {
        File dir = new File(cacheDir, DynamicBrandingUtil.imagesDir);
        if (name != null) {
            File file = new File(dir, name);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Deletes both the light and dark logo variants, so the next loadLogoImage finds no cache
     * entry and downloads again.
     */
    public static void clearOldLogos(Context context) {
        if (cacheDir == null)
            cacheDir = IrisUtils.getLogDirectory();
        // The list of logo ids is fixed. Each id needs its own branch here that names every cached
        // variant.
        for (int resId : new int[]{R.drawable.logo_top}) {
            if (resId == R.drawable.logo_top) {
                deleteCachedFile("logo-top");
                deleteCachedFile("darkmode-logo-top");
            }
        }
    }

    /**
     * Posting to the main looper lets Glide.with and the ImageView updates in downloadLogo run on
     * the main thread whatever thread calls this. No completion callback is passed on.
     */
    public static void postLogoLoad(final Context context, final String name, final ImageView imageView, final int resId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Runnable onDone = null;
            downloadLogo(context, name, imageView, resId, onDone);
        });
    }

    /**
     * Builds the density-specific URL and gives Glide a target. On success the target shows the
     * bitmap and caches it as a PNG under name; on failure it falls back. A non-null onDone runs
     * after the file write attempt on success, or right after the fallback on failure.
     */
    public static void downloadLogo(Context context, String name, ImageView imageView, int resId, Runnable onDone) {
        SimpleTarget target = new SimpleTarget<BitmapDrawable>() {
            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                Logger2.debug(TAG, "onLoadFailed: Glide error");
                // A failed dark variant falls back to the light "logo-top" through
                // showCachedImage, which may download again. If that also fails, the name has no
                // "darkmode", so the chain ends at the bundled drawable.
                if (name.contains("darkmode")) {
                    DynamicBrandingUtil.showCachedImage(context, imageView, resId, "logo-top");
                } else if (imageView != null) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(context, resId));
                }
                // The completion callback runs on the failure path as well, so a caller waiting on
                // it is not left waiting.
                if (onDone != null) onDone.run();
            }

            @Override
            public void onResourceReady(BitmapDrawable resource, Transition<? super BitmapDrawable> transition) {
                Logger2.info(TAG, "onResource ready");
                // The bitmap is shown at once; saving it to disk happens afterwards and does not
                // delay the display.
                final Bitmap bitmap = resource.getBitmap();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
                // Created on the thread that runs this Glide callback, which Glide delivers on the
                // main thread, so onDone is posted back there instead of running on the saver
                // thread.
                final Handler completionHandler = new Handler();
                // Cache the downloaded logo on disk off the main thread
                Thread fileSaver = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        File dir = new File(cacheDir, imagesDir);
                        File file = new File(dir, name);
                        // Any older file with the same name is removed before the new bitmap is
                        // written.
                        if (file.exists())
                            file.delete();
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            // PNG is lossless, so the quality argument of 100 has no effect on the
                            // output.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                            out.close();
                        } catch (Exception e) {
                            Logger2.error(TAG, e.getMessage(), e);
                        } finally {
                            if (onDone != null) {
                                // The finally block posts onDone even when compressing or writing
                                // throws.
                                completionHandler.post(onDone);
                            }
                        }
                    }
                });
                fileSaver.start();
            }
        };
        // No separator is inserted, so baseUrl must end with one. With name "logo-top" and density
        // 2.0 the URL is baseUrl + "logo-top-xhdpi.png?timestamp" + the current milliseconds. The
        // changing query makes each request distinct to HTTP caches.
        String imageUrl = baseUrl + name + "-" + getDensityBucket(context) + ".png?timestamp" + System.currentTimeMillis();
        Logger2.info(TAG, "Downloading logo image " + imageUrl);
        // Glide.with throws for an unusable context. The exception is logged, nothing is shown,
        // and onDone never runs.
        try {
            Glide.with(context).load(imageUrl).into(target);
        } catch (Exception ex) {
            Logger2.info(TAG, "Glide Exception(Activity might be destroyed)");
            Logger2.error(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Takes the value from the branding response when one is set, otherwise from the "uServerAdd"
     * preference. A response whose URL is null returns null and does not fall back to the
     * preference.
     */
    public static String getEndpointUrl() {
        String url;
        if (brandingResponse == null) {
            url = PreferenceUtil.getGlobalString("uServerAdd", null);
        } else {
            url = brandingResponse.getXsiEndpointUrl();
        }
        return url;
    }

    /**
     * Same choice as getEndpointUrl, with the "uAction" preference as the fallback.
     */
    public static String getActionsPath() {
        String url;
        if (brandingResponse == null) {
            url = PreferenceUtil.getGlobalString("uAction", null);
        } else {
            url = brandingResponse.getXsiActionsPath();
        }
        return url;
    }

    /**
     * A StateListDrawable uses the first state spec that matches, in the order added. Disabled and
     * pressed share the fill colour, and the empty spec matches every state, so it must be added
     * last.
     */
    private static StateListDrawable createDialpadButtonDrawable(int normalColor, int fillColor) {
        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{-android.R.attr.state_enabled}, createOvalDrawable(fillColor));
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, createOvalDrawable(fillColor));
        stateDrawable.addState(new int[]{}, createOvalDrawable(normalColor));
        return stateDrawable;
    }

    /**
     * Plain filled oval with no stroke; each call returns a new instance, so the states do not
     * share one shape.
     */
    private static GradientDrawable createOvalDrawable(int fillColor) {
        GradientDrawable ovalDrawable = new GradientDrawable();
        ovalDrawable.setShape(GradientDrawable.OVAL);
        ovalDrawable.setColor(fillColor);
        return ovalDrawable;
    }

    /**
     * Disabled state uses disabledColor, pressed uses activeColor darkened to 85 %, and every
     * other state uses activeColor. All three share the same corner radius.
     */
    private static StateListDrawable createLoginButtonDrawable(int activeColor, int disabledColor, int borderRadius) {
        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(
                new int[]{-android.R.attr.state_enabled},
                createRoundedDrawable(disabledColor, borderRadius)
        );
        stateList.addState(
                new int[]{android.R.attr.state_pressed},
                createRoundedDrawable(darkenColor(activeColor, 0.85f), borderRadius)
        );
        stateList.addState(new int[]{}, createRoundedDrawable(activeColor, borderRadius));
        return stateList;
    }

    private static GradientDrawable createRoundedDrawable(int color, float cornerRadius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }

    /**
     * Scales each RGB channel by factor and keeps alpha; the min caps channels at 255 when the
     * factor is above 1. For 0xFF336699 with 0.85, red 51 gives 43, green 102 gives 87 and blue
     * 153 gives 130, so the result is 0xFF2B5782.
     */
    public static int darkenColor(int color, float factor) {
        int alpha = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(alpha, Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }

    /**
     * Disabled is checked first and the empty spec catches every other state, so enabled views get
     * enabledColor.
     */
    private static ColorStateList createEnabledColorStates(int disabledColor, int enabledColor) {
        int[][] states = new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}};
        return new ColorStateList(states, new int[]{disabledColor, enabledColor});
    }

    /**
     * Focused, pressed and selected all show the translucent cell-selected colour; anything else
     * shows MenuBackground. Both have square corners.
     */
    public static StateListDrawable createMenuBackground(Context context) {
        LayerDrawable normalDrawable = createRoundedLayer(applyPrimaryButtonColorValue(context, R.color.MenuBackground), 0.0f);
        LayerDrawable selectedDrawable = createRoundedLayer(DynamicBrandingUtil.getCellSelectedColor(context), 0.0f);
        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_focused}, selectedDrawable);
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, selectedDrawable);
        stateDrawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
        stateDrawable.addState(new int[]{}, normalDrawable);
        return stateDrawable;
    }

    /**
     * Stores the given map itself, so clearBranding later empties that same map object.
     */
    public static void setColorMap(Map<Integer, Integer> colors) {
        colorMap = colors;
    }

    /**
     * Only a GradientDrawable background is recoloured; any other background is left as it is.
     */
    public static void applyPrimaryButtonColor(Context context, Button button) {
        if (button != null) {
            Drawable drawable = button.getBackground();
            if (drawable instanceof GradientDrawable) {
                ((GradientDrawable) drawable).setColor(applyPrimaryButtonColorValue(context, R.color.PrimaryButton));
            }
        }
    }

    /**
     * The background is mutated first so the recolouring stays on this button. Its state children
     * then get the following colours: index 1 (if not last) selector_color, other non-last
     * children ContentBackground, the last child AvatarBackground. Every child gets a 1 dp
     * AvatarBackground stroke.
     */
    public static void applyButtonStyle(Context context, Button button) {
        Drawable bg = button.getBackground();
        bg.mutate();
        applyDrawableColors(context, bg, R.color.ContentBackground, R.color.AvatarBackground,
                R.color.AvatarBackground, R.color.selector_color);
    }

    /**
     * No stroke and no pressed override: non-last children get PrimaryButtonReverse and the last
     * child gets PrimaryButton.
     */
    public static void applyButtonReverseStyle(Context context, Button button) {
        Drawable bg = button.getBackground();
        tintDrawable(context, bg, R.color.PrimaryButtonReverse, R.color.PrimaryButton);
    }

    /**
     * Non-last children get selector_color and the last child gets AvatarBackground, with no
     * stroke.
     */
    public static void applyViewStyle(Context context, View view) {
        Drawable bg = view.getBackground();
        tintDrawable(context, bg, R.color.selector_color, R.color.AvatarBackground);
    }

    /**
     * Passing -1 for both the border and the pressed colour turns off the stroke and the index-1
     * pressed override in applyDrawableColors.
     */
    public static void tintDrawable(Context context, Drawable drawable, int selectorColor, int primaryColor) {
        applyDrawableColors(context, drawable, selectorColor, primaryColor, -1, -1);
    }

    /**
     * Same colouring rule as tintDrawable, but for container children that are ColorDrawables. Any
     * other child type makes the cast throw.
     */
    public static void applyColorDrawableColors(Context context, Drawable drawable, int selectorColor, int primaryColor) {
        DrawableContainer.DrawableContainerState selectorState = (DrawableContainer.DrawableContainerState) drawable.getConstantState();
        int numStates = selectorState.getChildCount();
        Drawable[] children = selectorState.getChildren();
        // getChildren can return an array longer than the child count, so the loop is bounded by
        // getChildCount.
        for (int i = 0; i < numStates; i++) {
            ColorDrawable colorDrawable = (ColorDrawable) children[i];
            if (colorDrawable != null) {
                if (i != numStates - 1) {
                    colorDrawable.setColor(applyPrimaryButtonColorValue(context, selectorColor));
                } else {
                    colorDrawable.setColor(applyPrimaryButtonColorValue(context, primaryColor));
                }
            }
        }
    }

    /**
     * The drawable's constant state must be a container whose children are GradientDrawables, such
     * as a StateListDrawable; other children make the cast throw. With three children: index 0
     * gets bgColor, index 1 gets pressedColor (or bgColor when pressedColor is -1), and index 2,
     * the last, gets layerColor.
     */
    public static void applyDrawableColors(Context context, Drawable drawable, int bgColor, int layerColor, int borderColor, int pressedColor) {
        DrawableContainer.DrawableContainerState selectorState = (DrawableContainer.DrawableContainerState) drawable.getConstantState();
        if (selectorState != null) {
            int numStates = selectorState.getChildCount();
            Drawable[] children = selectorState.getChildren();
            for (int i = 0; i < numStates; i++) {
                GradientDrawable gradientDrawable = (GradientDrawable) children[i];
                if (gradientDrawable != null) {
                    if (i != numStates - 1) {
                        // The pressed colour depends on the child order defined in the drawable.
                        // With only two children, index 1 is the last one and gets layerColor
                        // instead.
                        if (pressedColor != -1 && i == 1) {
                            gradientDrawable.setColor(applyPrimaryButtonColorValue(context, pressedColor));
                        } else {
                            gradientDrawable.setColor(applyPrimaryButtonColorValue(context, bgColor));
                        }
                    } else {
                        gradientDrawable.setColor(applyPrimaryButtonColorValue(context, layerColor));
                    }
                    if (borderColor != -1) {
                        // Converts 1 dp to pixels with the system density and truncates, so a
                        // density of 2.75 gives a 2 px stroke.
                        int strokeWidth = (int) (1.0f * Resources.getSystem().getDisplayMetrics().density);
                        gradientDrawable.setStroke(strokeWidth, DynamicBrandingUtil.applyPrimaryButtonColorValue(context, borderColor));
                    }
                }
            }
        }
    }

    /**
     * The background must be a GradientDrawable or the cast throws. mutate keeps the colour change
     * on this view alone.
     */
    public static void setViewBackgroundColor(Context context, View view, int colorResId) {
        GradientDrawable drawable = (GradientDrawable) view.getBackground();
        if (drawable != null) {
            drawable = (GradientDrawable) drawable.mutate();
            drawable.setColor(DynamicBrandingUtil.applyPrimaryButtonColorValue(context, colorResId));
        }
    }

    /**
     * The dialpad oval uses TertiaryBackground. The pressed and disabled fill is the same RGB with
     * its alpha taken from the dialpad_button_presses_state percentage.
     */
    public static void applyImageButtonStyle(Context context, ImageButton button) {
        final int color = DynamicBrandingUtil.applyPrimaryButtonColorValue(context, R.color.TertiaryBackground);
        button.setBackground(DynamicBrandingUtil.createDialpadButtonDrawable(color,
                DynamicBrandingUtil.applyOpacity(context, R.integer.dialpad_button_presses_state, color)));
    }

    /**
     * Enabled gets PrimaryButton; disabled gets the same colour at half its alpha, for example
     * 0xFF336699 becomes 0x80336699 (255 × 0.5 rounds to 128).
     */
    public static ColorStateList createPrimaryButtonColorStates(Context context) {
        int[][] states = new int[][]{new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled},
                new int[]{}};
        int[] colors = new int[]{
                DynamicBrandingUtil.applyPrimaryButtonColorValue(context, R.color.PrimaryButton),
                DynamicBrandingUtil.withAlpha(DynamicBrandingUtil.applyPrimaryButtonColorValue(context, R.color.PrimaryButton), 0.5f),
                DynamicBrandingUtil.applyPrimaryButtonColorValue(context, android.R.color.transparent)
        };
        return new ColorStateList(states, colors);
    }

    /**
     * Same scheme as createPrimaryButtonColorStates, based on PrimaryButtonReverse.
     */
    public static ColorStateList createPrimaryButtonReverseColorStates(Context context) {
        int[][] states = new int[][]{new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled},
                new int[]{}};
        int[] colors = new int[]{
                DynamicBrandingUtil.applyPrimaryButtonColorValue(context, R.color.PrimaryButtonReverse),
                DynamicBrandingUtil.withAlpha(DynamicBrandingUtil.applyPrimaryButtonColorValue(context, R.color.PrimaryButtonReverse), 0.5f),
                DynamicBrandingUtil.applyPrimaryButtonColorValue(context, android.R.color.transparent)
        };
        return new ColorStateList(states, colors);
    }

    public static DynamicBrandingResponse getBrandingResponse() {
        return brandingResponse;
    }

    /**
     * Only stores the response. Colours and texts change only after applyBranding reads it.
     */
    public static void setBrandingResponse(DynamicBrandingResponse brandingResponse) {
        DynamicBrandingUtil.brandingResponse = brandingResponse;
    }

    /**
     * Picks the highest bucket whose threshold the density reaches: 2.625 gives "xhdpi", 1.0 gives
     * "mdpi" and 0.75 gives "ldpi". The result is the suffix in logo download URLs.
     */
    public static String getDensityBucket(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        double density = displayMetrics.density;
        if (density >= 4.0) {
            return "xxxhdpi";
        } else if (density >= 3.0) {
            return "xxhdpi";
        } else if (density >= 2.0) {
            return "xhdpi";
        } else if (density >= 1.5) {
            return "hdpi";
        } else if (density >= 1.0) {
            return "mdpi";
        } else {
            return "ldpi";
        }
    }

    /**
     * Stores the URL and then runs loadLogoImage with no ImageView, which fills the logo cache for
     * later loadLogoImage and loadInfoPage calls.
     */
    public static void setBaseUrl(String url) {
        DynamicBrandingUtil.baseUrl = url;
        DynamicBrandingUtil.loadLogoImage(IrisUtils.getAppContext(), null, R.drawable.logo_top);
    }

    public static void tintImage(ImageView imageView, int colorResId) {
        Drawable drawable = imageView.getDrawable();
        IrisUtils.applyTint(drawable, colorResId);
    }

    /**
     * Stores the given map itself; applyBranding always passes a freshly built one.
     */
    public static void setTextStrings(Map<String, Map<String, String>> strings) {
        textStrings = strings;
    }

    /**
     * Only this one string id has a branded override. It tries the current language, then "en",
     * and skips empty values at each step; without a usable value it returns the bundled string
     * resource.
     */
    public static String getLocalizedString(Context context, int resId) {
        if (resId == R.string.broadworks_anywhere && textStrings.containsKey("BroadWorks Anywhere")) {
            String value = textStrings.get("BroadWorks Anywhere").get(IrisUtils.getLanguage2());
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
            value = textStrings.get("BroadWorks Anywhere").get("en");
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return context.getResources().getString(resId);
    }

    /**
     * Returns null when the key is absent. Unlike getLocalizedString, only a null value triggers
     * the English fallback, so an empty translation is returned as it is.
     */
    public static String getLocalizedText(Context context, String key) {
        String value = null;
        Map<String, String> map = textStrings.get(key);
        if (map != null) {
            value = map.get(IrisUtils.getLanguage2());
            if (value == null) {
                value = map.get("en");
            }
        }
        return value;
    }

    /**
     * Expects a leading '#', since the first character is always dropped. Six hex digits get full
     * alpha added and eight keep their own alpha: "#336699" gives 0x336699 + 0xFF000000 =
     * 0xFF336699. Returns -1 for null or empty input; applyBranding skips empty input itself.
     * Non-hex text makes Long.parseLong throw.
     */
    public static int parseHexColor(String hexColor) {
        if (!TextUtils.isEmpty(hexColor)) {
            // Long.parseLong keeps eight-digit values from overflowing, and the int cast keeps the
            // low 32 bits, so "#80336699" becomes 0x80336699, a negative int.
            String hex = hexColor.substring(1);
            // Colors without an alpha part are made fully opaque
            return (int) Long.parseLong(hex, 16) + (hex.length() > 6 ? 0 : 0xff000000);
        } else {
            return -1;
        }
    }

    /**
     * Scales the existing alpha and keeps RGB; an opaque colour with 0.3 gets alpha round(76.5) =
     * 77.
     */
    public static int withAlpha(int color, float alpha) {
        int a = Math.round(Color.alpha(color) * alpha);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(a, r, g, b);
    }

    /**
     * Moves each channel toward 255 by factor, computing c + (255 − c) × factor and truncating.
     * Red 51 with 0.7 gives 255 × (0.06 + 0.7) = 193.8, which becomes 193. Factor 0 leaves the
     * colour unchanged and factor 1 gives white; alpha is kept.
     */
    public static int lightenColor(int color, float factor) {
        int red = (int) (255 * ((Color.red(color) * (1 - factor) / 255) + factor));
        int green = (int) (255 * ((Color.green(color) * (1 - factor) / 255) + factor));
        int blue = (int) (255 * ((Color.blue(color) * (1 - factor) / 255) + factor));
        int alpha = Color.alpha(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * The first match wins, so a selected or focused button shows PrimaryButton text and every
     * other state shows SecondaryText.
     */
    public static void applyButtonTextColor(Context context, Button button) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_pressed, -android.R.attr.state_selected},
                new int[]{android.R.attr.state_selected, -android.R.attr.state_pressed},
                new int[]{}
        };
        int[] colors = new int[]{
                DynamicBrandingUtil.applyPrimaryButtonColorValue(context, R.color.PrimaryButton),
                DynamicBrandingUtil.applyPrimaryButtonColorValue(context, R.color.PrimaryButton),
                DynamicBrandingUtil.applyPrimaryButtonColorValue(context, R.color.SecondaryText),
                DynamicBrandingUtil.applyPrimaryButtonColorValue(context, R.color.SecondaryText),
                DynamicBrandingUtil.applyPrimaryButtonColorValue(context, R.color.SecondaryText)
        };
        ColorStateList textColorStateList = new ColorStateList(states, colors);
        button.setTextColor(textColorStateList);
    }

    /**
     * accentColor is an ARGB value, not a resource id. The thumb is trackOffColor at 30 % alpha
     * when disabled, accentColor when checked, and trackOffColor otherwise. The track is
     * thumbOffColor when disabled, accentColor lightened by 70 % when checked, and the WidgetOff
     * colour otherwise. The off colours come from WidgetOff lightened by 90 % and 70 %.
     */
    public static void applySwitchTint(SwitchCompat switchView, int accentColor) {
        int trackOnColor = DynamicBrandingUtil.lightenColor(accentColor, 0.7f);
        int widgetDynamicOffColor = DynamicBrandingUtil.applyPrimaryButtonColorValue(IrisUtils.getAppContext(), R.color.WidgetOff);
        int trackOffColor = DynamicBrandingUtil.lightenColor(widgetDynamicOffColor, 0.9f);
        int thumbOffColor = DynamicBrandingUtil.lightenColor(widgetDynamicOffColor, 0.7f);
        int thumbOffDisabledColor = DynamicBrandingUtil.withAlpha(trackOffColor, 0.3f);

        int[][] thumState = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };
        int[] thumbColors = new int[]{
                thumbOffDisabledColor,
                accentColor,
                trackOffColor
        };
        ColorStateList thumbTint = new ColorStateList(thumState, thumbColors);

        int[][] trackState = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };
        int[] trackColors = new int[]{
                thumbOffColor,
                trackOnColor,
                widgetDynamicOffColor
        };
        ColorStateList trackTint = new ColorStateList(trackState, trackColors);
        switchView.setThumbTintList(thumbTint);
        switchView.setTrackTintList(trackTint);
    }

    /**
     * Does nothing without a response or branding section. It builds new colour and text maps and
     * then swaps them in, so readers keep the previous maps until each swap. It ends by storing
     * the paste/edit flag and calling setBaseUrl, which starts a logo prefetch.
     */
    public static void applyBranding(Context context) {
        if (brandingResponse != null && brandingResponse.getBranding() != null) {
            Map<Integer, Integer> _colorMap = new HashMap<>();
            Map<String, Map<String, String>> _textMap = new HashMap<>();
            for (DynamicBrandingResponse.Color color : brandingResponse.getBranding().getColors()) {
                // getIdentifier returns 0 when no colour resource has that name, so unknown
                // branded names are dropped.
                int colorId = context.getResources().getIdentifier(color.getName(), "color", context.getPackageName());
                if (colorId != 0) {
                    // An empty hex value is not stored. Text that is not hex makes parseHexColor
                    // throw out of applyBranding before setColorMap runs, so the previous colours
                    // stay.
                    int colorInt = DynamicBrandingUtil.parseHexColor(color.getHex());
                    if (!TextUtils.isEmpty(color.getHex())) {
                        _colorMap.put(colorId, colorInt);
                    }
                }
            }

            // An explicit branded value wins, because only missing keys are filled.
            // PrimaryBackground becomes the default for ChatPrimaryText and SecondaryGradient.
            if (_colorMap.containsKey(com.swisscom.businesstelephony.android.R.color.PrimaryBackground)) {
                if (!_colorMap.containsKey(com.swisscom.businesstelephony.android.R.color.ChatPrimaryText)) {
                    _colorMap.put(com.swisscom.businesstelephony.android.R.color.ChatPrimaryText, _colorMap.get(com.swisscom.businesstelephony.android.R.color.PrimaryBackground));
                }
                if (!_colorMap.containsKey(com.swisscom.businesstelephony.android.R.color.SecondaryGradient)) {
                    _colorMap.put(com.swisscom.businesstelephony.android.R.color.SecondaryGradient, _colorMap.get(com.swisscom.businesstelephony.android.R.color.PrimaryBackground));
                }
            }

            // PrimaryButton becomes the default for AccentText, MenuIcon and WidgetOn. In dark
            // mode applyPrimaryButtonColorValue redirects these three ids to PrimaryButton anyway.
            if (_colorMap.containsKey(com.swisscom.businesstelephony.android.R.color.PrimaryButton)) {
                if (!_colorMap.containsKey(com.swisscom.businesstelephony.android.R.color.AccentText)) {
                    _colorMap.put(com.swisscom.businesstelephony.android.R.color.AccentText, _colorMap.get(com.swisscom.businesstelephony.android.R.color.PrimaryButton));
                }
                if (!_colorMap.containsKey(com.swisscom.businesstelephony.android.R.color.MenuIcon)) {
                    _colorMap.put(com.swisscom.businesstelephony.android.R.color.MenuIcon, _colorMap.get(com.swisscom.businesstelephony.android.R.color.PrimaryButton));
                }
                if (!_colorMap.containsKey(com.swisscom.businesstelephony.android.R.color.WidgetOn)) {
                    _colorMap.put(com.swisscom.businesstelephony.android.R.color.WidgetOn, _colorMap.get(com.swisscom.businesstelephony.android.R.color.PrimaryButton));
                }
            }
            // Colours are published before the text map is built, so a reader in between sees new
            // colours with the old texts.
            DynamicBrandingUtil.setColorMap(_colorMap);

            // Entries are grouped by name and then language; a repeated name and language pair
            // keeps the last string.
            for (DynamicBrandingResponse.Text text : brandingResponse.getBranding().getText()) {
                Map<String, String> stringMap = _textMap.get(text.getName());
                if (stringMap == null) {
                    stringMap = new HashMap<>();
                    _textMap.put(text.getName(), stringMap);
                }
                stringMap.put(text.getLanguage(), text.getString());
            }
            DynamicBrandingUtil.setTextStrings(_textMap);
            // Without an images section baseUrl stays null, and setBaseUrl clears any earlier URL.
            DynamicBrandingResponse.Image image = brandingResponse.getBranding().getImages();
            String baseUrl = null;
            if (image != null) {
                baseUrl = image.getSrc();
            }
            // The response decides the flag, with the bundled boolean resource passed in as its
            // default, and the result is stored as a per-user preference.
            PreferenceUtil.putUserBoolean("secureInputText",
                    brandingResponse.getBranding().isUsernameAndPasswordPasteEditActionEnabled(context.getResources().getBoolean(R.bool.usernameAndPasswordPasteEditActionEnabled)));
            // Runs last so the logo prefetch starts after the colours and texts are in place.
            DynamicBrandingUtil.setBaseUrl(baseUrl);
        }
    }

    /**
     * measure(0, 0) uses UNSPECIFIED for both dimensions, giving the view's natural height. Half
     * of it becomes the corner radius, so a 96 px field gets 48 px corners and pill-shaped ends; a
     * height of 0 gives square corners. The cursor is then tinted like in
     * applyEditTextCursorColor2.
     */
    public static void applyEditTextBranding2(EditText editText, int colorId) {
        Context context = editText.getContext();
        editText.measure(0, 0);
        int height = editText.getMeasuredHeight();
        if (height > 0) {
            height = height >> 1;
        }
        editText.setBackground(DynamicBrandingUtil.createEditTextBackground(context, height));
        int cursorColor = DynamicBrandingUtil.applyPrimaryButtonColorValue(context, colorId);
        // setTextCursorDrawable exists from API 29, which is the first level above 28.
        if(Build.VERSION.SDK_INT > 28){
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.cursor_searchdrawable);
            if(drawable != null){
                // SRC_IN keeps the drawable's shape and alpha and replaces its colour with
                // cursorColor.
                drawable.setColorFilter(new PorterDuffColorFilter(cursorColor, PorterDuff.Mode.SRC_IN));
            }
            editText.setTextCursorDrawable(drawable);

        } else {
            // Older platforms have no public API for the cursor drawable
            try {
                // Reads the cursor resource id from TextView, then the editor object, and replaces
                // its cursor drawable array with two tinted copies. If any field lookup fails, the
                // exception is logged and the cursor keeps its default look.
                Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
                field.setAccessible(true);
                int cursorDrawableRes = field.getInt(editText);
                field = TextView.class.getDeclaredField("mEditor");
                field.setAccessible(true);
                Object editor = field.get(editText);
                field = editor.getClass().getDeclaredField("mCursorDrawable");
                field.setAccessible(true);
                Drawable[] drawables = new Drawable[2];
                for (int i = 0; i < 2; i++) {
                    drawables[i] = ContextCompat.getDrawable(context, cursorDrawableRes);
                    drawables[i].setColorFilter(cursorColor, PorterDuff.Mode.SRC_IN);
                }
                field.set(editor, drawables);
            } catch (Exception ex) {
                Logger2.error("DynamicBranding", "applyEditTextBranding() failed", ex);
            }
        }
    }

    /**
     * Same cursor tinting as applyEditTextBranding2 without changing the background; colorId is a
     * colour resource id that goes through the branding lookup.
     */
    public static void applyEditTextCursorColor2(EditText editText, int colorId) {
        Context context = editText.getContext();
        int cursorColor = DynamicBrandingUtil.applyPrimaryButtonColorValue(context, colorId);
        if (Build.VERSION.SDK_INT > 28) {
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.cursor_searchdrawable);
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(cursorColor, PorterDuff.Mode.SRC_IN));
            }
            editText.setTextCursorDrawable(drawable);

        } else {
            // Older platforms have no public API for the cursor drawable
            try {
                Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
                field.setAccessible(true);
                int cursorDrawableRes = field.getInt(editText);
                field = TextView.class.getDeclaredField("mEditor");
                field.setAccessible(true);
                Object editor = field.get(editText);
                field = editor.getClass().getDeclaredField("mCursorDrawable");
                field.setAccessible(true);
                Drawable[] drawables = new Drawable[2];
                for (int i = 0; i < 2; i++) {
                    drawables[i] = ContextCompat.getDrawable(context, cursorDrawableRes);
                    drawables[i].setColorFilter(cursorColor, PorterDuff.Mode.SRC_IN);
                }
                field.set(editor, drawables);
            } catch (Exception ex) {
                Logger2.error("Cursor Color", "applyEditTextCursorColor() failed", ex);
            }
        }
    }

    /**
     * The fill is PrimaryContentText at alpha 20 of 255, so black gives 0x14000000. Selected and
     * notSelected are built the same way, so every state looks alike and the state order has no
     * visible effect.
     */
    private static StateListDrawable createEditTextBackground(Context context, int cornerRadius) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        int baseColor = DynamicBrandingUtil.applyPrimaryButtonColorValue(context, R.color.PrimaryContentText);
        int alpha = 20;
        int red = Color.red(baseColor);
        int green = Color.green(baseColor);
        int blue = Color.blue(baseColor);
        int fillColor = Color.argb(alpha, red, green, blue);
        LayerDrawable selected = createRoundedLayer(fillColor, (float) cornerRadius);
        LayerDrawable notSelected = createRoundedLayer(fillColor, (float) cornerRadius);
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, selected);
        stateListDrawable.addState(new int[]{-android.R.attr.state_focused}, notSelected);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, selected);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, notSelected);
        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, notSelected);
        stateListDrawable.addState(StateSet.WILD_CARD, notSelected);
        return stateListDrawable;
    }

    public static void loadInfoPage(WebView webView, Context context) {
        if (TextUtils.isEmpty(baseUrl)) {
            webView.loadDataWithBaseURL("file:///android_res/raw/", readRawResource(R.raw.info, context), "text/html", null, null);
        } else {
            // File access and JavaScript are enabled so the appended script can point an image at
            // a local file.
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setJavaScriptEnabled(true);
            // Reads the log directory directly, so this does not depend on cacheDir having been
            // set.
            String path = IrisUtils.getLogDirectory();
            File dir = new File(path, DynamicBrandingUtil.imagesDir);
            // Tries the current dark or light logo name first, then the light "logo-top".
            File file = new File(dir, DynamicBrandingUtil.getLogoFileName(R.drawable.logo_top));
            if (!file.exists()) {
                file = new File(dir, "logo-top");
            }
            String infoHtml = readRawResource(R.raw.info, context);
            // With no cached logo the page loads unchanged; the null MIME type makes WebView treat
            // the data as text/html.
            if (file.exists()) {
                // Replace the page's first image with the cached branded logo
                infoHtml += "<script>" +
                        "document.getElementsByTagName('img')[0].src = " + "'file://" + file.getAbsolutePath() + "';" +
                        "</script>";
                webView.loadDataWithBaseURL("file:///android_res/raw/", infoHtml, null, null, null);
            } else {
                webView.loadDataWithBaseURL("file:///android_res/raw/", infoHtml, null, null, null);
            }
        }
    }

    /**
     * The corner radius is half the button height, so a 48 px button gets 24 px rounded ends.
     * Enabled text is PrimaryButtonReverse and disabled text is SecondaryContentText at its
     * configured opacity. The background is SymbolicGreen, darkened when pressed, and
     * SymbolicBlack at its configured opacity when disabled.
     */
    public static void applyLoginButtonStyle(Context context, Button button) {
        int radiusDimension = context.getResources().getDimensionPixelSize(R.dimen.button_height);
        int radius = radiusDimension / 2;
        int primaryColor = DynamicBrandingUtil.applyPrimaryButtonColorValue(context, R.color.SymbolicGreen);
        int disabledColor = DynamicBrandingUtil.applyPrimaryButtonColorValue(context, R.color.SymbolicBlack);
        int disabledTextColor = DynamicBrandingUtil.applyPrimaryButtonColorValue(context, R.color.SecondaryContentText);
        int enabledTextColor = DynamicBrandingUtil.applyPrimaryButtonColorValue(context, R.color.PrimaryButtonReverse);
        button.setTextColor(DynamicBrandingUtil.createEnabledColorStates(
                DynamicBrandingUtil.applyOpacity(context, R.integer.loginbutton_disabled_text_opacity, disabledTextColor),
                enabledTextColor));
        button.setBackground(DynamicBrandingUtil.createLoginButtonDrawable(primaryColor,
                DynamicBrandingUtil.applyOpacity(context, R.integer.loginbutton_disabled_background_opacity, disabledColor), radius));
    }

    /**
     * Empties colorMap in place and clears baseUrl. textStrings and brandingResponse stay, so the
     * localization getters and the endpoint getters still return branded values.
     */
    public static void clearBranding() {
        if (colorMap != null)
            colorMap.clear();
        baseUrl = null;
    }

    /**
     * CellSelectedBackground with its alpha replaced by the cell_selected percentage.
     */
    public static int getCellSelectedColor(Context context) {
        return DynamicBrandingUtil.applyOpacity(context, R.integer.cell_selected,
                DynamicBrandingUtil.applyPrimaryButtonColorValue(context, R.color.CellSelectedBackground));
    }

    /**
     * CellSelectedBackground with its alpha replaced by the vm_normal percentage.
     */
    public static int getVoicemailNormalColor(Context context) {
        return DynamicBrandingUtil.applyOpacity(context, R.integer.vm_normal,
                DynamicBrandingUtil.applyPrimaryButtonColorValue(context, R.color.CellSelectedBackground));
    }

    /**
     * A single rounded rectangle filled with CellSelectedBackground at the vm_selected opacity and
     * outlined with SecondaryBackground; the corner radius and stroke width come from dimension
     * resources.
     */
    public static LayerDrawable createVoicemailSelectedDrawable(Context context) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.vm_selected_corner_radius));
        background.setColor(DynamicBrandingUtil.applyOpacity(context, R.integer.vm_selected,
                DynamicBrandingUtil.applyPrimaryButtonColorValue(context, R.color.CellSelectedBackground)));
        int strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.vm_selected_stroke_width);
        background.setStroke(strokeWidth, DynamicBrandingUtil.applyPrimaryButtonColorValue(context, R.color.SecondaryBackground));
        return new LayerDrawable(new Drawable[]{background});
    }

    /**
     * Wraps one rounded rectangle in a LayerDrawable; each call returns new instances.
     */
    private static LayerDrawable createRoundedLayer(int fillColor, float cornerRadius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(cornerRadius);
        shape.setColor(fillColor);
        return new LayerDrawable(new Drawable[]{shape});
    }

    /**
     * Central colour lookup; color is a resource id. With dark mode off, any id found in colorMap
     * returns its branded value. With dark mode on, AccentText, MenuIcon and WidgetOn become
     * PrimaryButton, and only PrimaryButton takes a branded value. So a dark-mode MenuIcon request
     * returns branded PrimaryButton when present, else the bundled PrimaryButton colour; every
     * other id falls through to ContextCompat.getColor.
     */
    public static int applyPrimaryButtonColorValue(Context context, int color) {
        if (PreferenceUtil.getGlobalBoolean("key_dark_mode", false)) {
            if (color == R.color.AccentText || color == R.color.MenuIcon || color == R.color.WidgetOn) {
                color = R.color.PrimaryButton;
            }
            // In dark mode only the branded primary button color overrides the defaults
            if (color == R.color.PrimaryButton && DynamicBrandingUtil.colorMap.containsKey(color)) {
                return DynamicBrandingUtil.colorMap.get(color);
            }
        } else if (DynamicBrandingUtil.colorMap.containsKey(color)) {
            return DynamicBrandingUtil.colorMap.get(color);
        }
        return ContextCompat.getColor(context, color);
    }

    /**
     * The integer resource is a percentage capped at 100, and alpha is 2.55 × percent truncated:
     * 50 gives 127. The colour's own alpha is discarded and its RGB kept.
     */
    public static int applyOpacity(Context context, int opacityResId, int color) {
        int opacityValue = context.getResources().getInteger(opacityResId);
        opacityValue = Math.min(opacityValue, 100);
        float alphaFactor = 2.55f * opacityValue;
        int alpha = (int) alphaFactor;

        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * The bytes are decoded with the platform default charset.
     */
    public static String readRawResource(int resId, Context context) {
        InputStream stream = context.getResources().openRawResource(resId);
        if (stream != null) {
            return new String(IrisUtils.readBytes(stream));
        }
        return null;
    }

    // ---- names callers use for the members above ----

    /** The branded colour of a colour resource (same as applyPrimaryButtonColorValue). */
    public static int getBrandedColor(Context context, int colorResId) {
        return applyPrimaryButtonColorValue(context, colorResId);
    }

    /**
     * Another name for applyPrimaryButtonColorValue.
     */
    public static int getColor(Context context, int colorResId) {
        return applyPrimaryButtonColorValue(context, colorResId);
    }

    public static DynamicBrandingResponse getBranding() {
        return getBrandingResponse();
    }

    public static String getServerAddress() {
        return getEndpointUrl();
    }

    public static String getActionPath() {
        return getActionsPath();
    }

    /**
     * Only recolours a GradientDrawable background with PrimaryButton; it does not apply the
     * state-list styling of applyButtonStyle.
     */
    public static void styleButton(Context context, Button button) {
        applyPrimaryButtonColor(context, button);
    }

    public static void loadLogo(Context context, ImageView imageView, int resId) {
        loadLogoImage(context, imageView, resId);
    }

    /**
     * Loads the branding response stored by the last discovery (KEY_DYNAMIC_BRANDING, JSON) and
     * applies it. Nothing happens when none is stored.
     */
    public static void load(Context context) {
        String stored = PreferenceUtil.getGlobalString("KEY_DYNAMIC_BRANDING", null);
        if (TextUtils.isEmpty(stored)) {
            Logger2.debug(TAG, "No stored branding");
            return;
        }
        // Gson maps JSON fields onto the response class. Malformed JSON throws out of load before
        // the response is stored.
        DynamicBrandingResponse response = new com.google.gson.Gson().fromJson(stored, DynamicBrandingResponse.class);
        setBrandingResponse(response);
        // Besides the colours and texts, this also triggers the logo prefetch through setBaseUrl.
        applyBranding(context);
    }
}
