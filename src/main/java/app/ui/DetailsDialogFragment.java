/*
 * Shows a single-choice dialog for one conversation's notification setting, reading the
 * conversation id from the arguments that newInstance stores. The dialog preselects the value the
 * controller reports and writes the tapped row index straight back through the controller, so the
 * order of the choices array must match the setting values.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.swisscom.businesstelephony.android.R;

import app.conversation.ConversationController;

/**
 * The notification setting of one chat-service conversation: the default, every message, only
 * mentions, or none (settings 0 to 3 of the chat service).
 */
public class DetailsDialogFragment extends DialogFragment {
    public static final String TAG = "DetailsDialogFragment";
    private static final String ARG_CONVERSATION_ID = "conversationId";

    /**
     * The id travels in the arguments bundle rather than a field because the framework keeps
     * arguments and restores them when it recreates the fragment, for example after rotation.
     */
    public static DetailsDialogFragment newInstance(String conversationId) {
        DetailsDialogFragment fragment = new DetailsDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CONVERSATION_ID, conversationId);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final String conversationId = requireArguments().getString(ARG_CONVERSATION_ID);
        final ConversationController controller = ConversationController.getInstance();
        String[] choices = {
                getString(R.string.scf_notifications_default),
                getString(R.string.scf_notifications_all),
                getString(R.string.scf_notifications_mentions),
                getString(R.string.scf_notifications_off)
        };
        int current = controller.getNotificationSetting(conversationId);
        // An out-of-range setting, for example -1 or 4 with four choices, falls back to the first
        // entry so setSingleChoiceItems always gets a valid checked position.
        if (current < 0 || current >= choices.length) {
            current = 0;
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.scf_notifications_title)
                .setSingleChoiceItems(choices, current, (dialog, which) -> {
                    // which is the tapped row, 0 to 3, saved unchanged as the new setting; Cancel
                    // closes the dialog without saving anything.
                    controller.setNotificationSetting(conversationId, which);
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
