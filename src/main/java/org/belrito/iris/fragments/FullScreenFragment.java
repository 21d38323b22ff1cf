/*
 * Hosts one child fragment inside a FrameLayout that carries the content_frame id. onViewCreated
 * instantiates the class named by the "fragment" argument through the fragment factory, gives it
 * the same arguments bundle, and adds it only while the frame is empty. The overridden toolbar
 * hooks send navigation to HomeScreenActivity and menu clicks to the standard options handler.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * Screen whose content fills the window: on phones in landscape BaseFragment hides the content
 * toolbar for it (matched by class name). The child fragment to show is given by class name in
 * the "fragment" argument.
 */
public class FullScreenFragment extends BaseFragment {

    public static final String TAG = FullScreenFragment.class.getSimpleName();

    @Override
    protected void setNavigationIcon(boolean showIcon, int resId, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).setToolbarNavigation(showIcon, listener, resId);
    }

    @Override
    protected void setupMenu(Toolbar toolbar, BaseDialogFragment parent, Toolbar.OnMenuItemClickListener listener) {
        parent.inflateToolbarMenu(toolbar, 0, listener);
        parent.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_close_icon, null);
    }

    @Override
    protected boolean onMenuItemSelected(MenuItem item) {
        // Menu clicks are handled as ordinary options items of this fragment.
        return onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        // The child is both looked up and placed by this id, so it must be set before
        // onViewCreated runs.
        frame.setId(R.id.content_frame);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        String fragmentClass = args != null ? args.getString("fragment") : null;
        // After recreation the child fragment manager restores the child on its own, so this check
        // prevents adding a second instance.
        if (fragmentClass != null && getChildFragmentManager().findFragmentById(view.getId()) == null) {
            androidx.fragment.app.Fragment child = getChildFragmentManager().getFragmentFactory()
                    .instantiate(requireContext().getClassLoader(), fragmentClass);
            // The child receives the whole bundle, including the "fragment" key itself.
            child.setArguments(args);
            getChildFragmentManager().beginTransaction().replace(view.getId(), child).commit();
        }
    }
}
