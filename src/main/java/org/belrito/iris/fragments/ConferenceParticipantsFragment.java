/*
 * Shows the participants of a conference call as a refreshable list and returns to the call screen
 * when the user leaves. onCreate hooks the system back button; onCreateView binds the views;
 * onViewCreated registers for call-end events, builds the list and starts the first load.
 * loadParticipants resolves each participant's number to a contact on an IO thread, then fetches
 * presence for the resolved ids. The adapter shares the two lists the load fills, so they are
 * cleared and refilled in place rather than replaced. onDestroyView cancels any pending load and
 * unregisters the call-end listener.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belrito.core.Logger;
import app.xsi.contacts.ContactInfo;

import com.belrito.android.common.calls.controller.EndCallListener;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.swisscom.businesstelephony.android.R;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import app.call.callbacks.CallingModuleManager;
import app.actions.ContactsManager;
import app.actions.PresenceManager2;
import app.actions.XsiSessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.ConferenceParticipantsRecyclerAdater;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.util.IrisUtils;

/**
 * Acts as its own swipe-refresh listener, presence-response callback and call-end listener.
 */
public class ConferenceParticipantsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, Callback<PresenceInfoResponse>, EndCallListener {

    public static final String TAG = ConferenceParticipantsFragment.class.getSimpleName();

    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeRefreshLayout;

    @BindView(R.id.recycler_view)
    RecyclerView mConferenceParticipantsRecyclerView;

    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    private Toolbar               toolbar2;
    /**
     * Handed to the adapter in initViews, so it is always mutated in place and never reassigned.
     */
    private List<PresenceBean>    presenceBeans;
    /**
     * Same instance the adapter reads from; filled by loadParticipants in the order the contacts
     * are resolved.
     */
    private List<Contact2>         participants;
    /**
     * Participant list read from the "participantlist" argument; each load starts again from this
     * list.
     */
    private Vector<ContactInfo>   participantList;
    private ConferenceParticipantsRecyclerAdater adapter;
    /**
     * Observer of the load in flight; it is disposed when a new load starts and in onDestroyView.
     */
    private DisposableObserver disposable;


    private void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
        // Only a non-empty user list replaces the presence data, so an empty or missing body keeps
        // the entries already shown.
        PresenceInfoResponse presenceInfoResponse = response.body();
        if (presenceInfoResponse != null && presenceInfoResponse.getUsers() != null && presenceInfoResponse.getUsers().size() > 0) {
            presenceBeans.clear();
            presenceBeans.addAll(presenceInfoResponse.getUsers());
            runOnActivity(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * A failed presence request is ignored and the list keeps its current presence data.
     */
    @Override
    public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {

    }

    @Override
    public int[] getVisibleMenuIds() {
        // The add action is offered only while the call controller allows adding participants; the
        // empty array hides every menu item.
        if (CallingModuleManager.getInstance().getCallController().canAddParticipants()) {
            return (new int[]{R.id.action_add});
        } else {
            return new int[]{};
        }
    }

    @Override
    protected void setNavigationIcon(boolean show, int backIconId, View.OnClickListener backClickListener) {
        ((HomeScreenActivity) getActivity()).setToolbarNavigation(show, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leaveConference();
            }
        }, R.drawable.action_top_nav_arrow);
    }

