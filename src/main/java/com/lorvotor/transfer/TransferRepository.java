/*
 * Contract for a list of pending transfer changes with per-id cancel, pause, resume and keep-local
 * actions, plus listeners that are told to refresh when the list changes.
 */
package com.lorvotor.transfer;

import com.lorvotor.shareplus.api.Refreshable;
import com.lorvotor.shareplus.field.SyncChange;

import java.util.List;

public interface TransferRepository {

	List<SyncChange> getItems();

	void addListener(Refreshable refresh);

	void cancelTransfer(String id);

	void removeListener(Refreshable refresh);

	void pauseTransfer(String id);

	void resumeTransfer(String id);

	void keepLocalVersion(String id);
}
