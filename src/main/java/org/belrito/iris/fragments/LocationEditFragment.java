/*
 * Edits one location entry: adding a new one, modifying an existing one found by the
 * "telephonenumber" argument, or deleting it. The entry's fields are shown as CallOption rows in a
 * RecyclerView. Switch changes are written back into the rows, and a tap on the toolbar's cancel
 * view reads the rows into a fresh c_2. Config defaults are then applied and a possible VoIP
 * conflict is checked before saving. The save runs through an RxJava chain on the io scheduler: a
 * CallSettingsStore add, modify or delete call, plus an alert-all-locations update after an add.
 * On success the cached location list of store feature 207 is patched in place, the store is
 * refreshed and the screen navigates back. Failures become a SyncNotification.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import app.logging.Logger2;
import app.xsi.error.CancelledException;
import app.xsi.error.EmptyResponseException;
import app.xsi.error.InvalidResponseException;
import app.xsi.error.NotReadyException;
import app.xsi.error.SearchError;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.CallOption;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.b;
import com.belrito.android.xsilibrary.core.c_2;
import com.swisscom.businesstelephony.android.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import app.call.callbacks.CallingModuleManager;
import app.http.HttpManager;
import app.actions.CallSettingsStore;
import app.actions.SystemNotificationManager;
import app.actions.XsiSessionManager;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.CallOptionAdapter;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.SyncNotification;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.RecyclerHelper;

public class LocationEditFragment extends BaseFragment implements RecyclerHelper.ItemClickListener, View.OnClickListener {
	/**
	 * Keeps the adapter's CallOption checked flags in step with the switches, which
	 * fillLocationFromItems later reads back.
	 */
	public class ItemSwitchListener implements CompoundButton.OnCheckedChangeListener {
		public void setItemUnchecked(final View v) {
			// The switch view must carry its Integer adapter position under this tag.
			int pos = (Integer) v.getTag(R.id.preference_slideswitch);
			CallOption item = (CallOption) adapter.getItem(pos);
			if (item != null) {
				item.setChecked(false);
			}
		}

		public void setItemChecked(final View v) {
			int pos = (Integer) v.getTag(R.id.preference_slideswitch);
			CallOption item = (CallOption) adapter.getItem(pos);
			if (item != null) {
				item.setChecked(true);
			}
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				setItemChecked(buttonView);
			} else {
				setItemUnchecked(buttonView);
			}
		}
	}

	public static final String TAG = LocationEditFragment.class.getSimpleName();
	private CallOptionAdapter adapter;
	/**
	 * Built anew on every save tap, so fields not filled from the rows or from the config keep the
	 * default values of c_2.
	 */
	private c_2 editedLocation;
	private String errorMessage;
	private int errorCode;
	private RecyclerView recyclerView;
	private View rootView;
	/**
	 * Null means the screen is adding a new location. Otherwise it holds the cached entry whose
	 * number matched the argument.
	 */
	private c_2 originalLocation;
	private ItemSwitchListener switchListener;
	/**
	 * Set by shouldAlertAllLocations from the feature 207 value and then used by
	 * updateAlertAllLocations.
	 */
	private b allLocations;
	private ConfigDetailsBean configDetails;
	private b updatedLocations;

	/**
	 * Nothing is stored until subscription, so the store call runs on the io scheduler chosen in
	 * saveLocation. An exception thrown inside create reaches the observer's onError.
	 */
	private ObservableSource<Boolean> createSaveObservable(final String update) throws Exception {
		return Observable.create((ObservableEmitter<Boolean> emitter) ->
				performLocationAction(update, emitter));
	}

	/**
	 * A true result after an add chains the alert update. A true result for other operations
	 * passes through. A false result becomes a plain Throwable, which onError files under error
	 * code -3.
	 */
	private ObservableSource<Boolean> handleSaveResult(final String update, Boolean result) throws Exception {
		if (result) {
			if (update.equalsIgnoreCase("add")) {
				return Observable.create((ObservableEmitter<Boolean> emitter) ->
						updateAlertAllLocations(emitter));
			}
			return Observable.just(result);
		}
		return Observable.error(new Throwable("UnKnown Error"));
	}

	/**
	 * Add and modify report true unless the store call throws, and delete reports the store's own
	 * result. Any other operation string reports false, and handleSaveResult turns that false into
	 * an error.
	 */
	private void performLocationAction(final String update, ObservableEmitter<Boolean> emitter)
			throws Exception {
		boolean result = true;

		if (update.equalsIgnoreCase("add")) {
			Logger2.debug(TAG, "Adding the new location");
			CallSettingsStore.getInstance().addLocation(editedLocation);
		} else if (update.equalsIgnoreCase("modify")) {
			Logger2.debug(TAG, "Modifying the existing location");
			CallSettingsStore.getInstance().modifyLocation(originalLocation, editedLocation);
		} else if (update.equalsIgnoreCase("delete")) {
			Logger2.debug(TAG, "Deleting the existing location");
			result = CallSettingsStore.getInstance().deleteLocation(originalLocation);
		} else {
			result = false;
		}

		emitter.onNext(result);
		emitter.onComplete();
	}

	/**
	 * Emits true whether or not an update was needed, so the add still counts as a success when
	 * the alert is not changed.
	 */
	private void updateAlertAllLocations(ObservableEmitter<Boolean> emitter) throws Exception {
		if (shouldAlertAllLocations()) {
			Logger2.debug(TAG, "Updating the alert all locations");
			updatedLocations = new b();
			// The store receives a copy, changed only in its alert flag, together with the cached
			// object.
			CallSettingsStore.getInstance().copyLocations(updatedLocations, allLocations);

			updatedLocations.setAlertAllLocations(true);

			CallSettingsStore.getInstance().updateLocations(updatedLocations, allLocations);
		}
		emitter.onNext(true);
		emitter.onComplete();
	}

	/**
	 * Only the positive button continues the save. Any other button leaves the location unsaved.
	 */
	private void onDeleteConfirmed(final String s, DialogInterface dialogInterface, int i) {
		if (i == DialogInterface.BUTTON_POSITIVE) {
			saveLocation(s);
		}
	}

	/**
	 * Rows are matched by their localized title, so these strings must match the titles set in
	 * buildListItems. Divider and delete rows match none of them and are skipped.
	 */
	private void fillLocationFromItems(c_2 registrar) {
		int count = adapter.getItemCount();

		for (int i = 0; i < count; i++) {
			CallOption item = (CallOption) adapter.getItem(i);
			if (item != null) {
				if (getString(R.string.telephone_no).equals(item.getTitle())) {
					registrar.setNumber(item.getValue());
				} else if (getString(R.string.description).equals(item.getTitle())) {
					registrar.setDescription(item.getValue());
				} else if (getString(R.string.active).equals(item.getTitle())) {
					registrar.setActive(item.isChecked());
				} else if (getString(R.string.call_control).equals(item.getTitle())) {
					registrar.setCallControl(item.isChecked());
				} else if (getString(R.string.prevent_diverting_calls).equals(item.getTitle())) {
					registrar.setDiversionInhibitor(item.isChecked());
				} else if (getString(R.string.answer_confirmation).equals(item.getTitle())) {
					registrar.setAnswerConfirmation(item.isChecked());
				}
			}
		}
	}

	private void applyCallSettings(String operation) {
		if (configDetails == null) {
			configDetails = IrisUtils.getConfigBean();
		}

		if (configDetails != null) {
			// Only for an add with advanced options off. Those switch rows are not built then, so
			// the three flags come from the config. For a modify, the flags keep whatever
			// fillLocationFromItems read.
			if (!configDetails.isbroadWorksAnywhereAdvancedOptionsEnabled() && operation.equalsIgnoreCase("add")) {
				editedLocation.setCallControl(configDetails.hasCallControl());
				editedLocation.setDiversionInhibitor(configDetails.useDiversionInhibitor());
				editedLocation.setAnswerConfirmation(configDetails.hasAnswerConfirmation());
			}
		}
	}

	private void saveLocation(final String operation) {
		IrisUtils.showLoadingDialog(rootView.getContext(), "");

		// Store calls run on Schedulers.io(); the result callbacks run on the main thread, where
		// the views are touched.
		Observable.just(operation)
				.flatMap((String s) -> createSaveObservable(s))
				.flatMap((Boolean result) -> handleSaveResult(operation, result))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<Boolean>() {
					// Maps the error to a code for the notification: for example an
					// EmptyResponseException gives -1, Cancelled or NotReady gives -2, and
					// anything else, including the false-result Throwable, gives -3. Only
					// InvalidResponseException takes its code and message from its error details.
					public void onError(Throwable t) {
						IrisUtils.dismissProgressDialog();
						if (t instanceof InvalidResponseException) {
							InvalidResponseException exception = (InvalidResponseException) t;
							errorMessage = exception.getErrorDetails().b();
							errorCode = exception.getErrorDetails().a();
						} else if (t instanceof CancelledException || t instanceof NotReadyException) {
							errorMessage = t.getMessage();
							errorCode = -2;
						} else if (t instanceof EmptyResponseException) {
							errorMessage = t.getMessage();
							errorCode = -1;
						} else if (t instanceof SearchError) {
							errorMessage = t.getMessage();
							errorCode = -3;
						} else {
							errorMessage = t.getMessage();
							errorCode = -3;
						}

						SyncNotification notification = new SyncNotification(errorCode, errorMessage, System.currentTimeMillis());
						SystemNotificationManager sNotificationManager = SystemNotificationManager.getInstance();
						sNotificationManager.addNotification(notification);

						hideKeyboard();

					}

					public void onSubscribe(Disposable disposable) {
					}

					// Patches the cached feature 207 list so it matches the change before refresh,
					// then leaves the screen.
					public void onNext(Boolean t) {
						IrisUtils.dismissProgressDialog();
						System.out.println(t);
						Logger2.debug(TAG, "onNext");
						CallSettingsStore store = CallSettingsStore.getInstance();
						CallSettingsStore.Feature<?> value = store.getFeature(207);
						if ((value != null) && (value.isLoaded()) && (value.isSuccessful())) {
							b updatedLocation = (b) value.getValue();

							if (operation.equalsIgnoreCase("delete")) {
								// The stored entry is found by the original number, and
								// remove(Object) drops it.
								c_2 registrar = findLocationByNumber(originalLocation.getNumber());
								ArrayList<c_2> regList = updatedLocation.getLocations();
								if (regList != null && registrar != null) {
									regList.remove(registrar);
								}
							} else if (operation.equalsIgnoreCase("modify")) {
								c_2 registrar = findLocationByNumber(originalLocation.getNumber());
								ArrayList<c_2> regList = updatedLocation.getLocations();
								if (regList != null && registrar != null) {
									// The edited entry is inserted at the index of the stored
									// entry found by the original number, and then that stored
									// entry is removed with remove(Object). Nothing changes when
									// the entry is not in the list.
									int pos = regList.indexOf(registrar);
									if (pos != -1) {
										regList.add(pos, editedLocation);
										regList.remove(registrar);
									}
								}
							}
						}
						CallSettingsStore.getInstance().refresh();
						HomeScreenActivity activity = (HomeScreenActivity) getActivity();
						// Skipped once the fragment is detached, for example when the screen turned during
						// the save.
						if (activity != null) {
							// The isTablet resource value is passed on as navigateBack's flag.
							activity.navigateBack(getResources().getBoolean(R.bool.isTablet));
						}
					}

					public void onComplete() {

					}
				});

	}

	/**
	 * Returns the first cached entry whose number equals telephoneNo, ignoring case. Returns null
	 * when feature 207 is not loaded or not successful, or when its list is null or empty.
	 * telephoneNo must not be null.
	 */
	private c_2 findLocationByNumber(String telephoneNo) {
		c_2 registrar = null;
		CallSettingsStore store = CallSettingsStore.getInstance();
		CallSettingsStore.Feature<?> value = store.getFeature(207);
		if ((value != null) && (value.isLoaded()) && (value.isSuccessful())) {
			b locations = (b) value.getValue();
			if (locations != null) {
				final ArrayList<c_2> list = locations.getLocations();
				if (list != null && list.size() > 0) {
					for (c_2 item : list) {
						if (telephoneNo.equalsIgnoreCase(item.getNumber())) {
							registrar = item;
							break;
						}
					}
				}
			}
		}
		return registrar;
	}

	/**
	 * Rows in order: a divider, then the number and description text rows (view type 4, each with
	 * an input type), then the active switch (view type 8). The three advanced switches follow
	 * only when the config enables them. A divider and the delete row (view type 32) come last,
	 * only when an existing entry is being edited.
	 */
	private ArrayList<CallOption> buildListItems(c_2 registrar) {
		ArrayList<CallOption> items = new ArrayList<CallOption>();

		// Divider
		CallOption item = new CallOption();
		item.setViewType(128);
		items.add(item);

		// Location Number
		item = new CallOption();
		item.setViewType(4);
		item.setInputType(InputType.TYPE_CLASS_PHONE);
		item.setTitle(getString(R.string.telephone_no));
		if (registrar != null) {
			item.setValue(registrar.getNumber());
		}
		items.add(item);

		// Description
		item = new CallOption();
		item.setViewType(4);
		item.setInputType(InputType.TYPE_CLASS_TEXT);
		item.setTitle(getString(R.string.description));
		if (registrar != null) {
			item.setValue(registrar.getDescription());
		}
		items.add(item);

		item = new CallOption();
		item.setViewType(8);
		item.setTitle(getString(R.string.active));
		if (registrar != null) {
			item.setChecked(registrar.isActive());
		}
		items.add(item);

		if (configDetails == null) {
			configDetails = IrisUtils.getConfigBean();
		}

		// if broadWorks anywhere advance options are supported, then add the
		// fields
		if (configDetails != null
				&& configDetails.isbroadWorksAnywhereAdvancedOptionsEnabled()) {

			// Call Control
			CallOption control = new CallOption();
			control.setViewType(8);
			control.setTitle(getString(R.string.call_control));
			// buildListItems is called with originalLocation, so registrar is non-null here
			// whenever originalLocation is. A new location starts from the config defaults.
			control.setChecked((originalLocation == null) ? configDetails.hasCallControl() : registrar.isCallControl());
			items.add(control);

			// Use Diversion Inhibitor
			CallOption diversionInhibitor = new CallOption();
			diversionInhibitor.setViewType(8);
			diversionInhibitor.setTitle(getString(R.string.prevent_diverting_calls));
			diversionInhibitor.setChecked((originalLocation == null) ? configDetails.useDiversionInhibitor() : registrar.isDiversionInhibitor());
			items.add(diversionInhibitor);

			// Answer Confirmation Required
			CallOption confirmationRequired = new CallOption();
			confirmationRequired.setViewType(8);
			confirmationRequired.setTitle(getString(R.string.answer_confirmation));
			confirmationRequired.setChecked((originalLocation == null) ? configDetails.hasAnswerConfirmation() : registrar.isAnswerConfirmation());
			items.add(confirmationRequired);
		}

		if (registrar != null) {
			item = new CallOption();
			item.setViewType(128);
			items.add(item);

			item = new CallOption();
			item.setViewType(32);
			item.setTitle(getString(R.string.delete_location));
			items.add(item);
		}

		return items;
	}

	private void hideKeyboard() {
		// Does nothing once the fragment has no view.
		View view = this.getView();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)
					getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		}
	}

	private boolean shouldAlertAllLocations() {
		CallSettingsStore store = CallSettingsStore.getInstance();
		CallSettingsStore.Feature<?> value = store.getFeature(207);
		if ((value != null) && (value.isLoaded()) && (value.isSuccessful())) {
			// Keeps the cached list object, and the next line appends editedLocation to that same
			// list held by the store feature.
			allLocations = (b) value.getValue();
			if (allLocations == null) {
				return false;
			}
			ArrayList<c_2> tokenList = allLocations.getLocations();
			if (tokenList != null) {
				tokenList.add(editedLocation);
			}
			// Example: an empty cached list grows to size 1 after the append, so the first
			// location always turns alert-all on. With more entries, that needs non-ML mode and
			// the config flag.
			if (tokenList != null && tokenList.size() == 1) {
				return true;
			}
			if (tokenList != null && tokenList.size() > 1 && !IrisUtils.isMlMode()
					&& configDetails != null
					&& configDetails.shouldAlertAllLocations()) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void setNavigationIcon(boolean left, int icon, View.OnClickListener clickListener) {
		// The icon argument is ignored, and the arrow drawable is always used.
		HomeScreenActivity activity = (HomeScreenActivity) getActivity();
		activity.setToolbarNavigation(left, clickListener, R.drawable.action_top_nav_arrow);
	}

	@Override
	protected void setupMenu(Toolbar toolbar, BaseDialogFragment fragment, Toolbar.OnMenuItemClickListener listener) {
		fragment.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
		// Runs onPrepareOptionsMenu straight away so the freshly inflated toolbar menu shows its
		// prepared state.
		onPrepareOptionsMenu(toolbar.getMenu());
		fragment.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_arrow, null);
	}

	@Override
	public void onItemClick(RecyclerView parent, int position, View view) {
		CallOption item = (CallOption) adapter.getItem(position);
		// Only the delete row reacts to a tap, and it saves the deletion at once, with no
		// confirmation dialog.
		if (item != null && getString(R.string.delete_location).equals(item.getTitle())) {
			Logger2.info(TAG, "Deleting the selected location");
			saveLocation("delete");
		}
	}

	@Override
	protected boolean onMenuItemSelected(MenuItem item) {
		return onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// The toolbar's cancel view is the trigger for saving.
		if (v.getId() == R.id.toolbar_cancel) {
			String operation;
			if (originalLocation == null) {
				operation = "add";
			} else {
				operation = "modify";
			}

			editedLocation = new c_2();

			fillLocationFromItems(editedLocation);

			// When a new location is added and the advanced options are not
			// shown, the Call Control, Use Diversion Inhibitor and Answer
			// Confirmation states are taken from the configuration.
			applyCallSettings(operation);

			boolean isVoipEnabled = CallingModuleManager.getInstance()
					.isVoipEnabled();

			// Check to see if incoming location number is same as activated
			// device number.
			boolean isVoipConflict = false;
			// A conflict needs VoIP enabled and the outgoing call option equal to 3. The dialog
			// also needs the location to be active, its number to equal the device id and single
			// alert to be on.
			if (isVoipEnabled && CallSettings.getInstance().getOutgoingCallOption() == 3) {
				isVoipConflict = true;
			}

			// Separators are stripped so that formatted and unformatted forms of the same number
			// compare equal.
			String deviceId = PhoneNumberUtils.stripSeparators(XsiSessionManager.getInstance().getDeviceId());
			String locationNo = PhoneNumberUtils.stripSeparators(editedLocation.getNumber());

			ConfigDetailsBean configBean = HttpManager.getInstance().getConfigDetails();
			// With no config available, single alert counts as enabled.
			boolean isSingleAlertEnabled = true;
			if (configBean != null) {
				isSingleAlertEnabled = configBean.isSingleAlertEnabled();
			}

			if (editedLocation.isActive()
					&& isVoipConflict
					&& !TextUtils.isEmpty(deviceId)
					&& deviceId.equals(locationNo)
					&& isSingleAlertEnabled) {
				final String s = operation;

				// The dialog has only an OK button. Pressing it goes on with the save through
				// onDeleteConfirmed, and dismissing it in any other way saves nothing.
				IrisUtils.showDialog(getActivity(), getString(R.string.voip_mode), getString(R.string.bwks_voip_services_enabled), getString(R.string.ok), null,
						(dialogInterface, i) ->
								onDeleteConfirmed(s, dialogInterface, i));
			} else {
				saveLocation(operation);
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The options menu is used only on phones, according to the isTablet resource.
		setHasOptionsMenu(!this.getResources().getBoolean(R.bool.isTablet));
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		rootView = layoutInflater.inflate(R.layout.common_recyclerview, null, false);
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Activity activity = getActivity();
		// Puts back the resize input mode that onViewCreated replaced with pan.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Closes the soft keyboard left open by the text rows when the screen stops.
		hideKeyboard();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Activity activity = getActivity();
		// Pan mode keeps the focused text row visible above the keyboard. onDestroy sets resize
		// again.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		this.initViews(view);

		setupRecyclerView();

		this.onPreSetup();

		this.onPostSetup();
	}

	public void initViews(View view) {
		setupToolbar();

	}

	public void onPostSetup() {

	}

	public void onPreSetup() {

	}

	public void setupRecyclerView() {

		// Arguments must be present. A missing "telephonenumber", or one that matches no cached
		// entry, puts the screen in add mode.
		Bundle intentExtras = getArguments();

		String locationNumber = intentExtras.getString("telephonenumber");

		configDetails = IrisUtils.getConfigBean();

		// In ML mode a default-constructed bean replaces the config, so the advanced rows and the
		// add defaults come from its default values.
		if (IrisUtils.isMlMode()) {
			// Ignore the values from config file
			configDetails = new ConfigDetailsBean();
		}

		originalLocation = null;

		// Assume the location is being added.
		String toolbarTitle = getString(R.string.add_location);

		if (locationNumber != null) {
			originalLocation = findLocationByNumber(locationNumber);
		}

		if (originalLocation != null) {
			// The title is the description, or the formatted number when the description is empty.
			toolbarTitle = originalLocation.getDescription();
			if (TextUtils.isEmpty(toolbarTitle)) {
				toolbarTitle = IrisUtils.formatPhoneNumber(originalLocation.getNumber());
			}
		}

		setToolbarTexts(toolbarTitle, null, null, null, getString(R.string.save));

		// Sends cancel view taps to onClick, which starts the save.
		getCancelView().setOnClickListener(this);

		switchListener = new ItemSwitchListener();
		// The rows are built once from the original entry, and later edits live only in these row
		// objects until the next save.
		adapter = new CallOptionAdapter(getActivity(), buildListItems(originalLocation));
		adapter.setOnCheckedChangeListener(switchListener);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

		RecyclerView.LayoutManager layoutManager = new WrapContentLinearLayoutManager(getAppContext());
		recyclerView.setLayoutManager(layoutManager);
		/* Initialize DefaultItemAnimator for Animations */
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		/* Initialize the list divider decoration */
		recyclerView.addItemDecoration(new ListDividerDecoration(getContext(), R.drawable.list_divider));

		recyclerView.setAdapter(adapter);

		/* Initialize RecyclerHelper for item selection */
		RecyclerHelper.addTo(recyclerView).setOnItemClickListener(this);

	}


}
