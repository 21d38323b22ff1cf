/*
 * A small dialog built in code with a single-line text field and a Done button. Done trims the
 * text and closes at once if it is empty. Otherwise it builds a LocationEntity from the text and
 * the default time zone, shows a loading dialog, and sends the location through
 * PresenceManager2.setLocationText. On success the callback hides the loading dialog, applies the
 * location and closes. On failure it hides the loading dialog and shows an error dialog, leaving
 * the picker open.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.actions.PresenceManager2;
import app.logging.Logger2;

import com.belrito.android.umslibrary.response.UMSResponse;
import com.swisscom.businesstelephony.android.R;

import java.util.TimeZone;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.datamodel.db.LocationEntity;
import org.belrito.iris.util.IrisUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lets the user type a location by hand. Done sends it as the manual location (in the device time
 * zone); on success it is applied, which puts it first in the location history, and the dialog
 * closes.
 */
public class LocationPickerDialog extends BaseDialogFragment implements View.OnClickListener {

    public static final String DIALOG_TAG = LocationPickerDialog.class.getSimpleName();

    private EditText locationEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppDialogTheme);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getSafeContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels, e.g. 48 px at a density of 3.0.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        locationEdit = new EditText(getSafeContext());
        locationEdit.setSingleLine(true);
        locationEdit.setHint(R.string.add_location);
        root.addView(locationEdit);
        android.widget.Button done = new android.widget.Button(getSafeContext());
        done.setText(R.string.done);
        done.setOnClickListener(this);
        root.addView(done);
        return root;
    }

    @Override
    public void onClick(View v) {
        String name = locationEdit.getText().toString().trim();
        // An empty or blank entry closes the dialog without sending anything.
        if (TextUtils.isEmpty(name)) {
            dismiss();
            return;
        }
        final LocationEntity location = new LocationEntity();
        TimeZone timeZone = TimeZone.getDefault();
        location.setName(name);
        location.setTimeZoneId(timeZone.getID());
        // The category receives the zone's current offset from UTC in milliseconds, daylight
        // saving included, e.g. 3600000 for a zone one hour ahead.
        location.setCategory(timeZone.getOffset(System.currentTimeMillis()));
        location.setTimestamp(System.currentTimeMillis());

        IrisUtils.showLoadingDialog(getActivity(), "");
        PresenceManager2.getInstance().setLocationText(location, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                UMSResponse body = response.body();
                // An unsuccessful HTTP status, a missing body and an error body are all treated as
                // failures.
                if (!response.isSuccessful() || body == null || body.isErrorResponse()) {
                    // A null throwable sends these cases down the same failure path, so every kind
                    // of failure ends in the same error dialog.
                    onFailure(call, null);
                    return;
                }
                // Dismissing dialogs and applying the location are run on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IrisUtils.dismissProgressDialog();
                        // The location is applied only after the server accepted it; until then
                        // nothing local changes.
                        PresenceManager2.getInstance().applyLocation(location);
                        dismiss();
                    }
                });
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                Logger2.debug(DIALOG_TAG, "Setting the typed location failed");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IrisUtils.dismissProgressDialog();
                        BaseActivity activity = getBaseActivity();
                        // The error dialog is skipped when getBaseActivity returns null; the
                        // loading dialog is still dismissed.
                        if (activity != null) {
                            activity.showInfoDialog(getString(R.string.error), getString(R.string.unable_to_process));
                        }
                    }
                });
            }
        });
    }
}
