package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.logging.Logger2;

import org.belrito.iris.customviews.WrapContentLinearLayoutManager;

/**
 * The list of conversations of the messaging tab, shown under TAG. The host sets the adapter;
 * reload redraws it.
 */
public class ConversationListFragment extends Fragment {

    public static final String TAG = ConversationListFragment.class.getSimpleName();

    private RecyclerView list;

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        if (list != null) {
            list.setAdapter(adapter);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new WrapContentLinearLayoutManager(inflater.getContext()));
        return list;
    }

    /**
     * Reloads the conversations; with scrollToTop the list returns to the newest.
     */
    public void reload(boolean scrollToTop) {
        Logger2.debug(TAG, "reload " + scrollToTop);
        if (list != null && list.getAdapter() != null) {
            list.getAdapter().notifyDataSetChanged();
            if (scrollToTop) {
                list.scrollToPosition(0);
            }
        }
    }
}
