package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.VoicemailAdapter;

import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * The voicemail screen, opened from the home menu: the user's messages (VoicemailAdapter), which
 * its rows play, mark read or unread and delete.
 */
public class VoicemailFragment extends Fragment {

    private VoicemailAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_recyclerview, container, false);
        RecyclerView list = view.findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new VoicemailAdapter(requireActivity());
        list.setAdapter(adapter);
        ((HomeScreenActivity) requireActivity()).setToolbarNavigation(true, null, R.string.voicemail_title);
        adapter.loadVoicemails();
        return view;
    }

    @Override
    public void onDestroyView() {
        adapter.release();
        super.onDestroyView();
    }
}
