/*
 * Inflates the side panel and keeps two flags: expanded, which is set from outside, and collapsed,
 * which collapse sets and setExpanded(true) clears. The panel counts as expanded only while
 * expanded is set and collapsed is not. Its view is hidden only while collapsed is set.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.swisscom.businesstelephony.android.R;

/**
 * Side panel of the tablet home screen (layout fragment_action_panel). It can be collapsed to its
 * narrow form and expanded again.
 */
public class ActionPanelFragment extends Fragment {

    public static final String TAG = ActionPanelFragment.class.getSimpleName();

    private boolean expanded = true;
    private boolean collapsed;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_action_panel, container, false);
    }

    /**
     * Folds the panel to its narrow form.
     */
    public void collapse() {
        collapsed = true;
        applyState();
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // Expanding undoes an earlier collapse; setExpanded(false) leaves collapsed as it was.
        if (expanded) {
            collapsed = false;
        }
        applyState();
    }

    public boolean isExpanded() {
        return expanded && !collapsed;
    }

    private void applyState() {
        View view = getView();
        // While there is no view, only the flags change.
        if (view != null) {
            view.setVisibility(isExpanded() || !collapsed ? View.VISIBLE : View.GONE);
        }
    }
}