    @Override
    protected void setupMenu(Toolbar toolbar, BaseDialogFragment baseDialogFragment, Toolbar.OnMenuItemClickListener onMenuItemClickListener) {
        baseDialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, onMenuItemClickListener);
        // Applies the same item visibility that getVisibleMenuIds drives for the regular options
        // menu.
        onPrepareOptionsMenu(toolbar.getMenu());
        baseDialogFragment.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_arrow, null);

    }

    @Override
    protected boolean onMenuItemSelected(MenuItem menuItem) {
        // Dialog toolbar clicks share the handling of the fragment's own options menu.
        return onOptionsItemSelected(menuItem);

    }

    public void initViews(View v) {

        toolbar2 = setupToolbar();
        setToolbarTexts(getString(R.string.conference), null, null, null, null);
        // Toolbar item clicks go to the same handler as the options menu.
        toolbar2.setOnMenuItemClickListener(this::onOptionsItemSelected);


        swipeRefreshLayout.setOnRefreshListener(this);
        // Clears any spinner left over; the progress bar shows the first load instead.
        swipeRefreshLayout.setRefreshing(false);

        WrapContentLinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(
                getAppContext());
        mConferenceParticipantsRecyclerView.setLayoutManager(linearLayoutManager);
        mConferenceParticipantsRecyclerView
                .addItemDecoration(
                        new ListDividerDecoration(
                                (Context) Objects.requireNonNull(getActivity()),
                                R.color.transparent,
                                R.dimen.left_right_margin));

        // The lists must exist before the adapter is built below, because the adapter keeps these
        // same instances.
        presenceBeans = new ArrayList<>();
        participants = new ArrayList<Contact2>();

        // Without arguments participantList stays unset.
        if (getArguments() != null) {
            participantList = (Vector<ContactInfo>) getArguments().getSerializable(
                    "participantlist");
        }

        adapter = new ConferenceParticipantsRecyclerAdater(getActivity(), participants,
                presenceBeans);

        mConferenceParticipantsRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onCallEnded() {

        Logger.d(TAG, "onCallEnded");
        // The listener can be called from outside the main thread, so the check and the close are
        // posted to the UI thread.
        if (getActivity() != null && getActivity() instanceof HomeScreenActivity) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Logger.d(TAG,
                            "on call ended remove conferenceparticipant fragment");
                    // Closes the call screens only if the activity is in the foreground and this
                    // fragment is still the one in content_frame; otherwise the end of the call
                    // leaves the screen untouched.
                    if (getActivity() != null
                            && !((HomeScreenActivity) getActivity()).isInBackground()
                            && getActivity()
                            .getSupportFragmentManager()
                            .findFragmentById(R.id.content_frame) instanceof ConferenceParticipantsFragment) {
                        ((HomeScreenActivity) getActivity())
                                .closeCallScreens(getResources().getBoolean(R.bool.isTablet));
                    }
                }
            });
        }


    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones get the options menu; tablets do not.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
        // The system back leaves the conference as the toolbar's back does.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                leaveConference();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the view.
        View viewInitializer = inflater.inflate(R.layout.fragment_conferenceparticipant, null,
                false);
        // Fills the @BindView fields, which initViews and loadParticipants need.
        ButterKnife.bind(this, viewInitializer);
        return viewInitializer;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops a pending load so its callbacks do not touch views that are gone; the listener
        // removed here was added in onViewCreated.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        CallingModuleManager.getInstance().removeEndCallListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                Bundle addUserData = new Bundle();
                // The contact picker is opened with "type" set to 3 in its arguments.
                addUserData.putInt("type", 3);
                ((HomeScreenActivity) Objects.requireNonNull(getActivity())).openContactPicker(addUserData, getFragmentManager());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onRefresh() {
        // Shows the spinner for the pull; the load's completion or error hides it.
        swipeRefreshLayout.setRefreshing(true);
        //Load participants
        loadParticipants();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and removed in onDestroyView, so it lives as long as the view does.
        CallingModuleManager.getInstance().setEndCallListener(this);
        initViews(view);
        loadParticipants();
    }

    public void loadParticipants() {
        // Filled by the filter step on the IO thread and read in onComplete on the main thread
        // once every contact has passed.
        List<String> ids = new ArrayList<>();
        // A load still in flight is disposed so it cannot add rows to the cleared lists.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // Emptying the lists and notifying before the load removes stale rows at once.
        participants.clear();
        presenceBeans.clear();
        adapter.notifyDataSetChanged();
        setProgressVisible(true);

        Observable<Contact2> userDataObservable = Observable.fromIterable(participantList)
                .flatMap(new Function<ContactInfo, ObservableSource<Contact2>>() {
                    @Override
                    public ObservableSource<Contact2> apply(ContactInfo contactInfo) throws Exception {
                        ContactInfo currentContact = null;
                        Contact2 currentContactAs = null;

                        // The lookup goes local contacts first, then the directory, then a contact
                        // built from the number. Numbers are stripped of separators, e.g. "044-123
                        // 45 67" becomes "0441234567".
                        List contactList = ContactsManager.getInstance()
                                .findContactsById(
                                        PhoneNumberUtils.stripSeparators(contactInfo.getNumber()));

                        ArrayList<ContactInfo> contactInfos = ContactsManager.getInstance().toContactInfos(contactList);
                        if (contactInfos != null && contactInfos.size() > 0) {
                            currentContact = ContactsManager.getInstance().findCurrentUserIn(contactInfos);
                            currentContactAs = ContactsManager.getInstance().toContact(currentContact);
                        }
                        // Reached when there was no local match or none was picked from the local
                        // results.
                        if (currentContact == null) {

                            ArrayList<ContactInfo> searchResults = XsiSessionManager.getInstance().searchDirectory(PhoneNumberUtils.stripSeparators(contactInfo.getNumber()));
                            if (searchResults != null && searchResults.size() > 0) {
                                currentContact = ContactsManager.getInstance().findCurrentUserIn(searchResults);
                            }
                            if (currentContact != null) {
                                currentContactAs = ContactsManager.getInstance().toContact(currentContact);
                                // A directory hit is cached under the stripped number.
                                ContactsManager.getInstance()
                                        .cacheContactWithKey(currentContactAs,
                                                PhoneNumberUtils.stripSeparators(contactInfo.getNumber()));

                            }
                        }
                        // Last resort: a contact built from the raw number and the participant's
                        // names. An empty display name falls back to the number, e.g. "" with
                        // number "1234" shows "1234".
                        if (currentContactAs == null) {
                            currentContactAs = ContactsManager.getInstance()
                                    .createContactFromId(contactInfo.getNumber());
                            currentContactAs.setFirstName(
                                    contactInfo.getFirstName());
                            currentContactAs.setDisplayName(TextUtils.isEmpty(contactInfo.getDisplayName())
                                    ? contactInfo.getNumber()
                                    : contactInfo.getDisplayName());
                            currentContactAs.setLastName(contactInfo.getLastName());
                        }

                        // Each participant yields exactly one contact.
                        return Observable.just(currentContactAs);
                    }
                })
                .filter(new Predicate<Contact2>() {
                    // Also collects the ids used for the presence lookup
                    @Override
                    public boolean test(Contact2 ua) throws Exception {
                        // Null contacts are dropped; every kept contact also adds its id for the
                        // presence request.
                        if (ua != null) {
                            ids.add(ua.getId());
                            return true;
                        } else {
                            return false;
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        DisposableObserver<Contact2> consumer =
                new DisposableObserver<Contact2>() {
                    @Override
                    public void onNext(Contact2 contact) {
                        // Rows are only collected here; the adapter is notified once, in
                        // onComplete.
                        participants.add(contact);
                    }

                    @Override
                    public void onComplete() {
                        setProgressVisible(false);
                        // Presence is fetched only when supported and at least one id was
                        // collected. The returned beans are added now; passing this fragment as
                        // the callback lets a later onResponse replace them.
                        if (IrisUtils.isPresenceSupported() && ids.size() > 0) {
                            presenceBeans.addAll(
                                    PresenceManager2.getInstance()
                                            .getPresenceForJids(ids,
                                                    ConferenceParticipantsFragment.this));
                        }
                        // Checked for null because the view binding's unbind clears this field.
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable t) {
                        // The contacts already added stay in participants; only the progress
                        // indicators are reset.
                        Logger.d(TAG, t.getMessage());
                        setProgressVisible(false);
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                };

        userDataObservable.subscribeWith(consumer);
        // Kept so the next load or onDestroyView can dispose it.
        disposable = consumer;
    }

    public void leaveConference() {
        // Goes back to the active call's screen, or to the chooser when no call is active.
        if (CallingModuleManager.getInstance().isCallActive()) {
            CallingModuleManager.getInstance().showCallScreenOnUi();
        } else {
            CallingModuleManager.getInstance().tryShowChooser();
        }
        // Pops every entry up to and including the one named TAG, so the fragment must have been
        // added under that back-stack name.
        Objects.requireNonNull(getFragmentManager()).popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
