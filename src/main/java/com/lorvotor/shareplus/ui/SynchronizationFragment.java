/*
 * Runs the synchronization screen: a sticky-header grid of failed and pending transfers plus the
 * lists kept for sync, with a progress bar shown while the transfer source is active. Two async
 * operations load the changes from the TransferRepository and the lists from the sync service, and
 * both hand their results to one SynchronizationAdapter created on first use. Listeners registered
 * in createView (repository, active state, sync lifecycle and query events) update the UI through
 * runOnUi, and onDestroyViewCleanup cancels running tasks and removes those listeners. Tapping a
 * change opens a dialog whose chosen action is applied to the repository by the change's name.
 */
package com.lorvotor.shareplus.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.SharePlusApplication;
import com.lorvotor.shareplus.api.AsyncOperation;
import com.lorvotor.shareplus.api.ConnectivityMonitor;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.LifecycleListener;
import com.lorvotor.shareplus.api.QueryListener;
import com.lorvotor.shareplus.api.Refreshable;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.StatusEvent;
import com.lorvotor.shareplus.api.SyncListItem;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.field.EditMode;
import com.lorvotor.shareplus.field.ListSyncStatus;
import com.lorvotor.shareplus.field.SyncChange;
import com.lorvotor.shareplus.field.SyncStatus;
import com.lorvotor.shareplus.xmlparse.ActionReporter;
import com.lorvotor.shareplus.ui.util.CustomAlertDialogWrapper;
import com.lorvotor.shareplus.ui.util.Dialogs;
import com.lorvotor.transfer.ActiveListener;
import com.lorvotor.transfer.ActiveStateHolder;
import com.lorvotor.transfer.TransferRepository;
import com.lorvotor.transfer.TransferRepositoryHolder;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.List;

public final class SynchronizationFragment extends BaseContentFragment<SynchronizationFragment.ViewHolder> implements ActiveListener, Refreshable, LifecycleListener, QueryListener, ItemSelectionListener
{
	// Indexes into R.array.sync_actions
	private static final int Discard = 1;
	private static final int KeepLocalVersion = 0;
	private static final int Retry = 2;
	private static final int Replace = 3;
	
	/**
	 * For an edited document in conflict; the order of this array is the order shown in the
	 * spinner.
	 */
	private static final int[] editConflictActions = new int[] { KeepLocalVersion, Discard };
	
	/**
	 * For a failed upload: retry the transfer or drop it.
	 */
	private static final int[] errorActions = new int[] { Retry, Discard };
	
	/**
	 * For an added document in conflict: replace the existing item or drop the change.
	 */
	private static final int[] addConflictActions = new int[] { Replace, Discard };
	
	/**
	 * Each task is held so a newer request can cancel the previous one and onDestroyViewCleanup
	 * can cancel whatever is still running.
	 */
	private LoadPendingChangesTask loadChangesTask;
	private LoadSyncListsTask loadListsTask;
	private TransformPendingAddTask transformTask;
	
	public SynchronizationFragment()
	{
		super("Synchronization", true);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup parent)
	{
		View root = inflater.inflate(R.layout.synchronization, parent, false);
		viewHolder = new ViewHolder();
		viewHolder.progressBar = (ProgressBar) root.findViewById(R.id.refresh_progress);
		viewHolder.listView = (StickyGridHeadersGridView) root.findViewById(android.R.id.list);
		viewHolder.asyncView = (AsyncOperationView) root.findViewById(R.id.async_view);
		// Every listener added here is removed in onDestroyViewCleanup. Progress is synced once
		// now because the source may already be active before any callback arrives.
		ServiceLocator.getSyncService().addLifecycleListener((LifecycleListener)this);
		updateProgressOnUi();
		TransferRepositoryHolder.getInstance().getRepository().addListener(this);
		ActiveStateHolder.getInstance().getSource().addListener(this);
		ServiceLocator.getSyncService().addQueryListener((QueryListener)this);
		return root;
	}
	
