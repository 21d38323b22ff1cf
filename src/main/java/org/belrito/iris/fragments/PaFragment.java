/*
 * Shows a toolbar-titled screen whose content comes from a plain layout. The base fragment's
 * toolbar and menu hooks forward to the host activity or to the hosting dialog. On phones the
 * fragment offers an options menu; on tablets it does not. After the view is created it sets the
 * title and then calls three hook methods, which are empty here, in a fixed order: listeners,
 * views, data.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.swisscom.businesstelephony.android.R;

import org.belrito.iris.activity.HomeScreenActivity;

public class PaFragment extends BaseFragment {

    public static final String TAG = PaFragment.class.getSimpleName() ;

    private View fragmentView;

    @Override
    protected void setNavigationIcon(boolean enableBack, int resId, View.OnClickListener listener) {
        ((HomeScreenActivity)getActivity()).setToolbarNavigation(enableBack, listener, resId);
    }

    @Override
    protected void setupMenu(Toolbar toolbar, BaseDialogFragment dialog, Toolbar.OnMenuItemClickListener listener) {
        // The dialog's toolbar receives the main menu, and onPrepareOptionsMenu then runs on it so
        // that it gets the same item state as the activity menu.
        dialog.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
        onPrepareOptionsMenu(toolbar.getMenu()); 
        dialog.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_close_icon, null);
    }

    @Override
    protected boolean onMenuItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    /**
     * The view argument is not used; the title always comes from the string resource.
     */
    public void setupTitle(View fragmentView){
        setupToolbar();
        setToolbarTexts(getString(R.string.pa), null, null, null, null);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The options menu is turned off on tablets, where menus go through setupMenu on a dialog
        // toolbar.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        fragmentView = inflater.inflate(R.layout.fragment_pa, null, false);
        return fragmentView;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        ((HomeScreenActivity)getActivity()).setToolbarNavigation(false, null, -1);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupTitle(view);

        setupListeners();
        setupViews();
        loadData();
    }

    public void setupViews(){

    }

    public void setupListeners(){

    }

    public void loadData() {
    }
}
