/*
 * Keeps at most one app-wide progress dialog in a static field. Both methods are synchronized on
 * the class, and showing a new dialog first dismisses and forgets the old one.
 */
package app.util;

import android.app.Activity;
import android.app.ProgressDialog;

public class ProgressHelper {

  private static ProgressDialog dialog;

  /**
   * Dismiss the progress dialog if it is shown.
   */
  public synchronized static void dismissDialog() {
    try {
      if (dialog != null && dialog.isShowing()) {
        dialog.dismiss();
      }
    } catch (Exception e) {
    } finally {
      // Cleared in finally so that a dismiss which throws still drops the reference.
      dialog = null;
    }
  }

  /**
   * Show a progress dialog.
   */
  public synchronized static void showDialog(
      Activity activity,
      int messageId,
      boolean isCancelable
  ) {
    if (activity == null) {
      return;
    }

    if (dialog != null) {
      dismissDialog();
    }

    dialog = new ProgressDialog(activity);
    dialog.setMessage(activity.getString(messageId));
    dialog.setCancelable(isCancelable);
    dialog.show();
  }
}