	@Override
	protected String getScreenTitle()
	{
		return getString(R.string.synchronization);
	}
	
	@Override
	protected void onFirstCreate()
	{
		super.onFirstCreate();
		// Both loads start together; whichever finishes first creates the adapter through
		// getAdapter and the other reuses it.
		reloadChangesAsync();
		reloadListsAsync();
		// The loading view is hidden again by the onSuccess of either load.
		if (viewHolder.asyncView.isShown())
		{
			viewHolder.asyncView.showLoading();
		}
	}
	
	@Override
	public void onResumeTracking()
	{
		updateProgressVisibility();
	}
	
	private void updateProgressVisibility()
	{
		if (ActiveStateHolder.getInstance().getSource().isActive())
		{
			showProgress();
		}
		else
		{
			hideProgress();
		}
	}
	
	private void showProgress()
	{
		// Active-state callbacks can run before createView has set the view holder, and the null
		// check keeps them from touching missing views.
		if (viewHolder != null)
		{
			viewHolder.progressBar.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideProgress()
	{
		if (viewHolder != null)
		{
			viewHolder.progressBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onDestroyViewCleanup()
	{
		// Cancels each task still held, then removes every listener registered in createView, so
		// callbacks stop reaching this fragment once its view is gone.
		if (loadChangesTask != null)
		{
			loadChangesTask.cancel();
		}
		if (loadListsTask != null)
		{
			loadListsTask.cancel();
		}
		if (transformTask != null)
		{
			transformTask.cancel();
		}
		TransferRepositoryHolder.getInstance().getRepository().removeListener(this);
		ActiveStateHolder.getInstance().getSource().removeListener(this);
		ServiceLocator.getSyncService().removeLifecycleListener((LifecycleListener)this);
		ServiceLocator.getSyncService().removeQueryListener((QueryListener)this);
	}
	
	@Override
	protected void onCreateMenuItems(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.synchronization, menu);
		// The sync item stays disabled while a sync runs; onSyncStarted and onSyncStopped
		// invalidate the menu so this state is checked again.
		menu.findItem(R.id.sync).setEnabled(!ServiceLocator.getSyncService().isSyncRunning());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// When connected, a sync starts and the item is disabled at once, before the sync-started
		// callback rebuilds the menu; offline, only a toast is shown. The event counts as handled
		// either way.
		if (ConnectivityMonitor.getInstance().isConnected())
		{
			ServiceLocator.getSyncService().startSync();
			item.setEnabled(false);
		}
		else
		{
			Dialogs.showNoConnectionToast(getActivity());
		}
		return true;
	}

	@Override
	public void onItemSelected(final SyncChange change)
	{
		final SyncStatus status = change.getStatus();
		// Error and Conflict get an action picker, a Processing change can be paused, and any
		// other status, such as Pending, gets a plain discard prompt. A Conflict whose edit mode
		// is neither Edit nor Add shows no dialog.
		switch (status)
		{
		case Error:
			showErrorDialog(change);
			break;
		case Conflict:
			EditMode editMode = change.getEditMode();
			if (editMode == EditMode.Edit)
			{
				showEditConflictDialog(change);
			}
			else if (editMode == EditMode.Add)
			{
				showAddConflictDialog(change);
			}
			break;
		case Processing:
			showCancelChangesDialog(change);
			break;
		default:
			showDiscardChangesDialog(change);
			break;
		}
	}

	private String getSyncActionName(int action)
	{
		// action is an index into this resource array, so Retry (2) reads its third entry; the
		// TypedArray is recycled after reading.
		TypedArray ar = getResources().obtainTypedArray(R.array.sync_actions);
		String name = ar.getString(action);
		ar.recycle();
		return name;
	}

	private void showEditConflictDialog(final SyncChange change)
	{
		// The local path is formatted into an HTML string resource, so the resource's markup is
		// rendered in the dialog.
		Spanned message = Html.fromHtml(getString(R.string.conflict_uploading_document, change.getLocalPath()));
		showConflictDialog(change, R.string.conflict, message, editConflictActions);
	}

	private void showAddConflictDialog(SyncChange change)
	{
		Spanned message = Html.fromHtml(getString(R.string.conflict_add_document, change.getLocalPath()));
		showConflictDialog(change, R.string.conflict, message, addConflictActions);
	}
	
	private void showErrorDialog(final SyncChange change)
	{
		Spanned message = Html.fromHtml(getString(R.string.error_uploading_document, change.getLocalPath()));
		// The change's error message is appended after a blank line below the formatted text.
		showConflictDialog(change, 
				R.string.error, 
				new SpannableStringBuilder(message).append("\n\n").append(change.getErrorMessage()), 
				errorActions);
	}
	
	/**
	 * The cancel button and a back or outside dismissal both report the action as None, so every
	 * way of closing a dialog is reported.
	 */
	private DialogInterface.OnClickListener createDismissListener(final SyncChange change)
	{
		return new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				SharePlusApplication.getAccountManager().reportAction(change, "None");
			}
		};
	}
	private DialogInterface.OnCancelListener createCancelListener(final SyncChange change)
	{
		return new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				SharePlusApplication.getAccountManager().reportAction(change, "None");
			}
		};
	}
	
	private void showConflictDialog(final SyncChange change, int titleResId, CharSequence message, final int[] actions)
	{
		// Names are built in the order of actions, so spinner position i corresponds to
		// actions[i].
		String[] actionNames = new String[actions.length];
		for (int i = 0; i < actionNames.length; i++)
		{
			actionNames[i] = getSyncActionName(actions[i]);
		}
		LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.pending_changes_dialog_custom_view, null);
        final Spinner spinner = (Spinner) view.findViewById(R.id.action_spinner);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, actionNames);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        TextView text = ((TextView) view.findViewById(R.id.message));
        text.setText(message);
        CustomAlertDialogWrapper.CustomAlertBuilder builder = new CustomAlertDialogWrapper.CustomAlertBuilder(getActivity());
        
        builder.setTitleResId(titleResId)
                .setCustomView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
	        	        ServiceLocator.getSyncService();
	        	        TransferRepository repo = TransferRepositoryHolder.getInstance().getRepository();
						int pos = spinner.getSelectedItemPosition();
						// Maps the spinner choice back to an action: with errorActions, picking
						// the second entry gives Discard.
						final int action = actions[pos];
						ActionReporter reporter = SharePlusApplication.getAccountManager();
						if (action == Discard)
						{
							reporter.reportAction(change, "Discard");
							repo.cancelTransfer(change.getName());
						}
						else if (action == KeepLocalVersion)
						{
							reporter.reportAction(change, "Keep local version");
							repo.keepLocalVersion(change.getName());
						}
						else if (action == Retry)
						{
							reporter.reportAction(change, "Retry");
							repo.resumeTransfer(change.getName());
						}
						else if (action == Replace)
						{
							reporter.reportAction(change, "Replace it with this version");
							// A replace task still running is cancelled so only the latest one is
							// held in the field.
							if (transformTask != null)
							{
								transformTask.cancel();
							}
							transformTask = new TransformPendingAddTask();
							transformTask.execute(change);
						}
					}
                })
                .setNegativeButton(android.R.string.cancel, createDismissListener(change))
                .setOnCancelListener(createCancelListener(change));
                
        
        builder.show();
	}
	
	private void showCancelChangesDialog(final SyncChange change)
	{
		CustomAlertDialogWrapper.CustomAlertBuilder builder = new CustomAlertDialogWrapper.CustomAlertBuilder(getActivity());
		builder.setMessageResId(R.string.cancel_changes).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				SharePlusApplication.getAccountManager().reportAction(change, "Cancel PU");
				// Pausing the transfer runs in doInBackground of an AsyncTask, off the UI thread
				// that handles this click.
				new AsyncTask<Void, Void, Void>() 
				{
					@Override
					protected Void doInBackground(Void... params)
					{
		        	    TransferRepository repo = TransferRepositoryHolder.getInstance().getRepository();
		        	    repo.pauseTransfer(change.getName());
		    			return null;
					}
				}.execute();
			}
        })
        .setNegativeButton(android.R.string.cancel, createDismissListener(change))
        .setOnCancelListener(createCancelListener(change));
        
		builder.show();
	}
	
	private void showDiscardChangesDialog(final SyncChange change)
	{
		CustomAlertDialogWrapper.CustomAlertBuilder builder = new CustomAlertDialogWrapper.CustomAlertBuilder(getActivity());
		builder.setTitle(change.getLocalPath());
		builder.setMessageResId(R.string.discard_changes)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
	        	SharePlusApplication.getAccountManager().reportAction(change, "Discard");
	        	TransferRepositoryHolder.getInstance().getRepository().cancelTransfer(change.getName());
			}
        })
        .setNegativeButton(android.R.string.cancel, createDismissListener(change))
        .setOnCancelListener(createCancelListener(change));
        
		builder.show();
	}

	@Override
	public void refresh()
	{
		// Reloads both data sets, each cancelling any earlier load of the same kind.
		reloadChangesAsync();
		reloadListsAsync();
	}

	@Override
	public void onSyncStarted()
	{
		invalidateMenuOnUi();
	}

	@Override
	public void onSyncStopped()
	{
		invalidateMenuOnUi();
	}

	@Override
	public void onSyncPaused()
	{
	}
	
	@Override
	public void onSyncResumed()
	{
		
	}

	@Override
	public void onActive()
	{
		// Turning active also reloads the lists; turning inactive only updates the progress bar.
		updateProgressOnUi();
		reloadListsAsync();
	}

	@Override
	public void onInactive()
	{
		updateProgressOnUi();
	}
	
	private void updateProgressOnUi()
	{
		// Views are changed only inside the runnable passed to runOnUi, the same route the other
		// listener callbacks here use.
		runOnUi(new Runnable() 
		{
			@Override
			public void run()
			{
				updateProgressVisibility();
			}
		});
	}

	private void invalidateMenuOnUi()
	{
		runOnUi(new Runnable() 
		{
			@Override
			public void run()
			{
				// The fragment may be detached by the time this runs, so a null activity is
				// skipped.
				Activity parent = getActivity();
				if (parent != null)
				{
					parent.invalidateOptionsMenu();
				}
			}
		});
	}
	
	@Override
	public void removeValue(String key, ListSyncStatus status)
	{
		// Added or removed values only change the list's status; its stats are not fetched again.
		applyItemChange(key, status, false);
	}
	
	@Override
	public void appendValue(String key, ListSyncStatus status)
	{
		applyItemChange(key, status, false);
	}

	@Override
	public void addFilter(StatusEvent filter)
	{
		// A filter event passes true, so the adapter also refreshes that list's stats from the
		// sync service.
		applyItemChange(filter.getItemId(), filter.getStatus(), true);
	}
	
	
	@Override
	public void setValue(String key, ListSyncStatus status)
	{
		// noop
	}

	@Override
	public void removeFilter(StatusEvent filter)
	{
		// noop
	}

	/**
	 * updateRemote reaches the adapter as its isConflict flag, which decides whether stats are
	 * fetched again.
	 */
	private void applyItemChange(final String key, final ListSyncStatus status, final boolean updateRemote)
	{
		runOnUi(new GuardedRunnable()
		{
			@Override
			protected void onViewReady()
			{
				final Context context = getActivity();
				if (context != null)
				{
					SynchronizationAdapter adapter = getAdapter(context);
					adapter.applyItemChange(key, status, updateRemote);
				}
			}
		});
	}
	
	/**
	 * Creates the adapter on the first call and installs it as both data source and click
	 * listener; later calls return that same instance, so both loads and status updates share one
	 * adapter.
	 */
	private SynchronizationAdapter getAdapter(Context context)
	{
		SynchronizationAdapter adapter;
		StickyGridHeadersGridView gridView = viewHolder.listView;
		// The grid's getAdapter gives the header wrapper placed around the adapter, or null before
		// any adapter is set.
		com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper wrapADp = (com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper) gridView.getAdapter();
		if (wrapADp == null)
		{
			adapter = new SynchronizationAdapter(getActivity(), this, getController());
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(adapter);
		}
		else
		{
			// the grid view wraps the adapter; unwrap it
			adapter = (SynchronizationAdapter) wrapADp.getWrappedAdapter();
		}
		return adapter;
	}

	private void reloadChangesAsync()
	{
		runOnUi(new Runnable()
		{
			@Override
			public void run()
			{
				// Any changes load still running is cancelled before a new one starts, so only the
				// latest task stays in the field.
				if (loadChangesTask != null)
				{
					loadChangesTask.cancel();
				}
				loadChangesTask = new LoadPendingChangesTask();
				loadChangesTask.execute();
			}
		});
	}
	
	private void reloadListsAsync()
	{
		runOnUi(new Runnable() 
		{
			@Override
			public void run()
			{
				if (loadListsTask != null)
				{
					loadListsTask.cancel();
				}
				loadListsTask = new LoadSyncListsTask();
				loadListsTask.execute();
			}
		});
	}
	
	private class LoadPendingChangesTask extends AsyncOperation<Void, Void, List<SyncChange>>
	{

		/**
		 * Reads every queued transfer from the repository; the adapter later splits them into
		 * error and pending sections by status.
		 */
		@Override
		protected List<SyncChange> runOperation(SyncMode mode, Void... params)
		{
			TransferRepository repo = TransferRepositoryHolder.getInstance().getRepository();
			List<SyncChange> changes = repo.getItems();
			return changes;
		}
		
		@Override
		protected void onSuccess(List<SyncChange> result)
		{
			// The result is dropped when the view holder is unset or the fragment has no activity.
			if (viewHolder != null)
			{
				viewHolder.asyncView.hide();
				Context context = getActivity();
				if (context != null)
				{
					SynchronizationAdapter adapter = getAdapter(context);
					adapter.setChanges(result);
				}
			}
		}
	}
	
	private class LoadSyncListsTask extends AsyncOperation<Void, Void, List<SyncListItem>>
	{
		@Override
		protected List<SyncListItem> runOperation(SyncMode mode, Void... params)
		{
			// Fetches the lists kept for sync; a null result leaves the lists section with only
			// its placeholder row.
			return ServiceLocator.getSyncService().getSyncListItems();
		}
		
		@Override
		protected void onSuccess(List<SyncListItem> result)
		{
			if (viewHolder != null)
			{
				viewHolder.asyncView.hide();
				Context context = getActivity();
				if (context != null)
				{
					SynchronizationAdapter adapter = getAdapter(context);
					adapter.setLists(result);
				}
			}
		}
	}

	public static class ViewHolder extends ResponsiveListFragment.ListViewHolder
	{
		private StickyGridHeadersGridView listView;
		private ProgressBar progressBar;
		private AsyncOperationView asyncView;
	}

	/**
	 * Started when the user picks Replace for an add conflict; it cancels the sync item named by
	 * the first change passed in.
	 */
	private class TransformPendingAddTask extends AsyncOperation<SyncChange, Void, Void>
	{
		@Override
		protected Void runOperation(SyncMode mode, SyncChange... changes) throws DataManagerException
		{
			SyncChange change = changes[0];
			ServiceLocator.getSyncService().cancelSyncItem(change.getName());
			return null;
		}
		
		/**
		 * A DataManagerException from cancelSyncItem is logged and then shown to the user in an
		 * error dialog.
		 */
		@Override
		protected void onFailure(DataManagerException ex)
		{
			Log.e("Synchronization", "Failed to transformPendingAddIntoPendingEdit", ex);
			Dialogs.showError(getActivity(), ex, null);
		}
		
	}
	
}
