/*
 * Loads call log entries on a background executor and resolves each number not yet cached to a
 * display name, an image URL and click-to-call text, which it writes to the call history cache. It
 * posts the raw entries to LiveData. Numbers with no local match are queued with their call log
 * name. If no session credentials exist, config credentials are applied first, and then the queued
 * numbers are searched remotely. Each remote hit is saved and cached as well. When the search
 * completes, a contacts change is dispatched on the main thread. All remote searches share one
 * tracked observer, so a new lookup cancels the previous one.
 */
package app.chat.viewmodel;

import android.database.ContentObservable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Pair;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.swisscom.businesstelephony.android.R;

import app.logging.Logger2;
import app.xsi.Config;
import app.xsi.contacts.ContactInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import app.actions.CallHistoryManager;
import app.actions.ContactFinder;
import app.actions.ContactsManager;
import app.actions.XsiSessionManager;
import app.http.HttpManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.CallLogEntity;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactCommunication;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.IrisUtils;

public class CallLogViewModel extends ViewModel {

    /**
     * Receives the call log list from loadContacts through postValue. It can be null when
     * fetchCallLogs returns null.
     */
    private MutableLiveData<List<CallLogEntity>> contacts = new MutableLiveData<>();
    /**
     * Observer of the most recent remote lookup. It is replaced on each lookupContacts call and
     * cancelled by dispose().
     */
    private DisposableObserver<Pair<Contact2, String>> disposable;

