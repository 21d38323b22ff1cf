/*
 * Handles one enterprise-search HTTP response for a SearchTask. A successful body is parsed into
 * the task's results list, and the subscribers it yields are written to the database. The
 * ContactsCallback then gets the page, and when paginating, further pages are requested until the
 * server's total is reached or a page comes back empty. A 401 on a task that may retry waits for a
 * fresh token and reissues the same page once; other failures become a SearchError.
 */
package app.http;

import com.belrito.core.Logger;

import okhttp3.ResponseBody;

import retrofit2.Response;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.belrito.android.xsilibrary.core.u;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.UCaaSSubscriberEntity;
import org.belrito.iris.util.EnterpriseDirectoryParser;
import org.belrito.iris.util.IrisUtils;

class SearchResponseTask implements Runnable {
    final SearchCallback callback;
    final Response<ResponseBody> response;


    SearchResponseTask(SearchCallback callback, Response<ResponseBody> response) {
        this.callback = callback;
        this.response = response;
    }

    public void run() {
        if (response.isSuccessful()) {
            try {
                String result = response.body().string();
                List<UCaaSSubscriberEntity> dbUsers = new ArrayList<>();
                // parse appends contacts to task.results and fills dbUsers; its return value is
                // used below as the total number of matches on the server.
                int total = EnterpriseDirectoryParser.getInstance().parse(new StringReader(result), callback.task.results, dbUsers);
                IrisApp app = (IrisApp) IrisUtils.getAppContext().getApplicationContext();
                DatabaseManager databaseManager = app.getDatabaseManager();
                if (dbUsers.size() > 0) {
                    databaseManager.insertOrUpdateSubscribers(dbUsers);
                }

                if (callback.task.paginate) {
                    int resultCount = callback.task.results.size();

                    // A page is reported and the next one requested while the start index is below
                    // total and this page added rows. For example, start 1, total 120 and 50 rows
                    // gives a request starting at 51 with a fresh empty list. An empty page ends
                    // the loop even when total says more exist.
                    if (callback.task.startIndex < total && resultCount > 0) {
                        callback.task.callback.onSearchResults(callback.task.results, callback.task.searchString, u.ENTERPRISE, total);
                        callback.task.manager.startEnterpriseSearch(callback.task.async, callback.task.searchString, callback.task.userId, (callback.task.startIndex + resultCount), callback.task.callback, true, new ArrayList(), callback.task.paginate, callback.task.exactMatch);
                    } else {
                        callback.task.callback.onResults(callback.task.results, Arrays.asList(u.ENTERPRISE), callback.task.searchString);
                    }
                } else {
                    callback.task.callback.onSearchResults(callback.task.results, callback.task.searchString, u.ENTERPRISE, total);
                }
            } catch (Exception e) {
                callback.reportError(e.getMessage());
            }
        } else if (response.code() == 401 && callback.task.canRetry) {
            Logger.d("UCaaSManager", "searchUCaaSEnterpriseDirectory. 401, retrying");
            callback.task.manager.waitForToken();
            String token2 = callback.task.manager.getUcaasToken();
            if (token2 != null) {
                // Retry is passed as false, so a second 401 falls to the error branch. The
                // existing results list is reused for the same page.
                callback.task.manager.startEnterpriseSearch(callback.task.async, callback.task.searchString, callback.task.userId, callback.task.startIndex, callback.task.callback, false, callback.task.results, callback.task.paginate, callback.task.exactMatch);
                return;
            }
            callback.reportError("searchUCaaSEnterpriseDirectory Response Code " + response.code());

        } else {
            callback.reportError("searchUCaaSEnterpriseDirectory Response Code " + response.code());
        }
    }
}
