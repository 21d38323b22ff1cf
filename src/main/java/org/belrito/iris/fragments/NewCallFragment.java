/*
 * Searches the directory as the user types and lets the user pick one of a tapped contact's
 * numbers for a new call, a transfer or a conference participant. Which of these applies depends
 * on the type argument; going by the toolbar titles, 1 is a new call, 2 a transfer and 3 a
 * conference. Each text change goes through searchDirectory into DirectorySearchRecyclerView. A
 * tapped row either has its profile details loaded on a background thread or opens a
 * SelectNumberDialogFragment directly, and the chosen number comes back through onActivityResult
 * under request code 100. selectNumber hands the number to the call controller and in some cases
 * closes the screen through dismissNewCallScreen. The fragment also listens for the end of a call
 * so it can close itself.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.logging.Logger2;
import app.xsi.contacts.ContactInfo;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.EndCallListener;
import com.belrito.android.common.calls.controller.ICallController;
import com.swisscom.businesstelephony.android.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import app.call.callbacks.CallingModuleManager;
import app.http.CallStateListener;
import app.core.services.listeners.ContactDirectoryListener;
import app.actions.ContactFinder;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.customviews.DirectorySearchRecyclerView;
import org.belrito.iris.datamodel.SelectNumberListItem;
import org.belrito.iris.datamodel.ContactProfile;
import org.belrito.iris.util.RecyclerHelper;
import org.belrito.iris.util.IrisUtils;

public class NewCallFragment extends BaseFragment
    implements
        View.OnClickListener,
        ContactDirectoryListener,
    TextWatcher,
        RecyclerHelper.ItemClickListener,
        MenuItem.OnMenuItemClickListener,
        EndCallListener {

    public static final String TAG = NewCallFragment.class.getSimpleName();
    private EditText searchBox;
    private ImageView clearButton;
    private RecyclerView contactList;
    /**
     * Screen mode, read from the type argument in onViewCreated. The values 1, 2 and 3 pick the
     * new call, transfer or conference title, and selectNumber uses the mode to choose a call
     * path.
     */
    private int callType;
    private DirectorySearchRecyclerView directoryAdapter;
    private View rootView;
    /**
     * The last search string, kept only for the log line written when a contact has no numbers.
     */
    private String searchText;
    /**
     * The number last passed to selectNumber. The voice and video context-menu items dial it, so
     * it is null until a number has been chosen.
     */
    private String selectedNumber;
    /**
     * The directory entry last tapped. buildNumberItems reads its numbers, and selectNumber uses
     * its display name.
     */
    private ContactInfo selectedContact;
    /**
     * The tapped contact's display name, set when the number dialog opens and reused for the
     * transfer-to-user menu title.
     */
    private String dialogTitle;

    /**
     * Closes this screen first, then brings the call screen back only if a call is still running.
     * With no active call, the user stays wherever dismissNewCallScreen landed.
     */
    private void returnToPreviousScreen() {
        Logger2.log(TAG, "Return back to call fragment");
        dismissNewCallScreen();
        if (CallingModuleManager.getInstance().isCallActive()) {
            CallingModuleManager.getInstance().showCallScreenOnUi();
        }
    }

    private boolean hasFragmentWithTag(String tag) {
        return getFragmentManager().findFragmentByTag(tag) != null;
    }

    /**
     * On phones, flag 1 (POP_BACK_STACK_INCLUSIVE) pops the tagged entry along with everything
     * above it. On tablets the screen sits in the detail pane, so the activity clears that pane
     * instead and the tag goes unused.
     */
    private void popToFragmentTag(String tag) {
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (!isTablet) {
            getFragmentManager().popBackStackImmediate(tag, 1);
        } else {
            ((HomeScreenActivity) getActivity()).clearDetailFragment();
        }
    }

    /**
     * Collects every non-empty number in a fixed order: work, extension, personal, mobile, pager.
     * For example, a contact with only an extension and a mobile yields two items in that order. A
     * contact with no numbers yields an empty list, which the caller turns into a toast.
     */
    private ArrayList<SelectNumberListItem> buildNumberItems(ContactInfo contact) {
        ArrayList<SelectNumberListItem> items = new ArrayList<>();
        if (!TextUtils.isEmpty(contact.getNumber()))
            items.add(
                    new SelectNumberListItem(
                            getString(R.string.profile_work_phone), contact.getNumber()));
        if (!TextUtils.isEmpty(contact.getExtension()))
            items.add(
                    new SelectNumberListItem(
                            getString(R.string.profile_extension), contact.getExtension()));
        if (!TextUtils.isEmpty(contact.getPersonalPhone()))
            items.add(
                    new SelectNumberListItem(
                            getString(R.string.profile_personal_phone), contact.getPersonalPhone()));
        if (!TextUtils.isEmpty(contact.getMobileNumber()))
            items.add(
                    new SelectNumberListItem(getString(R.string.profile_mobile), contact.getMobileNumber()));
        if (!TextUtils.isEmpty(contact.getPagerNumber()))
            items.add(
                    new SelectNumberListItem(
                            getString(R.string.pager_number), contact.getPagerNumber()));
        return items;
    }

    /**
     * Loads the details of the profile that onItemClick took when the row was tapped.
     */
    private void saveContactNumbers(ObservableEmitter<Object> emitter, ContactProfile profile) throws Exception {
        // Runs on the computation scheduler because loadDetails may block. The details are written
        // back onto the profile before the single item is emitted, so onContactSaved on the main
        // thread sees the loaded numbers. If loadDetails throws, the subscriber's error handler
        // logs the failure and shows a toast.
        ContactFinder.getInstance().loadDetails(profile);
        profile.setPrimaryDetails(profile.getPrimaryDetails());
        profile.setSecondaryDetails(profile.getSecondaryDetails());
        emitter.onNext(true);
        emitter.onComplete();
    }

    /**
     * The emitted value is ignored; its arrival only signals that the details are loaded.
     */
    private void onContactSaved(Object value) throws Exception {
        showNumberSelectionDialog();
    }

    /**
     * Request code 100 set here is the code onActivityResult checks to receive the chosen number.
     * If getFragmentManager returns null because the fragment is detached, nothing is shown.
     */
    private void showNumberSelectionDialog() {
        ArrayList<SelectNumberListItem> items = buildNumberItems(selectedContact);
        if (items.size() > 0) {
            dialogTitle = IrisUtils.getDisplayNameOf(selectedContact);
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                SelectNumberDialogFragment dialogFragment =
                        new SelectNumberDialogFragment();
                Bundle args = new Bundle();
                args.putParcelableArrayList("numbers", items);
                args.putString("title", dialogTitle);
                dialogFragment.setArguments(args);
                dialogFragment.setTargetFragment(this, 100);
                dialogFragment.show(fm, "SelectNumberDialogFragment");
            }
        } else {
            Logger2.log(TAG, "Contactinfo is null or number not available, Search string " + searchText);
            Toast.makeText(getActivity(), getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the query and passes it to the adapter with the fixed argument 7. An empty string is
     * searched as well, which clearSearch relies on.
     */
    public void searchDirectory(String searchString) {
        searchText = searchString;
        directoryAdapter.search(searchString, 7);
    }

    /**
     * The passed listener is replaced, so the navigation button always calls leaveDialer; only
     * iconRes is passed through.
     */
    @Override
    protected void setNavigationIcon(
            boolean show, int iconRes, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity())
                .setToolbarNavigation(show, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        leaveDialer();
                    }
                }, iconRes);
    }

    @Override
    protected void setupMenu(
            final Toolbar menu,
            BaseDialogFragment screen,
            Toolbar.OnMenuItemClickListener listener) {
        screen.inflateToolbarMenu(menu, R.menu.new_call_dialpad_menu, listener);
        onPrepareOptionsMenu(menu.getMenu());
        screen.setToolbarNavigationIcon(menu, R.drawable.action_top_nav_close_icon, null);
    }

    /**
     * A ContactProfile has its details loaded off the main thread, and the dialog opens from the
     * result. Any other contact type opens the dialog at once. When the item is null,
     * selectedContact becomes null and selectNumber later falls back to the bare number as the
     * display name.
     */
    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        Logger2.log(TAG, "onItemClick called");
        selectedContact = directoryAdapter.getItem(position);
        if (selectedContact == null) return;

        if (selectedContact instanceof ContactProfile) {
            final ContactProfile profile = (ContactProfile) selectedContact;
            Observable.<Object>create(emitter -> saveContactNumbers(emitter, profile))
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onContactSaved, throwable -> {
                        Logger2.log(TAG, "Loading contact details failed: " + throwable);
                        // Checked because the fragment may have been detached while the details
                        // were loading.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
                    });
        } else {
            showNumberSelectionDialog();
        }
    }

    @Override
    protected boolean onMenuItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the number dialog are handled; cancellations and other request codes
        // are ignored. The picked number is passed on as a participant choice, which means call
        // type 3.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            SelectNumberListItem item = (SelectNumberListItem) data.getParcelableExtra("number");
            String number = item.getNumber();
            selectParticipantNumber(number);
        }
    }

    public void selectParticipantNumber(String number) {
        selectNumber(number, 3);
    }

    /**
     * In mode 1, a call type other than 3 starts a new call: video for type 2, voice otherwise.
     * Every other combination goes to onNumberChosen, labelled with the contact's display name, or
     * with the number itself when no contact was tapped. For example, in mode 1 a number picked in
     * the dialog arrives as type 3 and therefore also goes to onNumberChosen. A null number keeps
     * the previous selectedNumber.
     */
    public void selectNumber(String phoneNumber, int callType) {
        if (getActivity() == null || getActivity().isFinishing()) return;

        Logger2.log(TAG, "selected number " + phoneNumber + " callType : " + callType);
        if (phoneNumber != null) selectedNumber = phoneNumber;
        boolean hasDualPersonaCall = false;
        ICallController controller = CallingModuleManager.getInstance().getCallController();
        if (controller != null) {
            CallingModuleManager cm = CallingModuleManager.getInstance();
            // The chooser is tried only while no call is active, and its result helps decide below
            // whether this screen closes.
            if (!cm.isCallActive()) {
                hasDualPersonaCall = cm.tryShowChooser();
            }
            if (this.callType == 1 && callType != 3) {
                if (callType == 2)
                    controller.onNumberChosenNewVideoCall(getActivity(), selectedNumber);
                else controller.onNumberChosenNewVoiceCall(getActivity(), selectedNumber);
            } else {
                Logger2.log(TAG, "add participant on background");
                controller.onNumberChosen(
                        getActivity(),
                        selectedNumber,
                        this.selectedContact == null
                                ? selectedNumber
                                : IrisUtils.getDisplayNameOf(this.selectedContact));
            }
        }
        // Closes the screen in conference mode, after a chooser was shown, or on tablets. In every
        // other case the screen stays open.
        if (this.callType == 3
                || hasDualPersonaCall
                || getResources().getBoolean(R.bool.isTablet)) {
            returnToPreviousScreen();
        }
    }

    /**
     * The screen closes only when the activity is a HomeScreenActivity and its call screen is not
     * showing. The activity is checked again inside the runnable because it can detach before the
     * runnable runs.
     */
    @Override
    public void onCallEnded() {
        Logger2.log(TAG, "onCallEnded");
        if (getActivity() != null && getActivity() instanceof HomeScreenActivity) {
            ((Activity) getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger2.log(TAG, "on call ended remove new call fragment");
                    if (getActivity() != null && !((HomeScreenActivity) getActivity()).isCallScreenVisible()) {
                        getActivity().closeContextMenu();
                        dismissNewCallScreen();
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Clearing the text fires onTextChanged, which then searches with an empty string.
        if (v.getId() == R.id.search_clear_img) searchBox.setText("");
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
        // Removed again in onDestroy.
        CallingModuleManager.getInstance().setEndCallListener(this);
    }

    /**
     * Only the clear button gets entries: dialing-service items in mode 1, and transfer items in
     * mode 2, where the transfer-to-user item is titled with dialogTitle. Mode 3 adds no items.
     */
    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();

        if (view == clearButton) {
            if (callType == 1) {
                menu.setHeaderTitle(getString(R.string.callsettings_broadworks_dialing_service_title));
                inflater.inflate(R.menu.dialing_service_menu, menu);
            } else if (callType == 2) {
                menu.setHeaderTitle(getString(R.string.transfer_call));
                inflater.inflate(R.menu.call_transfer_menu, menu);
                menu.findItem(R.id.transfer_user)
                        .setTitle(getString(R.string.transfer_to_user, dialogTitle));
            }
        }

        // assign the same listener to all the items listed in the menu.
        for (int size = menu.size(), i = 0; i < size; i++)
            menu.getItem(i).setOnMenuItemClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.new_call_dialpad_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_new_call, null, false);
        return rootView;
    }

    @Override
    public void onContactReceived(ContactInfo info) {
        // NA
    }

    @Override
    public void onListUpdated() {
        // NA
    }

    @Override
    public void onDestroy() {
        // The end-call listener is always removed. Closing the context menu, notifying the
        // activity and hiding the blocking spinner happen only when the activity exists and is not
        // finishing.
        Logger2.log(TAG, "Remove communication event listener");
        CallingModuleManager.getInstance().removeEndCallListener(this);
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().closeContextMenu();
            ((HomeScreenActivity) getActivity()).onNewCallDismissed();

            if (CallController.getInstance() != null)
                CallController.getInstance().hideBlockingSpinner();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // setupViews creates a new adapter each time the view is created, so the old one is
        // released together with its view.
        if (directoryAdapter != null) directoryAdapter.release();
    }

    @Override
    public void onEmpty() {
        // NA
    }

    /**
     * The voice and video items dial selectedNumber and then close this screen. Other items, such
     * as the transfer entries, pass straight through to the options handling.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        CallHelper callHelper = new CallHelper(getActivity());
        ICallController controller = CallingModuleManager.getInstance().getCallController();

        switch (item.getItemId()) {
            case R.id.video_call:
                Logger2.log(TAG, "make video call");
                controller.onNumberChosenNewVideoCall(getActivity(), selectedNumber);
                returnToPreviousScreen();
                break;

            case R.id.voice_call:
                Logger2.log(TAG, "make voice call");
                controller.onNumberChosenNewVoiceCall(getActivity(), selectedNumber);
                returnToPreviousScreen();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the activity's dialpad with the current mode, and returns true so no other handler
        // acts on the item.
        if (item.getItemId() == R.id.new_call_dialpad) {
            ((HomeScreenActivity) getActivity()).openDialpad(callType, 1, getFragmentManager());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onSelectionChanged(int position) {
        // NA
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every keystroke starts a new directory search with the full current text.
        searchDirectory(s.toString());
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override public void afterTextChanged(Editable s) {}

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle b = getArguments();
        // Read before setupViews because the toolbar title depends on it. Arguments without a type
        // key give 1; with no arguments at all, callType stays 0 and no title is set.
        if (b != null) callType = b.getInt("type", 1);

        setupViews(view);
        clearSearch();
        onViewSetup();
        onDialerReady();
    }

    public void setupViews(View view) {
        clearButton = view.findViewById(R.id.search_clear_img);
        IrisUtils.tintImageView(clearButton, R.color.SymbolicGray);
        clearButton.setOnClickListener(this);
        searchBox = view.findViewById(R.id.search_box);
        searchBox.addTextChangedListener(this);
        contactList = view.findViewById(R.id.directory_list);
        // Created with the fixed argument 5. Row taps reach onItemClick through RecyclerHelper,
        // while the adapter's own click listener is cleared.
        directoryAdapter = new DirectorySearchRecyclerView(getAppContext(), contactList, 5);
        RecyclerHelper.addTo(contactList).setOnItemClickListener(this);
        directoryAdapter.setClickListener(null);
        directoryAdapter.setListener(this);
        directoryAdapter.attach(this);

        setupToolbar();
        String toolbarTitle = null;

        if (callType == 1) {
            toolbarTitle = getString(R.string.new_call);
        } else if (callType == 2) {
            toolbarTitle = getString(R.string.transfer);
        } else if (callType == 3) {
            toolbarTitle = getString(R.string.conference);
        }

        // Posted so the keyboard request runs after the search box has been attached and laid out.
        searchBox.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchBox, 0);
            }
        });

        setToolbarTexts(toolbarTitle, null, null, null, null);

        // white search icon in dark mode
        if (IrisUtils.isDarkModeActive(requireContext()))
            searchBox.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    IrisUtils.getTintedDrawable(R.drawable.search_icon, R.color.symbolic_white),
                    null, null, null);
    }

    public void clearSearch() {
        searchDirectory("");
    }

    public void refresh() {
        runOnActivity(
                new Runnable() {
                    @Override
                    public void run() {
                        if (directoryAdapter != null) directoryAdapter.refreshList();
                    }
                });
    }

    /**
     * Unless a conference participants screen exists, returns to the running call or, when no call
     * is active, tries the chooser. Then this fragment's back-stack entry and everything above it
     * are popped.
     */
    public void leaveDialer() {
        if (!hasFragmentWithTag(ConferenceParticipantsFragment.TAG)) {
            if (CallingModuleManager.getInstance().isCallActive()) {
                CallingModuleManager.getInstance().showCallScreenOnUi();
            } else {
                CallingModuleManager.getInstance().tryShowChooser();
            }
        }
        getFragmentManager().popBackStack(TAG, 1);
    }

    /**
     * Returns to a conference participants screen first, otherwise to this fragment's own entry.
     * When the fragment manager has neither tag, the activity returns home.
     */
    public void dismissNewCallScreen() {
        String participantsTag = ConferenceParticipantsFragment.TAG;
        if (hasFragmentWithTag(participantsTag)) {
            popToFragmentTag(participantsTag);
        } else if (hasFragmentWithTag(TAG)) {
            popToFragmentTag(TAG);
        } else {
            ((HomeScreenActivity) getActivity()).returnToHome(getResources().getBoolean(R.bool.isTablet));
        }
    }

    /**
     * Empty hook, run from onViewCreated after the views are set up and the search is cleared.
     */
    public void onViewSetup() {
        // NA
    }

    /**
     * Empty hook, run last in onViewCreated.
     */
    public void onDialerReady() {
        // NA
    }

    @Override
    public int[] getVisibleMenuIds() {
        // Only the dialpad item is listed as visible in the toolbar menu.
        return new int[] {R.id.new_call_dialpad};
    }

    @Override
    public void onQuickResults(ArrayList<ContactInfo> arrayList) {
        // NA
    }
}
