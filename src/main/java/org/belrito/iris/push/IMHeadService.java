package org.belrito.iris.push;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.swisscom.businesstelephony.android.R;

import app.logging.Logger2;

import org.belrito.iris.activity.LaunchActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.DatabaseManager;

/**
 * The chat head: a small floating badge over other apps that shows the number of unread
 * messages while the app is in the background. A push (its data as extras) or the
 * "update unread count" action refreshes the badge; a tap opens the app; no unread messages
 * removes the badge and stops the service.
 */
public class IMHeadService extends Service {

    private static final String TAG = "IMHeadService";

    private WindowManager windowManager;
    private TextView headView;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        String action = intent != null ? intent.getAction() : null;
        Logger2.debug(TAG, "onStartCommand action=" + action + " extras=" + (extras != null ? extras.keySet() : null));
        if (((IrisApp) getApplication()).isInForeground()) {
            removeHead();
            stopSelf();
            return START_NOT_STICKY;
        }
        int unread = getUnreadCount();
        if (unread <= 0) {
            removeHead();
            stopSelf();
        } else {
            showHead(unread);
        }
        return START_NOT_STICKY;
    }

    private int getUnreadCount() {
        DatabaseManager db = ((IrisApp) getApplication()).getDatabaseManager();
        return db != null ? db.getUnreadCount() : 0;
    }

    private void showHead(int unread) {
        if (headView == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (windowManager == null) {
                return;
            }
            headView = new TextView(this);
            headView.setGravity(Gravity.CENTER);
            headView.setBackgroundColor(org.belrito.iris.util.DynamicBrandingUtil.getBrandedColor(this, R.color.PrimaryButton));
            headView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent open = new Intent(IMHeadService.this, LaunchActivity.class);
                    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(open);
                    removeHead();
                    stopSelf();
                }
            });
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.END;
            try {
                windowManager.addView(headView, params);
            } catch (RuntimeException e) {
                Logger2.error(TAG, "Could not show the chat head", e);
                headView = null;
                return;
            }
        }
        headView.setText(String.valueOf(unread));
    }

    private void removeHead() {
        if (headView != null && windowManager != null) {
            try {
                windowManager.removeView(headView);
            } catch (RuntimeException e) {
                Logger2.error(TAG, "Could not remove the chat head", e);
            }
        }
        headView = null;
    }

    @Override
    public void onDestroy() {
        removeHead();
        super.onDestroy();
    }
}
