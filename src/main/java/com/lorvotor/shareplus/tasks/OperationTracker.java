package com.lorvotor.shareplus.tasks;

import com.lorvotor.shareplus.api.DataService;
import com.lorvotor.shareplus.field.ListItemUpdate;
import com.lorvotor.shareplus.field.SyncStatus;
import com.lorvotor.shareplus.svclient.ServiceCallContext;

/**
 * Maintains current operation and it's status.
 * 
 * @see ListItemUpdate
 */
public final class OperationTracker {
	/**
	 * Tracks at most one active update. All public methods are synchronized on this tracker.
	 */
	private DataService dataManager;

	private ActiveOperation current;

	/**
	 * Initializes a new instance of operation tracker.
	 * 
	 * @param dataManager
	 *            Data manager used to notify for advanced operation
	 */
	public OperationTracker(DataService dataManager) {
		this.dataManager = dataManager;
	}

	private static final class ActiveOperation {
		public ActiveOperation(ListItemUpdate item, ServiceCallContext cancelToken) {
			this.item = item;
			this.cancelToken = cancelToken;
		}

		/**
		 * @return the item
		 */
		public ListItemUpdate getItem() {
			return item;
		}

		public void cancel(){
			cancelToken.cancel();
		}

		public boolean isCancelled() {
			return cancelToken.isCancelled();
		}

		private ListItemUpdate item;
		private ServiceCallContext cancelToken;
	}

	/**
	 * @param departureIndex
	 *            Current depart index
	 * @param cancelToken
	 *            Cancel token for the operation
	 * @return Item updated by the operation
	 */
	public synchronized ListItemUpdate startOperation(int departureIndex, ServiceCallContext cancelToken) {
		// When no update exists at the index, null is returned and the previous current operation
		// is kept.
		ListItemUpdate item = dataManager.findItemUpdate(departureIndex);
		if (item == null) {
			return null;
		}

		current = new ActiveOperation(item, cancelToken);

		return item;
	}

	/**
	 * @param operationStatus
	 *            Current operation status
	 * @param projectedIndex
	 *            Projected index of the operation
	 * @param label
	 *            New label of the operation
	 */
	public synchronized boolean updateOperationState(SyncStatus operationStatus, String projectedIndex, String label) {
		// Requires a prior successful startOperation; current is null until then.
		ListItemUpdate item = current.getItem();
		item.setStatus(operationStatus);

		int currentIndex = item.getIndex();

		if (operationStatus == SyncStatus.Finished) {
			dataManager.removeProcessingItemUpdate(currentIndex);
		} else if (operationStatus == SyncStatus.Error) {
			if (current.isCancelled()) {
				dataManager.removeItemUpdate(currentIndex);

				item.setStatus(SyncStatus.Canceled);
				item.setLabel((String) null);

				return false;
			}

			dataManager.markItemUpdateFailed(currentIndex, label);
		} else if (operationStatus == SyncStatus.Conflict) {
			if (current.isCancelled()) {
				dataManager.removeItemUpdate(currentIndex);

				item.setStatus(SyncStatus.Canceled);
				item.setLabel((String) null);

				return false;
			}

			dataManager.markItemUpdateConflicted(currentIndex, projectedIndex, label);
		} else if (operationStatus == SyncStatus.Pending) {
			dataManager.markItemUpdatePending(currentIndex, label);
		} else {
			// Only Finished, Error, Conflict and Pending are accepted.
			throw new IllegalArgumentException();
		}

		item.setStatus(operationStatus);
		item.setLabel(label);

		return true;
	}

	/**
	 * Stop the current operation if it has the given index.
	 * 
	 * @param departureIndex
	 *            Index of the operation to stop
	 */
	public synchronized boolean stopOperation(int departureIndex) {
		// Only cancels when the index matches. current stays set after cancelling.
		if (current == null || departureIndex != current.getItem().getIndex()) {
			return false;
		}

		current.cancel();

		return true;
	}

	public synchronized void stopCurrent() {
		if (current != null) {
			current.cancel();
		}
	}

	/**
	 * Same precondition: an operation must have been started.
	 */
	public synchronized ListItemUpdate getCurrent() {
		return current.getItem();
	}
}
