/*
 * Runs one enterprise-directory query for UCaaSManager. It builds the search URL with a start
 * offset, splits that URL's query string into parameters, makes sure a token exists, and enqueues
 * the request with a SearchCallback bound to this task. SearchCallback and SearchResponseTask read
 * the fields back, so one task carries the whole paging and retry state of its request, and the
 * next page or retry is a new task.
 */
package app.http;

import com.belrito.core.Logger;
import app.xsi.contacts.ContactsCallback;
import app.xsi.error.SearchError;
import app.xsi.XsiService;
import app.xsi.url.XsiUrlBuilder;

import app.actions.XsiSessionManager;

import com.belrito.android.xsilibrary.core.u;

import okhttp3.ResponseBody;

import retrofit2.Call;

import org.belrito.iris.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class SearchTask implements Runnable {
    final ArrayList results;
    final String searchString;
    final String userId;
    final boolean async;
    final ContactsCallback callback;
    final boolean canRetry;
    final int startIndex;
    final boolean paginate;
    final boolean exactMatch;

    final UCaaSManager manager;


    SearchTask(UCaaSManager manager, String searchString, String userId, boolean exactMatch, int start, ContactsCallback callback, boolean retry, boolean background, ArrayList results, boolean paginate) {
        this.manager = manager;
        this.searchString = searchString;
        this.userId = userId;
        this.exactMatch = exactMatch;
        this.startIndex = start;
        this.callback = callback;
        this.canRetry = retry;
        this.async = background;
        this.results = results;
        this.paginate = paginate;
    }

    public void run() {
        Map<String, String> str;
        try {
            Logger.d("UCaaSManager", "check and create UCaaSHttpService for enterprise search by searchString");
            manager.initApiService();
            XsiUrlBuilder mXsiUrlBuilder = new XsiUrlBuilder(UCaaSManager.context, "", "", "");
            boolean isPhoneNumber = XsiService.isPhoneNumber(searchString);
            String url = mXsiUrlBuilder.buildSearchUrl(searchString, userId, isPhoneNumber, u.ENTERPRISE, true, exactMatch).toString();
            // The page offset is appended whether or not the built URL already has a query: it is
            // joined with & when a ? is present and with ? otherwise.
            if (url.contains("?")) {
                url += "&";
            } else {
                url += "?";
            }
            url += "start" + "=" + startIndex;
            // Only these parameters are sent; searchEnterprise gets the user id and this map, not
            // the URL's path.
            str = manager.parseQueryParams(url);

        } catch (Exception e) {
            Logger.e("UCaaSManager", e.getMessage(), e);
            callback.onSearchError(new SearchError());
            str = null;
            return;
        }

        String token = manager.getUcaasToken();

        // This blocks the current thread until a forced token fetch ends, but only when session
        // credentials exist. Without them, a missing token ends the search at the check below.
        if (token == null && (XsiSessionManager.getInstance().getCredentials() != null)) {
            Logger.d("UCaaSManager", "searchEnterpriseDirectorySearch. Token is null");
            manager.waitForToken();
            //then calling again to ensure we have the token
            token = manager.getUcaasToken();
        }
        if (str == null || token == null) {
            callback.onSearchError(new SearchError());
            return;
        }
        try {
            int authType = PreferenceUtil.getGlobalInt("uTokenType", -1);
            HashMap<String, String> headers = new HashMap<>();
            // When the stored token type is 1 or 2, the stored password is also sent, in a
            // BWKS_AUTHENTICATION header.
            if (authType == 2 || authType == 1) {
                headers.put("BWKS_AUTHENTICATION", PreferenceUtil.getPassword());
            }
            headers.put("Authorization", token);

            String impId = XsiSessionManager.getInstance().getFullUserId();
            Call<ResponseBody> apiCall = manager.apiService.searchEnterprise(impId, str, headers);
            // enqueue returns at once. The outcome reaches the callback through SearchCallback,
            // not from here.
            apiCall.enqueue(new SearchCallback(this));
        } catch (Exception e) {
            Logger.e("UCaaSManager", e.getMessage(), e);
            callback.onSearchError(new SearchError());
        }

    }
}
