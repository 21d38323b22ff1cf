/*
 * Builds a dial pad entirely in code: a number field, a grid of twelve keys in three columns, and
 * a row with delete and OK buttons. The "type" argument, read in onCreate, decides what key
 * presses and OK do. With type 5, each key also sends its tone on the current call, and OK only
 * closes the pad. Otherwise OK strips the number and passes it to a NewCallFragment in the content
 * frame if one is there, or else to the call controller, then dismisses. The delete key and the 0
 * key have long-press actions: delete clears the field and 0 appends a plus.
 */
package org.belrito.iris.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.call.callbacks.CallingModuleManager;
import app.logging.Logger2;

import com.belrito.android.common.calls.controller.ICallController;
import com.swisscom.businesstelephony.android.R;

/**
 * Dial pad shown over the call screens (tag "DialPadDialogFragment"; CallingModuleManager closes
 * it with the call screen). Argument "type": 1 a new call to the typed number, 2 transfer to it,
 * 3 add it to the conference, 5 tones on the current call.
 */
public class DialPadDialogFragment extends DialogFragment {

    public static final String TAG = "DialPadDialogFragment";
    public static final String ARG_TYPE = "type";
    /** Type of the dial pad over a call: each key sends its tone (DTMF) on the current call. */
    public static final int TYPE_TONES = 5;

    /**
     * Key labels in grid order: index i goes to row i/3 and column i%3, so '*' (index 9) lands at
     * row 3, column 0, and '#' (index 11) at row 3, column 2.
     */
    private static final String KEYS = "123456789*0#";

    private EditText numberField;
    /**
     * Stays 1 (new call) when the fragment has no arguments or the "type" key is absent.
     */
    private int type = 1;

    /**
     * The type is stored in the arguments, not a field, so it survives the fragment being
     * recreated; onCreate reads it back.
     */
    public static DialPadDialogFragment newInstance(int type) {
        DialPadDialogFragment fragment = new DialPadDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    public static void show(FragmentManager fragmentManager, int type) {
        newInstance(type).show(fragmentManager, TAG);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            type = getArguments().getInt(ARG_TYPE, 1);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        numberField = new EditText(context);
        numberField.setInputType(InputType.TYPE_CLASS_PHONE);
        numberField.setGravity(Gravity.CENTER);
        // The keys below supply the input, so the soft keyboard is kept from opening when the
        // field gets focus; the field itself stays editable.
        numberField.setShowSoftInputOnFocus(false);
        root.addView(numberField, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        GridLayout keys = new GridLayout(context);
        keys.setColumnCount(3);
        for (int i = 0; i < KEYS.length(); i++) {
            final char digit = KEYS.charAt(i);
            Button key = new Button(context);
            key.setText(String.valueOf(digit));
            key.setOnClickListener(v -> onKey(digit));
            if (digit == '0') {
                // Long press on 0 appends "+" instead of "0", because returning true consumes the
                // event and the normal click is not delivered.
                key.setOnLongClickListener(v -> {
                    numberField.append("+");
                    return true;
                });
            }
            // Each key gets weight 1 in its row and column spec and a width of 0, so the three
            // columns share the grid width equally.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(i / 3, 1f), GridLayout.spec(i % 3, 1f));
            params.width = 0;
            keys.addView(key, params);
        }
        root.addView(keys, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        Button delete = new Button(context);
        delete.setText("\u232B");
        delete.setOnClickListener(v -> deleteLast());
        delete.setOnLongClickListener(v -> {
            numberField.setText("");
            return true;
        });
        actions.addView(delete, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button call = new Button(context);
        call.setText(android.R.string.ok);
        call.setOnClickListener(v -> dial());
        actions.addView(call, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(actions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Tapping outside the pad closes it.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    private void onKey(char digit) {
        numberField.append(String.valueOf(digit));
        // In tone mode each digit is both shown in the field and sent as DTMF at once; the other
        // types only collect digits until OK.
        if (type == TYPE_TONES) {
            CallingModuleManager.getInstance().sendDtmf(digit);
        }
    }

    private void deleteLast() {
        CharSequence text = numberField.getText();
        if (text.length() > 0) {
            numberField.getText().delete(text.length() - 1, text.length());
        }
    }

    /**
     * Hands the typed number to the call controller: a new voice call for type 1, the chosen
     * number of the running transfer or conference otherwise. An empty number does nothing.
     */
    private void dial() {
        // stripSeparators drops formatting characters and keeps the dialable ones, e.g. "044
        // 123-45" becomes "04412345".
        String number = PhoneNumberUtils.stripSeparators(numberField.getText().toString());
        // The tones were already sent key by key, so OK only closes the pad, even when the field
        // is empty.
        if (type == TYPE_TONES) {
            dismissAllowingStateLoss();
            return;
        }
        if (TextUtils.isEmpty(number) || getActivity() == null) {
            return;
        }
        Logger2.debug(TAG, "dial, type " + type);
        // A NewCallFragment in the content frame takes precedence over the call controller for
        // every type other than 5.
        Fragment screen = getParentFragmentManager().findFragmentById(R.id.content_frame);
        if (screen instanceof NewCallFragment) {
            // Opened from the number picker: the typed number is its picked number.
            ((NewCallFragment) screen).selectNumber(number, 1);
            dismissAllowingStateLoss();
            return;
        }
        ICallController controller = CallingModuleManager.getInstance().getCallController();
        if (controller == null) {
            return;
        }
        if (type == 1) {
            // tryShowChooser runs only when no call is active, and always before the number is
            // handed over as a new voice call.
            if (!CallingModuleManager.getInstance().isCallActive()) {
                CallingModuleManager.getInstance().tryShowChooser();
            }
            controller.onNumberChosenNewVoiceCall(getActivity(), number);
        } else {
            // Types 2 and 3, and any type other than 1 and 5, go through onNumberChosen with the
            // number passed as both of its string arguments.
            controller.onNumberChosen(getActivity(), number, number);
        }
        // Reached only after the controller was called; a null controller returns earlier and
        // leaves the pad open.
        dismissAllowingStateLoss();
    }
}
