package com.cymevia.general.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Simple Async Task Wrapper
 *
 */

public abstract class KPAsyncTask<Result> {
    /**
     * Local Handler.
     */
    private Handler handler = null;
    /**
     * Executor service for single thread.
     */
    private ExecutorService executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    /**
     * Subclasses supply doInBackground and onPostExecute. One instance owns one single-thread
     * executor for its whole life; its thread ends after a second without work.
     */
    protected KPAsyncTask() {
    }

    /**
     * Invoked on the UI thread before the task is executed.
     * This step is normally used to setup the task, for instance by showing a progress bar in the user interface.
     */
    protected void onPreExecute() {
    }

    /**
     * onPostExecute function is invoked after doInBackground = on the UI thread
     * result is the value returned by doInBackground
     *
     * @param result - the result returned from doInBackground method
     */
    protected abstract void onPostExecute(Result result);

    /**
     * Invoked on a background thread immediately after onPreExecute() finishes executing.
     * This step is used to perform background computation that can take a long time.
     * The result of the computation must be returned by this step and will be passed back to the last step.
     *
     * @return the result that will be used in the onPostExecute method
     */
    protected abstract Result doInBackground();

    /**
     * execute background task: onPreExecute(); doInBackground(); onPostExecute(Result result);
     */
    public void execute() {
        // execute returns at once. onPreExecute runs later on the main thread, and the background
        // work is queued only after it finishes.
        getHandler().post(() -> {
            // A task cancelled before this runs does nothing.
            if (isCancelled()) {
                return;
            }
            onPreExecute();
            // Background work goes to the single-thread executor, so repeated execute calls on one
            // instance never run concurrently.
            executor.execute(() -> {
                final Result result = doInBackground();
                // The result is posted back to the main looper, so onPostExecute also runs on the
                // UI thread, never on the worker.
                getHandler().post(() -> {
                    onPostExecute(result);
                });
            });
        });
    }

    /**
     * cancel the async task.
     * If you call this method,
     * it will attempt to interrupt the thread in which it is executing
     * which means that if your doInBackground method will likely receive an exception.
     */
    public void cancel() {
        if (executor != null) {
            // shutdownNow interrupts the running task and drops queued ones. A doInBackground that
            // ignores interruption still returns, and its onPostExecute is still posted.
            executor.shutdownNow();
        }
    }

    /**
     * Return if the async task is cancelled or not.
     *
     * @return true if cancelled (executor missing, shut down or terminated), false otherwise
     *
     * @see #cancel cancel some function call
     */
    public boolean isCancelled() {
        return executor == null || executor.isTerminated() || executor.isShutdown();
    }

    /**
     * Get a handler bound to the main (UI) thread.
     * This will be used in order to call onPostExecute() and onPreExecute()
     *
     * @return Handler associated with the main looper.
     *
     * @see Handler
     * @see Looper
     */
    public Handler getHandler() {
        // Created lazily on first use. It is always bound to the main looper, whichever thread
        // calls this.
        if (handler == null) {
            synchronized (KPAsyncTask.class) {
                handler = new Handler(Looper.getMainLooper());
            }
        }
        return handler;
    }
}
