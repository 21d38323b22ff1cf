/*
 * Builds a dialog from two text fields created in code and styled through the controller's
 * settings: the space title, prefilled, and an empty address field. On OK it sends a title change
 * only when the trimmed title is non-empty and differs from the title read when the dialog was
 * built. It then starts an add-participant request if an address was typed. The request reports
 * back through a callback, and only a failure is shown, as a toast posted to the main thread.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cisco.uc.Conversation;
import com.swisscom.businesstelephony.android.R;

import app.conversation.ConversationController;
import app.conversation.ConversationEntry;

/**
 * Edits a chat-service space: its title, and a person to add by e-mail address.
 */
public class InviteDialogFragment extends DialogFragment {
    public static final String TAG = "InviteDialogFragment";
    private static final String ARG_CONVERSATION_ID = "conversationId";

    public static InviteDialogFragment newInstance(String conversationId) {
        InviteDialogFragment fragment = new InviteDialogFragment();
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
        ConversationEntry entry = controller.getConversation(conversationId);
        Conversation conversation = entry != null ? entry.getConversation() : null;
        // A missing entry or conversation leaves the old title empty, so the field starts blank
        // and any non-empty input counts as a change.
        final String oldTitle = conversation != null ? conversation.getTitle() : "";

        LinearLayout fields = new LinearLayout(requireContext());
        fields.setOrientation(LinearLayout.VERTICAL);
        final EditText title = new EditText(requireContext());
        title.setHint(R.string.scf_space_name);
        title.setText(oldTitle);
        controller.getSettings().styleEditText(title);
        fields.addView(title);
        final EditText email = new EditText(requireContext());
        email.setHint(R.string.scf_add_participant);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        controller.getSettings().styleEditText(email);
        fields.addView(email);

        // The application context is captured for the toast so showing it does not rely on this
        // fragment still being attached when the callback runs.
        final android.content.Context appContext = requireContext().getApplicationContext();
        return new AlertDialog.Builder(requireContext())
                .setView(fields)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String newTitle = title.getText().toString().trim();
                    // Example: old title "Team" and input " Team " trims to "Team", which is
                    // equal, so no request is sent; an emptied field is also skipped rather than
                    // clearing the title.
                    if (!newTitle.isEmpty() && !newTitle.equals(oldTitle)) {
                        controller.setConversationSubject(conversationId, newTitle);
                    }
                    String address = email.getText().toString().trim();
                    // The field is trimmed first, so whitespace-only input skips the request; the
                    // whole text is passed as one address.
                    if (!TextUtils.isEmpty(address)) {
                        controller.addParticipant(conversationId, address, (success, errorCode, errorDescription) -> {
                            if (!success) {
                                // The thread the callback runs on is not fixed here, so the toast
                                // is posted to the main looper to be shown on the UI thread;
                                // success shows nothing.
                                new android.os.Handler(android.os.Looper.getMainLooper()).post(() ->
                                        Toast.makeText(appContext, R.string.scf_add_participant_failed, Toast.LENGTH_LONG).show());
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
