package org.belrito.iris.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class LayoutUtils {

  /**
   * The listener is never removed, so the peek height tracks the measured height on every layout
   * pass. The parent must carry a BottomSheetBehavior, or from() throws.
   */
  public static void syncPeekHeight(final View view) {
    ViewTreeObserver observer = view.getViewTreeObserver();
    // Adding a listener to a dead observer throws.
    if (observer.isAlive()) {
      observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @SuppressWarnings("deprecation")
          @Override public void onGlobalLayout() {
            int peekHeight = view.getMeasuredHeight();
            final ViewParent parent = view.getParent();
            BottomSheetBehavior.from((View) parent)
                    .setPeekHeight(peekHeight);
        }
      });
    }
  }
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static void drawSystemBarBackgrounds(Window window) {
    // Does nothing below API 21 or when there is no window.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && window != null) {
      // Let the window draw the backgrounds of the system bars
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }
  }
}
