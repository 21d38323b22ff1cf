/*
 * Shows a "cannot call" dialog offering the user's last outgoing call method and a shortcut to
 * call settings. Callers use one of three static entry points, which build the dialog, optionally
 * mark it with a mode flag in its arguments, attach a click listener for the last-call button, and
 * show it through the activity's dialog helper under one tag. When the dialog's view is created,
 * onViewCreated reads those flags and the stored last call option to choose the description text
 * and the last-call button label. The listener must be set before the view is created, because
 * onViewCreated attaches it to the button.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.calls.prefs.AppPreferences;

import app.actions.CallCapabilityManager;
import app.actions.CallSettingsStore;

import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.DynamicBrandingUtil;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

public class CallOptionDialog extends DialogFragment implements View.OnClickListener {

    private TextView lastCallButton;
    private TextView callSettingsButton;

    /**
     * Set by the static factories before showing; the showDialingUnavailable path leaves it null,
     * and in that mode the button is hidden anyway.
     */
    private View.OnClickListener lastCallListener;
    
    /**
     * Returns true when the caller may go ahead with the call, meaning VoIP over cellular is
     * enabled or VoIP is currently available. Otherwise it shows the dialog and returns false. It
     * returns false even when activity is null and nothing is shown.
     */
    public static boolean showCallOptionsIfNeeded(Context context, BaseActivity activity, View.OnClickListener listener) {
        boolean result = true;
        if (!AppPreferences.isVoipOverCellularEnabled() && !CallCapabilityManager.getInstance().isVoipAvailable(context)) {
            final CallOptionDialog dialog = new CallOptionDialog();
            // The wrapper forwards the click to the caller's listener and then closes the dialog,
            // so the caller never has to dismiss it.
            dialog.setLastCallListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.lastCallOption) {
                        listener.onClick(view);
                        dialog.dismiss();
                    }
                }
            });
            if(activity != null) {
                activity.getDialogHelper().showDialogForActivity(dialog, "calloptiondialog");
            }
            result = false;
        }
        return result;
    }

    /**
     * Forces the emergency mode, in which onViewCreated always offers "this phone" whatever option
     * is stored.
     */
    public static void showEmergencyVoipOnly(Context context, BaseActivity activity, View.OnClickListener listener) {
        final CallOptionDialog dialog = new CallOptionDialog();
        Bundle args = new Bundle();
        args.putBoolean("emergencyVoipOnly", true);
        dialog.setArguments(args);
        dialog.setLastCallListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.lastCallOption) {
                    listener.onClick(view);
                    dialog.dismiss();
                }
            }
        });
        if(activity != null) {
            activity.getDialogHelper().showDialogForActivity(dialog, "calloptiondialog");
        }
    }

    /**
     * No last-call listener is set here, because in this mode onViewCreated hides the last-call
     * button.
     */
    public static void showDialingUnavailable(Context context, BaseActivity activity, View.OnClickListener listener) {
        final CallOptionDialog dialog = new CallOptionDialog();
        Bundle args = new Bundle();
        args.putBoolean("dialingUnavailable", true);
        dialog.setArguments(args);
        if(activity != null) {
            activity.getDialogHelper().showDialogForActivity(dialog, "calloptiondialog");
        }
    }    
    
    public void setLastCallListener(View.OnClickListener listener) {
        lastCallListener = listener;
    }


    /**
     * Handles only the call settings button. Tablets open the settings as a tablet fragment chosen
     * by a numeric id in the arguments, and phones open them through the activity. Both paths cast
     * the host to HomeScreenActivity.
     */
    @Override
    public void onClick(View view) {
        if(getResources().getBoolean(R.bool.isTablet)) {
            Bundle args = new Bundle();
            args.putInt("fragmentId", 2013);
            ((HomeScreenActivity)getActivity()).showTabletFragment(args);
        } else {
            ((HomeScreenActivity)getActivity()).showCallSettings(getFragmentManager());
        }
        // After navigating, this also closes any open contact detail dialog, so that it does not
        // stay on top of the settings screen.
        dismiss();
        BaseDialogFragment contactDialog = (ContactDetailDialogFragment) getFragmentManager().findFragmentByTag("ContactDetailDialogFragment");
        if (contactDialog != null) {
            contactDialog.dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.call_option_dialog, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView descriptionText = (TextView) view.findViewById(R.id.call_option_title);
        descriptionText.setText(R.string.cannot_call);
        // From here on descriptionText refers to the description view, which the mode branches
        // below overwrite.
        descriptionText = (TextView) view.findViewById(R.id.call_option_description);
        descriptionText.setText(R.string.call_wifi_unavailable);

        String lastCallMethod = null;
        Bundle args = getArguments();
        boolean isEmergencyVoipOnly = args != null && args.getBoolean("emergencyVoipOnly");
        if(!isEmergencyVoipOnly) {
            // Stored values 0 to 3 map to a label. Any other value leaves lastCallMethod null,
            // which hides the button further down. Example: a stored value of 3 shows the VoIP
            // label.
            int option = PreferenceUtil.getUserInt("lastOutgoingCallOption", CallSettingsStore.getInstance().getDefaultCallOption());
            if (option == 1) {
                lastCallMethod = getString(R.string.call_back);
            } else if (option == 0) {
                lastCallMethod = getString(R.string.call_through);
            } else if (option == 2) {
                lastCallMethod = getString(R.string.this_phone);
            } else if (option == 3) {
                lastCallMethod = IrisUtils.getVoipLabel();
            }
            // The dialing-unavailable flag is checked only outside emergency mode, so when both
            // flags are set the emergency branch wins.
            boolean isDialingUnavailable = args!=null && args.getBoolean("dialingUnavailable");
            if(isDialingUnavailable) {
                descriptionText.setText(R.string.voip_unavailable_emergency_number);
                lastCallMethod = null;
            }
        } else {
            // always display 'use this phone'
            descriptionText.setText(R.string.voip_unavailable_emergency_number);                
            lastCallMethod = getString(R.string.this_phone);
        }

        lastCallButton = (TextView) view.findViewById(R.id.lastCallOption);
        callSettingsButton = (TextView) view.findViewById(R.id.callSettings);
        lastCallButton.setOnClickListener(lastCallListener);
        callSettingsButton.setOnClickListener(this);

        lastCallButton.setTextColor(DynamicBrandingUtil.getBrandedColor(getContext(), R.color.PrimaryButton));
        callSettingsButton.setTextColor(DynamicBrandingUtil.getBrandedColor(getContext(), R.color.PrimaryButton));

        // An empty or null label hides the last-call button completely, rather than showing it
        // without text.
        if (TextUtils.isEmpty(lastCallMethod)) {
            view.findViewById(R.id.lastCallOption).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.lastCallOption).setVisibility(View.VISIBLE);
            TextView lastCall = (TextView) view.findViewById(R.id.lastCallOption);
            lastCall.setText(lastCallMethod);
        }
    }
}
