/*
 * Receives the reply to one enterprise-search call made by a SearchTask. A transport failure
 * becomes a SearchError on the task's ContactsCallback. Any HTTP response, error codes included,
 * goes to a SearchResponseTask, which runs on the manager's search pool when the task is async.
 */
package app.http;

import com.belrito.core.Logger;
import app.xsi.error.SearchError;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class SearchCallback implements Callback<ResponseBody> {
    final SearchTask task;


    SearchCallback(SearchTask task) {
        this.task = task;
    }

    final void reportError(String text2) {
        Logger.d("UCaaSManager", "searchUCaaSEnterpriseDirectory. error message: " + text2);
        task.callback.onSearchError(new SearchError(text2));
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        Runnable responseHandler = new SearchResponseTask(this, response);
        if (task.async) {
            // When call.isCanceled() is true or stopSearch has shut the pool down, the response is dropped
            // and the callback is never called.
            if (!call.isCanceled() && !task.manager.searchExecutor.isShutdown()) {
                task.manager.searchExecutor.execute(responseHandler);
            }
        } else {
            // Synchronous tasks handle the response right here, on the main looper thread that
            // createApiService sets as Retrofit's callback executor.
            responseHandler.run();
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable throwable) {
        reportError(throwable.getMessage());
    }
}
