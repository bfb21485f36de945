/*
 * Asks the user to confirm, then discards the check-out of the item set through setItem. execute2
 * stores the context and shows the confirmation dialog. onConfirm logs an analytics event and
 * calls runCheckOut, whose background task calls performOperation with the current cancel token.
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
import com.lorvotor.shareplus.ui.ConfirmCallback;
import com.lorvotor.shareplus.ui.util.Dialogs;

/**
 * Confirms with the user, then runs the background operation of CheckOutOperationCommand with
 * performOperation as its work.
 */
public class DiscardCheckOutCommand extends CheckOutOperationCommand implements SharePointItemCommand, ConfirmCallback {

	@Override
	public final String getTitle(Resources res) {
		return res.getString(R.string.discard_check_out);
	}

	@Override
	public final CommandType getType() {
		return CommandType.DiscardCheckOut;
	}
	
	@Override
	public final void execute2(CommandContext ctx) {
		// The context is stored before the dialog opens so that runCheckOut's dialogs and
		// getErrorMessage can use it after confirmation.
		setContext(ctx.getContext());
		Dialogs.showConfirmation(ctx.getContext(), R.string.confirm_discard_check_out, R.string.confirm_discard_check_out_message, R.string.discard, this);
	}

	@Override
	public final void onConfirm() {
        SharePlusApplication.getUtilsManager().sendEvent(
                "Item Type", "Discard Check Out", ContentTypes.getTypeName(getItem()));

		runCheckOut();
	}

	@Override
	public final boolean performOperation() throws DataManagerException {
		DataManager syncService = ServiceLocator.getSyncService();
		
		// A false result becomes the alert built from getErrorMessage and DISCARD_CHECK_OUT_ERROR,
		// and a thrown exception becomes the error dialog with a retry.
		return syncService.discardCheckOut(getItem(), getCancelToken());
	}

	@Override
	public final String getErrorMessage() {
		return getContext().getString(R.string.discard_check_out_error_message);
	}

	@Override
	protected final ErrorType getErrorType() {
		return ErrorType.DISCARD_CHECK_OUT_ERROR;
	}

}
