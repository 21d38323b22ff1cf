/*
 * Binds the widget's two buttons to broadcasts aimed back at this provider, each carrying its
 * action code. A button press, or silently each widget update, runs a CallAction that reports to
 * onActionResult. run stores the application context that the later toast uses, so it must precede
 * any result.
 */
package app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.Toast;

import app.actions.CallAction;

import com.swisscom.businesstelephony.android.R;

/**
 * The home-screen call-control widget: "move calls here" (CallAction 10001) and "transfer"
 * (10002) buttons; each update also syncs the persona silently (10003). A result message is
 * shown unless the action was silent.
 */
public class CallControlWidget extends AppWidgetProvider implements WidgetActionListener {

    private static final String ACTION_CALL = "app.widget.ACTION_CALL";

    private static final String EXTRA_ACTION = "action";

    /**
     * Set by run before each action starts and read by onActionResult, so it holds the context of
     * the most recent run.
     */
    private Context context;

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_call_control);
        views.setOnClickPendingIntent(R.id.widgetMoveCalls, actionIntent(context, 10001));
        views.setOnClickPendingIntent(R.id.widgetTransfer, actionIntent(context, 10002));
        manager.updateAppWidget(widgetIds, views);
        run(context, 10003, true);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the widget framework's own broadcasts, such as updates;
        // ACTION_CALL is handled below.
        super.onReceive(context, intent);
        if (ACTION_CALL.equals(intent.getAction())) {
            run(context, intent.getIntExtra(EXTRA_ACTION, 0), false);
        }
    }

    private static PendingIntent actionIntent(Context context, int action) {
        Intent intent = new Intent(context, CallControlWidget.class).setAction(ACTION_CALL).putExtra(EXTRA_ACTION, action);
        // The action code doubles as request code, so the two buttons get distinct PendingIntents
        // instead of sharing one whose extra is overwritten.
        return PendingIntent.getBroadcast(context, action, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void run(Context context, int action, boolean silent) {
        this.context = context.getApplicationContext();
        new CallAction(this.context, action, this, silent).execute();
    }

    @Override
    public void onActionResult(int action, boolean silent, String message) {
        // Results of the server requests arrive on their own threads.
        if (!silent && message != null) {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
        }
    }
}
