package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.actions.ContactsManager;

import com.swisscom.businesstelephony.android.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.datamodel.ContactProfile;
import org.belrito.iris.datamodel.db.GroupEntity;

/**
 * Shows the groups of a contact (argument "contact", a ContactProfile). The update listener is
 * told when the dialog closes, so the caller can show changed memberships.
 */
public class ProfileDialogFragment extends DialogFragment {

    public static final String TAG = ProfileDialogFragment.class.getSimpleName();

    /**
     * Told when the contact's groups may have changed.
     */
    public interface OnUpdateListener {
        void onUpdated();
    }

    private OnUpdateListener onUpdateListener;

    public void setOnUpdateListener(OnUpdateListener listener) {
        this.onUpdateListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ListView listView = new ListView(inflater.getContext());
        List<String> names = new ArrayList<>();
        ContactProfile contact = getArguments() != null ? (ContactProfile) getArguments().getSerializable("contact") : null;
        if (contact != null && contact.getJid() != null) {
            List<GroupEntity> groups = ContactsManager.getInstance().findGroupsForContact(contact.getJid());
            if (groups != null) {
                for (GroupEntity group : groups) {
                    names.add(group.getName());
                }
            }
        }
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, names));
        return listView;
    }

    @Override
    public void onDismiss(@NonNull android.content.DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onUpdateListener != null) {
            onUpdateListener.onUpdated();
        }
    }
}
