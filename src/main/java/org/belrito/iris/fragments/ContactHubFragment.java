/*
 * Hosts one HubFragment inside a plain frame whose view id is made at runtime. The id is saved
 * with the instance state and reused. After recreation, the child manager's restored hub is then
 * found in the same container and kept, rather than a second one being added.
 */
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

    private static final String KEY_CONTAINER_ID = "containerId";

    private HubFragment hubFragment;

    /**
     * NO_ID until onCreateView picks one; the id is kept for later views of the same instance.
     */
    private int containerId = View.NO_ID;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        android.widget.FrameLayout frame = new android.widget.FrameLayout(inflater.getContext());
        if (savedInstanceState != null) {
            containerId = savedInstanceState.getInt(KEY_CONTAINER_ID, View.NO_ID);
        }
        if (containerId == View.NO_ID) {
            // Generated only when neither the field nor the saved state has an id. Because
            // fragments are restored by container id, the same value must come back after
            // recreation.
            containerId = View.generateViewId();
        }
        frame.setId(containerId);
        return frame;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (containerId != View.NO_ID) {
            outState.putInt(KEY_CONTAINER_ID, containerId);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Fragment restored = getChildFragmentManager().findFragmentById(view.getId());
        if (restored instanceof HubFragment) {
            hubFragment = (HubFragment) restored;
            return;
        }
        hubFragment = new HubFragment();
        // The hub receives this pane's own arguments.
        hubFragment.setArguments(getArguments());
        getChildFragmentManager().beginTransaction().replace(view.getId(), hubFragment).commit();
    }

    /**
     * Reloads the hub page with the last content it was given.
     */
    public void refreshContent() {
        // Null until onViewCreated has run, and the reload is skipped until then.
        if (hubFragment != null) {
            hubFragment.reload();
        }
    }
}
