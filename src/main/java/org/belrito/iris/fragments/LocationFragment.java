/*
 * Shows a dialog list of location rows: header rows, a row for the current address, a suggested
 * current location, the stored history and a clear row, plus the user's avatar photo. It sends the
 * user's choice to PresenceManager2. buildItems assembles the rows from PresenceManager2.
 * setSelectedItem records the choice and rebuilds the list, and refreshClearItem then marks the
 * clear row when nothing is chosen. Server requests complete in retrofit callbacks, some inline
 * and some in ManualLocationCallback and SetLocationCallback, which move to the UI thread before
 * touching the list. A receiver registered in onCreate and removed in onDestroy rebuilds the list
 * when the device location settings change.
 */
package org.belrito.iris.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import app.actions.CallCapabilityManager;
import app.actions.FeatureManager;
import app.actions.PermissionManager;
import app.actions.PresenceManager2;
import app.analytics.Analytics;
import app.cache.AvatarCache;
import app.http.HttpManager;
import client.app.core.listeners.DoneListener;

import app.logging.Logger2;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.google.android.gms.common.api.GoogleApiClient;
import com.swisscom.businesstelephony.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.LocationAdapter;
import org.belrito.iris.crop.PhotoPicker;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.LocationItem;
import org.belrito.iris.datamodel.db.LocationEntity;
import org.belrito.iris.util.DynamicBrandingUtil;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Edit My Profile Fragment Screen for Location
 *
 */

