/*
 * Downloads a SharePoint document and opens it with an external viewer. execute2 shows a
 * cancellable download dialog and then runs a background task. When no item was set, the task
 * loads one by site and path. It then fetches the item's file while feeding progress to the
 * dialog, and passes the resulting URI and path to ViewDocumentHelper. While the task runs, the
 * command is registered as a listener on the host so that a dismissal calls cancelTask, and every
 * completion path unregisters it.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.lorvotor.http.ProgressListener;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.SharePlusApplication;
import com.lorvotor.shareplus.api.AsyncOperation;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.contenttype.ContentTypes;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.ui.Loadable;
import com.lorvotor.shareplus.ui.TransferProgressDialog;
import com.lorvotor.shareplus.ui.util.ClickAction;
import com.lorvotor.shareplus.ui.util.Dialogs;
import com.lorvotor.utils.ItemSaver;
import com.lorvotor.utils.PathUtils;

import java.net.URISyntaxException;

/**
 * Represents the "View Document" command
 */
public class ViewDocumentCommand extends BaseCommand implements Loadable, SharePointItemCommand {

    /**
     * Used together with itemPath to load the item, but only when setItem was not called.
     */
    private String siteId;

    private String itemPath;

    private SharePointItem document;

    /**
     * Progress dialog title used while the item is not yet known.
     */
    private String title;

    /**
     * The running download. It is cleared when the task finishes, fails or is cancelled, so
     * cancelTask finds nothing left to cancel.
     */
    private AsyncOperation<Void, Long, DocumentResult> task;

    private TransferProgressDialog progress;

    /**
     * Kept from execute2 so the item-not-found error dialog has a context.
     */
    private CommandContext host;

    /* (non-Javadoc)
     * @see com.lorvotor.shareplus.ui.command.Command#getType()
     */
    @Override
    public final CommandType getType() {
        return CommandType.ViewDocument;
    }

    private AsyncOperation<Void, Long, DocumentResult> createTask(final CommandContext commandContext, final Context context) {
        return new AsyncOperation<Void, Long, DocumentResult>() {

            @Override
            protected void onProgress(Long... progress) {
                reportProgress(progress);
            }

            @Override
            protected void onStarted() {
                commandContext.getHost().addListener(ViewDocumentCommand.this);
            }

            // Values come from publishProgress(value, max), so index 0 is the amount done and
            // index 1 the maximum. The dialog may already be gone after a cancel, hence the null
            // check.
            protected void reportProgress(Long... progress) {
                long completed = progress[0];
                long total = progress[1];
                if (ViewDocumentCommand.this.progress != null) {
                    ViewDocumentCommand.this.progress.setProgress(completed, total);
                }
            }

            @Override
            protected DocumentResult runOperation(SyncMode sync, Void... requests) throws DataManagerException {
                // The loaded item is kept in the field, so a retry after a failure does not look
                // it up again. A missing item ends with FILE_NOT_FOUND before any download starts.
                if (document == null) {
                    document = ServiceLocator.getSyncService().loadItem(siteId, itemPath, sync);
                    if (document == null) {
                        return DocumentResult.of(null, DocumentResult.Status.FILE_NOT_FOUND);
                    }
                }
                SharePlusApplication.getUtilsManager().sendEvent("Item Type", "View Document", ContentTypes.getTypeName(document));
                SharePlusApplication.getUtilsManager().sendEvent("Document Type", "View Document", PathUtils.toLowerCase(document.getFileExtension()));

                // Installed before getItemFile so that download progress is published to the
                // dialog.
                sync.setSession(new ProgressListener() {
                    @Override
                    public void onProgress(long value,long max){
                        publishProgress(value, max);
                    }
                });

                String path = ServiceLocator.getSyncService().getItemFile(document, sync);
                return DocumentResult.of(path, DocumentResult.Status.OK);
            }

            @Override
            protected void onSuccess(DocumentResult result) {
                // State is cleared first, so a later dismissal does not try to cancel a finished
                // task.
                task = null;
                progress.dismiss();
                commandContext.getHost().removeListener(ViewDocumentCommand.this);
                if (result.status == DocumentResult.Status.FILE_NOT_FOUND) {
                    Dialogs.showErrorCode(host.getContext(), ErrorType.GENERIC_ERROR_NO_REPORT,
                            R.string.item_unreachable_error);
                } else {
                    SpList site = document.getSite();
                    ItemSaver.saveItemWithList(site.getSiteLibrary(), document);
                    final Uri contentUri;
                    try {
                         // If the URI cannot be built, the error is logged and shown and the file
                         // is not opened.
                         contentUri = ServiceLocator.getSyncService().getItemUri(document);
                    }
                    catch (java.net.URISyntaxException ex){
                        Log.e("ViewDocumentCommand", "Error creating document URI", ex);
                        Dialogs.showError(context,
                                new DataManagerException(ErrorType.GENERIC_APPLICATION_ERROR,
                                        context.getResources().getString(R.string.generic_application_error)), null);
                        return;
                    }
                    // ViewDocumentHelper saves the downloaded file and opens the saved copy in the
                    // background.
                    ViewDocumentHelper.openUri(context, contentUri, result.path, document.getUrl(), document.getFileName());
                }
            }

            @Override
            protected final void onFailure(DataManagerException e) {
                task = null;
                progress.dismiss();
                commandContext.getHost().removeListener(ViewDocumentCommand.this);
                // Retry runs execute2 again with the same context, which creates a new progress
                // dialog and a new task.
                Dialogs.showError(context, e, new ClickAction() {
                    @Override
                    protected void onAction() {
                        execute2(commandContext);
                    }
                });
            }

            @Override
            protected final void onCancelledCallback() {
                // cancelTask has already dismissed the dialog and dropped the task, so only the
                // host listener is left to remove.
                commandContext.getHost().removeListener(ViewDocumentCommand.this);
            }
        };
    }

