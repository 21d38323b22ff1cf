package app.http;

import app.logging.Logger;

import com.belrito.android.umslibrary.response.VCardResponse;

import k.Call;
import k.Callback;
import k.Response;

/**
 * On failure the batch is skipped and paging continues from position. On success the processing
 * moves onto the manager's executor.
 */
class VCardFetchCallback implements Callback<VCardResponse> {
    final VCardFetchTask task;

    VCardFetchCallback(VCardFetchTask task) {
        this.task = task;
    }

    @Override
    public void D(Call<VCardResponse> call, Response<VCardResponse> response) {
        task.manager.mExecutor.execute(new VCardUpdateTask(this, response));
    }

    @Override
    public void o(Call<VCardResponse> call, Throwable t) {
        Logger.debug("HttpManager", "vCardResponse : " + t);
        task.manager.fetchVCards(task.jids, task.position);
    }
}
