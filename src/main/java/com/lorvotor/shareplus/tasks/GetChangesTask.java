/*
 * Brings the offline cache of one list up to date. loadChanges reloads the list from the cache by
 * name, makes sure its full metadata is stored, then reads the list's sync state. With no
 * last-modified value it pages through a full fetch; otherwise it asks for changes since the
 * stored token, falling back to a full fetch when the server result requires it. The outcome is
 * written as the list's global sync state and handed to the listener with the latest list
 * metadata. cancelToken goes to every service call, and onCancel only cancels it.
 */
package com.lorvotor.shareplus.tasks;

import android.util.Log;

import com.lorvotor.commons.CancelCallback;
import com.lorvotor.shareplus.api.DataService;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.api.impl.DataAdapterException;
import com.lorvotor.shareplus.field.ItemQuery;
import com.lorvotor.shareplus.field.ResultCode;
import com.lorvotor.shareplus.field.SiteEntry;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.SpListStats;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.shareplus.svclient.SharePointService;

/**
 * Task executed in the background to get changes for given list.
 */
public final class GetChangesTask implements CancelCallback, Runnable {
	private SpList list;
	private String listName;
	private GetChangesListener listener;

	private DataService dataManager;
	private SharePointService service;

	private SyncMode cancelToken = SyncMode.createOffline();

	/**
	 * Create a new task for given list name.
	 * 
	 * @param listName
	 *            Name of the list to update.
	 */
	public GetChangesTask(DataService dataManager,
			SharePointService service, String listName, GetChangesListener listener) {
		this.dataManager = dataManager;
		this.service = service;
		this.listName = listName;
		this.listener = listener;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		Log.v("GetChangesTask",
				"Start execution of getChangesSinceToken for list: " + listName);
		listener.onChangesStarted(listName);

		TaskResult resultCode = loadChanges();
		reportResult(listName, resultCode);

		Log.v("GetChangesTask",
				"Finish execution of getChangesSinceToken for list: "
						+ listName);

		// list may be null here when the list was not found in the cache.
		listener.onChangesReceived(listName, resultCode, list);
	}

	private boolean storeItems(SpList list, ItemQuery result)
			throws DataAdapterException {
		return dataManager.applyListSyncUpdate(list,
				result.getItems(), result.getGroups(), result.getTitle(),
				result.getSubtitle(), false);
	}

	/**
	 * Each page is stored before the next one is requested, by recursing with the page's subtitle
	 * as the next query URI; a store failure ends the fetch as unsuccessful.
	 */
	private TaskResult fetchAllChanges(String queryUri) throws DataAdapterException,
			ServiceException {

		SiteEntry entry = SiteEntry.SiteEntryBuilder.create(list, null, queryUri).getSite();
		ItemQuery result = service.getWeb(entry, cancelToken);
		if (!storeItems(list, result)) {
			return new TaskResult(false);
		}

		if (result.getSubtitle() != null) {
			return fetchAllChanges(result.getSubtitle());
		} else {
			return new TaskResult(true);
		}
	}

	private TaskResult fetchChangesSince(String changeToken) throws DataAdapterException, ServiceException {
		SiteEntry entry = SiteEntry.SiteEntryBuilder.create(list, changeToken, null).getSite();
		ItemQuery result = service.getWeb(entry, cancelToken);

		// Either flag means this incremental result is never stored.
		if (result.isSorted() || result.isShowHidden()) {
			// Reset the list and fall back to a full sync
			if (!dataManager.resetListSyncState(list.getName())) {
				return new TaskResult(false);
			}

			// Metadata is reloaded even if already loaded, so the full fetch starts from freshly
			// loaded list data.
			if (!ensureListLoaded(true)) {
				return new TaskResult(false);
			}

			return fetchAllChanges(null);
		}

		return new TaskResult(storeItems(list, result));
	}

	/**
	 * Loads the full list metadata when it is missing or when forced.
	 * 
	 * @param forceMetadata
	 *            Whether to reload the metadata even if already loaded.
	 */
	private boolean ensureListLoaded(boolean forceMetadata) {
		boolean loaded = list.isLoaded();
		if (loaded && !forceMetadata) {
			return true;
		}

		SpList full;
		try {
			full = service.getFolder(list.getSiteLibrary(), list.getName(),
					cancelToken);
		} catch (ServiceException e) {
			Log.e("GetChangesTask", "Unable to load all list metadata");

			return false;
		}
		if (full == null) {
			Log.e("GetChangesTask", "Unable to load all list metadata");

			return false;
		}

		// The field is replaced before saving, so even if refreshList fails the listener later
		// receives the newly loaded metadata.
		list = full;
		if (!dataManager.refreshList(list)) {
			Log.e("GetChangesTask", "Unable to save the list");

			return false;
		}

		return true;
	}

	private TaskResult loadChanges() {
		// A null result ends the task as failed, and the listener then receives a null list.
		list = dataManager.findSite(listName);
		if (list == null) {
			Log.e("GetChangesTask", "Unable to load list from cache");

			return new TaskResult(false);
		}

		if (!ensureListLoaded(false)) {
			return new TaskResult(false);
		}

		try {
			SpListStats statistics = dataManager.getListSyncState(list.getName());
			if (statistics == null) {
				Log.w("GetChangesTask",
						"List is no longer marked for offline sync");

				return new TaskResult(false);
			} else if (statistics.getLastModified() == null) {
				return fetchAllChanges(statistics.getImageUrl());
			} else {
				String updateTarget = statistics.getDefaultViewUrl();

				return fetchChangesSince(updateTarget);
			}
		} catch (ServiceException e) {
			Log.e("GetChangesTask", "Unable to get list items", e);

			return new TaskResult(e);
		} catch (DataAdapterException e) {
			Log.e("GetChangesTask", e.getLocalizedMessage(), e);

			return new TaskResult(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCancel() {
		cancelToken.cancel();
	}

	private void reportResult(String listId, TaskResult result) {
		// Example: a failed result holding a ServiceException whose isSilent is true is stored as
		// NeedsCredentials, any other failure as Error, and success as Success.
		ResultCode resultCode = result.isSuccess() ? ResultCode.Success
				: ResultCode.Error;
		Exception error = result.getError();
		if (error != null && error instanceof ServiceException
				&& ((ServiceException) error).isSilent()) {
			resultCode = ResultCode.NeedsCredentials;
		}

		dataManager.setListSyncGlobalState(listId, resultCode);
	}

	/**
	 * Report the result from a get changes operation.
	 */
	public interface GetChangesListener {
		/**
		 * Invoked when the task starts downloading changes for given list.
		 * 
		 * @param listName
		 *            Name of the list.
		 */
		void onChangesStarted(String listName);

		/**
		 * Invoked when the task gets changes or error.
		 * 
		 * @param result
		 *            Result from the task execution.
		 * @param newList
		 *            New metadata.
		 */
		void onChangesReceived(String listName, TaskResult result,
				SpList newList);
	}
}
