/*
 * Finds the documents folder of the site at a chosen index and opens it as a list. execute2 shows
 * a BusyTaskDialog. Its background callback asks the sync service to resolve the site, read its
 * contents and pick a folder. On success the folder goes to a ViewListCommand; when no folder
 * matches, a not-found error is shown instead. An error offers a retry, which reruns execute2, and
 * a second action that sets the cancelled flag. The flag is shared by all runs of this command and
 * is never reset, so once it is set, later runs show nothing.
 */
package com.lorvotor.fileprovider.ui;

import android.content.Context;
import android.content.res.Resources;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SiteContents;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.ui.command.CommandContext;
import com.lorvotor.shareplus.ui.command.CommandType;
import com.lorvotor.shareplus.ui.command.FragmentCommand;
import com.lorvotor.shareplus.ui.command.ViewListCommand;
import com.lorvotor.shareplus.ui.util.BusyTaskDialog;
import com.lorvotor.shareplus.ui.util.ClickAction;
import com.lorvotor.shareplus.ui.util.Dialogs;

import java.util.List;
import java.util.Locale;

public final class OneDriveNavigator extends FragmentCommand {

    /**
     * Set from the busy dialog's cancel or the error dialog's second action, and checked before
     * any result is shown.
     */
    private boolean cancelled;
    /**
     * Site index passed to getSite. It stays 0 unless setIndex is called before execute2.
     */
    private int index;

    public void setIndex(int value) {
        this.index = value;
    }

    @Override
    public String getTitle(Resources resources) {
        return null;
    }

    @Override
    public CommandType getType() {
        return null;
    }

    @Override
    public void execute2(CommandContext listener) {
        openOneDrive(index, listener);
    }

    /**
     * Each folder gets a label test and then a URL test, and the first folder that passes either
     * one wins. The label test compares "documents" or "personal documents" ignoring case; the URL
     * test looks for "documents" in the lower-cased web URL. Example: [A with URL .../Shared
     * Documents, B labelled Documents] returns A, because A's URL matches before B is reached.
     * Returns null when the list is null or nothing matches.
     */
    private SpList findDocumentsFolder(int resourceIndex) throws DataManagerException {
        final DataManager facade = ServiceLocator.getSyncService();
        SiteSettings resource = facade.getSite(resourceIndex);
        SyncMode syncMode = new SyncMode();
        final List<SpList> folders = fetchFolderList(resource, syncMode);
        SpList documents = null;
        if (folders != null) {
            for (SpList folder : folders) {
                if (documents == null) {
                    if ("documents".equalsIgnoreCase(folder.getLabel2())
                     || "personal documents".equalsIgnoreCase(folder.getLabel2())) {
                        documents = folder;
                    }
                }
                if (documents == null) {
                    if (folder.getWebUrl().toLowerCase(Locale.getDefault()).contains("documents")) {
                        documents = folder;
                    }
                }
            }
        }
        return documents;
    }

    /**
     * Returns null when the site cannot be resolved or its contents are null. Both service calls
     * share the caller's SyncMode instance.
     */
    private List<SpList> fetchFolderList(SiteSettings resource, SyncMode syncMode) throws DataManagerException {

        List<SpList> folders = null;
        final DataManager facade = ServiceLocator.getSyncService();
        SiteLibrary site = facade.resolvePath(resource, syncMode);
        if (site != null) {
            SiteContents contents = facade.checkPath(site, syncMode);
            if (contents != null) {
                folders = contents.getFolders();
            }
        }
        return folders;
    }

    private void openOneDrive(final int resourceIndex, final CommandContext listener) {
        final Context context = listener.getContext();
        String title = context.getResources()
                              .getString(R.string.fp_open_onedrive_for_business);
        BusyTaskDialog.showProgress(context, new BusyTaskDialog.TaskCallback() {

            // Written by runInBackground and read in onSuccess.
            private SpList folder;

            @Override
            public void runInBackground() throws DataManagerException {
                folder = findDocumentsFolder(resourceIndex);
            }

            @Override
            public void onSuccess() {
                // A result is dropped if the user cancelled through the busy dialog or the error
                // dialog.
                if (!cancelled) {
                    if (folder == null) {
                        Dialogs.showErrorCode(context,
                                              ErrorType.GENERIC_ERROR_NO_REPORT,
                                              R.string.fp_onedrive_for_business_not_found);
                    } else {
                        ViewListCommand viewList = new ViewListCommand();
                        viewList.setItem(folder);
                        viewList.execute2(listener);
                    }
                }
            }

            @Override
            public void onError(DataManagerException ex) {
                if (!cancelled) {
                    Dialogs.showError(context, ex, new ClickAction() {

                        @Override
                        protected void onAction() {
                            // The flag is checked again on click, since it may have changed while
                            // the error dialog was open.
                            if (!cancelled) {
                                // The retry repeats the whole lookup with a new busy dialog, using
                                // the current index field rather than resourceIndex.
                                OneDriveNavigator.this.execute2(listener);
                            }
                        }

                    }, new ClickAction() {

                        @Override
                        protected void onAction() {
                            cancelled = true;
                        }

                    });
                }
            }

            @Override
            public void onCancel() {
                cancelled = true;
            }
        }, title, true);
    }
}