    /**
     * Runs on the executor thread started by getContacts. Numbers already held by the call history
     * cache are skipped, so each number is resolved at most once per cache.
     */
    private void loadContacts() {
        // Numbers queued for the remote lookup, each mapped to its call log name or to "" when
        // there is none. The value later serves as the name hint for findContactInfoByName.
        final HashMap<String, String> phoneNumbersMap = new HashMap<>();
        List<CallLogEntity> logEntities = CallHistoryManager.getInstance().fetchCallLogs();
        if (logEntities != null) {
            for (CallLogEntity callLogEntity : logEntities) {
                String phoneNumber = callLogEntity.getNumber();
                if (IrisUtils.isPhoneNumber(phoneNumber)) {
                    // Removes separators so that differently formatted numbers give the same key;
                    // for example, "044 123-45-67" becomes "0441234567".
                    phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
                }
                if (!TextUtils.isEmpty(phoneNumber)) {
                    if (!CallHistoryManager.getInstance().containsEntry(phoneNumber)) {
                        List<Contact2> contacts;
                        if (IrisUtils.isPhoneNumber(phoneNumber)) {
                            contacts = ContactsManager.getInstance().findContactsByNumber(phoneNumber);
                        } else {
                            contacts = ContactsManager.getInstance().findContactsByAddress(phoneNumber);
                        }
                        // Picks one of the candidates using the name recorded in the call log; no
                        // candidates or no match leaves contact2 null.
                        Contact2 contact2 = ContactsManager.getInstance().findContactByName(contacts, callLogEntity.getName());
                        if (contact2 != null && contact2.getCommunications() != null) {
                            for (ContactCommunication contactCommunication : contact2.getCommunications()) {
                                // For a communication of type "3" whose number matches this one
                                // (ignoring case), the contact is replaced by the cached bridge
                                // info. If no cached info exists, the contact becomes null, while
                                // the loop goes on over the original list.
                                if ("3".equals(contactCommunication.getType())) {
                                    if (phoneNumber.equalsIgnoreCase(contactCommunication.getNumber())) {
                                        ContactInfo contactInfo = XsiSessionManager.getInstance().getCachedBridgeNumber(phoneNumber, true);
                                        if (contactInfo != null) {
                                            contact2 = ContactsManager.getInstance().toContact(contactInfo);
                                            break;
                                        } else {
                                            contact2 = null;
                                        }
                                    }
                                }
                            }
                        }
                        String name = null;
                        String imageUrl = null;
                        String clickToCall = null;
                        if (contact2 != null) {
                            name = IrisUtils.getDisplayName(contact2);
                            imageUrl = contact2.getImageUrl();

                            clickToCall = IrisUtils.getClickToCall(contact2);
                            // The image is downloaded only when the database has no media path for
                            // its URL yet, which avoids fetching it on every load.
                            if (!TextUtils.isEmpty(imageUrl)) {
                                DatabaseManager databaseManager = ((IrisApp) (IrisUtils.getContext().getApplicationContext())).getDatabaseManager();
                                if (databaseManager != null) {
                                    String mediaPath = databaseManager.getMediaPath(imageUrl);
                                    if (mediaPath == null) {
                                        HttpManager.getInstance().downloadImage(imageUrl);
                                    }
                                }
                            }
                        }

                        // An unmatched number is queued only once per load. A number already
                        // marked unresolved by an earlier remote search is never queued again.
                        if (contact2 == null) {
                            if (!phoneNumbersMap.containsKey(phoneNumber) && !ContactsManager.getInstance().getUnresolvedNumbers().contains(phoneNumber)) {
                                phoneNumbersMap.put(phoneNumber, TextUtils.isEmpty(callLogEntity.getName()) ? "" : callLogEntity.getName());
                            }
                        }
                        if (TextUtils.isEmpty(name)) {
                            ContactFinder.Result result = null;
                            // The finder is consulted only for phone numbers longer than four
                            // characters; for example, "1234" is skipped. A result counts only
                            // when it carries an id.
                            if (phoneNumber.length() > 4) {
                                if (IrisUtils.isPhoneNumber(phoneNumber)) {
                                    result = ContactFinder.getInstance().findByNumber(phoneNumber);
                                }
                            }
                            if (result != null && result.getId() != null) {
                                name = result.getName();
                                imageUrl = result.getImageUrl();
                            }
                        }
                        if (TextUtils.isEmpty(name)) {
                            name = callLogEntity.getName();
                        }
                        // A placeholder or empty name is replaced by the number itself, with
                        // click-to-call built from that number. This happens only for phone
                        // numbers; other addresses keep the placeholder.
                        if (TextUtils.isEmpty(name) || "Unavailable".equalsIgnoreCase(name) || "Unknown".equalsIgnoreCase(name) || "Anonymous".equalsIgnoreCase(name) || "Private".equalsIgnoreCase(name)) {
                            if (IrisUtils.isPhoneNumber(phoneNumber)) {
                                name = phoneNumber;
                                clickToCall = IrisUtils.getClickToCallForNumber(phoneNumber);
                            }
                        }
                        String formattedName = IrisUtils.formatName(name);

                        // Used when neither a contact nor the number supplied click-to-call text;
                        // the text is then built from the formatted name.
                        if (TextUtils.isEmpty(clickToCall)) {
                            clickToCall = IrisUtils.getClickToCallForName(formattedName, null);
                        }
                        // Nothing is written for an entry that ends up with no name, nor for a
                        // queued number: its lookup writes it, or a later load queues it again.
                        if (!TextUtils.isEmpty(formattedName) && !phoneNumbersMap.containsKey(phoneNumber))
                            CallHistoryManager.getInstance().addEntry(phoneNumber, formattedName, imageUrl, clickToCall);
                    }
                }
            }
            // When the session is not configured, the config is fetched and the queued numbers are
            // looked up from handleLoginResult. Fetch errors are only logged. When the session is
            // already configured, any queued numbers are looked up at once (an empty lookup would
            // dispose the one still running).
            if (!XsiSessionManager.getInstance().hasCredentials()) {
                ((IrisApp) IrisUtils.getContext()).getConfigService().fetchConfig().flatMap(cResult -> handleLoginResult(phoneNumbersMap, cResult))
                        .subscribeOn(((IrisApp) IrisUtils.getContext()).getConfigService().getScheduler())
                        .subscribe(cResult -> {
                        }, error -> Logger2.warn("CallLogViewModel", "Either username or password is empty,so launching the LoginActivity"));
            } else if (!phoneNumbersMap.isEmpty()) {
                lookupContacts(phoneNumbersMap);
            }
        }
        // This runs on the worker thread, so postValue is needed. Remote lookups started above
        // report through the call history cache and the change notification, not through this
        // LiveData.
        contacts.postValue(logEntities);
    }

    /**
     * Credentials are set from the config before the lookup, so the directory searches run with
     * them. A null config skips the lookup but still emits TRUE, so the chain ends normally.
     */
    private ObservableSource<Boolean> handleLoginResult(HashMap<String, String> phoneNumbersMap, Config config) throws Exception {
        if (config != null) {
            XsiSessionManager.getInstance().setCredentials(config);
            lookupContacts(phoneNumbersMap);
        }
        return Observable.just(Boolean.TRUE);
    }

    /**
     * Does nothing when no lookup has started or when the last one is already disposed.
     */
    public void dispose() {
        if (disposable != null) {
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
        }
    }

