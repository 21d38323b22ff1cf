package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentFactory {

  public static Intent newActivityIntent(Context context, Class<?> clz) {
    // NEW_TASK allows starting from a non-Activity context. CLEAR_TOP with SINGLE_TOP reuses an
    // existing instance through onNewIntent instead of recreating it.
    Intent intent = new Intent(context, clz);

    // Launch new task if activity is not running and clear activities above it
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_ACTIVITY_SINGLE_TOP);

    return intent;
  }

  public static Intent newCallIntent(String address) {
    // ACTION_CALL dials directly and needs the CALL_PHONE permission. fromParts encodes the
    // address, so characters such as '#' are escaped.
    return new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", address, null));
  }
}
