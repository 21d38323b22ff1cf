package app.util;

import android.content.Context;

import androidx.core.content.ContextCompat;

import app.res.ids.ColorIds;

/**
 * Each getter resolves a color resource against the given context, so themed values follow that
 * context.
 */
public class ColorProvider {

  /**
   * Package-private because only callers in app.util, such as SelectorDrawables, use the fill and
   * stroke colors.
   */
  int getFillColor(Context context) {
    return ContextCompat.getColor(context, ColorIds.fillColor);
  }

  public int getDefaultColor(Context context) {
    return ContextCompat.getColor(context, ColorIds.defaultColor);
  }

  public int getFocusedStrokeColor(Context context) {
    return ContextCompat.getColor(context, ColorIds.focusedStrokeColor);
  }

  int getStrokeColor(Context context) {
    return ContextCompat.getColor(context, ColorIds.strokeColor);
  }
}
