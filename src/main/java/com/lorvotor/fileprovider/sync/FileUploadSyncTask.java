/*
 * Uploads pending items one at a time until no item remains that this run has not already tried,
 * then informs the completion listener. Each item is handled by a task from the factory, and the
 * current task is kept so cancellation can reach it. The pending list is re-read from the
 * repository after every upload, so items added during a run are picked up.
 */
package com.lorvotor.fileprovider.sync;

import android.util.Log;

import com.lorvotor.commons.CancelCallback;
import com.lorvotor.fileprovider.api.FPSyncProcessException;
import com.lorvotor.fileprovider.callbacks.ItemUploader;
import com.lorvotor.fileprovider.core.storage.ItemRepository;
import com.lorvotor.fileprovider.core.storage.PendingItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class FileUploadSyncTask implements CancelCallback, Runnable {
	public FileUploadSyncTask(
			SyncRunListener completionListener,
			ItemRepository repository,
			ItemUploader uploader,
			ProgressFactory progressFactory,
			UploadTaskFactory taskFactory) {
		this.completionListener = completionListener;
		this.repository = repository;
		this.uploader = uploader;
		this.progressFactory = progressFactory;
		this.taskFactory = taskFactory;
	}
	
	private SyncRunListener completionListener;
	private ItemRepository repository;
	private ItemUploader uploader;
	private ProgressFactory progressFactory;
	private UploadTaskFactory taskFactory;
	private UploadTask currentTask;
	
	@Override
	public void run() {
		// Each pending source is attempted at most once per run.
		Set<String> uploading = new HashSet<String>();
		try {
		List<PendingItem> items = pendingItems(uploading);
		while (items.size() > 0) {
			try {
				String sourceKey = items.get(0).getItemId();
				// The key is recorded before the upload, so an item that stays pending is not
				// tried again in this run. For example, with A and B pending, if A stays pending
				// then B is taken next, after which nothing untried remains and the loop ends.
				uploading.add(sourceKey);
				currentTask = taskFactory.createTask(sourceKey, uploader, repository, progressFactory);
				currentTask.upload();
			} catch (FPSyncProcessException e) {
				Log.e("FPFileUpdateSyncTask", e.getLocalizedMessage(), e);
			}
			items = pendingItems(uploading);
		}
		
		} finally {
			// Reached when no pending item remains outside the set of keys already tried, or when the run fails.
			completionListener.onRunFinished();
		}
	}
	
	private List<PendingItem> pendingItems(Set<String> excluded) {
		List<PendingItem> result = new ArrayList<PendingItem>();
		for (PendingItem item : repository.listPending()) {
			if (!excluded.contains(item.getItemId())) {
				result.add(item);
			}
		}
		
		return result;
	}
	
	@Override
	public void onCancel() {
		currentTask.cancel();
	}

	public boolean cancelSource(String sourceKey) {
		// Cancels only when the running task belongs to the given key; before any task exists, or
		// for another key, it returns false.
		return currentTask != null && currentTask.getSourceKey().equals(sourceKey) ? currentTask.cancel() : false;
	}
}
