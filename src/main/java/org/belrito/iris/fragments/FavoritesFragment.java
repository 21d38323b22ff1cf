/*
 * Builds the favourites list once, in onCreateView, from the database's favourite entries. Each
 * entry is resolved to a contact, entries that resolve to nothing are skipped, and the result goes
 * to FavoriteListAdapter with this fragment as click listener. onClick reads the contact from the
 * tapped button's tag and either dials it or opens a one-to-one chat keyed by its JID.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.actions.ContactsManager;
import app.actions.DialManager;

import com.belrito.android.umslibrary.model.FavoriteBean;
import com.swisscom.businesstelephony.android.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.FavoriteListAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MessageBean;

/**
 * The favourites screen, opened from the home menu: the contacts set as favourite on their
 * profile (the favourites table), each with a chat button, which opens the conversation with the
 * contact, and a call button.
 */
public class FavoritesFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_recyclerview, container, false);
        List<Contact2> favorites = new ArrayList<>();
        // With no database manager the list stays empty, but the screen and toolbar are still set
        // up.
        DatabaseManager database = ((IrisApp) requireActivity().getApplication()).getDatabaseManager();
        if (database != null) {
            for (FavoriteBean favorite : database.getFavorites()) {
                // the contact as stored with the favourite, else as the session knows it
                Contact2 contact = database.getContact(favorite.getJid());
                contact = contact != null ? contact : ContactsManager.getInstance().findContactById(favorite.getJid());
                // A favourite whose JID matches no contact in either source is left out rather
                // than shown as a blank row.
                if (contact != null) {
                    favorites.add(contact);
                }
            }
        }
        RecyclerView list = view.findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // Nothing refreshes the list afterwards; favourites changed elsewhere appear only when the
        // view is created again.
        list.setAdapter(new FavoriteListAdapter(getContext(), favorites, null, this));
        ((HomeScreenActivity) requireActivity()).setToolbarNavigation(true, null, R.string.favorites);
        return view;
    }

    @Override
    public void onClick(View view) {
        // The tag of both row buttons must be the row's Contact2; clicks with any other view id do
        // nothing.
        Contact2 contact = (Contact2) view.getTag();
        if (view.getId() == R.id.swipeCall) {
            DialManager.getInstance().dialContact(getActivity(), ContactsManager.getInstance().toContactInfo(contact), 1);
        } else if (view.getId() == R.id.swipeChat) {
            // The bean carries only what openChat needs for a one-to-one chat: the window and the
            // recipient are both the contact's JID, and the type is "chat".
            MessageBean message = new MessageBean();
            message.setWindowId(contact.getJid());
            message.setTo(contact.getJid());
            message.setType("chat");
            ((HomeScreenActivity) requireActivity()).openChat(message);
        }
    }
}
