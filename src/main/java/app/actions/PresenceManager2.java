/*
 * Tracks the signed-in user's own presence, other users' presences and the user's location for a
 * presence service, and turns a PresenceBean's show string and numeric priority into states,
 * colors, icons and labels for the UI. The color and icon helpers go through getPresenceState,
 * while the text helpers compare show strings and priorities directly. One lazily created
 * singleton holds the own presence, a cache of other users' presences keyed by lowercased jid, a
 * small location history and the location mode. Location flows from createLocationStream through
 * fetchLatestLocation (or requestLocationFix when there is no last fix) into ReverseGeocodeTask,
 * which stores lastAddress and geocodedLocation; the observer in startLocationUpdates then
 * broadcasts and calls refreshLocation, which may push that address to the server. Server traffic
 * goes through HttpManager with Retrofit callbacks, and the own presence must be set by
 * setSelfPresence or ensurePresence before applyLocation or clearLocation runs.
 */
package app.actions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.sso.TimeFormatter;
import com.belrito.core.Logger;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.PresenceBean.PresenceState;
import com.belrito.android.umslibrary.request.LocationTextRequest;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.UMSPersonalAssistantData;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.swisscom.businesstelephony.android.R;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.observers.DisposableObserver;

import app.http.HttpManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.LocationEntity;
import org.belrito.iris.util.TimeFormat;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.IrisUtils;

/**
 * Instances come only from getInstance; after reset the next getInstance builds a fresh object, so
 * the cache, history, mode and own presence all start empty again.
 */
public class PresenceManager2 {

    private static final String TAG = "PresenceManager";

    /**
     * Shared singleton; getInstance creates it lazily without synchronization, and reset sets it
     * back to null.
     */
    private static PresenceManager2 instance;

    /**
     * Written only by setPresenceAvailable and read only by isPresenceEnabled; no other method in
     * this class consults it.
     */
    private boolean presenceEnabled = false;

    /**
     * Saved locations, newest first; null until getLocationHistory loads them from the database.
     * addLocationToHistory replaces it with the list returned by saveLocations, which is given a
     * limit of 5.
     */
    private List<LocationEntity> locationHistory;

    /**
     * Null until getLocationMode first reads the persisted ordinal; setLocationMode updates both
     * this field and the stored preference.
     */
    private LocationMode locationMode;

    /**
     * The user's own presence. It is set by setSelfPresence, by ensurePresence when still null,
     * and by setPresence only after the server accepts the change.
     */
    private PresenceBean presence;

    /**
     * Other users' presences keyed by lowercased jid so lookups ignore case. Hashtable rejects
     * null keys and values, so every entry needs a non-null jid and bean.
     */
    private Hashtable<String, PresenceBean> presenceCache = new Hashtable<>();

    /**
     * Text form of the last reverse-geocoded address, set on the main thread in
     * ReverseGeocodeTask.onPostExecute and turned into a LocationEntity by createCurrentLocation.
     */
    private String geocodedLocation;

    /**
     * The ordinal of each value is persisted under "locationEnabled" and read back by index in
     * getLocationMode, so reordering or inserting values changes what stored numbers mean.
     */
    public enum LocationMode {
        NO_LOCATION,
        AUTOMATIC_LOCATION,
        MANUAL_LOCATION
    }

    /**
     * Last address picked by ReverseGeocodeTask on its background thread. updateAutomaticLocation
     * and refreshLocation read it to decide what to send to the server.
     */
    private Address lastAddress;

    /**
     * Location last sent as automatic location update.
     */
    private PresenceBean.PresenceLocation pendingLocation;

    /**
     * Private so that getInstance is the only way to obtain a manager.
     */
    private PresenceManager2() {}

    /**
     * Returns a color int from the app's symbolic palette, or -1 when presence is null or the
     * state has no color. Example: a presence whose state resolves to PRESENCE_MEETING yields
     * SymbolicRed, while PRESENCE_CALL and PRESENCE_OFFLINE keep -1.
     */
    public static int getPresenceColor(PresenceBean presence) {
        if (presence == null) {
            return -1;
        }
        int presenceColor = -1;
        Context context = IrisUtils.getAppContext();
        // States not named in the switch, such as PRESENCE_PENDING or PRESENCE_UNAVAILABLE, also
        // leave the color at -1.
        PresenceState currentState = getPresenceState(presence);
        switch (currentState) {
            case PRESENCE_ONLINE:
                presenceColor = ContextCompat.getColor(context, R.color.SymbolicGreen);
                break;
            case PRESENCE_AWAY:
                presenceColor = ContextCompat.getColor(context, R.color.SymbolicOrange);
                break;
            case PRESENCE_BUSY:
            case PRESENCE_DND:
            case PRESENCE_MEETING:
                presenceColor = ContextCompat.getColor(context, R.color.SymbolicRed);
                break;
            case PRESENCE_CALL:
                break;
            case PRESENCE_OFFLINE:
                break;
        }

        return presenceColor;
    }

    /**
     * Picks a drawable for the state and sets its level, which matters for level-list or clip
     * drawables that render differently per level. States without a case, for example
     * PRESENCE_UNAVAILABLE or PRESENCE_AUTOMATIC, return null.
     */
    private static Drawable getPresenceDrawable(PresenceState presenceState, int level) {
        Context context = IrisUtils.getAppContext();

        Drawable drawable = null;

        switch(presenceState) {
            case PRESENCE_ONLINE:
                drawable = ContextCompat.getDrawable(context, R.drawable.presence_online);
                break;
            case PRESENCE_CALL:
                drawable = ContextCompat.getDrawable(context, R.drawable.presence_incall);
                break;
            case PRESENCE_AWAY:
                drawable = ContextCompat.getDrawable(context, R.drawable.presence_away);
                break;
            case PRESENCE_BUSY:
            case PRESENCE_DND:
                drawable = ContextCompat.getDrawable(context, R.drawable.presence_busy);
                break;
            case PRESENCE_MEETING:
                drawable = ContextCompat.getDrawable(context, R.drawable.presence_inmeeting);
                break;
            case PRESENCE_PENDING:
                drawable = ContextCompat.getDrawable(context, R.drawable.presence_pending);
                break;
            case PRESENCE_OFFLINE:
                drawable = ContextCompat.getDrawable(context, R.drawable.presence_offline);
                break;

        }

        // Guards the states that leave drawable null so setLevel is never called on null.
        if (drawable != null) {
            drawable.setLevel(level);
        }

        return drawable;
    }

