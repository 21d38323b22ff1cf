/*
 * An activity that exists only to host one alert: onCreate checks the intent's action and dialog
 * type, picks the message string and shows an ActionDialog, and dismissing that dialog finishes
 * the activity. Any other action or type finishes the activity at once without showing anything.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.swisscom.businesstelephony.android.R;

/**
 * Shows one alert over whatever is on screen and finishes with it. Started with
 * ACTION_SHOW_ALERT_DIALOG and EXTRA_DIALOG_TYPE "EMERGENCY_DIALOG" (an emergency number can't
 * be called from here) or "WIFI_DIALOG" (emergency calling over Wi-Fi notice).
 */
public class DialogActivity extends Activity {

    public static final String ACTION_SHOW_ALERT_DIALOG = "com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG";

    public static final String EXTRA_DIALOG_TYPE = "com.belrito.android.common.activity.EXTRA_DIALOG_TYPE";

    public static final String EMERGENCY_DIALOG = "EMERGENCY_DIALOG";

    public static final String WIFI_DIALOG = "WIFI_DIALOG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null || !ACTION_SHOW_ALERT_DIALOG.equals(intent.getAction())) {
            finish();
            return;
        }
        // getStringExtra gives null when the extra is missing, which falls into the last branch
        // and finishes the activity.
        String type = intent.getStringExtra(EXTRA_DIALOG_TYPE);
        int message;
        if (EMERGENCY_DIALOG.equals(type)) {
            message = R.string.emergency_call_not_possible;
        } else if (WIFI_DIALOG.equals(type)) {
            message = R.string.emergency_call_over_wifi;
        } else {
            finish();
            return;
        }
        ActionDialog dialog = new ActionDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Only dismisses here; the dismiss listener below finishes the activity
                        // for the button and for a back-key cancel alike.
                        dialogInterface.dismiss();
                    }
                })
                .setCancelable(true)
                .create();
        // Without this listener a closed dialog would leave the activity running with nothing
        // shown.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        dialog.show();
    }
}
