/*
 * Checks out the current item through the sync service. It records a Check Out event with the
 * item's type name, then relies on CheckOutOperationCommand's runCheckOut to call
 * performOperation. Failures are shown with the check_out_error message and the
 * GENERIC_ERROR_NO_REPORT error type.
 */
package com.lorvotor.shareplus.ui.command;

import android.content.res.Resources;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.SharePlusApplication;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.contenttype.ContentTypes;

/**
 * Checks out an item.
 */
public class CheckOutCommand extends CheckOutOperationCommand implements SharePointItemCommand {

    @Override
    public final String getTitle(final Resources res) {
        return res.getString(R.string.check_out);
    }

    @Override
    public final CommandType getType() {
        return CommandType.CheckOut;
    }

    @Override
    public final void execute2(final CommandContext context) {
        // The context must be stored before runCheckOut, because getErrorMessage reads it back
        // through getContext.
        setContext(context.getContext());
        SharePlusApplication.getUtilsManager().sendEvent("Item Type", "Check Out",
                ContentTypes.getTypeName(getItem()));
        runCheckOut();
    }

    @Override
    protected final boolean performOperation() throws DataManagerException {
        DataManager manager = ServiceLocator.getSyncService();
        // Each attempt gets the new SyncMode that runCheckOut stored, through getCancelToken.
        // performOperation returns the outcome of the check-out as reported by the sync service.
        return manager.checkOutItem(getItem(), getCancelToken());
    }

    @Override
    public final String getErrorMessage() {
        // Reads the context stored by execute2, so it is only usable after execute2 has run.
        return getContext().getString(R.string.check_out_error);
    }

    @Override
    protected final ErrorType getErrorType() {
        return ErrorType.GENERIC_ERROR_NO_REPORT;
    }
}