public class LocationFragment extends BaseDialogFragment implements View.OnClickListener,
        DialogInterface.OnDismissListener, CompoundButton.OnCheckedChangeListener, MenuItem.OnMenuItemClickListener {

    public static final String TAG = LocationFragment.class.getSimpleName();

    /**
     * Text from the "mood" argument, shown in the type 8 row; it stays null when the argument is
     * missing or empty.
     */
    private String mood;
    private LocationAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * The same list instance the adapter displays. It is package-private because
     * SetLocationSuccess inserts into it. buildItems only appends, so a rebuild must clear it
     * first, as refreshList does.
     */
    List<LocationItem> items;

    /**
     * Row of type -1 and id -1 built from createCurrentLocation. It is replaced on every rebuild.
     */
    private LocationItem suggestedItem;
    /**
     * The manually chosen row; null means no manual choice, which makes refreshClearItem mark the
     * clear row. onClick compares swiped rows to it by identity.
     */
    private LocationItem selectedItem;
    /**
     * The type 3 row. It is recreated on every build, so it must be marked again after each
     * rebuild.
     */
    private LocationItem clearItem;

    /**
     * Entity of the manual choice. createItem matches history entries against it by reference,
     * while addSuggestedLocation matches with isSameLocation.
     */
    private LocationEntity selectedLocation;
    private DoneListener doneListener;
    private DialogInterface.OnDismissListener dismissListener;
    private View rootView;

    public LocationFragment() {
        new Paint();
    }

    /**
     * Shows LocationPickerDialog. When it closes, entry 0 of the history is taken as the location
     * just created and selected, unless the selected row already holds that instance. An empty or
     * null history changes nothing, and no dialog is shown without a base activity.
     */
    private void openLocationPicker() {
        LocationPickerDialog dialog = new LocationPickerDialog();
        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                List<LocationEntity> items = PresenceManager2.getInstance().getLocationHistory();
                if (items == null || items.size() == 0) {
                    return;
                }

                LocationEntity pickedLocation = items.get(0);

                /*
                 * Check if the recently selected location is same as the newly created one.
                 */

                if ((selectedItem == null || selectedItem.getLocation() != pickedLocation)) {

                    // Setting selectedLocation first lets createItem mark the new row selected.
                    // setSelectedItem then rebuilds the whole list, and createItem re-points
                    // selectedItem at the fresh history row that holds the same instance.
                    selectedLocation = pickedLocation;
                    setSelectedItem(createItem(selectedLocation));
                }
            }
        });

        BaseActivity activity = getBaseActivity();

        if (activity != null) {
            activity.getDialogHelper().showDialog(dialog,
                    getChildFragmentManager(), LocationPickerDialog.DIALOG_TAG);

        }
    }

    /**
     * Appends one type 6 row per history entity, in history order; a null history adds nothing.
     */
    private void addRecentLocations(List<LocationItem> items) {
        List<LocationEntity> recentLocations = PresenceManager2.getInstance().getLocationHistory();
        if (recentLocations != null) {
            for (LocationEntity entity : recentLocations) {
                items.add(createItem(entity));
            }
        }
    }


    /**
     * Builds the suggested row from the current location and removes from the store every history
     * entry that isSameLocation reports as equal. buildItems calls this before addRecentLocations,
     * so the removal happens before history rows are added. Nothing is added when there is no
     * current location.
     */
    private void addSuggestedLocation(List<LocationItem> items, boolean afterAddLabel) {

        LocationEntity suggestedLocation = PresenceManager2.getInstance().createCurrentLocation();

        if (suggestedLocation == null) {
            return;
        }

        ArrayList<LocationEntity> duplicates = new ArrayList<>();

        List<LocationEntity> recents = PresenceManager2.getInstance().getLocationHistory();

        // Check if history list contain the recent location.
        for (LocationEntity entity : recents) {
            if (entity.isSameLocation(suggestedLocation)) {
                Logger2.debug(TAG, "Current Location is already available in recent list. Not adding suggested.");
                duplicates.add(entity);
            }
        }

        // Remove all duplicates from persistence store.
        if (duplicates.size() > 0) {
            for (LocationEntity entity : duplicates) {
                PresenceManager2.getInstance().removeLocation(entity);
            }
        }

        // Type -1 marks the suggested location.
        suggestedItem = new LocationItem(-1, suggestedLocation.getName());
        suggestedItem.setId(-1L);
        // The row's time comes from the entity's own formatTime, the same as on history rows.
        suggestedItem.setTime(suggestedLocation.formatTime());

        /*
         * Without a duplicate in the history the suggested item is selected
         * only if it matches the current selection.
         */

        if (duplicates.size() == 0) {
            suggestedItem.setTitle(getString(R.string.suggested));
            boolean selected = suggestedLocation.isSameLocation(selectedLocation);
            suggestedItem.setSelected(selected);
            if (selected) {
                // Pointing selectedItem at this row keeps refreshClearItem from marking the clear
                // row. The title is dropped so the selected suggestion shows no "Suggested" label.
                selectedItem = suggestedItem;
                selectedItem.setTitle(null);
            }
        } else {
            // Once a duplicate has been removed, the suggestion is shown selected only if it
            // matches selectedLocation. selectedItem is not updated here.
            suggestedItem.setSelected(suggestedLocation.isSameLocation(selectedLocation));
        }

        suggestedItem.setLocation(suggestedLocation);

        if (afterAddLabel) {
            // Inserts right after the type 2 row. If that row is missing, indexOfItemType returns
            // -1 and the row goes to index 0. buildItems passes false right after appending type
            // 2, which gives the same position.
            items.add(indexOfItemType(2) + 1, suggestedItem);
        } else {
            items.add(suggestedItem);
        }
    }

    // One time listener to track if the permission was given previously and if not refresh the list by addition of suggested location.
    private void ensureLocationEnabled(boolean autoSelect) {
        ((HomeScreenActivity) getActivity()).checkLocationPermission(new LocationPermissionListener(this, autoSelect));
    }

    /**
     * Asks the server to delete the location, then clears the local selection. A null item, from
     * the clear row, changes only the mode and the presence, not the store. Callbacks may arrive
     * off the UI thread, so each step is posted to it.
     */
    private void deleteLocation(final LocationItem item) {

        // Nothing to delete when no location is selected.
        if (selectedItem == null) {
            return;
        }

        IrisUtils.showLoadingDialog(getActivity(), "");

        Analytics.getInstance().trackEvent("Presence", "Location", "clear");

        PresenceManager2.getInstance().deleteLocation(new Callback<UMSResponse>() {

            // Posts itself to the UI thread, so onFailure can call it directly from the network
            // callback.
            private void showError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((BaseActivity) getActivity()).showInfoDialog(
                                getString(R.string.error),
                                getString(R.string.error_deleting_location));
                    }
                });
            }

            @Override
            public void onResponse(Call<UMSResponse> call,
                          final Response<UMSResponse> response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IrisUtils.dismissProgressDialog();

                        // Unlike the other callbacks, this one checks the HTTP status, not an
                        // error flag in the body.
                        if (response == null || !response.isSuccessful()) {
                            showError();
                            return;
                        }

                        if (item != null) {
                            PresenceManager2.getInstance().removeLocation(item.getLocation());
                            // Removes selectedItem, not item. The swipe path only calls this when
                            // the two are the same row.
                            items.remove(selectedItem);
                        }

                        PresenceManager2.getInstance().setLocationMode(PresenceManager2.LocationMode.NO_LOCATION);
                        PresenceManager2.getInstance().getCurrentPresence().setLocation(null);

                        // Rebuilds the list with no selection, so refreshClearItem marks the clear
                        // row.
                        setSelectedItem(null);
                        selectedLocation = null;
                    }
                });
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IrisUtils.dismissProgressDialog();
                    }
                });
                showError();
            }
        });
    }

    /**
     * Removes the first type -1 row and does nothing when there is none. It does not notify the
     * adapter; its callers follow it with setSelectedItem, whose refreshList does.
     */
    void removeSuggestedItem() {

        int pos = indexOfItemType(-1);

        if (pos != -1) {
            items.remove(pos);
        }
    }

    /**
     * Builds a type 6 history row. It is selected only when the entity is the very instance held
     * in selectedLocation, and then selectedItem moves to it. getId() is unboxed with intValue(),
     * so a null id throws.
     */
    LocationItem createItem(LocationEntity location) {

        // Type 6 marks an editable history entry.
        LocationItem item = new LocationItem(6,
                location.getName(), location.formatTime());
        item.setLocation(location);
        boolean selected = (location == selectedLocation);
        item.setSelected(selected);
        if (selected) {

            selectedItem = item;
        }

        item.setId(location.getId().intValue());
        return item;
    }

    /**
     * Linear scan that returns the index of the first row of the type, or -1. With no mood row and
     * geolocation on, the types run 9, 7, 0, 4, 0, 2, so indexOfItemType(2) returns 5.
     */
    int indexOfItemType(int type) {
        int pos = 0;
        for (LocationItem locationItem : items) {

            if (locationItem.getType() == type) {
                return pos;
            }

            pos++;
        }

        return -1;
    }

    /**
     * Appends rows to items in a fixed order and returns the same list. On the first call items is
     * null and a new list is created. Any later call needs the list cleared beforehand.
     */
    private List<LocationItem> buildItems() {

        if (items == null) {
            items = new ArrayList<>();
        }

        LocationEntity currentLocation = PresenceManager2.getInstance().createCurrentLocation();

        // Falls back to the "unavailable" text when no current location can be built.
        String currentAddress = currentLocation != null ? currentLocation.getName() : getString(R.string.unavailable);

        /*
         * Only ask for location permission if both fine and coarse location permissions are not granted.
         */

        if (!PermissionManager.hasPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) &&
                !PermissionManager.hasPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            // ensureLocationEnabled casts the activity to HomeScreenActivity, so the host must be
            // one whenever the permission is missing or the location service is off.
            ensureLocationEnabled(false);
        }

        boolean isLocationEnabled = PresenceManager2.getInstance().isLocationServiceEnabled();

        if (!isLocationEnabled) {
            ensureLocationEnabled(false);
        }

        items.add(new LocationItem(9));

        items.add(new LocationItem(7, getString(R.string.avatar_note)));


        if (FeatureManager.getInstance() != null && FeatureManager.getInstance().isPresenceAggregationEnabled()) {
            items.add(new LocationItem(8, mood));
        }

        // The geolocation rows are left out when the disableGeoLocation resource is true.
        // Otherwise the current-address row is disabled while the location service is off.
        if (!getContext().getResources().getBoolean(R.bool.disableGeoLocation)) {
            items.add(new LocationItem(0, getString(R.string.location_set_automatically)));
            LocationItem locationItem = new LocationItem(4,
                    currentAddress, "");
            locationItem.setLocation(currentLocation);
            locationItem.setEnabled(isLocationEnabled);
            items.add(locationItem);
        }

        items.add(new LocationItem(0, getString(R.string.location_set_manually)));

        items.add(new LocationItem(2, getString(R.string.add_label), R.color.PrimaryContentText));

        // Appended right after the type 2 row, ahead of the history rows.
        addSuggestedLocation(items, false);

        addRecentLocations(items);

        // A fresh clear row is built each time. The clearItem field must point at the row in this
        // list for refreshClearItem to mark the visible one.
        clearItem = new LocationItem(3, getString(R.string.clear_location));
        items.add(clearItem);
        return items;
    }

    /**
     * Connects the activity's GoogleApiClient if it exists and is not yet connected. It does
     * nothing unless the host is a HomeScreenActivity.
     */
    private void connectGoogleApi() {

        if (getActivity() != null && getActivity() instanceof HomeScreenActivity) {
            GoogleApiClient googleApiClient = ((HomeScreenActivity) getActivity()).getGoogleApiClient();
            if (googleApiClient != null && !googleApiClient.isConnected()) {
                googleApiClient.connect();
            }
        }
    }

    /**
     * Sends a history row's entity to the server as the location text. ManualLocationCallback
     * dismisses the loading dialog and applies the result. It is tracked as "manual", as
     * setSuggestedLocation is.
     */
    private void setManualLocation(final LocationItem locationItem) {

        IrisUtils.showLoadingDialog(getActivity(), "");

        final LocationEntity location = locationItem.getLocation();
        Analytics.getInstance().trackEvent("Presence", "Location", "manual");
        PresenceManager2.getInstance().setLocationText(location,
                new ManualLocationCallback(this, location, locationItem));
    }

    /**
     * Same request as setManualLocation, but SetLocationCallback then inserts the entity as a new
     * row after the type 2 row.
     */
    private void setSuggestedLocation(final LocationItem locationItem) {

        IrisUtils.showLoadingDialog(getActivity(), "");

        final LocationEntity location = locationItem.getLocation();

        Logger2.debug(TAG, "Location::log Setting the suggested Location.");
        Analytics.getInstance().trackEvent("Presence", "Location", "manual");
        PresenceManager2.getInstance().setLocationText(location,
                new SetLocationCallback(this, location));
    }

    /**
     * Asks the server to switch the presence to automatic location. If PresenceManager2 has no
     * last address yet, it only logs and returns.
     */
    void setAutomaticLocation() {

        if (PresenceManager2.getInstance().getLastAddress() == null) {
            Logger2.debug(TAG, "current location is null");
            return;
        }

        PresenceManager2.getInstance().updateAutomaticLocation(new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {

                UMSResponse umsResponse = response.body();

                // A missing body or an error flag goes through onFailure with a null throwable, so
                // both cases show the same dialog.
                if (umsResponse == null || umsResponse.isErrorResponse()) {
                    onFailure(call, null);
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IrisUtils.dismissProgressDialog();

                        PresenceManager2.getInstance().restoreLocation();
                        PresenceManager2.getInstance().setLocationMode(PresenceManager2.LocationMode.AUTOMATIC_LOCATION);

                        // The rebuild runs in automatic mode, so refreshClearItem also leaves the
                        // clear row unmarked.
                        setSelectedItem(null);

                        if (suggestedItem != null) {
                            // By now setSelectedItem has rebuilt the list, so this unmarks the
                            // freshly built suggested row.
                            suggestedItem.setSelected(false);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IrisUtils.dismissProgressDialog();
                        FragmentActivity activity = getActivity();
                        Objects.requireNonNull(activity);
                        ((BaseActivity) activity).showInfoDialog(
                                getString(R.string.error),
                                getString(R.string.unable_to_process));
                    }
                });

            }
        });
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        // Inflated without a parent; BaseDialogFragment places the returned view.
        rootView = inflater.inflate(R.layout.fragment_location, null, false);
        Analytics.getInstance().trackScreen("Set My Location");
        return rootView;
    }

    public void initViews() {

    }

    public void initData() {

    }

    public void initListeners() {

    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setDoneListener(DoneListener doneListener) {
        this.doneListener = doneListener;
    }

    /**
     * Clears and rebuilds the list instance the adapter holds, then notifies. adapter must exist,
     * so this must not run before onViewCreated; the receiver guards against that case.
     */
    public void refreshList() {
        items.clear();
        items = buildItems();
        adapter.notifyDataSetChanged();
    }

    /**
     * Decides whether the clear row is marked. In automatic mode it is never marked and
     * selectedItem is dropped. In other modes it is marked exactly when no row is selected.
     */
    private void refreshClearItem() {

        boolean autoMode = (PresenceManager2.getInstance().getLocationMode() == PresenceManager2.LocationMode.AUTOMATIC_LOCATION);

        /*
         * In automatic mode no item is manually selected.
         */

        if (autoMode) {

            selectedItem = null;
            clearItem.setSelected(false);
        } else
        /*
         * Set clear selected if no item is manually selected.
         */
            if (selectedItem != null) {
                clearItem.setSelected(false);
            } else {
                clearItem.setSelected(true);
            }

        adapter.notifyDataSetChanged();
    }

    /**
     * The fields are set before refreshList so the rebuild marks rows from the new selection.
     * refreshClearItem runs after it because the rebuild replaces clearItem. A row that is not
     * rebuilt, such as the detached row from restoreSavedLocation, stays as selectedItem.
     */
    void setSelectedItem(LocationItem selectedItem) {
        this.selectedItem = selectedItem;
        if (selectedItem != null) {
            this.selectedLocation = selectedItem.getLocation();
        } else {
            this.selectedLocation = null;
        }
        refreshList();
        refreshClearItem();
    }

    /**
     * Takes the selection from the server presence: its location text and time zone. It looks
     * first in the stored history, then at the current location. An empty name returns early and
     * keeps any earlier selection.
     */
    void restoreSavedLocation() {

        PresenceBean bean = PresenceManager2.getInstance().getCurrentPresence();

        String name = null;
        String zone = null;

        if (bean != null && bean.getLocation() != null) {
            name = bean.getLocation().getText();
            zone = bean.getLocation().getTimeZone();
        }

        if (TextUtils.isEmpty(name)) {
            return;
        }

        LocationEntity userLocation = PresenceManager2.getInstance().findLocation(name, zone);

        if (userLocation == null) {
            userLocation = PresenceManager2.getInstance().findCurrentLocation(name, zone);
        }

        if (userLocation != null) {
            selectedLocation = userLocation;
        }

        // Reached only when neither lookup matched and there was no earlier selection. It then
        // builds a detached entity and row so the selection can still be shown.
        if (selectedLocation == null) {
            LocationEntity location = new LocationEntity();
            location.setName(name);
            // For zone "+01:00" the ID becomes "GMT+01:00" and the category is 3600000 ms. A zone
            // that TimeZone cannot parse, "GMTnull" included, falls back to GMT with offset 0.
            TimeZone timeZone = TimeZone.getTimeZone("GMT" + zone);
            location.setTimeZoneId(timeZone.getID());
            location.setCategory(timeZone.getOffset(System.currentTimeMillis()));

            selectedLocation = location;
            LocationItem item = new LocationItem();
            item.setLocation(selectedLocation);
            selectedItem = item;
        }
    }

    /**
     * Must run before the RecyclerView is configured in onViewCreated, because it looks up
     * recyclerView. Clicks on the toolbar action reach onClick as toolbar_action_btn.
     */
    public void setupToolbar(View rootView) {
        rootView.findViewById(R.id.r1).setBackgroundColor(DynamicBrandingUtil.getBrandedColor(getContext(), R.color.ContentBackground));
        setToolbarTitle(R.string.edit_my_profile);
        setNavigationIcon(R.drawable.action_top_nav_arrow);
        setActionText(R.string.done);
        setActionIcon(0);
        setActionListener(2, this);
        recyclerView = rootView.findViewById(R.id.recycler_view);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

        // A disabled switch reports no change and shows no dialog.
        if (!buttonView.isEnabled()) {
            return;
        }

        IrisUtils.showLoadingDialog(getActivity(), "");

        if (isChecked) {
            Logger2.debug(TAG, "Location::log selected Automatic Location changes");

            Analytics.getInstance().trackEvent("Presence", "Location", "automatic");

            if (PresenceManager2.getInstance().getLastAddress() == null) {
                // With no known address, the permission flow runs with automatic true.
                // LocationFetchObserver then calls setAutomaticLocation after the fetch.
                ensureLocationEnabled(true);
                return;
            }

            setAutomaticLocation();
        } else {
            Logger2.debug(TAG, "Location::log cleared Automatic Location changes");

            Analytics.getInstance().trackEvent("Presence", "Location", "clear");

            // Unchecking deletes the location on the server. Only a good response clears it
            // locally.
            PresenceManager2.getInstance().deleteLocation(new Callback<UMSResponse>() {
                @Override
                public void onResponse(Call<UMSResponse> call,
                              Response<UMSResponse> response) {

                    UMSResponse umsResponse = response.body();

                    if (umsResponse == null || umsResponse.isErrorResponse()) {
                        onFailure(call, null);
                        return;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            IrisUtils.dismissProgressDialog();
                            PresenceManager2.getInstance().clearLocation();
                            // Inside this branch isChecked is false, so the mode set here is
                            // NO_LOCATION.
                            PresenceManager2.getInstance().setLocationMode(isChecked ?
                                    PresenceManager2.LocationMode.AUTOMATIC_LOCATION : PresenceManager2.LocationMode.NO_LOCATION);

                            refreshClearItem();
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void onFailure(Call<UMSResponse> call, Throwable t) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            IrisUtils.dismissProgressDialog();
                            FragmentActivity activity = getActivity();
                            Objects.requireNonNull(activity);
                            ((BaseActivity) activity).showInfoDialog(
                                    getString(R.string.error),
                                    getString(R.string.unable_to_process));
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.photoId:
                Logger2.debug(TAG, "Onclick of avatar layout view");
                // The photo menu opens only when the capability check passes.
                if (!CallCapabilityManager.getInstance().checkCapability(getActivity())) {
                    return;
                }

                IrisUtils.openContextMenu2(this, view);
                break;
            case R.id.toolbar_action_btn:
                Logger2.debug(TAG, "Onclick of Done button in Edit My Profile Screen");
                if (doneListener != null) {
                    // Passes the adapter's selected row, which may be null, to the listener before
                    // closing.
                    doneListener.onDone(adapter.getSelectedItem());
                }
                dismiss();
                break;

            case R.id.swipeDelete:

                LocationItem editableItem = (LocationItem) view.getTag();

                // Deleting the selected row needs the server request. Any other row is removed
                // from the store and the list directly.
                if (editableItem == selectedItem) {
                    Logger2.debug(TAG, "Location::log Deleting the selected Location.");
                    deleteLocation(editableItem);
                } else {
                    Logger2.debug(TAG, "Location::log Deleting the unselected Location.");
                    PresenceManager2.getInstance().removeLocation(editableItem.getLocation());
                    items.remove(editableItem);
                    adapter.notifyDataSetChanged();
                }

                break;

            case R.id.location_layout:

                // Taps on rows are ignored while automatic mode is active. Types with no case
                // below do nothing.
                if (PresenceManager2.getInstance().isLocationMode(PresenceManager2.LocationMode.AUTOMATIC_LOCATION)) {
                    return;
                }

                LocationItem locationItem = (LocationItem) view.getTag();

                switch (locationItem.getType()) {
                    case 2: // add label
                        openLocationPicker();
                        break;
                    case 3: // clear location
                        Logger2.debug(TAG, "Location::log Clearing the Location by selecting No Location.");
                        deleteLocation(null);
                        break;
                    case 6: // history entry
                        setManualLocation(locationItem);
                        break;
                    case -1: // suggested location
                        setSuggestedLocation(locationItem);
                        break;
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both registrations use the same receiver, and onDestroy unregisters it from both.
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);

        // Register receiver to get events from location settings.
        IntentFilter appFilter = new IntentFilter();
        // System changes to the providers or the location mode, as well as the app's local
        // "iris_location_updated" broadcast, trigger a rebuild.
        appFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        appFilter.addAction(LocationManager.MODE_CHANGED_ACTION);
        getContext().registerReceiver(locationReceiver, appFilter);

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(locationReceiver,
                new IntentFilter("iris_location_updated"));
    }


    /**
     * A photo picked for the user's avatar (PhotoPicker, handed on by the activity): kept where
     * the clear option deletes it, shown, and sent with the user's vCard.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only accepted camera or gallery results that carry data are handled.
        if ((requestCode != PhotoPicker.REQUEST_CAMERA && requestCode != PhotoPicker.REQUEST_GALLERY)
                || resultCode != android.app.Activity.RESULT_OK || data == null) {
            return;
        }
        String userJid = HttpManager.getInstance().getUserJid();
        // The directory is chosen once, as the app's files directory, and stored. The clear option
        // in onMenuItemClick then reads the same path.
        String vcardLocation = PreferenceUtil.getUserString("VCARD_LOC", null);
        if (vcardLocation == null) {
            vcardLocation = getSafeContext().getFilesDir().getPath();
            PreferenceUtil.putUserString("VCARD_LOC", vcardLocation);
        }
        try {
            // A URI result is decoded from the content resolver; otherwise the bitmap is taken
            // from the "data" extra.
            android.graphics.Bitmap photo = data.getData() != null
                    ? android.provider.MediaStore.Images.Media.getBitmap(getSafeContext().getContentResolver(), data.getData())
                    : (android.graphics.Bitmap) data.getExtras().get("data");
            // Saved as <jid>.png, the same name the clear option deletes.
            try (java.io.OutputStream out = new java.io.FileOutputStream(new File(vcardLocation, userJid + ".png"))) {
                photo.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
            // Putting the photo in the avatar cache lets the adapter show it at once.
            AvatarCache.getInstance(getSafeContext()).put(userJid, new android.graphics.drawable.BitmapDrawable(getResources(), photo), null, null, null);
        } catch (java.io.IOException e) {
            // A failed read or write stops here, before the vCard is updated.
            Logger2.error(TAG, "Picked photo not read", e);
            return;
        }
        HttpManager.getInstance().updateVCard();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the photo view gets the menu, without the clear option when SCF is enabled. Every
        // item, from any view, is routed to onMenuItemClick.
        MenuInflater inflater = getActivity().getMenuInflater();
        if (v.getId() == R.id.photoId) {
            menu.setHeaderTitle(getString(R.string.change_photo));
            inflater.inflate(R.menu.user_profile_menu, menu);
            if (IrisUtils.isScfEnabled()) {
                menu.removeItem(R.id.clear);
            }
        }

        final int size = menu.size();
        for (int i = 0; i < size; i++) {
            MenuItem item = menu.getItem(i);
            item.setOnMenuItemClickListener(this);
        }
    }

    @Override
    public void onDestroy() {
        getContext().unregisterReceiver(locationReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(locationReceiver);
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.camera:
                PhotoPicker.openCamera(getActivity());
                break;
            case R.id.gallery:
                PhotoPicker.openGallery(getActivity());
                break;
            case R.id.clear:
                // Deletes <jid>.png from the stored vCard directory. The photo cache and the vCard
                // are only updated when the file existed, but the cached avatar is always removed.
                String vcardLocation = PreferenceUtil.getUserString("VCARD_LOC", null);
                String userJid = HttpManager.getInstance().getUserJid();
                File vCard = new File(vcardLocation, userJid + ".png");
                if (vCard.exists()) {
                    vCard.delete();
                    Analytics.getInstance().clearPhotoCache();
                    HttpManager.getInstance().updateVCard();
                }

                AvatarCache.getInstance(getSafeContext()).removeAvatar(userJid, true);
                adapter.notifyDataSetChanged();
                break;
        }
        // Returns the value of onOptionsItemSelected for every item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Receiver to listen to location events.
     */

    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Events that arrive before onViewCreated has built the adapter are ignored.
            if (TextUtils.isEmpty(action) || adapter == null) {
                return;
            }

            if (!"iris_location_updated".equalsIgnoreCase(action)) {
                // Device setting changes also reconnect the Google API client; the app's own
                // update only rebuilds.
                connectGoogleApi();
            }

            refreshList();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mood is read before buildItems, which puts it in the type 8 row.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (!TextUtils.isEmpty(bundle.getString("mood"))) {
                mood = bundle.getString("mood");
            }
        }
        setupToolbar(view);
        initViews();
        initData();
        initListeners();
        // restoreSavedLocation runs before buildItems so that createItem can mark the saved
        // selection while the rows are built.
        restoreSavedLocation();
        items = buildItems();
        adapter = new LocationAdapter(getActivity(), items, this, this);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getSafeContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new ListDividerDecoration(getContext(), R.drawable.list_divider, adapter));
        recyclerView.setAdapter(adapter);
        // Runs after the adapter is attached, because it notifies the adapter.
        refreshClearItem();
        connectGoogleApi();
    }
}
