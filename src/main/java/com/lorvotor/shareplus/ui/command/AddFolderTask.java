/*
 * Background operation that asks the sync service to create the folder and then reports the
 * server's answer. It runs as an inner FolderTask of an AddFolderCommand and reads that command's
 * parent list, content type item, extra name, activity and listener.
 */
package com.lorvotor.shareplus.ui.command;

import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.field.ServerResponse;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.util.Dialogs;

class AddFolderTask extends AddFolderCommand.FolderTask<String, ServerResponse> {

    final AddFolderCommand command;

    private String folderName;

    AddFolderTask(AddFolderCommand aCmd) {
        // The qualified super call binds the inner FolderTask to this command, which supplies the
        // activity for its dialogs.
        aCmd.super();
        command = aCmd;
    }

    @Override
    protected ServerResponse runOperation(SyncMode sync, String... requests) throws DataManagerException {
        // The first request is the name the user typed; createFolder passes exactly one.
        folderName = requests[0];

        ServerResponse response =
                ServiceLocator.getSyncService().createFolder(command.parent, command.folderName, command.folder.getId(), folderName, sync);
        return response;
    }

    @Override
    protected void onSuccess(ServerResponse result) {
        // A null response shows nothing. Access denied is reported as a duplicate-name error, and
        // any other failure shows the server's own message.
        if (result != null) {
            if (result.isSuccess()) {
                command.listener.dispose();
            } else if (result.isAccessDenied()) {
                Dialogs.showErrorAlert(command.activity,
                        command.activity.getString(R.string.add_folder_error_duplicated_message),
                        android.R.string.ok, ErrorType.ADD_FOLDER_ERROR, null, null);
            } else {
                // Show the message returned by the server
                Dialogs.showErrorAlert(command.activity, result.getMessage(), android.R.string.ok,
                        ErrorType.GENERIC_ERROR, null, null);
            }
        }
    }
}
