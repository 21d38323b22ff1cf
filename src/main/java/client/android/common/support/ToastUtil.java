/*
 * Shows short toasts from any thread, posting to the main looper when called from another one. A
 * null context or an empty message does nothing, and the toast uses the application context, so
 * the posted task keeps no activity.
 */
package client.android.common.support;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Short toasts from any thread; they are always shown on the main thread.
 */
public final class ToastUtil {

    private ToastUtil() {
    }

    public static void show(final Context context, final String message) {
        if (context == null || TextUtils.isEmpty(message)) {
            return;
        }
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // On the main thread the toast shows at once; from any other thread it is posted, so it
        // appears only after the caller has moved on.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show());
        }
    }

    public static void show(Context context, int messageId) {
        if (context != null) {
            show(context, context.getString(messageId));
        }
    }

    public static void showToast(Context context, String message) {
        show(context, message);
    }
}
