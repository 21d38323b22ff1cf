/*
 * Gives every screen fragment shared toolbar, menu and soft-keyboard behaviour. setupToolbar picks
 * the toolbar from bundle flags or the device layout, attaches click listeners, and caches the
 * title, subtitle, unread-count and cancel views, which setToolbarTexts later fills or hides.
 * Subclasses supply setNavigationIcon, setupMenu and onMenuItemSelected. Item clicks reach
 * onMenuItemSelected through menuItemListener, or onOptionsItemSelected through
 * overflowMenuListener. onPrepareOptionsMenu tints the items, styles the search view and shows
 * only the ids from getVisibleMenuIds. The toolbar field is shared with the overflow-icon
 * listener, so addMoreIconListener only works after setupToolbar has set it.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belrito.core.Logger;

import com.belrito.android.umslibrary.model.DeploymentModel;
import com.swisscom.businesstelephony.android.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.DynamicBrandingUtil;
import org.belrito.iris.util.IrisUtils;

/**
 * Base fragment providing common toolbar, menu and keyboard handling for its subclasses.
 */
public abstract class BaseFragment extends Fragment {
    private TextView titleView, subtitleView, unreadCountView, cancelView;
    private Toolbar toolbar;
    public Toolbar toolbarOverride;

    /**
     * Captured when the fragment is constructed and compared in onConfigurationChanged to detect a
     * locale switch.
     */
    private String language = Locale.getDefault().getLanguage();

    /**
     * Above API 28 the public cursor setter is used; older versions write the private TextView
     * cursor field by reflection. Any failure is only logged, and the search field keeps its
     * default cursor.
     */
    private void setSearchCursorDrawable(SearchView searchView) {
        SearchView.SearchAutoComplete searchText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        if (Build.VERSION.SDK_INT > 28) {
            searchText.setTextCursorDrawable(R.drawable.cursor_searchdrawable);

        } else {
            try {
                Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                f.setAccessible(true);
                f.set(searchText, R.drawable.cursor_searchdrawable);
            } catch (Exception ignored) {
                Logger.d("BaseFragment", "SearchView TextCursor Drawable Exception");
            }
        }
    }

