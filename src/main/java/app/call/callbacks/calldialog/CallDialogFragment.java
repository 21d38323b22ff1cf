/*
 * Hosts one call screen in a full-screen, untitled dialog. On first view creation it puts a
 * CallFragment or an ActiveCallFragment, chosen from the CALL_TYPE argument, into the layout's
 * container under a fixed tag, and on start it stretches the window to the parent's size. The
 * owner polls isWaitingForView, which is true from onCreate until the content is in place or the
 * view is destroyed. It also polls needsRecreate, which is true when the fragment was restored
 * from saved state. showCallScreen makes an existing dialog visible again.
 */
package app.call.callbacks.calldialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.belrito.android.common.activity.dialog.ActiveCallFragment;
import com.belrito.android.common.activity.dialog.CallFragment;
import com.swisscom.businesstelephony.android.R;

import app.logging.Logger2;

/**
 * Full-screen dialog that hosts the call screen: argument CALL_TYPE 2 shows the ongoing call
 * ({@link CallFragment}), 1 the call chooser ({@link ActiveCallFragment}).
 */
public class CallDialogFragment extends DialogFragment {

    private static final String TAG = Logger2.tagFor(CallDialogFragment.class);

    public static final String ARG_CALL_TYPE = "CALL_TYPE";
    public static final int TYPE_CHOOSER = 1;
    public static final int TYPE_CALL = 2;

    private static final String CONTENT_TAG = "call_dialog_content";

    private boolean waitingForView;
    private boolean needsRecreate;

    public CallDialogFragment() {
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared in onViewCreated after the content transaction, or in onDestroyView; until then
        // the owner sees that the screen is not ready.
        waitingForView = true;
        // A screen restored by the system lost its call state: the owner makes a new one.
        needsRecreate = savedInstanceState != null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The call screen's back arrow sends a lone back key release (CallFragment): it leaves the
        // screen as system back does.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            // isTracking is false for a release whose press the dialog did not see, such as the
            // back arrow's; a regular back press is tracked and falls through to the dialog's own
            // handling.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isTracking()) {
                dialog.onBackPressed();
                return true;
            }
            return false;
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_dialog_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The tag check keeps a restored child fragment instead of stacking a second one on top;
        // commitNow attaches it before waitingForView is cleared.
        if (getChildFragmentManager().findFragmentByTag(CONTENT_TAG) == null) {
            Fragment content = getCallType() == TYPE_CHOOSER ? new ActiveCallFragment() : new CallFragment();
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.call_dialog_container, content, CONTENT_TAG)
                    .commitNow();
        }
        waitingForView = false;
        Logger2.debug(TAG, "call screen view created, type " + getCallType());
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Applied in onStart, once the dialog window exists, so the screen fills both
            // dimensions instead of keeping the default dialog size.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onDestroyView() {
        waitingForView = false;
        super.onDestroyView();
    }

    public int getCallType() {
        // Only 1 picks the chooser; missing arguments, 2 or any other value, e.g. 5, give the
        // ongoing-call screen.
        return getArguments() != null ? getArguments().getInt(ARG_CALL_TYPE, TYPE_CALL) : TYPE_CALL;
    }

    public boolean isWaitingForView() {
        return waitingForView;
    }

    public boolean needsRecreate() {
        return needsRecreate;
    }

    public void showCallScreen() {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        if (dialog.getWindow() != null) {
            dialog.getWindow().getDecorView().setVisibility(View.VISIBLE);
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }
}
