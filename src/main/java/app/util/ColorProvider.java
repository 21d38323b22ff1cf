/*
 * Resolves the app's color resources to ARGB ints through ContextCompat. SelectorDrawables gets an
 * instance from CallController and uses the fill and stroke colors to build text-field
 * backgrounds.
 */
package app.util;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.swisscom.businesstelephony.android.R;

public class ColorProvider {

  /**
   * Package-private, like getStrokeColor, so only code in app.util can call it.
   */
  int getFillColor(Context context) {
    return ContextCompat.getColor(context, R.color.fillColor);
  }

  public int getDefaultColor(Context context) {
    return ContextCompat.getColor(context, R.color.defaultColor);
  }

  public int getFocusedStrokeColor(Context context) {
    return ContextCompat.getColor(context, R.color.focusedStrokeColor);
  }

  int getStrokeColor(Context context) {
    return ContextCompat.getColor(context, R.color.strokeColor);
  }

  public int getAccentColor(Context context) {
    return ContextCompat.getColor(context, R.color.accentColor);
  }

  public int getIconTintColor(Context context) {
    return ContextCompat.getColor(context, R.color.iconTintColor);
  }
}