    /**
     * Small status icon for a presence; a null presence resolves to PRESENCE_OFFLINE and so gets
     * the offline icon. Call, busy, DND, meeting and unavailable share one icon, and
     * PRESENCE_PENDING has no case, so it falls through to the null return.
     */
    public static Drawable getPresenceIcon(PresenceBean presence) {
        Context context = IrisUtils.getAppContext();
        PresenceState currentState = getPresenceState(presence);
        switch (currentState) {
            case PRESENCE_ONLINE:
                return context.getResources().getDrawable(R.drawable.available_12);
            case PRESENCE_AWAY:
                return context.getResources().getDrawable(R.drawable.away_12);
            case PRESENCE_CALL:
            case PRESENCE_BUSY:
            case PRESENCE_DND:
            case PRESENCE_MEETING:
            case PRESENCE_UNAVAILABLE:
                return context.getResources().getDrawable(R.drawable.busy_12);
            case PRESENCE_OFFLINE:
                return context.getResources().getDrawable(R.drawable.offline_12);
            case PRESENCE_AUTOMATIC:
                return context.getResources().getDrawable(R.drawable.automatic_12);
        }

        return null;
    }

    /**
     * Null-safe wrapper over getPresenceDrawable that derives the state from the bean first.
     */
    public static Drawable getPresenceDrawableWithLevel(PresenceBean presence, int level) {
        if (presence == null) {
            return null;
        }

        PresenceState currentState = getPresenceState(presence);
        return getPresenceDrawable(currentState, level);
    }

    /**
     * Maps a presence to one of the internal status strings for display. Priority is checked
     * before the show string, so a priority of 105 returns the internal away string whatever show
     * holds. If neither priority nor show matches, the raw show value is returned unchanged.
     * presenceBean must not be null.
     */
    public static String getDisplayStatus(PresenceBean presenceBean) {
        Context context = IrisUtils.getAppContext();

        int priority = presenceBean.getPriority();

        // vacation, temporarily out, out of office, lunch, gone for the day, business trip
        if (priority == 109 ||
                priority == 106 ||
                priority == 105 ||
                priority == 103 ||
                priority == 102 ||
                priority == 101) {

            return context.getString(R.string.internal_status_away);
        // training, advance meeting, unavailable
        } else if (priority == 107 ||
                priority == 104 ||
                priority == 108) {

            return context.getString(R.string.internal_status_dnd);
        } else if (context.getString(R.string.status_online).equalsIgnoreCase(presenceBean.getShow())) {
            return context.getString(R.string.internal_status_online);
        } else if (context.getString(R.string.status_away).equalsIgnoreCase(presenceBean.getShow())) {
            return context.getString(R.string.internal_status_away);
        } else if (context.getString(R.string.status_busy).equalsIgnoreCase(presenceBean.getShow())) {
            return context.getString(R.string.internal_status_busy);
        }

        return presenceBean.getShow();
    }

    /**
     * Localised, user-facing text for a PresenceState. States without an explicit case, such as
     * PRESENCE_UNAVAILABLE and PRESENCE_AUTOMATIC, fall to the default and read as unavailable.
     */
    public static String getStatusText(PresenceState presenceState) {
        Context context = IrisUtils.getAppContext();
        String statusText;
        switch (presenceState) {
            case PRESENCE_ONLINE:
                statusText = context.getString(R.string.status_online);
                break;
            case PRESENCE_AWAY:
                statusText = context.getString(R.string.status_away);
                break;
            case PRESENCE_CALL:
                statusText = context.getString(R.string.status_call);
                break;
            case PRESENCE_BUSY:
                statusText = context.getString(R.string.status_busy);
                break;
            case PRESENCE_DND:
                statusText = context.getString(R.string.status_dnd);
                break;
            case PRESENCE_MEETING:
                statusText = context.getString(R.string.status_meeting);
                break;
            case PRESENCE_PENDING:
                statusText = context.getString(R.string.status_pending);
                break;
            case PRESENCE_OFFLINE:
                statusText = context.getString(R.string.status_offline);
                break;
            case PRESENCE_VACATION:
                statusText = context.getString(R.string.status_vacation);
                break;
            case PRESENCE_TRAINING:
                statusText = context.getString(R.string.status_training);
                break;
            case PRESENCE_TEMP_OUT:
                statusText = context.getString(R.string.status_temp_out);
                break;
            case PRESENCE_OUT_OF_OFFICE:
                statusText = context.getString(R.string.status_out_of_office);
                break;
            case PRESENCE_LUNCH:
                statusText = context.getString(R.string.status_lunch);
                break;
            case PRESENCE_GONE_FOR_DAY:
                statusText = context.getString(R.string.status_gone_for_day);
                break;
            case PRESENCE_BUSINESS_TRIP:
                statusText = context.getString(R.string.status_business_trip);
                break;
            default:
                statusText = context.getString(R.string.status_unavailable);
        }
        return statusText;
    }

