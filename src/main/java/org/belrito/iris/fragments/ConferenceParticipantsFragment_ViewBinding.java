/*
 * Connects the three views that ConferenceParticipantsFragment annotates with @BindView and
 * disconnects them again. The constructor looks each view up by id in the inflated layout and
 * assigns it to the fragment's field; unbind sets those fields back to null and can run only once.
 */
package org.belrito.iris.fragments;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.swisscom.businesstelephony.android.R;

public class ConferenceParticipantsFragment_ViewBinding implements Unbinder {


    @UiThread
    public ConferenceParticipantsFragment_ViewBinding(ConferenceParticipantsFragment target, View source) {
        // findRequiredViewAsType throws if the id is missing from the layout or the view has
        // another type, naming the field in the message.
        target.swipeRefreshLayout = Utils
                .findRequiredViewAsType(source, R.id.swipeContainer, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
        target.mConferenceParticipantsRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view,
                "field 'mConferenceParticipantsRecyclerView'", RecyclerView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'",
                ProgressBar.class);
        this.target = target;
    }

    private ConferenceParticipantsFragment target;

    @Override
    public void unbind() {
        ConferenceParticipantsFragment target = this.target;
        // A second unbind fails because the target has already been cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.swipeRefreshLayout = null;
        target.mConferenceParticipantsRecyclerView = null;
        target.progressBar = null;
    }


}
