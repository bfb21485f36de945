/*
 * Removes one list item from the device through the sync service, running the work under a
 * progress dialog. The item must be given through setItem before execute2. The background callback
 * reads the item field when it runs, not when the dialog is created.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.ui.util.BusyTaskDialog;

public class RemoveFromDeviceCommand extends BaseCommand implements ItemAware {

    /**
     * Read from the background thread inside runInBackground.
     */
    private SpList item;

    @Override
    public final String getTitle(Resources resources) {
        return resources.getString(R.string.remove_from_device);
    }

    @Override
    public final CommandType getType() {
        return CommandType.RemoveFromDevice;
    }

    @Override
    public final void execute2(CommandContext commandContext) {
        // Final so the anonymous callback can capture it for the error toast.
        final Context context = commandContext.getContext();
        // Removal runs in the background under a progress dialog titled with this command's title.
        // An error is shown to the user; the success and cancel callbacks are empty.
        BusyTaskDialog.showProgress(context, new BusyTaskDialog.TaskCallback() {

            @Override
            public void runInBackground() {
                DataManager syncService = ServiceLocator.getSyncService();
                // Any DataManagerException raised here is delivered to onError below.
                syncService.removeItem(item);
            }

            @Override
            public void onError(DataManagerException error) {
                // The exception's message is shown as is, for the long toast duration.
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onCancel() {
            }

        }, getTitle(context.getResources()));
    }

    @Override
    public final void setItem(SpList item) {
        this.item = item;
    }
}
