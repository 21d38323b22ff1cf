/*
 * Builds an explicit Intent that can start from any Context and reuses an existing instance of the
 * target activity, clearing the activities above it.
 */
package app.sso;

import android.content.Context;
import android.content.Intent;

public class ActivityIntents {
    public static Intent createIntent(Context context, Class<?> c) {
        Intent intent = new Intent(context, c);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }
}