    /**
     * Returns the text status for status view.
     */
    public static String getStatusLabel(PresenceBean presence) {
        Context context = IrisUtils.getAppContext();
        int priority = presence.getPriority();

        String status = presence.getShowValue();
        if (context.getString(R.string.internal_status_automatic).equalsIgnoreCase(status)) {
            return IrisUtils.capitalize(context.getString(R.string.status_automatic));
        } else if (context.getString(R.string.internal_status_online).equalsIgnoreCase(status)) {
            // Example: an online show with priority -10 is labelled with the mobile text instead
            // of plain online.
            if (priority == -10) {
                return IrisUtils.capitalize(context.getString(R.string.status_mobile));
            } else {
                return IrisUtils.capitalize(context.getString(R.string.status_online));
            }
        } else if (context.getString(R.string.internal_status_away).equalsIgnoreCase(status)) {
            if (priority == -100) {
                return IrisUtils.capitalize(context.getString(R.string.status_away_mobile));
            } else if (priority == 109) {
                return IrisUtils.capitalize(context.getString(R.string.status_vacation));
            } else if (priority == 106) {
                return IrisUtils.capitalize(context.getString(R.string.status_temp_out));
            } else if (priority == 105) {
                return IrisUtils.capitalize(context.getString(R.string.status_out_of_office));
            } else if (priority == 103) {
                return IrisUtils.capitalize(context.getString(R.string.status_lunch));
            } else if (priority == 102) {
                return IrisUtils.capitalize(context.getString(R.string.status_gone_for_day));
            } else if (priority == 101) {
                return IrisUtils.capitalize(context.getString(R.string.status_business_trip));
            } else if (IrisUtils.isScfPresenceActive() && presence.getScfDate() != null) {
                return TimeFormatter.getRelativeTime(context, presence.getScfDate());
            }
            return IrisUtils.capitalize(context.getString(R.string.status_away));
        } else if (context.getString(R.string.internal_status_dnd).equalsIgnoreCase(status)) {
            // Priorities 80 and 78 are labelled as a call and passed through decorateInCallStatus,
            // which swaps in the in-call text when SCF presence is active.
            if (priority == 80 ||
                    priority == 78) {

                return decorateInCallStatus(IrisUtils.capitalize(context.getString(R.string.status_call)));
            } else if (priority == 60 ||
                    priority == 58) {
                return IrisUtils.capitalize(context.getString(R.string.status_meeting));
            } else if (priority == 128) {
                return IrisUtils.capitalize(context.getString(R.string.status_presenting));
            } else if (priority == -75) {
                return decorateInCallStatus(IrisUtils.capitalize(context.getString(R.string.status_offline_call)));
            } else if (priority == 107) {
                return IrisUtils.capitalize(context.getString(R.string.status_training));
            } else if (priority == 104) {
                return IrisUtils.capitalize(context.getString(R.string.status_advance_meeting));
            } else if (priority == 108) {
                return IrisUtils.capitalize(context.getString(R.string.status_unavailable));
            } else if (IrisUtils.isScfPresenceActive() && presence.getScfDate() != null) {
                return context.getString(R.string.scf_presence_dnd_until, TimeFormatter.formatTime(presence.getScfDate()));
            }
            return IrisUtils.capitalize(context.getString(R.string.status_busy));
        } else if (context.getString(R.string.internal_status_pending).equalsIgnoreCase(status)) {
            return IrisUtils.capitalize(context.getString(R.string.status_pending));
        } else if (context.getString(R.string.internal_status_unavailable).equalsIgnoreCase(status)) {
            return IrisUtils.capitalize(context.getString(R.string.status_unavailable));
        }

        // Any show value that matches none of the internal strings, including null, is labelled
        // offline.
        return IrisUtils.capitalize(context.getString(R.string.status_offline));
    }

    /**
     * Resolves a presence to a PresenceState in two passes: first against the internal status
     * strings, then against the user-facing ones, so either form is accepted. A null presence, or
     * a show that matches nothing, resolves to PRESENCE_OFFLINE. Priority refines only the DND and
     * unavailable cases, plus one user-facing DND case.
     */
    public static PresenceState getPresenceState(PresenceBean presence) {
        if (presence == null) {
            return PresenceState.PRESENCE_OFFLINE;
        }

        Context context = IrisUtils.getAppContext();

        String show = presence.getShow();
        int priority = presence.getPriority();

        if (context.getString(R.string.internal_status_online).equalsIgnoreCase(show)) {
            return PresenceState.PRESENCE_ONLINE;
        } else if (context.getString(R.string.internal_status_away).equalsIgnoreCase(show)) {
            return PresenceState.PRESENCE_AWAY;
        } else if (context.getString(R.string.internal_status_busy).equalsIgnoreCase(show)) {
            return PresenceState.PRESENCE_BUSY;
        } else if (context.getString(R.string.internal_status_call).equalsIgnoreCase(show)) {
            return PresenceState.PRESENCE_BUSY;
        } else if (context.getString(R.string.internal_status_dnd).equalsIgnoreCase(show)) {
            // Worked case: internal DND with priority 104 becomes PRESENCE_MEETING, while
            // getStatusLabel shows the same presence with the advance-meeting text; priority -75
            // becomes PRESENCE_OFFLINE although getStatusLabel shows it as an offline call.
            if (priority == 80 ||
                    priority == 78) {
                return PresenceState.PRESENCE_CALL;
            } else if (priority == 60 ||
                    priority == 58 ||
                    priority == 104) {
                return PresenceState.PRESENCE_MEETING;
            } else if (priority == -75) {
                return PresenceState.PRESENCE_OFFLINE;
            } else if (priority == 107 ||
                    priority == 108) {
                return PresenceState.PRESENCE_BUSY;
            } else {
                return PresenceState.PRESENCE_DND;
            }
        } else if (context.getString(R.string.internal_status_meeting).equalsIgnoreCase(show)) {
            return PresenceState.PRESENCE_BUSY;
        } else if (context.getString(R.string.internal_status_pending).equalsIgnoreCase(show)) {
            return PresenceState.PRESENCE_PENDING;
        } else if (context.getString(R.string.internal_status_unavailable).equalsIgnoreCase(show)) {
            // An unavailable show with priority 108 is treated as busy; any other priority stays
            // PRESENCE_UNAVAILABLE.
            if (priority == 108) {
                return PresenceState.PRESENCE_BUSY;
            }

            return PresenceState.PRESENCE_UNAVAILABLE;
        } else if (context.getString(R.string.status_online).equalsIgnoreCase(show)) {
            return PresenceState.PRESENCE_ONLINE;
        } else if (context.getString(R.string.status_away).equalsIgnoreCase(show)) {
            return PresenceState.PRESENCE_AWAY;
        } else if (context.getString(R.string.status_busy).equalsIgnoreCase(show)) {
            return PresenceState.PRESENCE_BUSY;
        } else if (context.getString(R.string.status_call).equalsIgnoreCase(show)) {
            return PresenceState.PRESENCE_BUSY;
        } else if (context.getString(R.string.status_dnd).equalsIgnoreCase(show)) {
            if (presence.getPriority() == -75) {
                return PresenceState.PRESENCE_OFFLINE;
            }
            return PresenceState.PRESENCE_DND;
        } else if (context.getString(R.string.status_meeting).equalsIgnoreCase(show)) {
            return PresenceState.PRESENCE_BUSY;
        } else if (context.getString(R.string.status_pending).equalsIgnoreCase(show)) {
            return PresenceState.PRESENCE_PENDING;
        } else if (context.getString(R.string.status_unavailable).equalsIgnoreCase(show)) {
            if (priority == 108) {
                return PresenceState.PRESENCE_BUSY;
            }

            return PresenceState.PRESENCE_UNAVAILABLE;
        } else if (context.getString(R.string.status_business_trip).equalsIgnoreCase(show)) {
            return PresenceState.PRESENCE_AWAY;
        } else if (context.getString(R.string.status_gone_for_day).equalsIgnoreCase(show)) {
            return PresenceState.PRESENCE_AWAY;
        } else if (context.getString(R.string.status_lunch).equalsIgnoreCase(show)) {
            return PresenceState.PRESENCE_AWAY;
        } else if (context.getString(R.string.status_out_of_office).equalsIgnoreCase(show)) {
            return PresenceState.PRESENCE_AWAY;
        } else if (context.getString(R.string.status_temp_out).equalsIgnoreCase(show)) {
            return PresenceState.PRESENCE_AWAY;
        } else if (context.getString(R.string.status_training).equalsIgnoreCase(show)) {
            return PresenceState.PRESENCE_BUSY;
        } else if (context.getString(R.string.status_vacation).equalsIgnoreCase(show)) {
            return PresenceState.PRESENCE_AWAY;
        } else if (context.getString(R.string.status_automatic).equalsIgnoreCase(show)) {
            return PresenceState.PRESENCE_AUTOMATIC;
        }

        return PresenceState.PRESENCE_OFFLINE;
    }

