/*
 * Uploads one pending file and records the outcome in the repository. The repository first marks
 * the item as processing, and then the uploader sends the file along with the item's version.
 * Success stores the returned token, while each kind of failure becomes a repository state. While
 * the upload runs, the holder exposes the item so cancel can fire the progress signal.
 */
package com.lorvotor.fileprovider.sync;

import com.lorvotor.commons.CancelableProgress;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPItemUploadCancelledException;
import com.lorvotor.fileprovider.api.FPItemUploadConflictException;
import com.lorvotor.fileprovider.api.FPSyncProcessException;
import com.lorvotor.fileprovider.callbacks.ItemUploader;
import com.lorvotor.fileprovider.core.storage.ItemRepository;
import com.lorvotor.fileprovider.core.storage.PendingItem;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.SyncStatus;
import com.lorvotor.utils.ResourceStrings;

import java.io.File;

public final class FileUploadTask implements UploadTask {
	public FileUploadTask(
			String sourceKey,
			ItemUploader uploader,
			ItemRepository repository,
			ProgressFactory progressFactory) {
		this.sourceKey = sourceKey;
		this.uploader = uploader;
		this.repository = repository;
		this.progressFactory = progressFactory;
	}
	
	private String sourceKey;
	private ItemUploader uploader;
	private ItemRepository repository;
	private ProgressFactory progressFactory;
	private ItemHolder holder;
	private CancelableProgress progress;

	@Override
	public void upload() throws FPSyncProcessException {
		// The progress object is created before processing starts, so cancel has a signal to fire
		// as soon as the holder is set.
		progress = progressFactory.createProgress();
		
		PendingItem item = repository.startProcessing(sourceKey);
		holder = new ItemHolderImpl(item, progress);
		
		try {
			String newToken = uploader.uploadFile(sourceKey, new File(item.getAbsolutePath()), item.getVersion(), progress);
			repository.markFinished(sourceKey, newToken);
		} catch (FPConnectivityException e) {
			// A connectivity loss queues a silent retry. A deleted file, a version conflict or any
			// other FPException is recorded on the item, and a cancellation simply ends
			// processing.
			repository.retryUpdateSilently(sourceKey, ResourceStrings.getString2(R.string.pending_update_upload_failed_retry));
		} catch (FPItemNotFoundException e) {
			repository.markError(sourceKey, ResourceStrings.getString2(R.string.fp_item_upload_file_deleted));
		} catch (FPItemUploadCancelledException e) {
			repository.cancelProcessing(sourceKey);
		} catch (FPItemUploadConflictException e) {
			repository.markConflict(sourceKey, e.getLocalizedMessage(), e.getVersion());
		} catch (FPException e) {
			repository.markError(sourceKey, e.getLocalizedMessage());
		} finally {
			// Cleared in every case, so a cancel after the upload has ended returns false.
			holder = null;
		}
	}

	@Override
	public boolean cancel() {
		// The field is read once into a local, so the check and the use below see the same holder;
		// cancelling happens only while the item reports Processing.
		ItemHolder current = holder;
		if (current != null && current.getItem().getState() == SyncStatus.Processing) {
			progress.getSignal().cancel();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getSourceKey() {
		return sourceKey;
	}
}
