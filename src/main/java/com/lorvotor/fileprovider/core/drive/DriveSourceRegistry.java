/*
 * Keeps Drive sources in a SourceRepository, keyed by the descriptor id, then "_", then the
 * account name. Adding builds a DriveSource from the shared descriptor. Lookups accept an item id
 * and reduce it to its source id through DriveIds.toSourceId first.
 */
package com.lorvotor.fileprovider.core.drive;

import com.lorvotor.fileprovider.api.FPSourceAlreadyExistsException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.api.SourceInfo;
import com.lorvotor.fileprovider.api.SourceInfo2;
import com.lorvotor.shareplus.R;
import com.lorvotor.utils.ResourceStrings;

import java.util.ArrayList;
import java.util.Collection;

public final class DriveSourceRegistry implements DriveSourceManager {
	private final SourceInfo storageInfo;
	private final SourceRepository sourceStore;

	public DriveSourceRegistry(SourceInfo descriptor, SourceRepository store) {
		this.storageInfo = descriptor;
		this.sourceStore = store;
	}

	@Override
	public synchronized SourceInfo getInfo() {
		return this.storageInfo;
	}

	@Override
	public Collection<SourceInfo2> getEntries() {
		// Returns a fresh list on each call, so adding to or removing from it does not change the
		// store.
		return new ArrayList(this.sourceStore.getAll());
	}

	@Override
	public void addSource(String userName, String accountName) throws FPSourceAlreadyExistsException {
		// For example, descriptor id drive and account user1 give key drive_user1, so adding the
		// same account twice yields the same key.
		String key = this.buildSourceKey(accountName);
		DriveSource source = new DriveSource(key, this.storageInfo, accountName, userName);
		this.sourceStore.add(source);
	}

	private String buildSourceKey(String accountName) {
		return String.format("%s%s%s", this.storageInfo.getId(), "_", accountName);
	}

	@Override
	public DriveSource getSource(String id) throws FPSourceNotFoundException {
		String sourceId = DriveIds.toSourceId(id);
		DriveSource source = this.sourceStore.get(sourceId);
		// An unknown id ends in FPSourceNotFoundException with a localized message, never in a
		// null return.
		if (source == null) {
			throw new FPSourceNotFoundException(ResourceStrings.getString2(R.string.fp_source_not_found));
		} else {
			return source;
		}
	}

	@Override
	public void removeSource(String sourceId) {
		// Unlike getSource, this passes the id to the store as given, without toSourceId.
		this.sourceStore.remove(sourceId);
	}
}