    /**
     * True when the text equals, ignoring case, one of the five plain status strings.
     * showStatusView uses it to hide the extra text view for these labels. status must be
     * non-null.
     */
    private boolean isStandardStatus(String status) {
        Context context = IrisUtils.getAppContext();
        return status.equalsIgnoreCase(context.getString(R.string.status_online)) ||
                status.equalsIgnoreCase(context.getString(R.string.status_offline)) ||
                status.equalsIgnoreCase(context.getString(R.string.status_away)) ||
                status.equalsIgnoreCase(context.getString(R.string.status_busy)) ||
                status.equalsIgnoreCase(context.getString(R.string.status_pending));
    }

    /**
     * First step of the location stream. Without both location permissions it returns without
     * calling the emitter, so the subscriber gets no callback at all. A last known fix goes
     * straight to reverse geocoding, and a null last fix falls back to an active request.
     */
    private void fetchLatestLocation(final ObservableEmitter emitter) throws Exception {
        Logger.d(TAG, "fetch latest location");

        if (!hasLocationPermission()) {
            Logger.d(TAG, "Location permission not granted");
            return;
        }

        // The fused provider's getLastLocation returns a cached fix, which may be null when the
        // device has no recent location.
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(IrisUtils.getAppContext());

        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            Logger.d(TAG, "latest location fetched");

                            // The geocode task finishes the stream by calling onComplete on the
                            // emitter after it runs, whether or not an address was found.
                            new ReverseGeocodeTask(emitter).execute(location);
                        } else {
                            // Null means no cached fix exists, so a single active location update
                            // is requested instead; that path signals the emitter only through the
                            // geocode task or its own timeout.
                            requestLocationFix(emitter);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Logger.d(TAG, "Error while getting latest location");

                        // Only the failure path reports an error to the stream; a successful fetch
                        // never calls onNext.
                        if (emitter != null) {
                            emitter.onError(e);
                        }
                    }
                });
    }

    /**
     * Requires both fine and coarse location to be granted; if either is missing,
     * fetchLatestLocation gives up.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(IrisUtils.getAppContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(IrisUtils.getAppContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Inner (non-static) task, so it writes the enclosing manager's lastAddress and
     * geocodedLocation. The background step picks an address, and the main-thread step stores its
     * text and completes the emitter it was given.
     */
    class ReverseGeocodeTask extends AsyncTask<Location, Void, PresenceBean.PresenceLocation> {

        private final Emitter callback;

        public ReverseGeocodeTask(Emitter callback) {
            this.callback = callback;
        }

        @Override
        protected PresenceBean.PresenceLocation doInBackground(Location... args) {
            // Only the first argument is used; both callers pass exactly one Location.
            Location location = args[0];

            if (location == null) {
                return null;
            }

            Geocoder gcd = new Geocoder(IrisUtils.getAppContext(), Locale.getDefault());
            List<Address> addresses = null;
            try {
                // Asks for up to 25 candidate addresses. Geocoder can throw when no backend or
                // network is available; the exception is logged and addresses stays null, so the
                // task yields null.
                addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 25);
            }
            catch(Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }

            // Takes the first candidate that has both a locality and a country name. Example: if
            // result 0 lacks a locality and result 1 has both fields, result 1 becomes
            // lastAddress. lastAddress is left untouched when no candidate qualifies.
            if (addresses != null && addresses.size() > 0) {
                for (Address loc : addresses) {
                    if (TextUtils.isEmpty(loc.getLocality()) || TextUtils.isEmpty(loc.getCountryName())) {
                        continue;
                    }

                    // Written from the background thread, while refreshLocation and
                    // updateAutomaticLocation read it on other threads without synchronization.
                    lastAddress = loc;
                    return new PresenceBean.PresenceLocation(loc);
                }
            }
            return null;
        }


        @Override
        protected void onPostExecute(PresenceBean.PresenceLocation location) {
            super.onPostExecute(location);
            if (location != null) {
                geocodedLocation = location.toString();
            }

            if (callback != null) {
                callback.onComplete();
            }
        }

    }

    /**
     * Puts a location at the front of the history. A name match, ignoring case, reuses the stored
     * entry's id, moves it to index 0 and updates that row. A new name is prepended, and the whole
     * list is saved with a limit of 5, with the returned list replacing the in-memory one.
     */
    private void addLocationToHistory(LocationEntity locationEntity) {
        DatabaseManager dbManager = ((IrisApp)IrisUtils.getAppContext().getApplicationContext()).getDatabaseManager();
        // Loads the history from the database on first use so the duplicate search sees stored
        // entries, not just ones added in this session.
        getLocationHistory();
        if (locationHistory == null) {
            locationHistory = new ArrayList<LocationEntity>();
        } else {
            int index = -1;
            // The loop does not stop at the first hit, so when names repeat, the last matching
            // index wins.
            for (int i = 0; i < locationHistory.size(); i++) {
                LocationEntity next = locationHistory.get(i);
                if (next.getName() != null && next.getName().equalsIgnoreCase(locationEntity.getName())) {
                    index = i;
                }
            }

            if (index != -1) {
                // Copying the id makes updateLocation overwrite the existing row instead of adding
                // a second entry with the same name.
                locationEntity.setId(locationHistory.get(index).getId());
                locationHistory.remove(index);
                locationHistory.add(0, locationEntity);
                dbManager.updateLocation(locationEntity);
                return;
            }
        }

        locationHistory.add(0, locationEntity);
        locationHistory = dbManager.saveLocations(locationHistory, 5);
    }

    /**
     * Drops the singleton; the next getInstance call builds a new manager with empty cache,
     * history and mode.
     */
    public static void reset(){
        instance = null;
    }

    /**
     * Active fallback when no cached fix exists. It needs the network provider enabled (per
     * isLocationServiceEnabled) and at least one of GPS or network; otherwise it returns without
     * signalling the callback. The first fix cancels the timeout and stops updates, and if no fix
     * arrives within 60 seconds the timeout stops updates and reports an error.
     */
    private void requestLocationFix(final Emitter callback) {
        if (!isLocationServiceEnabled()) {
            Logger.d(TAG, "Location service not enabled");
            return;
        }

        final LocationManager locationManager = (LocationManager)IrisUtils.getAppContext().getSystemService(Context.LOCATION_SERVICE);

        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        // isProviderEnabled is wrapped separately for each provider so an exception from one does
        // not stop checking the other.
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {
            Logger.e(TAG, "Error while checking GPS provider enabled", ex);
        }
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {
            Logger.e(TAG, "Error while checking Network provider enabled", ex);
        }

        if (!gpsEnabled && !networkEnabled) {
            return;
        }

        // java.util.Timer runs its task on its own background thread, so the timeout's onError
        // call arrives off the main thread.
        final Timer timer = new Timer();
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {

                Logger.d(TAG, "Location request on result");

                // Hands the single fix to the geocode task, which completes the callback after the
                // lookup.
                new ReverseGeocodeTask(callback).execute(location);

                timer.cancel();
                timer.purge();

                // Removing this listener after the first fix turns the continuous update request
                // into a one-shot request.
                locationManager.removeUpdates(this);
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };

        // Fires 60 * 1000 ms = 60 s after scheduling unless the listener cancelled the timer
        // first; it removes the listener so a late fix can no longer start a geocode.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.d(TAG, "Location request timeout");
                timer.cancel();

                locationManager.removeUpdates(listener);

                if (callback != null) {
                    callback.onError(new Exception("request time out"));
                }
            }
        }, 60 * 1000);

        // Prefers the network provider whenever it is enabled and uses GPS only when the network
        // provider is off.
        String locationProvider = networkEnabled ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        Logger.d(TAG, "Location request");
        // Minimum time and distance of 0 deliver a fix as soon as one is available. This overload
        // posts callbacks on the calling thread's Looper; here it is reached from the Task success
        // listener, which runs on the main thread by default.
        locationManager.requestLocationUpdates(locationProvider, 0, 0, listener);
    }

    /**
     * Reconciles the server's location text with local data outside automatic mode. An empty
     * server text switches to NO_LOCATION; a text that matches neither a history entry nor the
     * current geocoded place (same name, same offset) switches to MANUAL_LOCATION. Both cases
     * clear the stored selection. A match changes nothing, and a null own presence skips
     * everything.
     */
    private void validateServerLocation() {
        if (getLocationMode() == LocationMode.AUTOMATIC_LOCATION) {
            return;
        }

        if (presence != null) {
            PresenceBean.PresenceLocation remoteLocation = presence.getLocation();

            String locationText = null;
            String timeZone = null;
            if (remoteLocation != null) {
                locationText = presence.getLocation().getText();
                timeZone = presence.getLocation().getTimeZone();
            }

            if (TextUtils.isEmpty(locationText)) {
                Logger.d(TAG, "No Location is set from server");

                PreferenceUtil.removeUserValue("locationSelected");
                getInstance().setLocationMode(LocationMode.NO_LOCATION);

                return;
            }

            // History is searched first; the current geocoded location is only built and compared
            // when no saved entry matches.
            LocationEntity localLocation = findLocation(locationText, timeZone);
            if (localLocation == null) {
                localLocation = findCurrentLocation(locationText, timeZone);
            }

            if (localLocation == null) {
                Logger.d(TAG, "Server location not found");

                PreferenceUtil.removeUserValue("locationSelected");
                getInstance().setLocationMode(LocationMode.MANUAL_LOCATION);
            }
        }
    }

    /**
     * With SCF presence active, any in-call label is replaced by the in-call status string;
     * otherwise the given text is returned unchanged.
     */
    public static String decorateInCallStatus(String statusText) {
        if (IrisUtils.isScfPresenceActive()) {
            return IrisUtils.getAppContext().getString(R.string.webex_presence_status_in_call);
        } else {
            return statusText;
        }
    }

    /**
     * Lazily creates the singleton. There is no locking, so two threads calling this on first use
     * could each build an instance.
     */
    public static PresenceManager2 getInstance() {
        if(instance == null) {
            instance = new PresenceManager2();
        }

        return instance;
    }

    /**
     * Fetches personal assistant data and reports it through the observer. A body goes to onNext,
     * and a missing body or transport failure becomes onError carrying the error text; onComplete
     * is never called here.
     */
    public void fetchPersonalAssistantData(final DisposableObserver pallDataObserver) {
        Logger.i(TAG, "Setting New Presence");

        HttpManager.getInstance().getPersonalAssistant(new Callback<UMSPersonalAssistantData>() {
            @Override
            public void onResponse(Call<UMSPersonalAssistantData> call,
                                   Response<UMSPersonalAssistantData> response) {
                UMSPersonalAssistantData data = response.body();
                if( data != null ){
                    pallDataObserver.onNext(data);

                } else
                    pallDataObserver.onError(new Exception(response.errorBody() != null ? response.errorBody().toString() : response.message()));
            }

            @Override
            public void onFailure(Call<UMSPersonalAssistantData> call, Throwable t) {
                pallDataObserver.onError(new Exception(t.getMessage()));
            }
        });
    }

    /**
     * Starts a server fetch for one jid and at once returns whatever is cached for it, which may
     * be null or stale. The fresh value reaches the cache and the callback only later, when the
     * request finishes. Returns null when presence is unsupported or the jid is empty, and then no
     * request is made.
     */
    public PresenceBean getPresenceForUser(String jid, Callback<PresenceInfoResponse> callback) {
        if (IrisUtils.isPresenceSupported() && !TextUtils.isEmpty(jid)) {
            List<String> jids = new ArrayList<String>();
            jids.add(jid);
            getPresenceForJids(jids, callback);
            return presenceCache.get(jid.toLowerCase());
        }

        return null;
    }

    public PresenceBean getPresenceForContact(Contact2 contact, Callback<PresenceInfoResponse> callback) {
        return getPresenceForUser(contact.getJid(), callback);
    }

    /**
     * Uses each contact's jid, or its email when the jid is null. The list keeps order and
     * duplicates, and blockingGet returns at once because the source is an in-memory list. Returns
     * null when presence is unsupported, otherwise the cached entries found by getPresenceForJids.
     */
    public List<PresenceBean> getPresenceForContacts(List<Contact2> contacts, Callback<PresenceInfoResponse> callback) {
        if (!IrisUtils.isPresenceSupported()) {
            return null;
        }

        List<String> distinct = (List) Observable.fromIterable(contacts)
                .map(contact -> contact.getJid() == null ? contact.getEmail() : contact.getJid())
                .toList()
                .blockingGet();

        return getPresenceForJids(distinct, callback);
    }

    /**
     * Returns the cached presences for the given jids right away, skipping empty ones and ones not
     * yet cached, so the result can be shorter than the input. A fetch is always issued for the
     * whole list, even when it is null or empty.
     */
    public List<PresenceBean> getPresenceForJids(List<String> jids, Callback<PresenceInfoResponse> callback) {
        List<PresenceBean> result = new ArrayList<PresenceBean>();
        if (jids != null && jids.size() > 0) {
            for (String jid : jids) {
                if (!TextUtils.isEmpty(jid) && presenceCache.containsKey(jid.toLowerCase())) {
                    result.add(presenceCache.get(jid.toLowerCase()));
                }
            }
        }

        fetchPresenceInfo(jids, callback);
        return result;
    }

    /**
     * Asks the server for the given jids, stores each returned presence under its lowercased jid,
     * then forwards the raw response. Because the cache is filled before the callback runs, the
     * callback can read fresh values through getCachedPresence.
     */
    public void fetchPresenceInfo(List<String> jids, final Callback<PresenceInfoResponse> callback) {
        HttpManager.getInstance().fetchPresence(jids, new Callback<PresenceInfoResponse>() {
            @Override
            public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                PresenceInfoResponse obj = response.body();

                if (obj != null && obj.getUsers() != null && obj.getUsers().size() > 0) {
                    ArrayList<PresenceBean> users = (ArrayList)obj.getUsers();
                    if (users != null) {
                        for (PresenceBean next : users) {
                            Logger.d(TAG, "Presence of user : " + new Gson().toJson(next));
                            // Each returned user must have a non-null jid, since toLowerCase is
                            // called on it and Hashtable does not accept null keys.
                            presenceCache.put(next.getJid().toLowerCase(), next);
                        }
                    }
                }

                // The callback is forwarded on both success and error responses, so it must
                // inspect the response itself.
                if (callback != null) {
                    callback.onResponse(call, response);
                }
            }

            @Override
            public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(call, t);
                }
            }
        });
    }

    /**
     * Loads the history from the database once and keeps it in memory. A null result from the
     * database is replaced by an empty list, so callers always get a non-null list.
     */
    public List<LocationEntity> getLocationHistory() {
        if (locationHistory == null) {
            locationHistory = ((IrisApp)IrisUtils.getAppContext().getApplicationContext()).getDatabaseManager().getLocations();
            if (locationHistory == null) {
                locationHistory = new ArrayList<LocationEntity>();
            }
        }

        return locationHistory;
    }

    public PresenceBean getCurrentPresence()
    {
        return presence;
    }

    /**
     * Checks only the network provider and only when coarse location is granted; without that
     * permission, or if the check throws, it reports false.
     */
    public boolean isLocationServiceEnabled() {
        LocationManager mgr = (LocationManager)IrisUtils.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        boolean on = false;
        try {
            if (ContextCompat.checkSelfPermission(IrisUtils.getAppContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                on = mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception e) {
            Logger.e(TAG, e.getLocalizedMessage(), e);
        }
        return on;
    }

    /**
     * Decides whether a presence counts as visible. It is always false when the assistant feature
     * is off; otherwise the listed priorities return false and every other priority returns true.
     * presence must be non-null.
     */
    public boolean isPresenceVisible(PresenceBean presence) {
        if (!IrisUtils.isAssistantEnabled()) {
            return false;
        }

        switch (presence.getPriority()) {
            case -128:
            case -100:
            case -75:
            case -30:
            case -10:
            case 0:
            case 58:
            case 60:
            case 78:
            case 80:
            case 98:
            case 100:
                return false;
            default:
                return true;
        }
    }

    public boolean isPresenceEnabled() {
        return presenceEnabled;
    }

    /**
     * Gives the manager an own presence before anything reads it, using the offline status text;
     * an existing presence is left unchanged.
     */
    public void ensurePresence() {
        if (presence == null) {
            presence = new PresenceBean(getStatusText(PresenceState.PRESENCE_OFFLINE));
        }
    }

    /**
     * Subscribes to a fresh location stream. When the stream completes, meaning a geocode attempt
     * finished, it sends the local "iris_location_updated" broadcast and runs
     * refreshLocation(false), which may push a changed automatic address. The subscription is not
     * kept, so it cannot be disposed from here.
     */
    public void startLocationUpdates(final GoogleApiClient googleApiClient) {
        WeakReference<GoogleApiClient> ref = new WeakReference<GoogleApiClient>(googleApiClient);

        Observable locationStream = createLocationStream();
        locationStream.subscribe(new DisposableObserver() {
            @Override
            public void onError(Throwable e) {
                Logger.e(TAG, "Error while fetching location", e);
            }

            @Override
            public void onNext(Object o) {
                Logger.d(TAG, "Location fetched");
            }

            @Override
            public void onComplete() {
                LocalBroadcastManager.getInstance(IrisUtils.getAppContext()).sendBroadcast(new Intent("iris_location_updated"));
                refreshLocation(false);
            }
        });
    }

    /**
     * Writes the mode's ordinal to user preferences so getLocationMode can restore it after a
     * restart.
     */
    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;

        PreferenceUtil.putUserInt("locationEnabled", locationMode.ordinal());
    }

    public void setPresenceAvailable(boolean presenceEnabled) {
        this.presenceEnabled = presenceEnabled;
    }

    /**
     * Sends the new presence using the requested protocol version. The local presence is replaced
     * only when the body is present and not an error response, and both outcomes are still
     * forwarded. callback must be non-null.
     */
    public void setPresence(final int superPresenceVersion, final PresenceBean presence, final Callback callback) {
        Logger.i(TAG, "Setting New Presence");

        getInstance().sendPresenceByVersion(superPresenceVersion, presence, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                UMSResponse obj = response.body();

                if ((obj != null) && (!obj.isErrorResponse())) {

                    PresenceManager2.this.presence = presence;
                } else {
                    Logger.d(TAG, "Error in set presence : " + response.code() + "::" + response.message());
                }

                callback.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                callback.onFailure(call, t);
            }
        });
    }

    /**
     * Shows freeTextView only when the label is non-empty and not one of the five plain statuses.
     * Example: a label such as the lunch text shows the view, while a plain away label hides it.
     * Labels are capitalized, so the comparison ignores case.
     */
    public void showStatusView(TextView freeTextView, PresenceBean presenceBean) {
        String statusLabel = getStatusLabel(presenceBean);
        if (!TextUtils.isEmpty(statusLabel) && !isStandardStatus(statusLabel)) {
            freeTextView.setVisibility(View.VISIBLE);
        } else {
            freeTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Version 4 and 3 choose their own presence types; any other value, including 2, uses the base
     * presence type.
     */
    public void sendPresenceByVersion(int version, PresenceBean presence, Callback<UMSResponse> callback)
    {
        if (version == 4) {
            HttpManager.getInstance().showPresence(HttpManager.PresenceType.SuperPresenceV4, presence, callback);
        } else if (version == 3) {
            HttpManager.getInstance().showPresence(HttpManager.PresenceType.SuperPresenceV3, presence, callback);
        } else {
            HttpManager.getInstance().showPresence(HttpManager.PresenceType.SuperPresence, presence, callback);
        }
    }

    public void selectLocation(LocationEntity loc) {
        applyLocation(loc);
    }

    public void updateFreeText(String text, Callback<UMSResponse> callback)
    {
        HttpManager.getInstance().updateFreeText(text, callback);
    }

    /**
     * Sends lastAddress to the server as the automatic location and remembers it in
     * pendingLocation for restoreLocation. With no address yet nothing is sent, so the callback is
     * never invoked.
     */
    public void updateAutomaticLocation(Callback<UMSResponse> callback)
    {
        if(lastAddress != null) {
            pendingLocation = new PresenceBean.PresenceLocation(lastAddress);
            if(pendingLocation == null)
            {
                pendingLocation = new PresenceBean.PresenceLocation();
            }
            HttpManager.getInstance().updateLocation(pendingLocation, callback);
        }
    }

    /**
     * Compares against getLocationMode, which loads the persisted mode on first use.
     */
    public boolean isLocationMode(PresenceManager2.LocationMode locationMode) {
        return getInstance().getLocationMode() == locationMode;
    }


    /**
     * Sends the entity's name with its category turned into an offset string through
     * PresenceBean.getOffsetString; the own presence is not changed here.
     */
    public void setLocationText(final LocationEntity location, final Callback<UMSResponse> callback)
    {
        LocationTextRequest request = new LocationTextRequest();
        request.setText(location.getName());
        request.setTimeZone(PresenceBean.getOffsetString(location.getCategory()));
        HttpManager.getInstance().updateLocationText(request, callback);
    }

    /**
     * Replaces the own presence, which may be null. A presence with a non-empty jid is also cached
     * under its lowercased jid, so getCachedPresence finds the user like any other contact.
     */
    public void setSelfPresence(PresenceBean currentPresence) {
        presence = currentPresence;
        if (presence != null && !TextUtils.isEmpty(presence.getJid())) {
            presenceCache.put(presence.getJid().toLowerCase(), presence);
        }
    }

    /**
     * Deletes the presence of the given version. On success it fetches the user's presence and
     * hands that result to the same callback, so the callback sees the refreshed presence response
     * rather than the delete response. On an error body it forwards the delete response. Versions
     * other than 2, 3 and 4 send nothing and the callback never fires.
     */
    public void deletePresence(int version, final Callback callback)
    {
        getInstance().deletePresenceOfType(version, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                UMSResponse obj = response.body();

                if ((obj != null) && (!obj.isErrorResponse())) {
                    HttpManager.getInstance().getUserPresence(callback);
                    Logger.d(TAG, "Delete Presence Successful");
                } else {
                    Logger.d(TAG, "Error in Delete presence : " + response.code() + "::" + response.message());

                    callback.onResponse(call, response);
                }

            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                callback.onFailure(call, t);
            }

        });

    }

    /**
     * Deletes the entity from the database and then from the in-memory history; the in-memory
     * removal relies on the list containing the same or an equal entity.
     */
    public void removeLocation(LocationEntity locationEntity) {
        ((IrisApp)IrisUtils.getAppContext().getApplicationContext()).getDatabaseManager().deleteLocation(locationEntity);
        locationHistory.remove(locationEntity);
    }

    /**
     * A cold stream: each subscription runs fetchLatestLocation again. It never emits items; it
     * only completes or errors.
     */
    public Observable createLocationStream()
    {
        return Observable.create(emitter -> fetchLatestLocation(emitter));
    }

    /**
     * Only 2, 3 and 4 map to a delete request; any other type does nothing.
     */
    public void deletePresenceOfType(int type, Callback<UMSResponse> callback)
    {
        if (type == 2)
        {
            HttpManager.getInstance().deleteResource(HttpManager.DeleteType.DeletePresence, callback);
        } else if (type == 3)
        {
            HttpManager.getInstance().deleteResource(HttpManager.DeleteType.DeletePresenceV3, callback);
        } else if (type == 4)
        {
            HttpManager.getInstance().deleteResource(HttpManager.DeleteType.DeletePresenceV4, callback);
        }
    }

    /**
     * Does nothing unless presence and presence aggregation are both enabled. In automatic mode it
     * pushes lastAddress when the server-side location is missing or no longer matches it. In
     * other modes it checks the server location only when forced, so startLocationUpdates' false
     * call never reaches validateServerLocation.
     */
    public void refreshLocation(boolean forceUpdateFromServer) {
        if (!IrisUtils.isPresenceSupported() ||
                FeatureManager.getInstance() == null ||
                !FeatureManager.getInstance().isPresenceAggregationEnabled()) {
            return;
        }

        if (getLocationMode() == LocationMode.AUTOMATIC_LOCATION) {
            // The matches test prevents a server update on every fix when the address has not
            // changed; updateAutomaticLocation is given no callback, so its result is ignored.
            if (lastAddress != null && presence != null && (presence.getLocation() == null || !presence.getLocation().matches(lastAddress))) {
                Logger.d(TAG, "Update automatic location");
                updateAutomaticLocation(null);
            }
        } else if (forceUpdateFromServer) {
            validateServerLocation();
        }
    }

    public void deleteFreeText(Callback<UMSResponse> callback)
    {
        HttpManager.getInstance().deleteResource(HttpManager.DeleteType.DeleteFreeText, callback);
    }

    public void deleteLocation(Callback<UMSResponse> callback)
    {
        HttpManager.getInstance().deleteResource(HttpManager.DeleteType.DeleteLocation, callback);
    }

    /**
     * Puts back the location last sent as automatic location, which is null if none was sent yet.
     */
    public void restoreLocation() {
        if (presence != null) {
            presence.setLocation(pendingLocation);
        }
    }

    /**
     * Requires a non-null own presence.
     */
    public void clearLocation() {
        presence.setLocation(null);
    }

    /**
     * Makes a saved location the manual location. Adding to history first means an existing
     * entry's id is copied onto location before that id is stored under "locationSelected". The
     * own presence must be non-null, and the mode becomes MANUAL_LOCATION.
     */
    public void applyLocation(LocationEntity location) {
        addLocationToHistory(location);
        PresenceBean.PresenceLocation pLocation = presence.getLocation();
        if (pLocation == null) {
            pLocation = new PresenceBean.PresenceLocation();
        }
        // Keeps the existing PresenceLocation object and overwrites its text and offset, so other
        // fields it already holds remain.
        pLocation.setText(location.getName());
        pLocation.setTimeZone(PresenceBean.getOffsetString(location.getCategory()));

        PreferenceUtil.putUserLong("locationSelected", location.getId());

        presence.setLocation(pLocation);

        getInstance().setLocationMode(PresenceManager2.LocationMode.MANUAL_LOCATION);
    }

    /**
     * Writes the status label into the view, adding ", " and the formatted expiry time when
     * showExpiry is set and an expiry exists. Example: a busy label with an expiry gives text like
     * the busy label, a comma and the formatted time. A null view is ignored.
     */
    public void setStatusText(TextView statusView, PresenceBean presence, boolean showExpiry) {
        if (statusView != null) {
            if ((!showExpiry) || (TextUtils.isEmpty(presence.getExpTime()))) {
                statusView.setText(getStatusLabel(presence));
            } else {
                StringBuilder builder = new StringBuilder();
                builder.append(getStatusLabel(presence));
                builder.append(", ");
                builder.append(TimeFormat.formatExpiryTime(IrisUtils.getAppContext(), presence.getExpTime()));
                statusView.setText(builder.toString());
            }
        }
    }

    /**
     * Reads only the cache and makes no request; jids are lowercased to match how entries are
     * stored.
     */
    public PresenceBean getCachedPresence(String jid) {
        if (TextUtils.isEmpty(jid)) {
            return null;
        } else {
            return presenceCache.get(jid.toLowerCase());
        }
    }

    public Address getLastAddress() {
        return lastAddress;
    }

    /**
     * Builds an unsaved entity from the last geocoded text and the device's default time zone, or
     * returns null before any geocode succeeded. The category holds the zone's current offset in
     * milliseconds, including daylight saving; for example, a zone at UTC+1 during summer time
     * gives 7200000.
     */
    public LocationEntity createCurrentLocation() {
        if (geocodedLocation == null) {
            return null;
        }

        LocationEntity currentLocation = new LocationEntity();
        currentLocation.setName(geocodedLocation);

        TimeZone tz = TimeZone.getDefault();

        currentLocation.setTimeZoneId(tz.getID());
        currentLocation.setCategory(tz.getOffset(System.currentTimeMillis()));

        return currentLocation;
    }

    /**
     * Suggests an end time for a priority: tomorrow for 101, 102 and 107; now plus 60 minutes for
     * 103, 104 and 106 (14:10 gives 15:10); a fixed duration string for 105, 108 and 109. Any
     * other priority yields null.
     */
    public String getDurationText(int priority) {
        switch (priority) {
            case 101:
            case 102:
            case 107: {

                Date timeTomorrow = TimeFormat.getTomorrow();
                String time = TimeFormat.formatTime(timeTomorrow);
                return time;
            }
            case 103:
            case 104:
            case 106: {

                Date time = TimeFormat.addMinutes(60, new Date());
                return TimeFormat.formatTime(time);
            }
            case 105:
            case 108:
            case 109: {

                return IrisUtils.getAppContext().getString(R.string.presence_nordic_duration_option_1);
            }
        }

        return null;
    }

    /**
     * Finds a history entry whose name equals locationText ignoring case and whose category,
     * formatted as an offset string, equals the given offset. A null offset matches only entries
     * with a null category, and the first match in history order wins. locationText must be
     * non-null.
     */
    public LocationEntity findLocation(String locationText, String timeZoneRawOffsetString) {
        List<LocationEntity> allHistory = getLocationHistory();
        for (int i = 0; i < allHistory.size(); i++) {
            LocationEntity next = allHistory.get(i);
            if (locationText.equalsIgnoreCase(next.getName())) {
                if ((timeZoneRawOffsetString == null && next.getCategory() == null) ||
                        (timeZoneRawOffsetString != null && next.getCategory() != null && timeZoneRawOffsetString.equals(PresenceBean.getOffsetString(next.getCategory())))) {
                    return next;
                }
            }
        }

        return null;
    }

    /**
     * Applies the same name and offset rule as findLocation to the place built from the last
     * geocode; returns null when nothing was geocoded or it does not match.
     */
    public LocationEntity findCurrentLocation(String locationText, String timeZoneRawOffsetString) {
        LocationEntity currentLocation = getInstance().createCurrentLocation();
        if (currentLocation != null) {
            if (locationText.equalsIgnoreCase(currentLocation.getName())) {
                if ((timeZoneRawOffsetString == null && currentLocation.getCategory() == null) ||
                        (timeZoneRawOffsetString != null && currentLocation.getCategory() != null && timeZoneRawOffsetString.equals(PresenceBean.getOffsetString(currentLocation.getCategory())))) {
                    return currentLocation;
                }
            }
        }

        return null;
    }

    /**
     * Loads the mode once from the stored ordinal, defaulting to NO_LOCATION. The stored int must
     * be a valid ordinal (0 to 2), because it indexes values() directly.
     */
    public LocationMode getLocationMode() {
        if (locationMode == null) {
            locationMode = LocationMode.values()[PreferenceUtil.getUserInt("locationEnabled", LocationMode.NO_LOCATION.ordinal())];
        }

        return locationMode;
    }

    /**
     * Builds display text from the presence location's toString and appends the time-zone label
     * after a space when both exist. It returns null when the presence has no location. presence
     * must be non-null.
     */
    public String getLocationText(PresenceBean presence) {
        PresenceBean.PresenceLocation pLocation = presence.getLocation();

        String locationText = null;
        if (pLocation != null) {
            locationText = pLocation.toString();
            String timeZone = pLocation.getTimeZone();

            if (!TextUtils.isEmpty(locationText) && timeZone != null) {
                String displayText = TimeFormat.getTimeZoneLabel(timeZone, IrisUtils.getAppContext());
                if (!TextUtils.isEmpty(displayText)) {
                    locationText += " " + displayText;
                }
            }
        }

        return locationText;
    }
}
