/*
 * Feeds a sticky-header grid with three sections: sync changes in Conflict or Error state, changes
 * that are Pending or Processing, and the lists kept for sync. setChanges and setLists each
 * replace their data, rebuild the section ids and notify the view, while applyItemChange updates
 * one list entry in place. Flat positions run errors first, then pending changes, then lists, and
 * getItem, getItemViewType and onItemClick all depend on that order. Tapping a change opens it
 * through ItemOpener; tapping a list runs a ViewList command against the command context.
 */
package com.lorvotor.shareplus.ui;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.SharePlusApplication;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SyncListItem;
import com.lorvotor.shareplus.field.ListSyncStatus;
import com.lorvotor.shareplus.field.SyncChange;
import com.lorvotor.shareplus.field.SyncStatus;
import com.lorvotor.shareplus.ui.command.CommandContext;
import com.lorvotor.shareplus.ui.command.CommandRegistry;
import com.lorvotor.shareplus.ui.command.CommandType;
import com.lorvotor.shareplus.ui.command.ViewListCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class SynchronizationAdapter extends StickyGridAdapter implements AdapterView.OnItemClickListener
{
	/**
	 * Filled by sortChanges; a change whose status is none of the four handled ones lands in
	 * neither list and gets no row.
	 */
	private List<SyncChange> changesWithErrors;
	private List<SyncChange> pendingChanges;
	
	private EditedListsStore listEntries;
	private ItemSelectionListener callback;
	private CommandContext dataSource;
	private ItemOpener actionHandler;
	
	public SynchronizationAdapter(Activity context, ItemSelectionListener callback, CommandContext dataSource)
	{
		super(context);
		changesWithErrors = new ArrayList<SyncChange>();
		pendingChanges = new ArrayList<SyncChange>();
		listEntries = new EditedListsStore();
		this.callback = callback;
		this.dataSource = dataSource;
		initSectionAdapters();
		actionHandler = new ItemOpener(context, dataSource);
	}

	private void sortChanges(List<SyncChange> changes)
	{
		// New lists on every call, so changes from an earlier set never mix into the new split.
		pendingChanges = new ArrayList<SyncChange>();
		changesWithErrors = new ArrayList<SyncChange>();
		for (SyncChange change : changes)
		{
			if (change.getStatus() == SyncStatus.Pending || change.getStatus() == SyncStatus.Processing)
			{
				pendingChanges.add(change);
			}
			else if (change.getStatus() == SyncStatus.Conflict || change.getStatus() == SyncStatus.Error)
			{
				changesWithErrors.add(change);
			}
		}
	}
	
	private void setListEntries(List<SyncListItem> lists)
	{
		// A null list leaves the store empty, which makes the lists section show its single
		// placeholder row.
		listEntries = new EditedListsStore();
		if (lists != null)
		{
			for (SyncListItem item : lists)
			{
				listEntries.addEntry(item);
			}
		}
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	/**
	 * Every view type this adapter produces (0, 1 or 2) counts as enabled, the placeholder
	 * included; onItemClick acts only on types 0 and 1.
	 */
	@Override
	public boolean isEnabled(int position)
	{
		int viewType = getItemViewType(position);
		return viewType == 0 || viewType == 1 || viewType == 2;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Error and pending rows share type 0 because both are drawn by the SyncUploadRow
		// prototype registered in initSectionAdapters.
		if (position < changesWithErrors.size())
		{
			return 0;
		}
		if (position < changesWithErrors.size() + pendingChanges.size())
		{
			return 0;
		}
		// Past all change rows, type 1 is a list row and type 2 the no-lists placeholder.
		return listEntries.isEmpty() ? 2 : 1;
	}

	@Override
	public int getCountForHeader(int position)
	{
		// The argument is a header index into viewTypeIds, so with no errors header 0 maps to
		// section 1 and reports the pending count.
		int section = viewTypeIds.get(position);
		if (section == 0)
		{
			return changesWithErrors.size();
		}
		if (section == 1)
		{
			return pendingChanges.size();
		}
		if (section == 2)
		{
			// The lists section never reports zero rows: an empty store still yields one
			// placeholder row.
			return listEntries.isEmpty() ? 1 : listEntries.size();
		}
		return 0;
	}

	@Override
	public int getHeaderTitle(int sectionId)
	{
		final int res;
		if (sectionId == 0)
		{
			res = R.string.pending_error_header;
		}
		else if (sectionId == 1)
		{
			res = R.string.pending_upload_header;
		}
		else
		{
			res = R.string.pending_download_header;
		}
		return res;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3)
	{
		if (getItemViewType(position) == 0) 
		{
			SyncChange parsedTransfer = (SyncChange) getItem(position);
			SharePlusApplication.getAccountManager().reportPrimaryAction(parsedTransfer);
			actionHandler.open(parsedTransfer);
		}
		else if (getItemViewType(position) == 1)
		{
			SyncListItem item = (SyncListItem) getItem(position);
			ViewListCommand cmd = (ViewListCommand) CommandRegistry.getInstance().create(CommandType.ViewList);
			cmd.setItem(item.getHolder());
			cmd.execute2(dataSource);
		}
		
	}

	@Override
	public Object getItem(int position)
	{
		Object item;
		// Position is narrowed section by section: with 2 errors, 3 pending and 4 lists, position
		// 6 becomes 6-2=4, then 4-3=1, returning list entry 1. Beyond the last list, the
		// placeholder's string resource id is returned.
		if (position < changesWithErrors.size())
		{
			item = changesWithErrors.get(position);
		}
		else
		{
			position -= changesWithErrors.size();
			if (position < pendingChanges.size())
			{
				item = pendingChanges.get(position);
			}
			else
			{
				position -= pendingChanges.size();
				if (position < listEntries.size())
				{
					item = listEntries.getEntry(position);
				}
				else
				{
					item = R.string.sync_no_lists_to_keep;
				}
			}
		}
		return item;
	}
	
	public void setChanges(List<SyncChange> changes)
	{
		sortChanges(changes);
		rebuildSections();
		notifyDataSetChanged();
	}
	
	public void setLists(List<SyncListItem> lists)
	{
		setListEntries(lists);
		rebuildSections();
		notifyDataSetChanged();
	}
	
	/**
	 * Only list entries change state here; row counts stay the same, so the sections are not
	 * rebuilt.
	 */
	public void applyItemChange(String key, ListSyncStatus status, boolean isConflict)
	{
		listEntries.applyItemChange(key, status, isConflict);
		notifyDataSetChanged();
	}

	/**
	 * Keys match the view types from getItemViewType. The constructor calls this after assigning
	 * callback, which the upload row prototype receives.
	 */
	public void initSectionAdapters()
	{
		viewHolderPrototypes = new SparseArray<>(3);
		viewHolderPrototypes.put(0, new SyncUploadRow(callback));
		viewHolderPrototypes.put(1, new SyncListRow());
		viewHolderPrototypes.put(2, new NoItemsCellHolder());
	}
	
	public void rebuildSections()
	{
		viewTypeIds = new ArrayList<Integer>();
		if (changesWithErrors.size() > 0)
		{
			viewTypeIds.add(0);
		}
		if (pendingChanges.size() > 0)
		{
			viewTypeIds.add(1);
		}
		// The change sections appear only when non-empty, but the lists section is always added so
		// its header and placeholder show even with no lists.
		viewTypeIds.add(2);
	}
	
	/**
	 * Keeps lists in insertion order for positional access and in a map keyed by holder name for
	 * status updates; a duplicate name adds a second row while the map keeps only the last entry.
	 */
	private static class EditedListsStore
	{
		private HashMap<String, SyncListItem> entriesById = new HashMap<String, SyncListItem>();
		private List<SyncListItem> entries = new ArrayList<SyncListItem>();
		
		public boolean isEmpty()
		{
			return entries == null || entries.size() == 0;
		}
		
		public int size()
		{
			return entries.size();
		}
		
		public void addEntry(SyncListItem item)
		{
			entries.add(item);
			entriesById.put(item.getHolder().getName(), item);
		}

		public void applyItemChange(String key, ListSyncStatus status, boolean isConflict)
		{
			// Unknown keys are ignored. For a conflict, the holder's stats are fetched again from
			// the sync service for that key.
			SyncListItem entry = entriesById.get(key);
			if (entry != null)
			{
				entry.setState(status);
				if (isConflict)
				{
					entry.getHolder().setStats(ServiceLocator.getSyncService().getListStats(key));
				}
			}
		}

		public SyncListItem getEntry(int position)
		{
			SyncListItem item = entries.get(position);
			return item;
		}
	}

}
