package org.belrito.iris.app;

import android.text.TextUtils;

import app.http.UCaaSManager;
import app.logging.Logger2;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import org.belrito.iris.util.PreferenceUtil;

/**
 * Access-code discovery: finds the BAM server for a code and region, then loads and applies the
 * reseller branding for that code.
 */
public class DiscoveryManager {

    private static final String TAG = "DiscoveryManager";

    /**
     * With skipCache false a BAM URL stored by an earlier discovery is reused; otherwise discovery
     * runs against regionUrl. The observer gets true once branding is applied, on the main thread.
     */
    public void discoverBam(String accessCode, String regionUrl, boolean skipCache, DisposableObserver<Boolean> observer) {
        Logger2.debug(TAG, "discoverBam skipCache=" + skipCache);
        String storedBamUrl = PreferenceUtil.getGlobalString("BAM_URL", null);
        Observable<String> bamUrl = !skipCache && !TextUtils.isEmpty(storedBamUrl)
                ? Observable.just(storedBamUrl)
                : UCaaSManager.getInstance().discoverBamObservable(accessCode, regionUrl);
        bamUrl.flatMap(url -> UCaaSManager.getInstance().getResellerDetails(accessCode, true))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