    /**
     * Each call schedules a fresh load on the shared executor and returns the same LiveData at
     * once. The entries arrive later through postValue.
     */
    public MutableLiveData<List<CallLogEntity>> getContacts() {
        Executor executor = IrisUtils.getExecutor();
        executor.execute(() -> {
            loadContacts();
        });
        return contacts;
    }

    public void lookupContacts(HashMap<String, String> phoneNumbersMap) {
        // Cancelling the previous lookup first means that only the latest set of numbers reports
        // results.
        dispose();

        // Each entry is resolved synchronously inside flatMap. Because of subscribeOn, every
        // search runs one after another on a single io thread, and the results are delivered on
        // the main thread.
        Observable<Pair<Contact2, String>> observable = Observable.fromIterable(phoneNumbersMap.entrySet())
                .flatMap(new Function<Map.Entry<String, String>, ObservableSource<Pair<Contact2, String>>>() {
                    @Override
                    public ObservableSource<Pair<Contact2, String>> apply(Map.Entry<String, String> entry) throws Exception {
                        String phoneNumber = entry.getKey();
                        List contacts;
                        // For a phone number, the cached contact info is tried first, and the
                        // remote search runs only on a miss. On a hit, contacts holds only the
                        // cached info.
                        if (IrisUtils.isPhoneNumber(phoneNumber)) {
                            ContactInfo contactInfo = XsiSessionManager.getInstance().getCachedBridgeNumber(phoneNumber, false);
                            contacts = contactInfo != null ? Collections.singletonList(contactInfo) : null;
                            if (contactInfo == null) {
                                contacts = XsiSessionManager.getInstance().searchDirectory(phoneNumber);
                            }
                        } else {
                            contacts = XsiSessionManager.getInstance().findContacts(phoneNumber);
                        }

                        Contact2 contact2 = null;
                        // The call log name picks among the search results. A miss marks the
                        // number unresolved, so later loads in loadContacts stop queuing it.
                        ContactInfo contactInfo = ContactsManager.getInstance().findContactInfoByName(contacts, entry.getValue());
                        if (contactInfo != null) {
                            XsiSessionManager.getInstance().cacheBridgeForContact(contactInfo);
                            contact2 = ContactsManager.getInstance().toContact(contactInfo);
                        } else {
                            ContactsManager.getInstance().addUnresolvedNumber(phoneNumber);
                        }
                        // A pair with a null contact is still emitted for misses; the filter below
                        // drops it.
                        return Observable.just(new Pair<>(contact2, phoneNumber));
                    }
                })
                .filter(new Predicate<Pair<Contact2, String>>() {
                    @Override
                    public boolean test(Pair<Contact2, String> contact2StringPair) throws Exception {
                        if (contact2StringPair.first != null) {
                            return true;
                        }
                        return false;
                    }
                })
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        DisposableObserver<Pair<Contact2, String>> observer = new DisposableObserver<Pair<Contact2, String>>() {
            @Override
            public void onError(Throwable e) {
                Logger2.debug("CallLogViewModel", "onError" + e.getMessage());
            }

            @Override
            public void onNext(Pair<Contact2, String> contact2StringPair) {
                Contact2 contact2 = contact2StringPair.first;
                String phoneNumber = contact2StringPair.second;
                Logger2.debug("CallLogViewModel", "Found the contact for " + phoneNumber);
                ContactsManager.getInstance().mapNumberToContact(contact2, phoneNumber);
                ContactsManager.getInstance().saveContact(contact2);
                String name = IrisUtils.getDisplayName(contact2);
                String imageUrl = contact2.getImageUrl();
                String callText = IrisUtils.getClickToCall(contact2);
                if (!TextUtils.isEmpty(imageUrl)) {
                    HttpManager.getInstance().downloadImage(imageUrl);
                }
                if (!TextUtils.isEmpty(name)) {
                    CallHistoryManager.getInstance().addEntry(phoneNumber, name, imageUrl, callText);
                }
            }

            @Override
            public void onComplete() {
                Logger2.debug("CallLogViewModel", "onComplete");
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    ContentObservable contentObservable = ((IrisApp) (IrisUtils.getContext().getApplicationContext())).getDatabaseManager();
                    if (contentObservable != null) {
                        contentObservable.dispatchChange(false, Uri.parse(IrisUtils.getContext().getString(R.string.contactsupdate)));
                    }
                });
            }
        };
        // The observer is stored after subscribing, so a later lookupContacts or dispose() can
        // cancel it.
        observable.subscribe(observer);
        disposable = observer;
    }
}
