/*
 * Replaces a stored document with a file the user picks. onItemPicked must run first to supply the
 * host fragment, whose FilePickerHelper runs the picker with this command as the callback.
 * onFileSelected then logs an analytics event, shows a progress dialog and starts a background
 * task on the chosen file. When that task finishes it hides the dialog and either saves the item
 * with its site library or shows the error.
 */
package com.lorvotor.shareplus.ui.command;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.SharePlusApplication;
import com.lorvotor.shareplus.contenttype.ContentTypes;
import com.lorvotor.shareplus.api.AsyncOperation;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.ui.BaseContentFragment;
import com.lorvotor.shareplus.ui.FilePickerHelper;
import com.lorvotor.shareplus.ui.model.FileModel;
import com.lorvotor.shareplus.ui.util.Dialogs;
import com.lorvotor.utils.ItemSaver;

import java.io.File;
import java.net.URISyntaxException;

public class ReplaceDocumentCommand extends BaseCommand implements ItemPickerListener, SharePointItemCommand, FilePickerHelper.PickCallback {

    /**
     * Set by onItemPicked. execute2 dereferences it, so calling execute2 first throws a
     * NullPointerException.
     */
    private BaseContentFragment<?> host;
    private SharePointItem document;
    private FilePickerHelper replacer;
    /**
     * Saved in execute2 for later use by onFileSelected and the task's onDone.
     */
    private Context context;
    /**
     * Shared between onFileSelected, which creates it, and the task callbacks, which hide it.
     */
    private ProgressDialog progressDialog;

    @Override
    public final String getTitle(Resources resources) {
        return resources.getString(R.string.replace_document);
    }

    @Override
    public final CommandType getType() {
        return CommandType.ReplaceDocument;
    }

    @Override
    public final void execute2(CommandContext commandContext) {
        context = commandContext.getContext();
        replacer = host.getResultHandler();
        // The picker reports the chosen file back through onFileSelected.
        replacer.pickFromDocument(document, this);
    }

    @Override
    public final void setItem(SharePointItem item) {
        document = item;
    }

    @Override
    public final void onItemPicked(BaseContentFragment<?> fragment) {
        host = fragment;
    }

    private AsyncOperation<FileModel, Void, Void> createUploadTask() {
        return new AsyncOperation<FileModel, Void, Void>() {
            @Override
            protected Void runOperation(SyncMode mode, FileModel... params) throws DataManagerException {
                DataManager syncService = ServiceLocator.getSyncService();
                // Only the first FileModel is used. Execute is called with exactly one argument.
                String path = params[0].getPath();

                File file = new File(path);
                try {
                    // Calls copyToFile with the document's URI from the sync service and a File
                    // for the chosen path.
                    syncService.copyToFile(syncService.getItemUri(document), file);
                } catch (URISyntaxException e) {
                    // The URI error is not rethrown, so runOperation still returns null normally
                    // after hiding the dialog.
                    progressDialog.hide();
                }
                return null;
            }

            @Override
            protected void onDone(boolean success, Void result, DataManagerException error) {
                if (success) {
                    progressDialog.hide();
                    Dialogs.showToast(context, R.string.item_saved_toast);
                    // The document is saved together with the library of its own site.
                    ItemSaver.saveItemWithList(document.getSite().getSiteLibrary(), document);
                } else {
                    progressDialog.hide();
                    // The DataManagerException from the failed run is passed to the error dialog.
                    Dialogs.showError(context, error, null);
                }
            }
        };
    }

    @Override
    public final void onFileSelected(FileModel argument) {
        // The event records the document's content type name under the "Replace" action.
        SharePlusApplication.getUtilsManager().sendEvent("Item Type", "Replace",
                ContentTypes.getTypeName(document));
        // Shown before the upload starts, with no cancel listener. It is hidden when the upload ends.
        progressDialog = Dialogs.showProgress(context, R.string.updating_in_progress, (DialogInterface.OnCancelListener) null);
        createUploadTask().execute(argument);
    }

}
