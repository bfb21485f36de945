/*
 * Merges transfer items from a data manager and a sync manager into one list, and routes each
 * per-item action by identifier. cancelTransfer, pauseTransfer, resumeTransfer and
 * keepLocalVersion send identifiers that SpIdentifiers.isSpKey recognizes to the data manager, and
 * all other identifiers to the sync manager. Callbacks from either source trigger a refresh on
 * every registered Refreshable, whatever their arguments. getItems builds a fresh list on each
 * call.
 */
package com.lorvotor.transfer.impl;

import com.lorvotor.fileprovider.core.storage.PendingItem;
import com.lorvotor.fileprovider.sync.ItemStatusListener;
import com.lorvotor.fileprovider.sync.SyncManager;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.ItemSetCallback;
import com.lorvotor.shareplus.api.Refreshable;
import com.lorvotor.shareplus.field.DocumentReference;
import com.lorvotor.shareplus.field.ListItemUpdate;
import com.lorvotor.shareplus.field.SyncChange;
import com.lorvotor.transfer.TransferRepository;
import com.lorvotor.utils.SpIdentifiers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Transfer repository listening through {@link ItemStatusListener} and {@link ItemSetCallback}.
 * Items come from two sources, the data manager and the sync manager; this class returns them
 * in one list and notifies its listeners whenever either source reports a change.
 */
public final class TransferRepositoryImpl implements TransferRepository, ItemStatusListener, ItemSetCallback {

	private DataManager service;
	private SyncManager fileSource;
	private List<Refreshable> listeners;

	public TransferRepositoryImpl(DataManager service, SyncManager fileSource) {
		this.service = service;
		this.fileSource = fileSource;
		listeners = new CopyOnWriteArrayList<>();
		// Registering in the constructor means changes from either source start triggering
		// refreshes as soon as the object exists.
		service.addDocumentListener(this);
		fileSource.addStatusListener(this);

	}

	@Override
	public void addListener(Refreshable refresh) {
		listeners.add(refresh);
	}

	@Override
	public void removeListener(Refreshable refresh) {
		listeners.remove(refresh);
	}

	@Override
	public List<SyncChange> getItems() {
		// Data manager items come first, then sync manager items. Because this is a new list,
		// callers may modify it without touching either source.
		List<SyncChange> result = new ArrayList<>();
		result.addAll(service.getSyncChanges());
		result.addAll(fileSource.getItems());
		return result;
	}

	@Override
	public void cancelTransfer(String id) {
		if (SpIdentifiers.isSpKey(id)) {
			service.discardSyncItem(id);
		} else {
			fileSource.removeSource(id);
		}
	}

	@Override
	public void pauseTransfer(String id) {
		if (SpIdentifiers.isSpKey(id)) {
			service.canDiscardSyncItem(id);
		} else {
			fileSource.cancelUpload(id);
		}
	}

	@Override
	public void resumeTransfer(String id) {
		// Resuming and keeping the local version route the same way and make the same calls:
		// restoreSyncItem for data manager keys, and retryUpload otherwise.
		if (SpIdentifiers.isSpKey(id))
			service.restoreSyncItem(id);
		 else {
			fileSource.retryUpload(id);
		 }
	}

	@Override
	public void keepLocalVersion(String id) {
		if (SpIdentifiers.isSpKey(id)) {
			service.restoreSyncItem(id);
		} else {
			fileSource.retryUpload(id);
		}
	}

	private void notifyListeners() {
		// The copy-on-write list lets a Refreshable unregister inside refresh without breaking the
		// loop.
		for (Refreshable listener : listeners) {
			listener.refresh();
		}
	}

	@Override
	public void addFilter(DocumentReference reference) {
		notifyListeners();
	}

	@Override
	public void onResult(ListItemUpdate result) {
		notifyListeners();
	}

	@Override
	public void onItemStatusChanged(PendingItem item, boolean active) {
		notifyListeners();
	}
}
