package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Tablet pane showing the hub page of the selected contact (arguments as for HubFragment). It is
 * reloaded when the contact changes.
 */
public class ContactHubFragment extends Fragment {

    public static final String TAG = ContactHubFragment.class.getSimpleName();

    private HubFragment hubFragment;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        android.widget.FrameLayout frame = new android.widget.FrameLayout(inflater.getContext());
        frame.setId(View.generateViewId());
        return frame;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hubFragment = new HubFragment();
        hubFragment.setArguments(getArguments());
        getChildFragmentManager().beginTransaction().replace(view.getId(), hubFragment).commit();
    }

    /**
     * Reloads the hub page with the last content it was given.
     */
    public void refreshContent() {
        if (hubFragment != null) {
            hubFragment.reload();
        }
    }
}
