/*
 * Opens one provider path as a command. execute2 stores the CommandContext, logs the access and
 * starts an OpenTask. The task shows a cancelable download dialog and, on a background thread,
 * asks the FileProviderRegistry task factory for a Runnable. On success it runs that Runnable on
 * the UI thread. Progress reported to the CancelableProgress goes through publishProgress to the
 * dialog. Failures go to the dialog UI, whose retry starts a new OpenTask. Cancelling the dialog,
 * or a dismiss from the host, cancels both the AsyncTask and the shared CancelSignal.
 */
package com.lorvotor.fileprovider.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.commons.CancelSignal;
import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.commons.ProgressListener;
import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.api.FileProviderRegistry;
import com.lorvotor.fileprovider.core.CoreRegistry;
import com.lorvotor.shareplus.ui.Loadable;
import com.lorvotor.shareplus.ui.TransferProgressDialog;
import com.lorvotor.shareplus.ui.command.BaseCommand;
import com.lorvotor.shareplus.ui.command.CommandContext;
import com.lorvotor.shareplus.ui.command.CommandType;

public final class FileOpenStep<TActivity extends Activity & ActivityResultRegistry>
    extends BaseCommand
{

    private String path;
    private String title;
    private TActivity activity;

    /**
     * Set by execute2 and read by every OpenTask for its context and host. It stays null until
     * execute2 has run, so a task must not start before that.
     */
    private CommandContext listener;

    public FileOpenStep(String path,
                        String title,
                        TActivity activity) {

        this.path = path;
        this.title = title;
        this.activity = activity;
    }

    @Override
    public void execute2(CommandContext listener) {
        // The context is stored before startTask because OpenTask reads it as early as
        // onPreExecute.
        this.listener = listener;
        CoreRegistry.getInstance()
                    .getDownloadHandler()
                    .logAccess(path);
        startTask();
    }

    /**
     * Builds a new OpenTask on every call, because an AsyncTask instance can execute only once.
     * The retry callback also comes through here.
     */
    private void startTask() {
        OpenTask task = new OpenTask();
        task.execute();
    }

    private final class OpenTask
        extends AsyncTask<Void, Long, OpenResult>
        implements Loadable
    {

        private TransferProgressDialog progressDialog;
        /**
         * Carries progress from the factory's work to publishProgress, which delivers the
         * (progress, total) pair to onProgressUpdate on the UI thread. Its CancelSignal is the one
         * cancelTask fires.
         */
        private CancelableProgress progressTracker = new CancelableProgress(new CancelSignal(),
                                                                            new ProgressListener() {

                                                                                @Override
                                                                                public void onProgress(long progress,
                                                                                                       long total) {
                                                                                    publishProgress(progress, total);
                                                                                }
                                                                            });

        /**
         * Cancels the AsyncTask and also fires the CancelSignal, so work inside the created task
         * that watches the signal can stop too.
         */
        private void cancelTask() {
            cancel(true);
            progressTracker.getSignal()
                           .cancel();
        }

        @Override
        protected void onPreExecute() {
            showProgress();
            // Registers as a Loadable with the host so that onDismiss can cancel this task.
            // hideProgress removes the registration again.
            FileOpenStep.this.listener.getHost()
                         .addListener(this);
        }

        private void showProgress() {
            this.progressDialog = TransferProgressDialog.createDownloadDialog(FileOpenStep.this.listener.getContext(),
                                                                              new DialogInterface.OnCancelListener() {

                                                                                  @Override
                                                                                  public void onCancel(
                                                                                      DialogInterface dialog)  {
                                                                                      cancelTask();
                                                                                  }
                                                                              });
            this.progressDialog.setTitle(title);
            this.progressDialog.show();
        }

        @Override
        protected OpenResult doInBackground(Void... params)  {
            return openFile(params);
        }

        @Override
        protected void onProgressUpdate(Long... values)  {
            updateProgress(values);
        }

        /**
         * Values always come in pairs from the progress listener: index 0 is the progress and
         * index 1 the total.
         */
        protected void updateProgress(Long... values) {
            long progress = values[0];
            long total = values[1];
            this.progressDialog.setProgress(progress, total);
        }

        /**
         * Runs off the UI thread and only builds the Runnable. The Runnable runs later, in
         * showResult, on the UI thread. If the factory throws FPException, the failure is returned
         * as a result instead of being raised.
         */
        protected OpenResult openFile(Void... params)  {
            OpenResult result;
            try {
                Runnable op = FileProviderRegistry.getInstance()
                                                  .getTaskFactory()
                                                  .createTask(listener.getContext(), path, progressTracker);
                // Runs only after createTask succeeded, so a failed open is never recorded.
                recordAccess();
                result = OpenResult.succeeded(op);
            } catch (FPException ex) {
                result = OpenResult.failed(ex);
            }
            return result;
        }

        @Override
        protected void onPostExecute(OpenResult openResult)  {
            showResult(openResult);
        }

        /**
         * After a cancel, AsyncTask calls this instead of onPostExecute, so the dialog and the
         * host listener are cleaned up here.
         */
        @Override
        protected void onCancelled() {
            hideProgress();
        }

        protected void showResult(OpenResult openResult) {
            // The dialog is hidden before the action runs or the error dialog appears, so the two
            // never show at once.
            hideProgress();

            if (openResult.isSuccess()) {
                openResult.getAction().run();
            } else {
                FPException error = openResult.getError();
                CoreRegistry.getInstance()
                            .getDialogUi()
                            .handle(error, FileOpenStep.this.activity, path, new ErrorHandler.RetryCallback() {
                                @Override
                                public void onRetry() {
                                    startTask();
                                }
                            });
            }
        }

        /**
         * Every task ends in exactly one of onPostExecute or onCancelled, and both come here. The
         * host registration from onPreExecute is therefore removed once per task.
         */
        private void hideProgress() {
            listener.getHost()
                    .removeListener(this);
            progressDialog.dismiss();
        }

        /**
         * Called by the host through Loadable and treated like a cancel of the dialog.
         */
        @Override
        public void onDismiss() {
            cancelTask();
        }

        @Override
        public void onRefresh() {

        }

        /**
         * Notifies the item handler only if the task was not cancelled before the Runnable was
         * built.
         */
        private void recordAccess() {
            if (!isCancelled()) {
                CoreRegistry.getInstance().getItemHandler().onMessage(path);
            }
        }
    }

    @Override
    public String getTitle(Resources resources) {
        return null;
    }

    @Override
    public CommandType getType() {
        return null;
    }

    /**
     * Result of the background step: success with a Runnable, or failure with an FPException. Each
     * factory sets one of action or error and leaves the other null.
     */
    private static final class OpenResult {

        private boolean success;
        private Runnable action;
        private FPException error;

        public static OpenResult succeeded(Runnable op) {
            OpenResult result = new OpenResult();
            result.success = true;
            result.action = op;
            return result;
        }

        public static OpenResult failed(FPException ex) {
            OpenResult result = new OpenResult();
            result.success = false;
            result.error = ex;
            return result;
        }

        public boolean isSuccess() {
            return success;
        }

        public FPException getError() {
            return error;
        }

        public Runnable getAction() {
            return action;
        }
    }
}
