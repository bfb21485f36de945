/*
 * Lists the views and lists of a site, or of a selected folder within it, in a sectioned
 * sticky-header grid and keeps each list's sync status current. startLoad runs an AsyncOperation
 * that resolves the site, fetches its contents and syncs its lists off the UI thread. onSuccess
 * splits the lists into two sections, indexes them by name in itemsById and hands everything to
 * the adapter, while onFailure shows the error inline or in a dialog with a retry. The fragment
 * registers with the sync service in onCreateContent and unregisters in onDestroy; status events
 * arriving in between are matched against itemsById and applied on the UI thread.
 */
package com.lorvotor.shareplus.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.config.ConfigHolder;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.AsyncOperation;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ItemSetCallback;
import com.lorvotor.shareplus.api.ProgressCallback;
import com.lorvotor.shareplus.api.QueryListener;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.StatusEvent;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.field.DocumentReference;
import com.lorvotor.shareplus.field.ListItemUpdate;
import com.lorvotor.shareplus.field.SiteContents;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.ListSyncStatus;
import com.lorvotor.shareplus.ui.command.CommandRegistry;
import com.lorvotor.shareplus.ui.command.CommandType;
import com.lorvotor.shareplus.ui.command.KeepOnDeviceCommand;
import com.lorvotor.shareplus.ui.command.RemoveFromDeviceCommand;
import com.lorvotor.shareplus.ui.command.SearchCommand;
import com.lorvotor.shareplus.ui.util.ClickAction;
import com.lorvotor.shareplus.ui.util.Dialogs;
import com.lorvotor.shareplus.ui.util.FavoriteActions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebHomeFragment extends BaseContentFragment<WebHomeFragment.WebHomeViewHolder> implements QueryListener, ProgressCallback, ItemSetCallback, ItemCellHolder.OnItemActionListener, WebItemCell.OverflowListener
{
	/**
	 * Site views shown in their own section; together with favoriteItems and otherItems it
	 * outlives view destruction so onFirstCreate can redisplay it without a reload.
	 */
	private List<SiteLibrary> folders;
	private DataManagerException loadError;
	private SiteSettings account;
	private SiteLibrary selectedFolder;
	private AsyncOperation<Void, Void, SiteContents> loadTask;
	/**
	 * InProgress disables the refresh action; Done lets onFirstCreate reuse the cached data
	 * instead of loading again.
	 */
	private TaskStatus loadState = TaskStatus.NotStarted;
	/**
	 * Set when a status change arrives while there is no view; onFirstCreate then shows the cached
	 * data and reloads once.
	 */
	private boolean pendingRefresh = false;
	
	/**
	 * Filled by partitionItems: otherItems receives the document libraries and favoriteItems every
	 * other list.
	 */
	private List<SpList> favoriteItems;
	private List<SpList> otherItems;
	/**
	 * items are cached by id on data load
	 * and looked up when we are notified about an item status change
	 */
	private Map<String, SpList> itemsById;
	
	/**
	 * Views found in createView; callbacks that may run without a view test viewHolder for null
	 * before touching them.
	 */
	public static class WebHomeViewHolder
	{
		private View rootView;
		private AsyncOperationView asyncView;
		private ProgressBar progressBar;
		private BetterColumnsStickyGridView itemsGrid;
		private View noContentView;
	}

	public WebHomeFragment()
	{
		super("Web", true);
	}
	
	@Override
	public final void onCreateContent(Bundle savedInstanceState)
	{
		//start listening about status changes of all available items so we are able to reflect them in the list
		ServiceLocator.getSyncService().addQueryListener((QueryListener) this);
		ServiceLocator.getSyncService().addProgressCallback((ProgressCallback) this);
		ServiceLocator.getSyncService().addDocumentListener((ItemSetCallback) this);
	}

	/**
	 * The grid's adapter is the sticky-headers wrapper, so it is unwrapped to reach the
	 * SectionedItemsAdapter. Items are changed in place, so notifying the adapter is enough to
	 * redraw them.
	 */
	private void notifyAdapterChanged()
	{
		if (viewHolder != null)
		{
			com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper wrapperAdapter = (com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper) viewHolder.itemsGrid.getAdapter();
			if (wrapperAdapter != null)
			{
				SectionedItemsAdapter sectionedAdapter = (SectionedItemsAdapter) wrapperAdapter.getWrappedAdapter();
				
				sectionedAdapter.notifyDataSetChanged();
			}
		}
		else
		{
			//the view is not created yet - reload once it is
			pendingRefresh = true;
		}
	}

	@Override
	protected final String getScreenTitle()
	{
		// At the site root there is no selected folder, so the account title is used; otherwise
		// the folder's getLabel2.
		return selectedFolder == null ? account.getTitle() : selectedFolder.getLabel2();
	}

	@Override
	public final void onCreateMenuItems(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.web_home_hub, menu);
		MenuItem item = menu.findItem(R.id.search_within_web);
		// The search-within-web action is shown only when the cache config is enabled.
		item.setVisible(ConfigHolder.getInstance().getCacheConfig().isEnabled());
	}

	@Override
	public final void onPrepareOptionsMenu(Menu menu)
	{
		MenuItem refreshItem = menu.findItem(R.id.action_refresh);
		if (refreshItem != null)
		{
			// Disabled while a load runs so no second task starts over the first; startLoad and
			// both task callbacks call invalidateOptionsMenu so this is re-evaluated.
			refreshItem.setEnabled(loadState != TaskStatus.InProgress);
		}
		CommandRegistry.updateFavoriteActions(menu, selectedFolder, false);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_refresh)
		{
			// true forces online mode inside the task; see runOperation.
			startLoad(true);
		}
		else if (id == R.id.action_favorite_add)
		{
			FavoriteActions.addFavorite(selectedFolder, getHostActivity(), null);
		}
		else if (id == R.id.action_favorite_remove)
		{
			FavoriteActions.removeFavorite(selectedFolder, getHostActivity(), null);
		}
		else if (id == R.id.search_within_web)
		{
			//perform search within web
			SearchCommand searchCommand = (SearchCommand) CommandRegistry.getInstance().create(CommandType.Search);
			// At the site root a SiteLibrary is built from the account so the search still has a
			// scope.
			SiteLibrary library = selectedFolder != null ? selectedFolder : SiteLibrary.fromSourceItem(account);
			searchCommand.search(getController(), library, null, 0);
		}

		// super is called for every item, including those handled above, and its result is
		// returned.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public final void onDestroy()
	{
		//if we are destroyed - we have no interest to listen further
		if (loadTask != null)
		{
			loadTask.cancel();
		}
		// Removes the three listeners added in onCreateContent so the sync service stops calling
		// into this fragment.
		ServiceLocator.getSyncService().removeQueryListener((QueryListener) this);
		ServiceLocator.getSyncService().removeProgressCallback((ProgressCallback) this);
		ServiceLocator.getSyncService().removeDocumentListener((ItemSetCallback) this);
		
		super.onDestroy();
	}

	@Override
	public final void onDestroyViewCleanup()
	{
		// Example: if the view is destroyed during the first load, folders and favoriteItems are
		// both null, so the state goes back to NotStarted and onFirstCreate starts a fresh load;
		// if an earlier load left data, it becomes Done and that data is redisplayed.
		if (loadState == TaskStatus.InProgress)
		{
			// we must reset state to whatever the state was before we started the cancelled operation
			loadState = folders == null && favoriteItems == null ? TaskStatus.NotStarted : TaskStatus.Done;
			loadTask.cancel();
		}
		// Cleared even when the task has finished, so onDestroy cancels only a task started after
		// the last view cleanup.
		loadTask = null;
	}

	@Override
	protected final View createView(LayoutInflater inflater, ViewGroup mainView)
	{
		// A new holder is made each time the view is created; the grid's adapter is attached later
		// by showItems.
		viewHolder = new WebHomeViewHolder();
		viewHolder.rootView = inflater.inflate(R.layout.web_home, mainView, false);
		viewHolder.asyncView = (AsyncOperationView) viewHolder.rootView.findViewById(R.id.async_view);
		viewHolder.progressBar = (ProgressBar) viewHolder.rootView.findViewById(R.id.refresh_progress);
		viewHolder.noContentView = viewHolder.rootView.findViewById(R.id.noContentLayout);
		viewHolder.itemsGrid = (BetterColumnsStickyGridView) viewHolder.rootView.findViewById(R.id.web_items);
		
		return viewHolder.rootView;
	}

	@Override
	protected final void onFirstCreate()
	{
		// Anything other than Done, including Failed, starts a non-forced load; Done redisplays
		// the cached result or the remembered error.
		if (loadState != TaskStatus.Done)
		{
			startLoad(false);
		}
		else
		{
			if (loadError != null)
			{
				// true makes the retry a forced online load.
				showError(loadError, true);
			}
			else
			{
				// Status changes arrived while the view was gone: the cached data is shown at
				// once, then reloaded without forcing online.
				if (pendingRefresh)
				{
					//in this case we must push data to the list and refresh it
					showItems(folders, favoriteItems, otherItems);
					
					//reload without forcing a refresh
					startLoad(false);
					pendingRefresh = false;
				}
				else
				{
					showItems(folders, favoriteItems, otherItems);
				}
			}
		}
	}

	public final void setAccount(SiteSettings account)
	{
		this.account = account;
	}

	public final void setFolder(SiteLibrary folder)
	{
		this.selectedFolder = folder;
	}

	private void startLoad(boolean refresh)
	{
		loadState = TaskStatus.InProgress;

		final Activity activity = getHostActivity();
		if (activity != null)
		{
			activity.invalidateOptionsMenu();
			
			// viewHolder must exist here. The full-screen loading state is used while the async
			// view is still visible (nothing shown yet, or an inline error); otherwise the thin
			// progress bar appears over the existing content.
			if (viewHolder.asyncView.getVisibility() == View.VISIBLE)
			{
				viewHolder.asyncView.showLoading();
			}
			else
			{
				viewHolder.progressBar.setVisibility(View.VISIBLE);
			}
			
			loadTask = createLoadTask(refresh);
			loadTask.execute(new Void[0]); //run async operation
		}
	}

	/**
	 * refresh is captured by the task and reused by the error retry, so a retry repeats the same
	 * kind of load.
	 */
	private AsyncOperation<Void, Void, SiteContents> createLoadTask(final boolean refresh)
	{
		AsyncOperation<Void, Void, SiteContents> task = new AsyncOperation<Void, Void, SiteContents>()
		{
			@Override
			protected SiteContents runOperation(SyncMode mode, Void... params) throws DataManagerException
			{
				// Only a forced refresh switches the mode online; otherwise the mode supplied by
				// AsyncOperation is used unchanged.
				if (refresh)
				{
					mode.setOnline();
				}
				
				SiteLibrary site = selectedFolder;
				// At the site root the account is first resolved to its root SiteLibrary, on the
				// background thread and with the same mode.
				if (site == null)
				{
					site = ServiceLocator.getSyncService().resolvePath(account, mode);
				}
				
				SiteContents sp = ServiceLocator.getSyncService().checkPath(site, mode);
				// The site's lists are passed to syncLists in the background before the result
				// reaches the UI.
				ServiceLocator.getSyncService().syncLists(sp.getFolders());
				
				return sp;
			}

			@Override
			protected void onSuccess(SiteContents result)
			{
				final Activity activity = getHostActivity();
				// The result is discarded when the view or activity is gone, leaving every cached
				// field as it was.
				if (viewHolder != null && activity != null)
				{
					loadError = null;
					viewHolder.progressBar.setVisibility(View.GONE);

					List<SpList> favoriteFolders = new ArrayList<SpList>();
					List<SpList> otherFolders = new ArrayList<SpList>();	
					// The same raw folder list is partitioned here and indexed by name below.
					partitionItems(result.getFolders(), favoriteFolders, otherFolders);
					
					folders = result.getViews();
					favoriteItems = favoriteFolders;
					otherItems = otherFolders;
					//cache items by id
					itemsById = new HashMap<String, SpList>();
					for (SpList item : result.getFolders())
					{
						itemsById.put(item.getName(), item);
					}
	
					// Set to Done before invalidating the menu so refresh is enabled again.
					loadState = TaskStatus.Done;
					activity.invalidateOptionsMenu();
	
					showItems(folders, favoriteFolders, otherFolders);
				}
			}

			@Override
			protected void onFailure(DataManagerException error)
			{
				final Activity activity = getHostActivity();
				if (viewHolder != null && activity != null)
				{
					// Remembered so onFirstCreate can show the error again after the view is
					// recreated.
					loadError = error;
	
					viewHolder.progressBar.setVisibility(View.GONE);
					loadState = TaskStatus.Failed;
					activity.invalidateOptionsMenu();
	
					showError(error, refresh);
				}
			}
		};
		
		return task;
	}

	private void showItems(List<SiteLibrary> folders, List<SpList> favoriteFolders, List<SpList> otherFolders)
	{
		// The full-screen loading or error state is hidden first; the adapter is created on the
		// first call and afterwards updated in place with updateData.
		viewHolder.asyncView.hide();

		BetterColumnsStickyGridView grid = viewHolder.itemsGrid;
		SectionedItemsAdapter adapter;
		com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper wrapperAdapter = (com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper) grid.getAdapter();
		if (wrapperAdapter == null)
		{
			// Note the argument order: otherFolders comes before favoriteFolders.
			adapter = new SectionedItemsAdapter(folders, otherFolders, favoriteFolders,
					viewHolder.rootView.getContext(),
					getController(),
					this, this);
			grid.setAdapter(adapter);
			grid.setOnItemClickListener(adapter);
		}
		else
		{
			adapter = (SectionedItemsAdapter) wrapperAdapter.getWrappedAdapter();
			adapter.updateData(folders, otherFolders, favoriteFolders);
		}

		boolean emptyView = adapter.isEmpty();

		// The grid and the no-content view are swapped by adapter.isEmpty, so exactly one of them
		// is visible.
		grid.setVisibility(emptyView ? View.GONE : View.VISIBLE);
		viewHolder.noContentView.setVisibility(emptyView ? View.VISIBLE : View.GONE);
	}

	/**
	 * Keeps input order within each output list. Example: [A (document library), B (not a
	 * library)] gives otherFolders=[A] and favoriteFolders=[B].
	 */
	private void partitionItems(List<SpList> favoriteResult, List<SpList> favoriteFolders,
								List<SpList> otherFolders) {
		for (SpList item : favoriteResult)
		{
			if (item.isDocumentLibrary())
			{
				otherFolders.add(item);
			}
			else
			{
				favoriteFolders.add(item);
			}
		}
	}
	
	private void showError(DataManagerException error, final boolean refresh)
	{
		ClickAction retryAction = new ClickAction()
		{
			@Override
			public void onAction()
			{
				startLoad(refresh);
			}
		};
		
		// While the async view is on screen (nothing loaded yet), the grid and the empty view are
		// hidden and the error is shown inline with retry; otherwise existing content stays and
		// the error goes to a dialog.
		if (viewHolder.asyncView.isShown())
		{
			viewHolder.itemsGrid.setVisibility(View.GONE);
			viewHolder.noContentView.setVisibility(View.GONE);
			viewHolder.asyncView.showException(error, retryAction);
		}
		else
		{
			Dialogs.showError(getHostActivity(), error, retryAction);
		}
	}

	/**
	 * The overflow popup currently tracked; each dismiss listener clears it, and configuration
	 * changes dismiss it.
	 */
	private PopupMenu mOverflowMenu;

	@Override
	public final void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		dismissOverflowMenu();
	}

	private void dismissOverflowMenu()
	{
		if (mOverflowMenu != null)
		{
			mOverflowMenu.dismiss();
		}
	}
	
	private void keepOnDevice(SpList listItem)
	{
		// Both device commands are created from the registry and run through the base class's
		// executeCommand.
		KeepOnDeviceCommand command = (KeepOnDeviceCommand) CommandRegistry.getInstance().create(CommandType.KeepOnDevice);
		command.setItem(listItem);
		executeCommand(command);
	}

	private void removeFromDevice(SpList listItem)
	{
		RemoveFromDeviceCommand command = (RemoveFromDeviceCommand) CommandRegistry.getInstance().create(CommandType.RemoveFromDevice);
		command.setItem(listItem);
		executeCommand(command);
	}

	/**
	 * Overflow popup for a list: the list_items menu without add-item, with entries adjusted for
	 * this list by CommandRegistry.updateMenu. Each click returns true, including ids not handled
	 * here.
	 */
	@Override
	public final void onItemAction(final SpList listItem, View anchor)
	{
		PopupMenu.OnMenuItemClickListener onMenuItemClickListener = new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				int id = item.getItemId();

				if (id == R.id.action_keep_on_device)
				{
					keepOnDevice(listItem);
				}
				else if (id == R.id.action_remove_from_device)
				{
					removeFromDevice(listItem);
				}
				else if (id == R.id.action_favorite_add)
				{
					FavoriteActions.addFavorite(listItem, getHostActivity(), null);
				}
				else if (id == R.id.action_favorite_remove)
				{
					FavoriteActions.removeFavorite(listItem, getHostActivity(), null);
				}

				return true;
			}
		};

		PopupMenu.OnDismissListener onDismissListener = new PopupMenu.OnDismissListener()
		{
			@Override
			public void onDismiss(PopupMenu menu)
			{
				mOverflowMenu = null;
			}
		};

		mOverflowMenu = new PopupMenu(getHostActivity(), anchor);
		mOverflowMenu.setOnMenuItemClickListener(onMenuItemClickListener);
		mOverflowMenu.setOnDismissListener(onDismissListener);
		mOverflowMenu.inflate(R.menu.list_items);
		mOverflowMenu.getMenu().removeItem(R.id.action_add_item);
		CommandRegistry.updateMenu(mOverflowMenu.getMenu(), listItem);
		mOverflowMenu.show();
	}
	
	/**
	 * Overflow popup for a site view, reached from WebItemCell; it offers only adding or removing
	 * a favorite.
	 */
	@Override
	public final void onOverflowClick(final SiteLibrary folder, View anchor)
	{
		PopupMenu.OnMenuItemClickListener onMenuItemClickListener = new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				int id = item.getItemId();

				if (id == R.id.action_favorite_add)
				{
					FavoriteActions.addFavorite(folder, getHostActivity(), null);
				}
				else if (id == R.id.action_favorite_remove)
				{
					FavoriteActions.removeFavorite(folder, getHostActivity(), null);
				}

				return true;
			}
		};

		PopupMenu.OnDismissListener onDismissListener = new PopupMenu.OnDismissListener()
		{
			@Override
			public void onDismiss(PopupMenu menu)
			{
				mOverflowMenu = null;
			}
		};

		mOverflowMenu = new PopupMenu(getHostActivity(), anchor);
		mOverflowMenu.setOnMenuItemClickListener(onMenuItemClickListener);
		mOverflowMenu.setOnDismissListener(onDismissListener);
		mOverflowMenu.inflate(R.menu.web);
		CommandRegistry.updateFavoriteActions(mOverflowMenu.getMenu(), folder, false);
		mOverflowMenu.show();
	}

	/**
	 * Main thread update for a certain item
	 */
	private void updateItemStatus(final String id, final ListSyncStatus status)
	{
		//here we create this action in order to schedule it for processing on UI thread
		runOnUi(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs on the UI thread. Ids missing from itemsById (nothing loaded yet, or not in
				// this site) are ignored; a match is updated in place and the grid redrawn.
				if (itemsById != null)
				{
					SpList item = itemsById.get(id);
					if (item != null)
					{
						item.setSyncStatus(status);
						notifyAdapterChanged();
					}
				}
			}
		});
	}

	@Override
	public final void onStarted(String itemId)
	{
		// Start marks the list Pending; finish sets OfflineSupportNotEnabled rather than restoring
		// an earlier state.
		updateItemStatus(itemId, new ListSyncStatus(ListSyncStatus.SyncState.Pending));
	}

	@Override
	public final void onFinished(String itemId)
	{
		updateItemStatus(itemId, new ListSyncStatus(ListSyncStatus.SyncState.OfflineSupportNotEnabled));
	}

	@Override
	public final void setValue(String itemId, ListSyncStatus newValue)
	{
		updateItemStatus(itemId, newValue);
	}

	@Override
	public final void removeValue(String itemId, ListSyncStatus oldValue)
	{
		// The removed old value is applied as the item's status.
		updateItemStatus(itemId, oldValue);
	}

	@Override
	public final void appendValue(String itemId, ListSyncStatus syncStatus)
	{
		updateItemStatus(itemId, syncStatus);
	}

	@Override
	public final void addFilter(StatusEvent status)
	{
		updateItemStatus(status.getItemId(), status.getStatus());
	}

	@Override
	public final void removeFilter(StatusEvent status)
	{
		ListSyncStatus value = status.getStatus();

		// A status is applied only once it is no longer active; active values arriving here are
		// ignored.
		if (!(value.isActive()))
		{
			updateItemStatus(status.getItemId(), value);
		}
	}

	@Override
	public final void addFilter(DocumentReference document)
	{
		//this event just notifies that we should refresh the item
		updateItemById(document.getServerUrl());
	}

	@Override
	public final void onResult(ListItemUpdate update)
	{
		if (update.getOriginalItem() != null)
		{
			// Looks up by the name of the original item's site.
			updateItemById(update.getOriginalItem().getSite().getName());
		}
	}

	/**
	 * For a known id, one list is re-synced in the background and the grid redrawn. The lookup is
	 * repeated in runOperation, where a missing item yields false and no redraw.
	 */
	private void updateItemById(final String id)
	{
		if (itemsById != null && itemsById.containsKey(id))
		{
			new AsyncOperation<Void, Void, Boolean>()
			{
				@Override
				protected Boolean runOperation(SyncMode mode, Void... params)
				{
					Boolean result;
					SpList item = itemsById.get(id);
					if (item != null)
					{
						result = true;

						List<SpList> items = new ArrayList<SpList>();
						items.add(item);

						ServiceLocator.getSyncService().syncLists(items);
					}
					else
					{
						result = false;
					}
					return result;
				}

				@Override
				protected void onSuccess(Boolean result)
				{
					if (result)
					{
						notifyAdapterChanged();
					}
				}
			}.execute(new Void[0]);
		}
	}

	/**
	 * Unchecked cast: the caller's expected type fixes TActivity, and nothing here checks for
	 * ActivityResultRegistry; returns null when detached.
	 */
	private <TActivity extends Activity & ActivityResultRegistry> TActivity getHostActivity()
	{
		return (TActivity) getActivity();
	}
}
