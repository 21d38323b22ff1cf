/*
 * Shows a list of caller identities (business number, personal number, hidden number) and passes
 * the tapped choice to DialManager as a persona index. buildCallOptions assembles the rows from
 * the user profile, CallSettings and stored preferences, and marks the row matching the stored
 * persona as selected. refreshOptionList builds a new adapter from those rows. After a tap, a
 * loading dialog stays up until a local broadcast with action dual_persona_call_option_update
 * arrives; the receiver then dismisses the dialog and rebuilds the list so the new selection
 * shows.
 */
package org.belrito.iris.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import app.calls.prefs.AppPreferences;
import app.logging.Logger2;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.CallOption;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.swisscom.businesstelephony.android.R;

import app.call.callbacks.CallingModuleManager;
import app.actions.DialManager;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.CallOptionAdapter;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.util.RecyclerHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.IrisUtils;

public class CallFromFragment extends BaseFragment
        implements RecyclerHelper.ItemClickListener {

    private RecyclerView optionList;
    private View rootView;
    private CallOptionAdapter optionAdapter;

    private ListDividerDecoration divider;
    /**
     * Registered in onCreate and unregistered in onDestroy. The getActivity check drops updates
     * that arrive once the fragment is detached, because refreshOptionList needs rootView and a
     * context.
     */
    private BroadcastReceiver personaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("dual_persona_call_option_update".equals(intent.getAction())) {
                Logger2.log("CallFromFragment", "update dual persona call option");
                if (getActivity() == null) return;

                IrisUtils.dismissProgressDialog();
                refreshOptionList();
            }
        }
    };

    /**
     * Rows come in a fixed order: business, personal, hidden. Business and personal appear only
     * when their number is known, but the hidden row is always added, so the list is never empty.
     * A stored persona of 0, 1 or 2 selects the matching row; any other value leaves no row
     * selected.
     */
    private ArrayList<CallOption> buildCallOptions() {
        ArrayList<CallOption> options = new ArrayList<>();
        CallSettings callSettings = CallSettings.getInstance();
        int personaType = AppPreferences.getPersonaManagement();
        Logger2.log("CallFromFragment", "Dual persona call option " + personaType);
        UserProfileData userProfile = CallingModuleManager.getInstance().getUserProfile();
        // Prefers the profile's own number and falls back to its extension when that is empty.
        // With no profile loaded, the number stored under KEY_CALL_FROM_BUSINESS_NUMBER is used;
        // that may be null, which hides the business row.
        String businessNumber =
                userProfile != null
                        ? !TextUtils.isEmpty(userProfile.getOwnPhoneNumber())
                        ? userProfile.getOwnPhoneNumber()
                        : userProfile.getExtension()
                        : PreferenceUtil.getUserString("KEY_CALL_FROM_BUSINESS_NUMBER", null);

        if (!TextUtils.isEmpty(businessNumber)) {
            CallOption businessOption = new CallOption();
            businessOption.setViewType(64);
            businessOption.setTitle(getString(R.string.dual_persona_business_label));
            businessOption.setSubtitle(businessNumber);
            businessOption.setSelectorStyle(4);
            businessOption.setSelected(personaType == 0);
            options.add(businessOption);
        }

        String personalNumber = callSettings.getOwnPhoneNumber();

        // The personal row needs a number, mobility enabled and a name resolved for that number.
        // If lookupUserName returns empty, the row is left out even though the number exists.
        if (!TextUtils.isEmpty(personalNumber)
                && callSettings.hasMobility()) {
            String userName =
                    CallingModuleManager.getInstance().lookupUserName(personalNumber);
            if (!TextUtils.isEmpty(userName)) {
                CallOption personalOption = new CallOption();
                personalOption.setViewType(64);
                personalOption.setTitle(getString(R.string.dual_persona_personal_label));
                personalOption.setSubtitle(personalNumber);
                personalOption.setSelectorStyle(4);
                personalOption.setSelected(personaType == 1);
                options.add(personalOption);
            }
        }

        // No subtitle is set here, so this row shows only its label.
        CallOption hiddenNumberOption = new CallOption();
        hiddenNumberOption.setViewType(64);
        hiddenNumberOption.setTitle(getString(R.string.dual_persona_hidden_number));
        hiddenNumberOption.setSelectorStyle(4);
        hiddenNumberOption.setSelected(personaType == 2);
        options.add(hiddenNumberOption);
        return options;
    }

    @Override
    protected void setNavigationIcon(
            boolean show, int iconRes, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).setToolbarNavigation(show, listener, R.drawable.action_top_nav_arrow);
    }

    @Override
    protected void setupMenu(
            final Toolbar menu,
            BaseDialogFragment screen,
            Toolbar.OnMenuItemClickListener listener) {
        screen.inflateToolbarMenu(menu, R.menu.main_menu, listener);
        onPrepareOptionsMenu(menu.getMenu());
        screen.setToolbarNavigationIcon(menu, R.drawable.action_top_nav_arrow, null);
    }

    /**
     * Maps the tapped row back to a persona index by comparing its title, case-insensitively, with
     * the label strings buildCallOptions used: business gives 0, personal 1, hidden 2, anything
     * else 3. The loading dialog shown first is dismissed by personaReceiver once the update
     * broadcast arrives.
     */
    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        IrisUtils.showLoadingDialog(getActivity(), "");
        CallOption targetContact = (CallOption) optionAdapter.getItem(position);
        int selectedPersona;

        if (targetContact
                .getTitle()
                .equalsIgnoreCase(view.getResources().getString(R.string.dual_persona_business_label))) {
            selectedPersona = 0;
        } else if (targetContact
                .getTitle()
                .equalsIgnoreCase(view.getResources().getString(R.string.dual_persona_personal_label))) {
            selectedPersona = 1;
        } else if (targetContact
                .getTitle()
                .equalsIgnoreCase(view.getResources().getString(R.string.dual_persona_hidden_number))) {
            selectedPersona = 2;
        } else {
            selectedPersona = 3;
        }

        Logger2.log("CallFromFragment", "Dual persona call option selected : " + selectedPersona);
        DialManager.getInstance().configureDualPersona(getActivity(), selectedPersona);
    }

    @Override
    protected boolean onMenuItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    public void initToolbar(View view) {
        setupToolbar();
        setToolbarTexts(getString(R.string.call_from), null, null, null, null);
    }

    /**
     * Builds a fresh adapter on every call instead of updating the old one, and needs rootView, so
     * it must run after onCreateView. The divider is created only once and removed before being
     * added again, because addItemDecoration does not check for duplicates; without the removal,
     * each refresh would stack another divider.
     */
    public void refreshOptionList() {
        Logger2.log("CallFromFragment", "create preference adapter");
        if (divider == null)
            divider = new ListDividerDecoration(getContext(), R.drawable.list_divider);

        optionAdapter = new CallOptionAdapter(getActivity(), buildCallOptions());
        optionList = rootView.findViewById(R.id.callFromRecyclerView);
        WrapContentLinearLayoutManager llm = new WrapContentLinearLayoutManager(getAppContext());
        optionList.setLayoutManager(llm);
        optionList.setItemAnimator(new DefaultItemAnimator());
        optionList.removeItemDecoration(divider);
        optionList.addItemDecoration(divider);
        optionList.setAdapter(optionAdapter);
        RecyclerHelper.addTo(optionList).setOnItemClickListener(this);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Logger2.log("CallFromFragment", "launched CallFromFragment");
        // On tablets the fragment adds no options menu of its own.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(
                        personaReceiver, new IntentFilter("dual_persona_call_option_update"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_call_from, null, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Unregistering first ensures no update broadcast reaches the fragment while it is being
        // torn down. After that, the home activity is told that the screen closed.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(personaReceiver);
        ((HomeScreenActivity) getActivity()).onCallFromDismissed();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar is set before the two hooks run, and the list is filled last.
        initToolbar(view);
        onTitleReady();
        onListReady();
        refreshOptionList();
    }

    /**
     * Empty hook, run from onViewCreated after the title hook and before the list is filled.
     */
    public void onListReady() {}

    /**
     * Empty hook, run from onViewCreated right after the toolbar texts are set.
     */
    public void onTitleReady() {}
}
