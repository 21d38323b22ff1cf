/*
 * Builds text-field backgrounds in code: an underline whose color and thickness follow the focus
 * state. createEditTextBackground fills a StateListDrawable with the results of
 * createLayeredDrawable, which stacks a solid rectangle over a stroked one. Colors come from the
 * ColorProvider held by CallController, and sizes come from dimension resources.
 */
package app.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

import com.swisscom.businesstelephony.android.R;

import com.belrito.android.common.calls.controller.CallController;

public class SelectorDrawables {

  /**
   * A rectangle filled with fillColor and outlined with a stroke whose width is the dimenId
   * dimension in whole pixels.
   */
  private static GradientDrawable createStrokedShape(
      Context context,
      int fillColor,
      int strokeColor,
      int dimenId
  ) {
    GradientDrawable background = new GradientDrawable();
    background.setShape(GradientDrawable.RECTANGLE);
    background.setColor(fillColor);
    background.setStroke(context.getResources().getDimensionPixelOffset(dimenId), strokeColor);

    return background;
  }

  /**
   * The same rectangle with no stroke, used as the covering top layer.
   */
  private static GradientDrawable createSolidShape(int fillColor) {
    GradientDrawable background = new GradientDrawable();
    background.setShape(GradientDrawable.RECTANGLE);
    background.setColor(fillColor);

    return background;
  }

  public static StateListDrawable createEditTextBackground(Context context) {
    ColorProvider colorProvider = CallController.getInstance().getColorProvider();
    // StateListDrawable uses the first entry whose state set matches the view, so entries added
    // earlier here take precedence over later ones.
    StateListDrawable drawable = new StateListDrawable();


    // FOCUSED: colored stroke
    drawable.addState(
        new int[]{android.R.attr.state_focused},
        createLayeredDrawable(
            context,
            colorProvider.getFillColor(context),
            colorProvider.getFocusedStrokeColor(context),
            R.dimen.focusedStrokeWidth
        )
    );

    // UNFOCUSED: default stroke
    drawable.addState(
        new int[]{-android.R.attr.state_focused},
        createLayeredDrawable(
            context,
            colorProvider.getFillColor(context),
            colorProvider.getStrokeColor(context),
            R.dimen.strokeWidth
        )
    );

    // PRESSED: colored stroke
    drawable.addState(
        new int[]{android.R.attr.state_pressed},
        createLayeredDrawable(
            context,
            colorProvider.getFillColor(context),
            colorProvider.getFocusedStrokeColor(context),
            R.dimen.focusedStrokeWidth
        )
    );

    // ENABLED: default stroke
    drawable.addState(
        new int[]{android.R.attr.state_enabled},
        createLayeredDrawable(
            context,
            colorProvider.getFillColor(context),
            colorProvider.getStrokeColor(context),
            R.dimen.strokeWidth
        )
    );

    // DISABLED: default stroke
    drawable.addState(
        new int[]{-android.R.attr.state_enabled},
        createLayeredDrawable(
            context,
            colorProvider.getFillColor(context),
            colorProvider.getStrokeColor(context),
            R.dimen.strokeWidth
        )
    );

    return drawable;
  }

  private static LayerDrawable createLayeredDrawable(
      Context context,
      int fillColor,
      int strokeColor,
      int dimenId
  ) {

    GradientDrawable strokedShape = createStrokedShape(context, fillColor, strokeColor, dimenId);
    GradientDrawable solidShape = createSolidShape(fillColor);

    // Layer 0 is the stroked shape; layer 1 is the plain fill drawn over it.
    LayerDrawable layeredDrawable = new LayerDrawable(new Drawable[]{
        strokedShape,
        solidShape
    });
    // Only layer 1 is inset, and only at the bottom. It hides the stroke's left, top and right
    // edges and leaves a strip bottomInset pixels tall, where the bottom stroke shows as an
    // underline.
    layeredDrawable.setLayerInset(1, 0, 0, 0,
        context.getResources().getDimensionPixelOffset(R.dimen.bottomInset));

    return layeredDrawable;
  }
}
