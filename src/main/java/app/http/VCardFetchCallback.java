/*
 * Retrofit callback for one vCard batch request. A reply is handed to a VCardUpdateTask on the
 * manager's executor, away from the main thread, and a failure is logged before the batch chain
 * moves on from task.position.
 */
package app.http;

import com.belrito.core.Logger;

import com.belrito.android.umslibrary.response.VCardResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class VCardFetchCallback implements Callback<VCardResponse> {
    final VCardFetchTask task;

    VCardFetchCallback(VCardFetchTask task) {
        this.task = task;
    }

    @Override
    public void onResponse(Call<VCardResponse> call, Response<VCardResponse> response) {
        task.manager.mExecutor.execute(new VCardUpdateTask(this, response));
    }

    @Override
    public void onFailure(Call<VCardResponse> call, Throwable t) {
        Logger.debug("HttpManager", "vCardResponse : " + t);
        // Batch requests made by fetchVCardsForJid carry no jid list, so fetchVCards returns at
        // once; for batches, one failed batch does not stop the rest.
        task.manager.fetchVCards(task.jids, task.position);
    }
}
