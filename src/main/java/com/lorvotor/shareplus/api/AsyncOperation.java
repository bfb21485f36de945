/*
 * Wraps an Android AsyncTask so subclasses implement runOperation and override hooks instead of
 * extending AsyncTask themselves. execute or executeOn builds a new inner task on every call. The
 * background step creates a SyncMode, keeps it so cancel can reach it, and passes it to
 * runOperation. A DataManagerException thrown there is caught and stored, so the result is routed
 * to onSuccess or onFailure on completion. The outer object's monitor guards the task and SyncMode
 * fields that cancel, execute, publishProgress and the background thread share.
 */
package com.lorvotor.shareplus.api;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

public abstract class AsyncOperation<Params, Progress, Result> {
    private final class ExecTask extends AsyncTask<Params, Progress, Result> {
        private DataManagerException error;
        @Override
        protected void onPreExecute() {
            onStarted();
        }
        @Override
        protected Result doInBackground(Params... args) {
            Result result = null;
            SyncMode factory;
            try {
                // Created under the outer lock because cancel reads progressFactory under the same
                // monitor; runOperation then runs outside the lock, so cancel is not blocked while
                // it works.
                synchronized (AsyncOperation.this) {
                    progressFactory = createFactory();
                    factory = progressFactory;
                }
                result = runOperation(factory, args);
            } catch (DataManagerException ex) {
                error = ex;
            }
            return result;
        }
        public void publish(Progress... progress) {
            super.publishProgress(progress);
        }
        @Override
        protected void onProgressUpdate(Progress... progress) {
            AsyncOperation.this.onProgress(progress);
        }
        @Override
        protected void onPostExecute(Result result) {
            // Success depends only on whether an exception was caught, so a null result with no
            // error still goes to onSuccess.
            AsyncOperation.this.onDone(error == null, result, error);
        }
        @Override
        protected void onCancelled() {
            onCancelledCallback();
        }
    }
    private ExecTask task;
    private SyncMode progressFactory;
    protected abstract Result runOperation(SyncMode factory, Params... args)
            throws DataManagerException;
    private SyncMode createFactory() {
        return new SyncMode();
    }
    protected void onStarted() {
    }
    protected void onDone(boolean success, Result result, DataManagerException error) {
        if (success) onSuccess(result);
        else onFailure(error);
    }
    protected void onProgress(Progress... progress) {
    }
    protected void onSuccess(Result result) {
    }
    protected void onFailure(DataManagerException ex) {
    }
    protected void onCancelledCallback() {
    }
    public final synchronized void cancel() {
        if (task != null) {
            // With AsyncTask, a cancelled task calls onCancelled instead of onPostExecute, so
            // onDone is skipped; progressFactory is only set once a background run has begun.
            task.cancel(true);
            if (progressFactory != null) {
                final SyncMode factory = progressFactory;
                // do on a separate thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        factory.cancel();
                    }
                }).start();
            }
        }
    }
    public final synchronized void execute(Params... args) {
        // Each call replaces task, so later cancel or publishProgress calls reach only the most
        // recent run.
        task = new ExecTask();
        task.execute(args);
    }
    public final synchronized void executeOn(Executor executor, Params... args) {
        task = new ExecTask();
        task.executeOnExecutor(executor, args);
    }
    public final synchronized void publishProgress(Progress... progress) {
        if (task != null) {
            task.publish(progress);
        }
    }
}
