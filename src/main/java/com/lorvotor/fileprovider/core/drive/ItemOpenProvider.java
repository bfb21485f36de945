/*
 * Creates the task that opens a Drive item. It tries the fallback TaskFactory first. Only when
 * that signals the item cannot be downloaded does it fetch the item's metadata and ask
 * ItemActionFactory for an action instead. The item id carries its source, which is resolved
 * before the Drive id is looked up.
 */
package com.lorvotor.fileprovider.core.drive;

import android.content.Context;

import com.google.api.services.drive.model.File;
import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.api.FPAccessDeniedException;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPDownloadItemErrorException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPPermissionsRequiredException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.callbacks.TaskFactory;

public final class ItemOpenProvider implements TaskFactory {

	private DriveApi driveApi;
	private DriveSourceManager sourceManager;
	private TaskFactory fallbackProvider;
	private ItemActionFactory itemActionFactory;

	public ItemOpenProvider(DriveApi driveApi,
	                        DriveSourceManager sourceManager,
	                        TaskFactory fallbackProvider,
	                        ItemActionFactory itemActionFactory) {
		this.driveApi = driveApi;
		this.sourceManager = sourceManager;
		this.fallbackProvider = fallbackProvider;
		this.itemActionFactory = itemActionFactory;
	}

	@Override
	public Runnable createTask(Context context, String itemId, CancelableProgress cancelable) throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException, FPSourceNotFoundException {
		Runnable action;

		// Only FPDownloadItemErrorException switches paths; every other fallback failure
		// propagates unchanged. GoogleDriveApiClient.downloadFile throws it when file.getDownloadUrl() is null.
		try {
			action = this.fallbackProvider.createTask(context, itemId, cancelable);
		} catch (FPDownloadItemErrorException e) {
			// This path makes a fresh metadata request. Its failures, such as a missing item or an
			// unknown source, propagate to the caller.
			File file = this.resolveItem(itemId);
			action = this.itemActionFactory.createAction(file, context);
		}

		return action;
	}

	private File resolveItem(String itemId) throws FPConnectivityException, FPGenericException, FPItemNotFoundException, FPPermissionsRequiredException, FPSourceNotFoundException {
		// getSource needs the full composite id, so it runs before itemId is reduced to its Drive
		// part.
		DriveSource source = this.sourceManager.getSource(itemId);
		itemId = DriveIds.getItemId(itemId);

		return this.driveApi.getFile(itemId, source);
	}
}
