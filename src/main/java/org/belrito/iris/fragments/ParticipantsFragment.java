/*
 * Shows a plain ListView of participant labels for the room in the "roomId" argument, filled once
 * in onViewCreated from MUCManager. Each label is the first and last name joined by a space, with
 * a missing part treated as empty. When both names are missing, the JID is shown instead. Without
 * a roomId or a participant list, the list stays empty.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.actions.MUCManager;

import com.belrito.android.umslibrary.model.MUCParticipant;
import com.swisscom.businesstelephony.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the participants of a room (argument "roomId"; "isScfChat" and "isModerator" as given by
 * the conversation screen), by name, or by address when the name is unknown.
 */
public class ParticipantsFragment extends BaseDialogFragment {

    public static final String TAG = ParticipantsFragment.class.getSimpleName();

    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getSafeContext());
        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String roomId = getArguments() != null ? getArguments().getString("roomId") : null;
        List<String> names = new ArrayList<>();
        // A missing roomId skips the lookup entirely.
        List<MUCParticipant> participants = roomId != null ? MUCManager.getInstance().getParticipants2(roomId) : null;
        if (participants != null) {
            for (MUCParticipant participant : participants) {
                // Null names become empty and trim removes the joining space: first name "Ana"
                // with no last name gives "Ana", and two nulls give "", so the JID is used.
                String name = ((participant.getFirstName() == null ? "" : participant.getFirstName()) + " "
                        + (participant.getLastName() == null ? "" : participant.getLastName())).trim();
                names.add(TextUtils.isEmpty(name) ? participant.getJid() : name);
            }
        }
        // The labels are fixed here; the list does not follow later changes to the room's
        // participants.
        listView.setAdapter(new ArrayAdapter<>(getSafeContext(), android.R.layout.simple_list_item_1, names));
    }
}
