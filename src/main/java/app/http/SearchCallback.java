package app.http;

import sdk.log.Logger;
import sdk.xsi.error.SearchError;

import h.h0;

import k.d_2;
import k.f_2;
import k.t;

/**
 * Hands each response to SearchResponseTask, on the search pool for background searches or inline
 * otherwise.
 */
class SearchCallback implements f_2<h0> {
    final SearchTask task;


    SearchCallback(SearchTask task) {
        this.task = task;
    }

    final void reportError(String text2) {
        Logger.d("UCaaSManager", "searchUCaaSEnterpriseDirectory. error message: " + text2);
        task.callback.onSearchError(new SearchError(text2));
    }

    @Override
    public void D(d_2<h0> call, t<h0> response) {
        Runnable responseHandler = new SearchResponseTask(this, response);
        if (task.async) {
            // When call.d() is true or stopSearch has shut the pool down, the response is dropped
            // and the callback is never called.
            if (!call.d() && !task.manager.searchExecutor.isShutdown()) {
                task.manager.searchExecutor.execute(responseHandler);
            }
        } else {
            responseHandler.run();
        }
    }

    @Override
    public void o(d_2<h0> call, Throwable throwable) {
        reportError(throwable.getMessage());
    }
}