    /**
     * This is the standard back button click listener that brings the user back to
     * the previous fragment.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A detached fragment has no activity, so the click is ignored; when attached, the
            // host must be a HomeScreenActivity for the cast to hold.
            if (BaseFragment.this.getActivity() != null) {
                ((HomeScreenActivity) BaseFragment.this.getActivity()).navigateBack(false);
            }
        }

    };

    /**
     * Handed to setupMenu in the split-view, profile-dialog, left-menu and tablet-dialog branches,
     * so subclass menus resolve clicks in onMenuItemSelected.
     */
    private Toolbar.OnMenuItemClickListener menuItemListener = new Toolbar.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return onMenuItemSelected(item);
        }

    };

    /*
     Detects whether the soft keyboard is visible: if the visible display frame is smaller
     than the root view height by more than 15% of it, the keyboard is considered shown.
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutChangeListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    View baseFragmentView = getView();
                    if (null == baseFragmentView) {
                        return;
                    }

                    final Rect r = new Rect();
                    baseFragmentView.getWindowVisibleDisplayFrame(r);
                    int screenHeight = baseFragmentView.getRootView().getHeight();
                    // Example: root height 2000 with a visible frame of 1200 gives a difference of
                    // 800, above the 300 threshold, so the keyboard counts as shown; a 100-pixel
                    // status bar alone stays below it and counts as hidden.
                    int heightDiff = screenHeight - (r.bottom - r.top);
                    if (heightDiff > screenHeight * 0.15) {
                        onKeyboardShown();
                    } else {
                        onKeyboardHidden();
                    }
                }
            };

    /**
     * Forwards overflow menu clicks to onOptionsItemSelected.
     */
    private final Toolbar.OnMenuItemClickListener overflowMenuListener = new Toolbar.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return onOptionsItemSelected(item);
        }

    };

    /**
     * Sends a focus accessibility event for the toolbar title.
     */
    void announceTitle() {
        if (null != titleView) {
            titleView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }

    /**
     * Called on each global layout pass while the listener is registered, so it can fire many
     * times in a row with the same state.
     */
    protected void onKeyboardHidden() {
    }

    protected void onKeyboardShown() {
    }

    public void onVisibilityChanged(boolean visible) {
        // Override to support view on-screen event callbacks.
    }

    public TextView getCancelView() {
        return this.cancelView;
    }

    public Toolbar setupToolbar() {
        return setupToolbar(null);
    }

    /**
     * Reads the bundle keys "target", "leftMenu", "split" and "profileDialog"; "split" takes
     * precedence over "profileDialog", which takes precedence over a target match. Null args fall
     * to the default branch. It returns null only when getToolbarFromDefault does; otherwise the
     * cached text views come from whichever toolbar was chosen.
     */
    public Toolbar setupToolbar(Bundle args) {
        boolean parentIsCurrentlyChosen = false;
        boolean showLeftMenu = false;
        boolean isSplitView = false;
        boolean isProfileDialog = false;
        if (args != null) {
            if (args.containsKey("target")) {
                DeploymentModel.TargetType target = (DeploymentModel.TargetType) args.getSerializable("target");
                // The target counts as chosen only when it equals the activity's selected target;
                // the cast requires a HomeScreenActivity host.
                if (((HomeScreenActivity) this.getActivity()).getSelectedTarget() == target) {
                    parentIsCurrentlyChosen = true;
                }
            }
            showLeftMenu = args.getBoolean("leftMenu", false);
            isSplitView = args.getBoolean("split", false);
            isProfileDialog = args.getBoolean("profileDialog", false);
        }
        if (isSplitView) {
            // With "split" set, the parent fragment must be a SplitViewFragment, and "leftMenu"
            // picks its menu toolbar over its content toolbar.
            SplitViewFragment splitFragment = (SplitViewFragment) getParentFragment();
            toolbar = (showLeftMenu) ? splitFragment.getMenuToolbar() : splitFragment.getContentToolbar();
            this.setupMenu(toolbar, splitFragment, menuItemListener);
        } else if (isProfileDialog) {
            ContactDetailDialogFragment cddf = (ContactDetailDialogFragment) this.getParentFragment();
            toolbar = cddf.getMenuToolbar();
            this.setupMenu(toolbar, cddf, menuItemListener);

        } else if (parentIsCurrentlyChosen && showLeftMenu) {
            // The activity's menu toolbar has no parent dialog, so setupMenu receives null here.
            toolbar = getActivity().findViewById(R.id.menu_tool_bar);
            this.setupMenu(toolbar, null, menuItemListener);
        } else if (parentIsCurrentlyChosen && !showLeftMenu) {
            toolbar = getActivity().findViewById(R.id.content_tool_bar);
            // This branch sets a close navigation icon but attaches no menu listener.
            this.setNavigationIcon(true, R.drawable.action_top_nav_close_icon, this.backClickListener);
        } else {
            toolbar = getToolbarFromDefault();
            if (toolbar == null) {
                return null;
            }
            // Default toolbars send item clicks to onOptionsItemSelected rather than
            // onMenuItemSelected.
            toolbar.setOnMenuItemClickListener(overflowMenuListener);
        }
        // Looked up again on each call, so the cached views follow the latest toolbar; any view
        // missing from that layout stays null, and setTextOrHide skips it.
        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        subtitleView = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        unreadCountView = (TextView) toolbar.findViewById(R.id.unreadcount);
        cancelView = (TextView) toolbar.findViewById(R.id.toolbar_cancel);
        return this.toolbar;
    }

    protected abstract void setNavigationIcon(boolean showIcon, int resId, View.OnClickListener listener);

    protected abstract void setupMenu(Toolbar toolbar, BaseDialogFragment parent, Toolbar.OnMenuItemClickListener listener);

    /**
     * Returns null when detached, so callers that dereference the result need an attached
     * fragment.
     */
    protected Context getAppContext() {
        if (getActivity() != null)
            return getActivity().getApplicationContext();
        return null;
    }

    protected BaseActivity getIrisActivity() {
        return (BaseActivity) getActivity();
    }

    /**
     * On tablets the parent must be a CommonDialogFragment. A toolbarOverride, if set, replaces
     * the dialog's content toolbar before it is read back. With no parent, the previously held
     * toolbar field is returned unchanged, possibly null. On phones the activity's content toolbar
     * gets a close icon and a spoken "close" label.
     */
    public Toolbar getToolbarFromDefault() {
        if (getResources().getBoolean(R.bool.isTablet)) {
            CommonDialogFragment commonDialogFragment = (CommonDialogFragment) this.getParentFragment();
            if (null != commonDialogFragment) {
                if (null != this.toolbarOverride) {
                    commonDialogFragment.setContentToolbar(this.toolbarOverride);
                }

                toolbar = commonDialogFragment.getContentToolbar();
                this.setupMenu(this.toolbar, commonDialogFragment, menuItemListener);
            }
        } else {
            toolbar = (Toolbar) getActivity().findViewById(R.id.content_tool_bar);
            this.setNavigationIcon(true, R.drawable.action_top_nav_close_icon, this.backClickListener);
            //setup common accessibility close label
            toolbar.setNavigationContentDescription(getString(R.string.close));
        }
        return toolbar;
    }

    public TextView getSubtitleView() {
        return subtitleView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getUnreadCountView() {
        return unreadCountView;
    }

    public void setToolbarTexts(String title, String subtitle, String unreadCount, String location, String cancelText) {
        // Each view shows its text or is removed from layout when the text is null or empty.
        setTextOrHide(titleView, title);
        setTextOrHide(subtitleView, subtitle);
        setTextOrHide(unreadCountView, unreadCount);
        setTextOrHide(cancelView, cancelText);
    }

    protected void runOnActivity(Runnable runnable) {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).postOnHandler(runnable);
        }
    }

    public void setToolbarOverride(Toolbar overrideToolbar) {
        this.toolbarOverride = overrideToolbar;
    }

    protected abstract boolean onMenuItemSelected(MenuItem item);

    /**
     * GONE frees the view's layout space; the previous text stays set but is not shown.
     */
    public void setTextOrHide(TextView textView, String text) {
        if (textView != null) {
            if (!TextUtils.isEmpty(text)) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The overflow button is found by its content description matching the "more" string. Until it
     * exists, the listener returns early and retries on the next layout pass. Once found, only the
     * first match is padded and tinted, and the listener then removes itself, so styling runs once
     * per addMoreIconListener call.
     */
    private ViewTreeObserver.OnGlobalLayoutListener moreIconListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            ArrayList<View> views = new ArrayList<>();
            toolbar.findViewsWithText(views, getResources().getString(R.string.more), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            if (views.isEmpty()) {
                return;
            }

            // the more icon may be either an ImageView or an ImageButton, check for both
            if (views.get(0) instanceof AppCompatImageView) {
                AppCompatImageView moreIcon = (AppCompatImageView) views.get(0);
                moreIcon.setPadding((int) getResources().getDimension(R.dimen.overflow_menu_left_margin), 0, (int) getResources().getDimension(R.dimen.overflow_menu_right_margin), 0);
                moreIcon.setColorFilter(DynamicBrandingUtil.getBrandedColor(getContext(), R.color.ContentBackground), PorterDuff.Mode.SRC_ATOP);
            } else if (views.get(0) instanceof AppCompatImageButton) {
                AppCompatImageButton moreIcon = (AppCompatImageButton) views.get(0);
                moreIcon.setPadding((int) getResources().getDimension(R.dimen.overflow_menu_left_margin), 0, (int) getResources().getDimension(R.dimen.overflow_menu_right_margin), 0);
                moreIcon.setColorFilter(DynamicBrandingUtil.getBrandedColor(getContext(), R.color.ContentBackground), PorterDuff.Mode.SRC_ATOP);
            }
            toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(moreIconListener);
        }
    };

    /**
     * A no-op until setupToolbar has assigned a toolbar.
     */
    public void addMoreIconListener() {
        if (toolbar == null) {
            return;
        }
        toolbar.getViewTreeObserver().addOnGlobalLayoutListener(moreIconListener);
    }

    public void removeMoreIconListener() {
        if (toolbar != null) {
            toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(moreIconListener);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A language or dark-mode change reruns onViewCreated with no saved state, so subclasses
        // rebuild texts and toolbar in the new locale or theme. The stored language is updated
        // first so the next change compares against it.
        if (!Locale.getDefault().getLanguage().equalsIgnoreCase(language) || IrisUtils.isDarkModeChanged()) {
            language = Locale.getDefault().getLanguage();
            onViewCreated(this.getView(), null);
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (null != menu) {
            int size = menu.size();
            int[] idOfVisibleMenu = getVisibleMenuIds();
            // The sort is needed because binarySearch requires sorted input; for example, {7, 3}
            // becomes {3, 7}.
            Arrays.sort(idOfVisibleMenu);
            for (int i = 0; i < size; i++) {
                MenuItem item = menu.getItem(i);
                if (item.getItemId() == R.id.action_search) {
                    SearchView searchView = (SearchView) item.getActionView();
                    if (searchView != null) {

                        ImageView searchClick = searchView.findViewById(androidx.appcompat.R.id.search_mag_icon);
                        searchClick.setImageDrawable(IrisUtils.getTintedDrawable(R.drawable.action_search, R.color.PrimaryText));

                        ImageView searchClose = (ImageView) searchView.findViewById(androidx.appcompat.R.id.search_close_btn);
                        searchClose.setImageDrawable(IrisUtils.getTintedDrawable(R.drawable.action_top_nav_close_icon, R.color.PrimaryText));

                        // The text field id is resolved by name at runtime; the hint colour is
                        // applied only when that lookup finds a view.
                        final int id = searchView.getContext().getResources().getIdentifier("search_src_text", "id", getContext().getPackageName());
                        TextView searchTextView = searchView.findViewById(id);
                        if (searchTextView != null) {
                            searchTextView.setHintTextColor(DynamicBrandingUtil.getBrandedColor(searchView.getContext(), R.color.DimmedText));
                        }

                        setSearchCursorDrawable(searchView);
                    }

                }
                // Each icon gets a SRC_ATOP branded PrimaryText filter, and the item is given the
                // mutated drawable before the extra tint pass.
                Drawable icon = item.getIcon();
                if (icon != null) {
                    icon.setColorFilter(DynamicBrandingUtil.getBrandedColor(getContext(), R.color.PrimaryText), PorterDuff.Mode.SRC_ATOP);
                    item.setIcon(icon.mutate());
                }
                IrisUtils.applyTint(item.getIcon(), R.color.PrimaryText);

                // An item stays visible only if its id appears in the sorted list, so the default
                // empty array hides every item.
                if (idOfVisibleMenu == null || idOfVisibleMenu.length <= 0 || Arrays.binarySearch(idOfVisibleMenu, item.getItemId()) < 0) {
                    item.setVisible(false);
                } else {
                    item.setVisible(true);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sending the focus event on each resume lets accessibility services read the current
        // title again.
        announceTitle();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the activity's unread counter and asks a HomeScreenActivity host to refresh its
        // toolbar. On phones in landscape, a class whose simple name equals FullScreenFragment's
        // hides the content toolbar; all other cases clear the show-when-locked window flag.
        Toolbar contentToolbar = getActivity().findViewById(R.id.content_tool_bar);
        View viewUnreadCount = null;
        if (contentToolbar != null) {
            viewUnreadCount = contentToolbar.findViewById(R.id.unreadcount);
        }
        if (viewUnreadCount != null) {
            viewUnreadCount.setVisibility(View.GONE);
        }
        if (getActivity() instanceof HomeScreenActivity) {
            ((HomeScreenActivity) getActivity()).updateToolbar();
        }

        if ((!getResources().getBoolean(R.bool.isTablet)) && (getClass().getSimpleName().equalsIgnoreCase(FullScreenFragment.class.getSimpleName())) && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            if (contentToolbar != null) {
                contentToolbar.setVisibility(View.GONE);
            }
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    /**
     * Subclasses override this to list the menu ids they want visible.
     */
    public int[] getVisibleMenuIds() {
        return new int[]{};
    }
}
