/*
 * Runnable for one vCard batch: it holds the request, whether the user's own card is asked for,
 * the full jid list and the index of the next batch.
 */
package app.http;

import com.belrito.android.umslibrary.request.VCardsRequest;

import java.util.List;

class VCardFetchTask implements Runnable {
    final HttpManager manager;
    final VCardsRequest request;
    final boolean includeSelf;
    final List jids;
    final int position;

    VCardFetchTask(HttpManager manager, VCardsRequest request, boolean includeSelf, List jids, int position) {
        this.manager = manager;
        this.request = request;
        this.includeSelf = includeSelf;
        this.jids = jids;
        this.position = position;
    }

    @Override
    public void run() {
        // Runs on the executor and enqueues the request; the callback keeps this task to continue
        // the batch chain.
        manager.mUMSHttpService.getVCards(request).enqueue(new VCardFetchCallback(this));
    }
}
