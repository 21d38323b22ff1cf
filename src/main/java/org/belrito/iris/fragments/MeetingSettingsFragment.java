/*
 * Lets the user choose where meetings start: the "ucone" room or the "webex" personal room with a
 * URL, saved in the user's stored vCard. onViewCreated sets up the toolbar with a Save label in
 * the cancel slot, then setupRecyclerView loads the stored choice and builds the rows. Toggles,
 * row taps and URL edits change the shared fields platform, webexUrl and webexUrlItem, and
 * refreshList rebuilds the rows from them. Save writes the choice into the vCard and sends it
 * asynchronously; vCardCallback stores it on success, then reloads the screen from storage.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.model.CallOption;
import com.belrito.android.umslibrary.response.SetVCardResponse;
import com.swisscom.businesstelephony.android.R;

import app.actions.MUCManager;
import app.actions.RoomManager;
import app.actions.ContactsManager;
import app.actions.CallCapabilityManager;
import app.http.HttpManager;

import java.util.ArrayList;

import com.belrito.core.Logger;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.CallOptionAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.RecyclerHelper;
import org.belrito.iris.util.IrisUtils;

public class MeetingSettingsFragment extends BaseFragment implements RecyclerHelper.ItemClickListener, View.OnClickListener {
    public static final String TAG = MeetingSettingsFragment.class.getSimpleName();
    private View rootView;
    private CallOptionAdapter adapter;
    private RecyclerView recyclerView;
    private ListDividerDecoration itemDivider;
    /**
     * Holds "ucone", "webex" or null; null comes from unchecking the enable toggle and makes Save
     * clear the selection.
     */
    private String platform;
    /**
     * Loaded from the vCard and refreshed from the URL row when saving.
     */
    private String webexUrl;
    /**
     * Replaced on every buildItems call, so the listeners and onClick always read the row
     * currently shown.
     */
    private CallOption webexUrlItem;
    /**
     * Holds the bean sent by the last save, so the callback stores exactly what was sent.
     */
    private VCardBean vCard;

    /**
     * Whatever the branch, onUpdateFinished runs, so the loading dialog from onClick is always
     * dismissed and, while the fragment is attached, the list is rebuilt from stored data. The
     * vCard is written to the local database only on the branch logged as success; otherwise the
     * screen falls back to the stored values.
     */
    private Callback<SetVCardResponse> vCardCallback = new Callback<SetVCardResponse>() {
        @Override
        public void onResponse(Call<SetVCardResponse> call, Response<SetVCardResponse> response) {
            if (null != response) {
                // Success is judged by HTTP status alone; the response body is not read.
                if (response.isSuccessful()) {
                    Logger.d(TAG, "VCard updated successfully");
                    // Uses the application context from IrisUtils rather than the activity, so
                    // storing still works after the fragment is detached.
                    IrisApp appContext = ((IrisApp) IrisUtils.getAppContext());
                    DatabaseManager databaseManager = appContext.getDatabaseManager();
                    if (null != databaseManager) {
                        databaseManager.saveVCard(vCard);
                    }
                } else {
                    Logger.d(TAG, "Error while updating VCard" + response.code());
                }
            } else {
                Logger.d(TAG, "Error while updating VCard - response is null");
            }
            onUpdateFinished();

        }

        @Override
        public void onFailure(Call<SetVCardResponse> call, Throwable t) {
            Logger.d(TAG, "Set vCardResponse : " + t);
            onUpdateFinished();
        }
    };

    public MeetingSettingsFragment() {
        new Handler();
    }

    /**
     * Rows are added in a fixed order: the optional enable row (view type 8), the header (1), the
     * optional room row and the personal-room row (both 64, tag 3), the URL input (4), then the
     * info row (1024). Example: with the room enabled and active, there is no enable row, Save is
     * dimmed to 0.5 alpha, and the choice and URL rows are disabled.
     */
    private ArrayList<CallOption> buildItems() {
        boolean myRoomActive = MUCManager.getInstance().isMyRoomActive();
        // Disable the top done menu item if my room is active
        if (null != getCancelView()) {
            getCancelView().setEnabled(!myRoomActive);
            getCancelView().setAlpha(myRoomActive ? 0.5f : 1);
        }
        ArrayList<CallOption> itemList = new ArrayList<>();

        VCardBean vCardBean = getVCard();

        /*
         * Enable meeting item
         *
         * Shown only if my room is not enabled and Webex cross launch is enabled.
         */
        boolean hasValidUcOneUri = RoomManager.getInstance().isMyRoomEnabled();
        // The enable row's check state comes from whether the stored vCard has a meetings URL.
        boolean showEnableMeetingItem = !hasValidUcOneUri && RoomManager.getInstance().isWebexCrossLaunchEnabled();
        if (showEnableMeetingItem) {
            CallOption enableMeetingItem = new CallOption();
            enableMeetingItem.setViewType(8);
            enableMeetingItem.setTitle(getString(R.string.enable_meeting));
            enableMeetingItem.setChecked(RoomManager.getInstance().hasWebexMeetingsUrl(vCardBean));
            itemList.add(enableMeetingItem);
        }

        /*
         * Start meeting in MyRoom or personal room item
         */
        CallOption startMeetingItem = new CallOption();
        startMeetingItem.setViewType(1);
        startMeetingItem.setTitle(getString(R.string.start_meeting_in));
        itemList.add(startMeetingItem);

        /*
         * MyRoom meeting allowed
         */
        if (RoomManager.getInstance().isMyRoomEnabled()) {
            CallOption myRoomItem = new CallOption();
            myRoomItem.setViewType(64);
            myRoomItem.setTitle(getString(R.string.my_room));
            // Tag 3 marks the rows that onItemClick treats as a platform choice.
            myRoomItem.setTag(3);
            myRoomItem.setChecked("ucone".equalsIgnoreCase(platform));
            myRoomItem.setEnabled(!myRoomActive);
            itemList.add(myRoomItem);
        }

        /*
         * Personal Webex meetings url allowed
         */
        CallOption personalRoomItem = new CallOption();
        personalRoomItem.setViewType(64);
        personalRoomItem.setTitle(getString(R.string.webex_my_personal_room));
        personalRoomItem.setTag(3);
        // While the enable row is shown, the personal-room row is never pre-checked, whatever the
        // platform is.
        if (showEnableMeetingItem) {
            personalRoomItem.setChecked(false);
        } else {
            personalRoomItem.setChecked(("webex".equalsIgnoreCase(platform)));
        }
        personalRoomItem.setEnabled(!myRoomActive);
        itemList.add(personalRoomItem);


        CallOption urlItem = new CallOption();
        urlItem.setViewType(4);
        urlItem.setTitle(getString(R.string.webex_url_pre_text));
        // The URL is editable only with "webex" selected and the room inactive.
        urlItem.setEnabled(!myRoomActive && "webex".equalsIgnoreCase(platform));
        this.webexUrlItem = urlItem;
        webexUrlItem.setInputType(1);
        // Reading the value back keeps webexUrl equal to what the row actually holds.
        urlItem.setValue(webexUrl);
        webexUrl = webexUrlItem.getValue();
        webexUrlItem.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    // Process change and hide keyboard
                    String newUrl = webexUrlItem.getValue();
                    // Done updates webexUrl only when both values are non-null and differ ignoring
                    // case; onClick reads the row again anyway.
                    if ((null != newUrl) && (null != webexUrl) && (!newUrl.equalsIgnoreCase(webexUrl))) {
                        webexUrl = newUrl;
                    }
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        itemList.add(urlItem);

        CallOption roomDisabledItem = new CallOption();
        roomDisabledItem.setViewType(1024);
        roomDisabledItem.setEnabled(!myRoomActive);
        // The info text depends only on whether the room is active.
        if (myRoomActive) {
            roomDisabledItem.setTitle(getString(R.string.webex_room_disabled));
        } else {
            roomDisabledItem.setTitle(getString(R.string.room_not_active_general_messgae));
        }

        itemList.add(roomDisabledItem);


        return itemList;
    }

    /**
     * Returns the current user's stored vCard, or null when no database manager or record exists;
     * the cast needs an attached fragment.
     */
    private VCardBean getVCard() {
        IrisApp appContext = ((IrisApp) getAppContext());
        DatabaseManager databaseManager = appContext.getDatabaseManager();
        VCardBean vCardBean = null;
        if (null != databaseManager) {
            vCardBean = databaseManager.getVCardBean(HttpManager.getInstance().getUserJid());
        }
        return vCardBean;
    }

    private void hideKeyboard() {
        View rootView = getView();
        if (null != rootView) {
            InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getApplicationWindowToken(), 0);
        }
    }

    private void onUpdateFinished() {
        IrisUtils.dismissProgressDialog();
        // Nothing to rebuild once the fragment is detached, for example when the screen turned
        // during the save.
        if (this.getActivity() == null) {
            return;
        }
        loadPlatformSettings();
        refreshList();
    }

    /**
     * A missing platform defaults to "ucone" and a missing URL to "". With no vCard, only the
     * platform is reset, and webexUrl keeps its previous value.
     */
    private void loadPlatformSettings() {
        VCardBean vCardBean = getVCard();

        if (vCardBean != null) {
            platform = (!TextUtils.isEmpty(vCardBean.getPlatformSelection())) ? vCardBean.getPlatformSelection() : "ucone";
            webexUrl = (!TextUtils.isEmpty(vCardBean.getWebexMeetingsUrl())) ? vCardBean.getWebexMeetingsUrl() : "";
        } else {
            platform = "ucone";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in rootView because setupRecyclerView looks up the list inside it.
        rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        return rootView;
    }

    /**
     * The row position comes from the switch's view tag. Only the enable row, matched by its title
     * text, changes the platform and the URL row; other switches just record their checked state.
     */
    class MeetingToggleListener implements CompoundButton.OnCheckedChangeListener {

        private void onUnchecked(CompoundButton buttonView) {
            int itemPosition = (int) buttonView.getTag(R.id.preference_slideswitch);
            CallOption currentOption = (CallOption) adapter.getItem(itemPosition);
            if (currentOption != null) {
                currentOption.setChecked(false);

                /*
                 * Enable meeting was unchecked
                 */
                if (getString(R.string.enable_meeting).equals(currentOption.getTitle())) {
                    // With platform null, Save sends no platform selection.
                    platform = null;

                    // disable personal webex meeting section
                    webexUrlItem.setEnabled(false);
                    // Disabling the URL row also clears the adapter's input value; checking again
                    // restores it from the row.
                    adapter.setInputValue(null);
                    adapter.notifyDataSetChanged();
                }
            }
        }

        private void onChecked(CompoundButton buttonView) {
            int itemPosition = (int) buttonView.getTag(R.id.preference_slideswitch);
            CallOption currentOption = (CallOption) adapter.getItem(itemPosition);
            if (currentOption != null) {
                currentOption.setChecked(true);

                /*
                 * Enable meeting was checked
                 */
                if (getString(R.string.enable_meeting).equals(currentOption.getTitle())) {
                    // select Webex
                    platform = "webex";

                    // enable personal meeting section
                    webexUrlItem.setEnabled(true);
                    adapter.setInputValue(webexUrlItem.getValue());
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                onChecked(buttonView);
            } else {
                onUnchecked(buttonView);
            }
        }
    }

    /**
     * Builds a new adapter on each call. The divider is created once and removed before being
     * added, so repeated calls, such as the rerun after a configuration change, never stack
     * dividers.
     */
    public void setupRecyclerView() {
        if (this.getActivity() == null) {
            return;
        }
        if (itemDivider == null) {
            itemDivider = new ListDividerDecoration(this.getContext(), R.drawable.list_divider);
        }
        loadPlatformSettings();
        adapter = new CallOptionAdapter(this.getActivity(), buildItems());
        adapter.setOnCheckedChangeListener(new MeetingToggleListener());
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setScrollContainer(true);
        WrapContentLinearLayoutManager manager = new WrapContentLinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.removeItemDecoration(itemDivider);
        recyclerView.addItemDecoration(itemDivider);
        recyclerView.setAdapter(adapter);
        RecyclerHelper.addTo(recyclerView).setOnItemClickListener(this);

    }

    @Override
    protected void setNavigationIcon(boolean showIcon, int resId, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).setToolbarNavigation(showIcon, listener, R.drawable.action_top_nav_arrow);
    }

    @Override
    protected void setupMenu(Toolbar toolbar, BaseDialogFragment parent, Toolbar.OnMenuItemClickListener listener) {
        // The parent must be non-null here, since the menu is inflated through it.
        parent.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
        this.onPrepareOptionsMenu(toolbar.getMenu());
        parent.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_arrow, null);
    }

    /**
     * A tag-3 row titled with the personal-room string selects "webex", and any other tag-3 row
     * selects "ucone". The rebuild then updates the checks and the URL row's enabled state.
     */
    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        CallOption option = (CallOption) adapter.getItem(position);
        if (option != null) {
            if (option.getTag() == 3) {
                if (option.getTitle().equalsIgnoreCase(v.getResources().getString(R.string.webex_my_personal_room))) {
                    platform = "webex";
                } else {
                    platform = "ucone";
                }
                refreshList();
            }
        }
    }

    @Override
    protected boolean onMenuItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The cancel view carries the Save label set in setupTitle, so this is the save action.
        if (v.getId() == R.id.toolbar_cancel) {
            if (!CallCapabilityManager.getInstance().isNetworkAvailable(getActivity())) {
                Logger.d(TAG, "No internet connection");
                Toast.makeText(getActivity(), getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
                return;
            }
            VCardBean vCardBean = getVCard();
            if (null != vCardBean) {

                if ("webex".equalsIgnoreCase(platform)) {
                    if (webexUrlItem != null) {
                        webexUrl = webexUrlItem.getValue();
                    }
                    // With "webex" selected, an empty URL blocks the save and shows the URL prompt
                    // as a toast.
                    if (TextUtils.isEmpty(webexUrl)) {
                        // Don't accept empty Webex URLs
                        Toast.makeText(getActivity(), getString(R.string.webex_url_pre_text), Toast.LENGTH_LONG).show();
                        return;
                    }
                    vCardBean.setPlatformSelection("webex");
                    vCardBean.setWebexMeetingsUrl(webexUrl);
                    Logger.d(TAG, "selected Webex url: " + webexUrl);
                } else if ("ucone".equalsIgnoreCase(platform)) {
                    Logger.d(TAG, "selected bwks myRoom");
                    vCardBean.setPlatformSelection("ucone");
                } else {
                    vCardBean.setPlatformSelection(null); // none
                }
                // A missing JID falls back to the contact id, then to the signed-in user's JID.
                if (TextUtils.isEmpty(vCardBean.getJid())) {
                    if (TextUtils.isEmpty(vCardBean.getContactId())) {
                        vCardBean.setJid(HttpManager.getInstance().getUserJid());
                    } else {
                        vCardBean.setJid(vCardBean.getContactId());
                    }
                }

                vCard = vCardBean;
                // The dialog stays up until onUpdateFinished dismisses it.
                IrisUtils.showLoadingDialog(getActivity(), "");
                HttpManager.getInstance().setVCardRequestAsync(null, ContactsManager.getInstance().buildVCardXml(vCard), vCardCallback);
            } else {
                Logger.d(TAG, "unable to fetch VCard information");
                Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is used only on phones; tablets take the dialog toolbar path.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public void onDestroy() {
        // Needs a HomeScreenActivity that is still attached at destroy time.
        super.onDestroy();
        ((HomeScreenActivity) getActivity()).restoreToolbar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard so it does not stay open over the next screen.
        hideKeyboard();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar must exist first, so setupTitle and buildItems find the cancel view.
        initToolbar(view);
        setupTitle();
        onLayoutReady();
        setupRecyclerView();
    }

    public void initToolbar(View view) {
        setupToolbar();
    }

    public void setupTitle() {
        setToolbarTexts(getString(R.string.meeting), null, null, null, getString(R.string.save));
        // setupToolbar must have found a cancel view, or this line fails.
        getCancelView().setOnClickListener(this);
    }

    /**
     * Does nothing until setupRecyclerView has created the adapter.
     */
    public void refreshList() {
        if (null != adapter) {
            adapter.setItems(buildItems());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {

    }

    public void onLayoutReady() {
    }
}
