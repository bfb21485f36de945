/*
 * Syncs the list set through setItem behind a busy dialog titled with the command's own title,
 * then removes that list's name from the sync queue. The work runs in BusyTaskDialog's background
 * callback. A DataManagerException is shown as a generic error alert, and success and cancel do
 * nothing.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.Context;
import android.content.res.Resources;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.ui.util.BusyTaskDialog;
import com.lorvotor.shareplus.ui.util.Dialogs;

public class KeepOnDeviceCommand extends BaseCommand implements ItemAware {

	private SpList item;

	@Override
	public final String getTitle(Resources res) {
		return res.getString(R.string.keep_on_device);
	}

	@Override
	public final CommandType getType() {
		return CommandType.KeepOnDevice;
	}

	@Override
	public final void execute2(CommandContext ctx) {
		final Context context = ctx.getContext();
		
        BusyTaskDialog.TaskCallback task = new BusyTaskDialog.TaskCallback() {

			@Override
			public void runInBackground() {
				// The list is registered for sync first, then its sync is started.
				final DataManager localDataManager = ServiceLocator.getSyncService();
				// The name is read once and used for the queue removal, which takes the list name
				// rather than the SpList.
				final String listName = item.getName();
                localDataManager.syncList(item);
				
				localDataManager.removeFromSyncQueue(listName);
			}

			@Override
			public void onSuccess() {}

			@Override
			public void onError(DataManagerException ex) {
				// The exception message is shown as is, under ErrorType.GENERIC_ERROR with only an
				// OK button and no retry.
				Dialogs.showErrorAlert(context, ex.getMessage(), android.R.string.ok, ErrorType.GENERIC_ERROR, null, null);
			}

			@Override
			public void onCancel() {}
        };
        
        // The title comes from the context's resources, so the dialog carries the same title as
        // the command.
        BusyTaskDialog.showProgress(context, task, getTitle(context.getResources()));
	}

	@Override
	public final void setItem(SpList item) {
		this.item = item;
	}
	
}
