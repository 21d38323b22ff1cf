/*
 * Runs one background computation per instance on a shared thread pool and delivers the result on
 * the main looper. execute calls onPreExecute on the caller's thread and submits doInBackground,
 * then posts onPostExecute unless cancel was called first.
 */
package app.common.core.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread and hands its result to onPostExecute on the main
 * thread. One execution per instance.
 */
public abstract class LoadTask<Params, Progress, Result> {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Volatile because cancel may run on any thread while the posted runnable reads it on the main
     * thread; it only suppresses delivery, and doInBackground still runs to the end.
     */
    private volatile boolean cancelled;
    private boolean started;

    @SuppressWarnings("unchecked")
    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    public void cancel() {
        cancelled = true;
    }

    @SafeVarargs
    public final LoadTask<Params, Progress, Result> execute(final Params... params) {
        // A second execute throws, even after the first one has completed.
        if (started) {
            throw new IllegalStateException("LoadTask already executed");
        }
        started = true;
        onPreExecute();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) {
                            onPostExecute(result);
                        }
                    }
                });
            }
        });
        return this;
    }
}
