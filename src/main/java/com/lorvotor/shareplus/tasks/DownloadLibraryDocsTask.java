/*
 * Downloads the files of one document list for offline use. run gathers the list's item ids, then
 * asks the sync service's DataManager for the file of each cached non-folder item in turn.
 * Afterwards it calls the callback with the list name, even when gathering failed or the loop
 * stopped early. downloader is passed to every file fetch and is what onCancel cancels.
 */
package com.lorvotor.shareplus.tasks;

import android.util.Log;

import com.lorvotor.commons.CancelCallback;
import com.lorvotor.license.LicenseChecker;
import com.lorvotor.shareplus.api.ConnectivityMonitor;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.DataService;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.api.impl.DataAdapterException;
import com.lorvotor.shareplus.field.ItemGroup;
import com.lorvotor.shareplus.field.QueryOptions;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.svclient.xml.OrderBy;
import com.lorvotor.shareplus.svclient.xml.SortField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Task executed to download files for offline support.
 */
public final class DownloadLibraryDocsTask implements CancelCallback,
		Runnable {
	private SpList list;
	private DataService dataAdapter;
	private DownloadCallback callback;

	private SyncMode downloader = new SyncMode();

	/**
	 * Create a new task with the document library to download.
	 * 
	 * @param list
	 *            List metadata for a document list.
	 */
	public DownloadLibraryDocsTask(DataService dataAdapter, SpList list,
			DownloadCallback callback) {
		this.dataAdapter = dataAdapter;
		this.list = list;
		this.callback = callback;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCancel() {
		// Cancellation runs on a new thread, so onCancel returns without waiting for
		// downloader.cancel to finish.
		new Thread(new Runnable() {

			@Override
			public void run() {
				downloader.cancel();
			}
		}).start();
	}

	@Override
	public void run() {
		downloadItems();

		callback.onDownloadFinished(list.getName());
	}

	private OrderBy createSettings() {
		OrderBy orderBy = new OrderBy();
		orderBy.addSortField(new SortField("FileSizeDisplay", true));

		return orderBy;
	}

	private void downloadItems() {
		List<String> names = null;

		try {
			// Download errors recorded for the list are cleared first; if this or the id gathering
			// throws, nothing is downloaded.
			dataAdapter.resetListDownloadErrors(list);

			names = collectListItems();
		} catch (DataAdapterException e) {
			Log.e("DownloadLibraryDocsTask", "Unable to sync files", e);

			return;
		}

		DataManager dataManager = ServiceLocator.getSyncService();

		for (String name : names) {
			// Checked before each item: once cancelled or offline, the remaining ids are skipped.
			if (downloader.isCancelled()
					|| !ConnectivityMonitor.getInstance().isConnected()) {
				Log.e("DownloadLibraryDocsTask",
						"Disconnection detected when downloading documents for list: "
								+ list.getName() + " (" + list.getLabel2() + ")");

				break;
			}

			// Ids with no cached item, and folders, are skipped; a failed download is only logged
			// and the loop goes on to the next id.
			SharePointItem document = dataAdapter.getCacheItem(list, name);

			if (document != null && !document.isFolder()) {
				try {
					dataManager.getItemFile(document, downloader);
				} catch (DataManagerException e) {
					Log.e("DownloadLibraryDocsTask",
							"Unable to download item's document", e);
				}
			}
		}
	}

	private List<String> collectListItems() throws DataAdapterException {
		List<String> names;

		// With a free license the list is walked folder by folder with a page size of 10, and ids
		// the walk missed are then added from a full paged query; otherwise only the full paged
		// query is used.
		if (LicenseChecker.getInstance().isFree()) {
			QueryOptions query = QueryOptions.Builder.create(list).build();
			query.setPageSize(10);

			names = new ArrayList<String>();

			addFolderItems(query, (ArrayList<String>) names);
			addMissingItems((ArrayList<String>) names);
		} else {
			names = collectAllItems();
		}

		return names;
	}

	private List<String> collectAllItems() throws DataAdapterException {
		ArrayList<String> names = new ArrayList<String>();

		QueryOptions query = QueryOptions.Builder.create(list).enable()
				.makeSelectable().build();
		query.setClient(createSettings());

		// Pages are read until the adapter returns no group or a group whose title is null; that
		// title is the paging value for the next query.
		while (true) {
			ItemGroup data = dataAdapter.queryItems(query);

			if (data == null) {
				break;
			}

			addItemNames(names, data);

			String nextPage = data.getTitle();
			if (nextPage == null) {
				break;
			}

			query.setQuery(nextPage);
		}

		return names;
	}

	public void addItemNames(ArrayList<String> names, ItemGroup data) {
		for (SharePointItem item : data.getItems()) {
			String name = item.getItemId();

			names.add(name);
		}
	}

	private void addFolderItems(QueryOptions query, ArrayList<String> names)
			throws DataAdapterException {
		ItemGroup data = dataAdapter.queryItems(query);
		if (data == null) {
			return;
		}

		addItemNames(names, data);

		// Items of a folder are added before any subfolder is walked; the same query object is
		// reused, its context set to each subfolder just before the recursive call.
		for (SharePointItem item : data.getItems()) {
			if (item.isFolder()) {
				query.setContext(item);

				addFolderItems(query, names);
			}
		}
	}

	private void addMissingItems(ArrayList<String> names)
			throws DataAdapterException {
		// Example: collected [a, b] and full query [a, c, d] give [a, b, c, d]; the membership set
		// holds only the ids collected before this call.
		HashSet<String> allNames = new HashSet<String>(names);
		List<String> allItems = collectAllItems();

		for (String name : allItems) {
			if (!allNames.contains(name)) {
				names.add(name);
			}
		}
	}

	public interface DownloadCallback {
		void onDownloadFinished(String listName);
	}
}
