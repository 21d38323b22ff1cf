/*
 * Shows the support links from the cached configuration in a list under a toolbar titled for
 * support links. A tapped link opens either inside the app or as a web link, through the hosting
 * home screen activity. Setup runs in onViewCreated: toolbar first, then loadLinks, then two empty
 * hooks. loadLinks runs again on every configuration change, rebuilding the adapter each time but
 * reusing the one divider decoration kept in a field.
 */
package org.belrito.iris.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.LinkBean;
import com.swisscom.businesstelephony.android.R;

import app.http.HttpManager;

import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.LinkAdapter;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.util.RecyclerHelper;

public class WebLinksFragment extends BaseFragment implements RecyclerHelper.ItemClickListener {

	private View rootView;

	public static final String TAG = WebLinksFragment.class.getSimpleName();

	private LinkAdapter linkAdapter;

	/**
	 * Created on the first load that finds links and then reused, so the remove-then-add in
	 * loadLinks always finds the earlier instance.
	 */
	private ListDividerDecoration listDivider;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		loadLinks();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The options menu is turned on only for phones; when the tablet flag is true the fragment
		// adds no menu.
		setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.common_expandable_listview, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		showSupportLinks(view);
		loadLinks();
		// Both hooks run right after loadLinks, whether or not it found any links.
		onLinksLoaded();
		onLinksRefreshed();
	}

	public void onLinksLoaded() {
		//custom implementation code
	}

	public void onLinksRefreshed() {
		//custom implementation code
	}

	@Override
	protected void setNavigationIcon(boolean isDrawerLockShown, int resId, View.OnClickListener onNavClickListener) {
		((HomeScreenActivity)getActivity()).setToolbarNavigation(isDrawerLockShown, onNavClickListener, resId);
	}

	@Override
	protected void setupMenu(Toolbar toolbar, BaseDialogFragment base, Toolbar.OnMenuItemClickListener onMenuClickListener) {
		base.inflateToolbarMenu(toolbar, R.menu.main_menu, onMenuClickListener);
		// Applies this fragment's options-menu preparation to the menu just inflated into the
		// toolbar.
		this.onPrepareOptionsMenu(toolbar.getMenu());
		base.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_close_icon, null);
	}


	@Override
	public void onItemClick(RecyclerView parent, int position, View view) {
		LinkBean.Link linkBean = (LinkBean.Link) linkAdapter.getItem(position);
		if(linkBean!=null && linkBean.getUrl()!=null){
			// A target of "main" or "csw", in any letter case, opens inside the app; any other
			// target, including none, goes to openWebLink. A link with no URL does nothing.
			if((linkBean.getTarget()!=null && (linkBean.getTarget().equalsIgnoreCase("main") || linkBean.getTarget().equalsIgnoreCase("csw")))){
				((HomeScreenActivity)getActivity()).openLinkInApp(linkBean);
			}else{
				((HomeScreenActivity)getActivity()).openWebLink(linkBean, true,true);
			}
		}
	}

	@Override
	protected boolean onMenuItemSelected(MenuItem item) {
		return onOptionsItemSelected(item);
	}

	public void showSupportLinks(View view) {
		setupToolbar();
		final String title = getString(R.string.support_links);
		setToolbarTexts(title, null, null, null, null);
	}

	public void loadLinks() {
		// Missing link data, or an empty link list, leaves the list view as it was.
		final LinkBean linkData = HttpManager.getInstance().getConfigDetails().getLinkBean();
		if (linkData == null) {
			return;
		}
		List<LinkBean.Link> linklist = linkData.getLinks();
		if (linklist != null && linklist.size() > 0) {
			if (listDivider == null) {
				listDivider = new ListDividerDecoration(getContext(), R.drawable.list_divider);
			}
			linkAdapter = new LinkAdapter(linklist);
			linkAdapter.setHasStableIds(true);
			final RecyclerView linkList = (RecyclerView) rootView.findViewById(R.id.weblink_list);
			linkList.setLayoutManager(new WrapContentLinearLayoutManager(getAppContext()));
			// Removing first keeps a single divider when loadLinks runs again, for example after a
			// rotation, instead of stacking a second copy on the same list.
			linkList.removeItemDecoration(listDivider);
			linkList.addItemDecoration(listDivider);
			linkList.setAdapter(linkAdapter);
			RecyclerHelper.addTo(linkList).setOnItemClickListener(this);
		}
	}


}
