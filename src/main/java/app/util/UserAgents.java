/*
 * Builds user-agent strings from the application name CallController reports, the AppVersion
 * version and whether the device is a tablet. It also gives a resource URI for the raw tone.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import app.common.AppVersion;
import com.swisscom.businesstelephony.android.R;

import com.belrito.android.common.calls.controller.CallController;

import java.security.SecureRandom;

/**
 * Platform aware user agents.
 */
public class UserAgents {

  /**
   * Get a user agent for the current platform
   */
  public static String userAgent(Context context) {
    StringBuilder ua = new StringBuilder();
    ua.append("bc-uc - ");
    ua.append(CallController.getInstance().getApplicationName());
    ua.append(" (");
    ua.append(AppVersion.getVersion(context));
    ua.append(" ");
    // The space appended just before plus this leading space make two spaces, so version "1.2" on
    // a phone yields "... (1.2  Android Mobile)".
    if (CallController.getInstance().isTablet()) {
      ua.append(" Android Tablet");
    }
    else
    {
      ua.append(" Android Mobile");
    }
    ua.append(")");

    return ua.toString();
  }
  public static String userAgentWithNonce(Context context) {
    StringBuilder ua = new StringBuilder();
    ua.append("bc-uc - ");
    ua.append(CallController.getInstance().getApplicationName());
    ua.append(" (");
    ua.append(AppVersion.getVersion(context));
    ua.append(" ");
    if (CallController.getInstance().isTablet()) {
      ua.append(" Android Tablet");
    }
    else
    {
      ua.append(" Android Mobile");
    }
    ua.append(")");

    SecureRandom r = new SecureRandom();
    // nextDouble lies in [0, 1), so after truncation the nonce runs from 100000000 to 999999998
    // and always has nine digits.
    long nonce = (long) (r.nextDouble() * 899999999L) + 100000000L;

    ua.append(" ").append(nonce);

    return ua.toString();
  }
  public static Uri resourceUri(Context context) {
    return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
        + context.getPackageName() + "/" + R.raw.tone);
  }
}
