package org.belrito.iris.fragments;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.b.a;

import com.swisscom.businesstelephony.android.R;

public class ConferenceParticipantsFragment_ViewBinding implements Unbinder {


    /**
     * Fills the fragment's three bound view fields from the inflated layout. Each string names the
     * field it fills.
     */
    @UiThread
    public ConferenceParticipantsFragment_ViewBinding(ConferenceParticipantsFragment target, View source) {
        target.swipeRefreshLayout = a
                .c(source, R.id.swipeContainer, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
        target.mConferenceParticipantsRecyclerView = a.c(source, R.id.recycler_view,
                "field 'mConferenceParticipantsRecyclerView'", RecyclerView.class);
        target.progressBar = a.c(source, R.id.progressBar, "field 'progressBar'",
                ProgressBar.class);
    }


}
