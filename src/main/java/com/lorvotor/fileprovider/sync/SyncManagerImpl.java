/*
 * Runs upload passes over the repository's pending items and tells sync listeners when each pass
 * starts and ends. start sets a guarded running flag, notifies listeners and runs a
 * FileUploadSyncTask on the calling thread. The task calls onRunFinished, which clears the flag
 * and notifies listeners again. As a repository listener, the class requests a new sync when an
 * item turns pending with the flag set.
 */
package com.lorvotor.fileprovider.sync;

import android.util.Log;

import com.lorvotor.fileprovider.api.FPSyncProcessException;
import com.lorvotor.fileprovider.callbacks.ItemUploader;
import com.lorvotor.fileprovider.core.storage.ItemRepository;
import com.lorvotor.fileprovider.core.storage.PendingItem;
import com.lorvotor.shareplus.api.ApiRegistry;
import com.lorvotor.shareplus.field.EditMode;
import com.lorvotor.shareplus.field.SyncChange;
import com.lorvotor.shareplus.field.SyncStatus;
import com.lorvotor.shareplus.logic.sync.SyncSetup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SyncManagerImpl implements SyncManager, SyncRunListener, ItemStatusListener {
	public SyncManagerImpl(
			ItemRepository repository,
			ItemUploader uploader,
			ProgressFactory progressFactory,
			UploadTaskFactory taskFactory) {
		this.repository = repository;
		this.uploader = uploader;
		running = false;
		this.progressFactory = progressFactory;
		this.taskFactory = taskFactory;
		// Registered as a repository listener during construction, so status changes arrive from
		// the start.
		repository.addListener(this);
		// Copy-on-write, so listeners can be added while a notification loop is iterating.
		listeners = new CopyOnWriteArrayList<SyncListener>();
	}
	
	private ItemRepository repository;
	private ItemUploader uploader;
	/**
	 * Static, so the check-and-set in start is serialized across every instance.
	 */
	private static final Object lock = new Object();
	private boolean running;
	private ProgressFactory progressFactory;
	private UploadTaskFactory taskFactory;
	private FileUploadSyncTask syncTask;
	private List<SyncListener> listeners;

	@Override
	public final void start() {
		synchronized (lock) {
			// A call made while a run is active returns at once, so an instance never runs two
			// passes together.
			if (running) {
				return;
			} else {
				running = true;
			}
		}
		
		notifyStarted();
		syncTask = new FileUploadSyncTask(this, repository, uploader, progressFactory, taskFactory);
		// Runs synchronously, so start returns only after the task's finally has called
		// onRunFinished.
		syncTask.run();
	}

	@Override
	public final boolean isRunning() {
		return running;
	}

	@Override
	public final void onRunFinished() {
		synchronized (lock) {
			running = false;
		}
		notifyStopped();
	}

	private void notifyStarted() {
		for (SyncListener listener : listeners) {
			listener.onSyncStarted();
		}
	}

	private void notifyStopped() {
		for (SyncListener listener : listeners) {
			listener.onSyncFinished();
		}
	}

	@Override
	public final boolean cancelUpload(String sourceName) {
		// Returns false when no run has been started yet.
		return syncTask != null && syncTask.cancelSource(sourceName);
	}

	@Override
	public final boolean retryUpload(String sourceName) {
		boolean success = false;
		try {
			// Reports true only if the repository call does not throw; failures are logged
			// instead.
			repository.retryUpdate(sourceName, "");
			success = true;
		} catch (FPSyncProcessException e) {
			Log.e("FPSyncManagerImpl", e.getLocalizedMessage(), e);
		}
		
		return success;
	}

	@Override
	public final void addStatusListener(ItemStatusListener listener) {
		repository.addListener(listener);
	}

	@Override
	public final void addListener(SyncListener listener) {
		listeners.add(listener);
	}

	@Override
	public final boolean removeSource(String sourceName) {
		boolean success = false;
		try {
			repository.cancelUpdate(sourceName);
			success = true;
		} catch (FPSyncProcessException e) {
			Log.e("FPSyncManagerImpl", e.getLocalizedMessage(), e);
		}
		
		return success;
	}

	@Override
	public final List<SyncChange> getItems() {
		List<PendingItem> items = repository.listAll();
		List<SyncChange> result = new ArrayList<SyncChange>();
		for (PendingItem item : items) {
			result.add(toSyncItemInfo(item));
		}
		
		return result;
	}

	private SyncChange toSyncItemInfo(PendingItem item) {
		SyncChange info = new SyncChange();
		info.setName(item.getItemId());
		info.setEditMode(EditMode.Edit);
		info.setStatus(item.getState());
		info.setLocalPath(item.getAbsolutePath());
		info.setErrorMessage(item.getErrorMessage());
		// The retry count comes from the API registry's resolver, which is given the item's MIME
		// type and path.
		info.setRetryCount(ApiRegistry.getInstance().getResolver().resolveInt(item.getMimeType(), false, item.getAbsolutePath()));

		return info;
	}

	@Override
	public final void onItemStatusChanged(PendingItem item, boolean changed) {
		// Only an item back in Pending, with the flag set, triggers a new sync request.
		if (changed && item.getState() == SyncStatus.Pending) {
			SyncSetup.requestSync();
		}
	}

}