    /* (non-Javadoc)
     * @see
     * com.lorvotor.shareplus.ui.command.Command#execute2(com.lorvotor
     * .shareplus.ui.command.CommandContext)
     */
    @Override
    public final void execute2(CommandContext commandContext) {
        host = commandContext;
        Context context = commandContext.getContext();
        // The dialog is shown before the task starts so that the task callbacks find it.
        showProgress(context);
        task = createTask(commandContext, context);
        task.execute();
    }

    public void setSource(final String siteId, final String path, final String title) {
        this.siteId = siteId;
        this.itemPath = path;
        this.title    = title;
    }

    @Override
    public final void setItem(SharePointItem item) {
        this.document = item;
    }

    /**
     * A second call does nothing, because both fields are null after the first.
     */
    private void cancelTask() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void showProgress(Context context) {
        progress = TransferProgressDialog.createDownloadDialog(context,
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dispose the reference to the dialog
                        progress = null;
                        // Runs after the reference is cleared, so cancelTask only cancels the task
                        // and does not dismiss the dialog that is already being cancelled.
                        cancelTask();
                    }
                });

        // Uses the item's title when the item is known, and otherwise the title passed to
        // setSource.
        if (document == null) progress.setTitle(this.title);
        else {
            progress.setTitle(document.getTitle());
        }

        progress.show();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.lorvotor.shareplus.ui.command.Command#getTitle()
     */
    @Override
    public final String getTitle(Resources r) {
        return r.getString(R.string.view_document);
    }

    @Override
    public final void onDismiss() {
        // Reached through the host listener registered in onStarted, and stops the download
        // together with its dialog.
        cancelTask();
    }

    @Override
    public final void onRefresh() {
        // Nothing to refresh
    }

    /**
     * Result of the download task: either a path with OK, or a null path with FILE_NOT_FOUND when
     * the item could not be loaded.
     */
    private static final class DocumentResult {

        private enum Status {
            FILE_NOT_FOUND, OK
        }

        public static DocumentResult of(String path, Status status) {
            DocumentResult res = new DocumentResult();
            res.path = path;
            res.status = status;
            return res;
        }

        private String path;

        private Status status;
    }
}
