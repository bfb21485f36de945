/*
 * Shows the items of one list, or of one folder in it, with a sync status per row, and keeps those
 * rows current. A sync task loads the first page and rebuilds itemMap through showItems. A
 * separate load task fetches further pages with pagingToken and appends them to itemMap.
 * Sync-service and registry callbacks then patch single rows by URL, or trigger a full reload
 * through scheduleLoad. loadState tracks the first load and pageState tracks paging. setSyncList
 * must run before onCreateContent, which registers the listeners that onDestroy removes.
 */
package com.lorvotor.shareplus.ui;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.billing.BillingHelper;
import com.billing.PurchaseListener;
import com.lorvotor.license.LicenseChecker;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ApiRegistry;
import com.lorvotor.shareplus.api.AsyncOperation;
import com.lorvotor.shareplus.api.ConnectivityMonitor;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.Disposable;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.api.ItemCallback;
import com.lorvotor.shareplus.api.ItemSetCallback;
import com.lorvotor.shareplus.api.ProgressCallback;
import com.lorvotor.shareplus.api.QueryListener;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.StatusEvent;
import com.lorvotor.shareplus.api.SyncListener;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.api.SyncStatusItem;
import com.lorvotor.shareplus.api.impl.SyncStatusTracker;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.DocumentReference;
import com.lorvotor.shareplus.field.ItemGroup;
import com.lorvotor.shareplus.field.ItemTally;
import com.lorvotor.shareplus.field.ListItemUpdate;
import com.lorvotor.shareplus.field.QueryOptions;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.SyncItem;
import com.lorvotor.shareplus.field.SyncState;
import com.lorvotor.shareplus.field.SyncStatus;
import com.lorvotor.shareplus.field.ListSyncStatus;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.shareplus.ui.command.AddFolderCommand;
import com.lorvotor.shareplus.ui.command.AddItemCommand;
import com.lorvotor.shareplus.ui.command.Command;
import com.lorvotor.shareplus.ui.command.CommandRegistry;
import com.lorvotor.shareplus.ui.command.CommandTarget;
import com.lorvotor.shareplus.ui.command.CommandType;
import com.lorvotor.shareplus.ui.command.KeepOnDeviceCommand;
import com.lorvotor.shareplus.ui.command.RemoveFromDeviceCommand;
import com.lorvotor.shareplus.ui.util.BusyTaskDialog;
import com.lorvotor.shareplus.ui.util.ClickAction;
import com.lorvotor.shareplus.ui.util.Dialogs;
import com.lorvotor.shareplus.ui.util.FavoriteActions;
import com.lorvotor.shareplus.ui.util.SubscriptionPanelView;
import com.lorvotor.utils.ResourceStrings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Acts as the listener for billing, registry, sync-service and row-detail callbacks, so every
 * callback lands on this one object and shares its fields.
 */
public class ListItemsFragment extends ResponsiveListFragment<ListItemsFragment.ViewHolder> implements
        PurchaseListener, Disposable, ItemCallback, SyncListener, QueryListener, ProgressCallback,
        ItemSetCallback, CellDetailListener {
    /**
     * Non-null only while a run started by startDeleteTask is pending; it is cleared again when
     * that run ends or is cancelled.
     */
    private AsyncOperation<Void, Void, Void> deleteTask;
    /**
     * Fetches the next page with the current pagingToken; its progress is tracked in pageState,
     * not loadState.
     */
    private AsyncOperation<ListItemsFragment.LoadRequest, Void, ItemGroup> loadTask;
    /**
     * Runs the first-page or full reload; its progress is tracked in loadState.
     */
    private AsyncOperation<ListItemsFragment.LoadRequest, Void, ItemGroup> syncTask;
    /**
     * Must be set before the fragment creates its content; it is replaced by the sync task's
     * result and again by onStarted and onFinished when the service reports on this list.
     */
    private SpList syncList;
    private SharePointItem folder;
    /**
     * Rows keyed by source URL in insertion order. showItems replaces the whole map, while page
     * loads add to it.
     */
    private ItemMap itemMap = new ItemMap(new ArrayList());
    private SyncStatusTracker itemConverter;
    private ItemActionModeCallback updateNotifier;
    private TaskStatus loadState;
    private TransferState pageState;
    /**
     * Set to the item count when the first adapter is built. After a forced reload it is compared
     * with the last visible row to decide whether to scroll back.
     */
    private int lastVisibleIndex;
    /**
     * Taken from the result title of each load. A null value means there is nothing more to page,
     * so canPage returns false.
     */
    private String pagingToken;
    private DataManagerException lastError;
    /**
     * Set when a reload is requested while no view exists; onFirstCreate consumes it.
     */
    private boolean pendingRefresh;
    private boolean paged;
    /**
     * Number of adds pending for this list, read from the service tally; the pending-updates bar
     * is shown only while it is above zero.
     */
    int itemCount;

    /**
     * Both state machines start at NotStarted, so the first onFirstCreate starts a load.
     */
    public ListItemsFragment() {
        super("View List Items", true, false);
        this.loadState = TaskStatus.NotStarted;
        this.pageState = TransferState.NotStarted;
        this.pendingRefresh = false;
        this.paged = false;
        this.itemCount = 0;
    }

    /**
     * Builds the command from the registry and aims it at the whole list, not at a row.
     */
    private void startKeepOnDevice() {
        KeepOnDeviceCommand cmd = (KeepOnDeviceCommand) CommandRegistry.getInstance().create(
                CommandType.KeepOnDevice);
        cmd.setItem(syncList);
        executeCommand(cmd);
    }

    /**
     * Same flow as keep-on-device, using the remove command, for the whole list.
     */
    private void startRemoveFromDevice() {
        RemoveFromDeviceCommand cmd = (RemoveFromDeviceCommand) CommandRegistry.getInstance()
                .create(CommandType.RemoveFromDevice);
        cmd.setItem(syncList);
        executeCommand(cmd);
    }

    /**
     * Works only while a connection exists; otherwise it shows a toast. The queue removal runs off
     * the UI thread under a busy dialog titled with the refresh string. Failures show an alert,
     * and success or cancel needs no UI work.
     */
    private void refreshList() {
        if (ConnectivityMonitor.getInstance().isConnected()) {
            BusyTaskDialog.showProgress(getActivity(), new BusyTaskDialog.TaskCallback() {
                @Override
                public void onError(DataManagerException err) {
                    Dialogs.showErrorAlert(getActivity(), err.getMessage(), android.R.string.ok,
                            ErrorType.GENERIC_ERROR, null, null);
                }

                @Override
                public void runInBackground() {
                    DataManager dm = ServiceLocator.getSyncService();
                    dm.removeFromSyncQueue(syncList.getName());
                }

                @Override
                public void onSuccess() {
                }

                @Override
                public void onCancel() {
                }
            }, getString(R.string.refresh));
        } else {
            Dialogs.showNoConnectionToast(getActivity());
        }

    }

    /**
     * Refresh does not reload directly: it goes through dispose(), which picks refreshList or
     * startDeleteTask depending on whether the list has stats. Every branch still returns the
     * superclass result.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            dispose();
        } else if (id == R.id.action_keep_on_device) {
            startKeepOnDevice();
        } else if (id == R.id.action_remove_from_device) {
            startRemoveFromDevice();
        } else if (id == R.id.action_add_item) {
            onAddItemClicked();
        } else if (id == R.id.action_favorite_add) {
            FavoriteActions.addFavorite(syncList, getActivity(), null);
        } else if (id == R.id.action_favorite_remove) {
            FavoriteActions.removeFavorite(syncList, getActivity(), null);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A call made while a run is pending does nothing.
     */
    private void startDeleteTask() {
        if (deleteTask == null) {
            deleteTask = new AsyncOperation<Void, Void, Void>() {
                @Override
                protected Void runOperation(SyncMode sync, Void... params) {
                    DataManager dm = ServiceLocator.getSyncService();
                    dm.isListSyncing(syncList.getName());
                    return null;
                }

                @Override
                protected void onDone(boolean isCanceled, Void result, DataManagerException err) {
                    startLoad(true);
                    deleteTask = null;
                }

                @Override
                protected void onCancelledCallback() {
                    deleteTask = null;
                }
            };
            deleteTask.execute(new Void[0]);
        }

    }

    @Override
    public final void onDetailSelected(SharePointItem item) {
        updateNotifier.show(item);
    }

    /**
     * Builds the page task. Because it reads pagingToken when it runs, each call fetches the page
     * after the last one received.
     */
    private AsyncOperation<ListItemsFragment.LoadRequest, Void, ItemGroup> createLoadTask() {
        return new AsyncOperation<ListItemsFragment.LoadRequest, Void, ItemGroup>() {
            @Override
            protected ItemGroup runOperation(SyncMode sync, ListItemsFragment.LoadRequest ... requests) throws DataManagerException {
                LoadRequest props = requests[0];
                DataManager dm = ServiceLocator.getSyncService();
                QueryOptions options = new QueryOptions(props.folder, props.syncList,
                        pagingToken);
                ItemGroup result = dm.fetchDetails(options, sync);
                return result;
            }

            @Override
            protected void onSuccess(ItemGroup result) {
                ListItemsFragment.this.lastError = null;

                // The new token replaces the old one before the next page is requested. For
                // example, a token beginning "Paged=" sets paged to true, while null sets it to
                // false and stops canPage.
                pagingToken = result.getTitle();
                paged = pagingToken != null && pagingToken.startsWith("Paged=");

                ItemListAdapter listAdapter = (ItemListAdapter) getListView().getAdapter();

                // Appends rather than replaces. A row whose URL is already present keeps its
                // position but takes the new status item.
                itemMap.addAll(itemConverter.getItemStatuses(result.getItems()));
                listAdapter.setItems(itemMap.toList(), canPage());

                pageState = TransferState.Done;
            }

            @Override
            protected void onFailure(DataManagerException ex) {
                ListItemsFragment.this.lastError = ex;

                ItemListAdapter listAdapter = (ItemListAdapter) getListView().getAdapter();

                // Retry means the previous page attempt had already failed, so this second failure
                // is also raised as a dialog. Its action puts the adapter back into its processing
                // display.
                if (pageState == TransferState.Retry) {
                    Dialogs.showError(getActivity(), ex, new ClickAction() {
                        @Override
                        public void onAction() {
                            ItemListAdapter listAdapter = (ItemListAdapter) getListView()
                                    .getAdapter();
                            listAdapter.showProcessing();
                        }
                    });
                }

                pageState = TransferState.Failed;
                // Failed is what turns the next onOperationFinished into a Retry attempt.
                listAdapter.showError(ex.getErrorCode());
            }

            @Override
            protected void onCancelledCallback() {
                if (pageState == TransferState.InProgress || pageState == TransferState.Retry) {
                    pageState = TransferState.Paused;
                }
            }
        };
    }

    /**
     * Builds the full-reload task. forceSync is kept on the task so that onSuccess and the retry
     * action in onFailure can see how the load was started.
     */
    private AsyncOperation<ListItemsFragment.LoadRequest, Void, ItemGroup> createSyncTask() {
        return new AsyncOperation<ListItemsFragment.LoadRequest, Void, ItemGroup>() {
            private boolean forceSync;

            @Override
            protected ItemGroup runOperation(SyncMode sync, ListItemsFragment.LoadRequest ... requests) throws DataManagerException {
                LoadRequest props = requests[0];
                forceSync = props.forceSync;
                DataManager dm = ServiceLocator.getSyncService();

                // A forced load asks the server, not the cache, before querying.
                if (forceSync) {
                    sync.setOnline();
                }

                // The query always starts without a paging token, so this is a first-page load.
                QueryOptions options = new QueryOptions(props.folder, props.syncList, null);
                if (LicenseChecker.getInstance().isFree()) {
                    // A free license caps the first page at 10 items.
                    options.setPageSize(10);
                }

                ItemGroup result = dm.fetchDetails(options, sync);
                if (result == null) {
                    throw new DataManagerException(ErrorType.GENERIC_ERROR,
                            ResourceStrings.getString2(R.string.request_failed));
                }

                // Replaces the fragment's list with the one the query returned. This happens on
                // the background thread, before either callback runs.
                syncList = options.getList();

                ItemTally tally = ServiceLocator.getSyncService().getTally(
                        syncList.getName());

                // The pending-add count is read here so that showItems can size the pending bar
                // without another service call.
                itemCount = tally.getAddCount();
                return result;
            }

            @Override
            protected void onSuccess(ItemGroup result) {
                Activity activity = getActivity();
                // With no view or no activity the result is dropped and loadState is left as it
                // is; onDestroyViewCleanup has already moved an InProgress load to Done.
                if (viewHolder == null || activity == null) {
                    return;
                }

                ListItemsFragment.this.lastError = null;

                pagingToken = result.getTitle();
                paged = pagingToken != null && pagingToken.startsWith("Paged=");

                // Unlike a page load, this result replaces itemMap wholesale inside showItems.
                List<SyncStatusItem> converted = itemConverter.getItemStatuses(result.getItems());
                showItems(converted);

                loadState = TaskStatus.Done;

                // A page load that was cancelled by this reload ends as Done, so a later
                // onOperationFinished may start paging again.
                if (pageState == TransferState.Paused) {
                    pageState = TransferState.Done;
                }

                // After a forced reload, go back to the top if the user had scrolled past the first page
                if (forceSync && pageState != TransferState.NotStarted
                        && lastVisibleIndex < getListView().getLastVisiblePosition()) {
                    // Jumping to position 6 first means the smooth scroll to 0 crosses at most six
                    // rows.
                    getListView().setSelection(6);
                    getListView().smoothScrollToPosition(0);
                }
                activity.invalidateOptionsMenu();
                // Rebuilt on every successful load so that the action-mode callback works with the
                // current activity and controller.
                updateNotifier = new ItemActionModeCallback(activity, getController(), ApiRegistry
                        .getInstance().getListeners());
                updateProgressBar();
            }

            @Override
            protected void onFailure(DataManagerException ex) {
                Activity activity = getActivity();

                if (viewHolder == null || activity == null) {
                    return;
                }

                ListItemsFragment.this.lastError = ex;
                loadState = TaskStatus.Failed;

                if (pageState == TransferState.Paused) {
                    pageState = TransferState.Done;
                }

                activity.invalidateOptionsMenu();
                updateProgressBar();
                // The retry repeats the load with the same forced flag the failed run used.
                showError(ex, new ClickAction() {
                    @Override
                    protected void onAction() {
                        startLoad(forceSync);
                    }
                });
            }
        };
    }

    /**
     * Without a view this does nothing. When the inline status view is on screen, the error
     * replaces the whole content; otherwise it appears as a dialog over the list.
     */
    private void showError(DataManagerException ex, ClickAction action) {
        if (viewHolder == null) {
            return;
        }
        if (viewHolder.asyncView.isShown()) {
            getListView().setVisibility(View.GONE);
            viewHolder.noItemsView.setVisibility(View.GONE);
            viewHolder.subscriptionPanel.setVisibility(View.GONE);
            viewHolder.pendingUpdatesBar.setVisibility(View.GONE);
            viewHolder.asyncView.showException(ex, action);
        } else {
            Dialogs.showError(getActivity(), ex, action);
        }
    }

    /**
     * Path of the folder if one is set, else the path of the list's root folder.
     */
    private String titleFor(SharePointItem folder) {
        return folder != null ? folder.getFileNameFromRef() : syncList.getRelativeWebUrl();
    }

    /**
     * Folder content types, except discussions, go through the folder command with this fragment
     * as listener. Every other type goes through the item command with the shared result handler.
     * Both are then configured the same way.
     */
    private void addItemOfType(ContentType cmdType) {
        if (cmdType.isFolder() && !cmdType.isDiscussion()) {
            AddFolderCommand cmd = (AddFolderCommand) CommandRegistry.getInstance().create(
                    CommandType.AddFolder);
            cmd.setListener(this);
            configureAddRequest(cmd, cmdType);
        } else {
            AddItemCommand cmd = (AddItemCommand) CommandRegistry.getInstance().create(
                    CommandType.AddItem);
            cmd.setListener(getResultHandler());
            configureAddRequest(cmd, cmdType);
        }
    }

    /**
     * The target path comes from titleFor, so a new entry lands in the current folder or in the
     * list root. execute2 runs the command against this fragment's controller.
     */
    private void configureAddRequest(CommandTarget cmd, ContentType cmdType) {
        cmd.setFolder(syncList);
        cmd.setItem(cmdType);
        cmd.setFileName(titleFor(folder));
        cmd.setActivity(getActivity());
        cmd.execute2(getController());
    }

    private void showAddMenu() {
        // The popup is anchored to the action-bar view of the add item, which must exist on screen
        // for this call.
        View anchor = getActivity().findViewById(R.id.action_add_item);
        PopupMenu menu = new PopupMenu(getActivity(), anchor);

        List<ContentType> types = syncList.getContentTypes();
        // One menu entry per content type, labelled with its name; each entry runs the same add
        // path as the single-type case.
        for (final ContentType cmdType : types) {
            MenuItem mi = menu.getMenu().add(cmdType.getName());
            mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    addItemOfType(cmdType);
                    return true;
                }
            });
        }
        menu.show();
    }

    /**
     * A list with exactly one content type skips the menu. Any other count, including zero, shows
     * the popup.
     */
    private void onAddItemClicked() {
        List<ContentType> types = syncList.getContentTypes();
        if (types.size() == 1) {
            addItemOfType(types.get(0));
        } else {
            showAddMenu();
        }
    }

    private void openSynchronization() {
        CommandRegistry.getInstance().create(CommandType.OpenSynchronization)
                .execute2(getController());
    }

    /**
     * Without a view this does nothing. When the inline status view is visible it is told to hide
     * its status; otherwise only the progress bar is refreshed.
     */
    private void hideStatus() {
        if (viewHolder != null) {
            if (viewHolder.asyncView.getVisibility() == View.VISIBLE) {
                viewHolder.asyncView.hideStatus();
            } else {
                updateProgressBar();
            }
        }
    }

    /**
     * Leaves the inline status view as it is and swaps the list and pending bar for the
     * empty-state view.
     */
    private void showNoItems() {
        getListView().setVisibility(View.GONE);
        viewHolder.pendingUpdatesBar.setVisibility(View.GONE);
        viewHolder.noItemsView.setVisibility(View.VISIBLE);
    }

    /**
     * The visibility change is posted through runOnUi inside a GuardedRunnable, so it is safe to
     * call from callbacks running off the UI thread.
     */
    private void updatePendingBar() {
        runOnUi(new GuardedRunnable() {
            @Override
            protected void onViewReady() {
                int visibility = itemCount > 0 ? View.VISIBLE : View.GONE;
                viewHolder.pendingUpdatesBar.setVisibility(visibility);
            }
        });
    }

    /**
     * Does nothing without a host activity. The adapter is created only once; later calls feed it
     * the new rows.
     */
    private void showItems(List<SyncStatusItem> items) {
        FragmentActivity host = getActivity();
        if (host == null) {
            return;
        }

        viewHolder.asyncView.hide();

        boolean canPage = canPage();
        ItemListAdapter adapter = (ItemListAdapter) getListView().getAdapter();

        if (adapter == null) {
            // Recorded only when the adapter is first built, so later reloads compare scrolling
            // against the first page's size.
            lastVisibleIndex = items.size();
            adapter = new ItemListAdapter(syncList, items, host, this, canPage);
            setListAdapter2(adapter);
        } else {
            adapter.setItems(items, canPage);
        }

        // With no rows, the map is cleared and the adapter is refilled with paging off, so no
        // paging row is requested for an empty list.
        if (items == null || items.isEmpty()) {
            showNoItems();

            if (hasAdapter()) {
                itemMap.clear();
                adapter.setItems(items, false);
            }
        } else {
            itemMap = new ItemMap(items);

            getListView().setVisibility(View.VISIBLE);
            viewHolder.noItemsView.setVisibility(View.GONE);
        }

        updatePendingBar();
        updateAddButton();

        // Re-attaches the transition that createContent detached, so the first fill of the list
        // happens without layout animation.
        restoreLayoutTransition();
    }

    /**
     * A free license never pages; otherwise paging needs a token from the last load.
     */
    private boolean canPage() {
        return !LicenseChecker.getInstance().isFree() && pagingToken != null;
    }

    /**
     * Decides whether the next page may be fetched. It compares paged with whether the service
     * holds stats for this list.
     */
    @Override
    public final void onOperationFinished() {
        ItemListAdapter adapter = (ItemListAdapter) getListAdapter();
        boolean isNotified = ServiceLocator.getSyncService().hasListStats(syncList.getName());

        // Both true gives the sync-list paging error and both false gives the no-sync-list one;
        // only the two mixed cases fetch. For example, paged true with no stats starts a load.
        if (paged && isNotified) {
            adapter.showErrorMessage(ErrorType.PAGING_ERROR_SYNC_LIST);
        } else if (!paged && !isNotified) {
            adapter.showErrorMessage(ErrorType.PAGING_ERROR_NO_SYNC_LIST);
        } else {
            // InProgress, Retry and Paused all mean a page request is outstanding. Starting
            // another would fetch with the same token twice.
            if (pageState != TransferState.InProgress && pageState != TransferState.Retry
                    && pageState != TransferState.Paused) {
                // Retry marks the attempt that follows a failure, so the task's onFailure knows to
                // show a dialog.
                if (pageState == TransferState.Failed) {
                    pageState = TransferState.Retry;
                } else {
                    pageState = TransferState.InProgress;
                }

                loadTask = createLoadTask();
                // The two-argument request leaves forceSync false; page loads never force the
                // server.
                ListItemsFragment.LoadRequest props = new ListItemsFragment.LoadRequest(syncList,
                        folder);
                loadTask.execute(props);
            }
        }
    }

    /**
     * Does nothing without an activity. A running page load is cancelled first, and its cancel
     * callback marks it Paused.
     */
    private void startLoad(boolean forsed) {
        Activity activity = getActivity();
        if (activity != null) {
            if (pageState == TransferState.InProgress || pageState == TransferState.Retry) {
                loadTask.cancel();
            }

            // loadState is set before the menu is invalidated because onPrepareOptionsMenu and
            // updateProgressBar both read it.
            loadState = TaskStatus.InProgress;
            activity.invalidateOptionsMenu();
            hideStatus();

            ListItemsFragment.LoadRequest props = new ListItemsFragment.LoadRequest(syncList,
                    folder, forsed);
            syncTask = createSyncTask();
            syncTask.execute(props);
        }
    }

    /**
     * Tasks are cancelled before the fragment is torn down. The listeners added in onCreateContent
     * are removed here.
     */
    @Override
    public final void onDestroy() {
        if (syncTask != null) {
            syncTask.cancel();
        }

        if (loadTask != null) {
            loadTask.cancel();
        }

        super.onDestroy();

        // The tracker stops reporting to this fragment before it is disposed, so no status event
        // arrives for a torn-down fragment.
        if (itemConverter != null) {
            itemConverter.removeListener(this);
            itemConverter.dispose();
        }

        ApiRegistry.getInstance().getListeners().removeCallback(this);
        ApiRegistry.getInstance().getListeners().removeListener(this);
        ServiceLocator.getSyncService().removeQueryListener(this);
        ServiceLocator.getSyncService().removeDocumentListener(this);
        ServiceLocator.getSyncService().removeProgressCallback(this);
    }

    /**
     * Cancels running work and settles both state machines to Done. A recreated view's
     * onFirstCreate then sees a finished load instead of one marked as still running.
     */
    @Override
    public final void onDestroyViewCleanup() {
        if (deleteTask != null) {
            deleteTask.cancel();
            deleteTask = null;
        }

        if (updateNotifier != null) {
            updateNotifier.finishActionMode();
        }

        if (loadState == TaskStatus.InProgress) {
            loadState = TaskStatus.Done;
            syncTask.cancel();
        }

        if (pageState == TransferState.InProgress || pageState == TransferState.Retry) {
            pageState = TransferState.Done;
            loadTask.cancel();
        } else if (pageState == TransferState.Paused) {
            pageState = TransferState.Done;
        }

        syncTask = null;
        loadTask = null;

        // Mirrors the registration in createContent, which happens under the same license check.
        if (LicenseChecker.getInstance().isNotEnterprise()) {
            BillingHelper.getInstance().removeListener(this);
        }
    }

    @Override
    protected final void onCreateContent(Bundle state) {
        if (state == null) {
            ApiRegistry.getInstance().getListeners().addCallback(this);
            ApiRegistry.getInstance().getListeners().addListener(this);
            itemConverter = new SyncStatusTracker(syncList.getName(), false);
            itemConverter.addListener(this);

            ServiceLocator.getSyncService().addQueryListener(this);
            ServiceLocator.getSyncService().addDocumentListener(this);
            ServiceLocator.getSyncService().addProgressCallback(this);
        }
    }

    private void detachLayoutTransition() {
        // Keeps the transition so restoreLayoutTransition can put it back after the first fill.
        viewHolder.savedTransition = viewHolder.layout.getLayoutTransition();
        viewHolder.layout.setLayoutTransition(null);
    }

    private void restoreLayoutTransition() {
        if (viewHolder.savedTransition != null) {
            viewHolder.layout.setLayoutTransition(viewHolder.savedTransition);
        }
    }

    /**
     * Builds a new ViewHolder on each call; the pending-updates bar opens the synchronization
     * screen.
     */
    @Override
    protected final View createContent(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.list_fragment, container, false);
        viewHolder = new ViewHolder();
        viewHolder.layout = (RelativeLayout) rootView;

        viewHolder.noItemsView = rootView.findViewById(R.id.noItemsLayout);
        viewHolder.progressBar = (ProgressBar) rootView.findViewById(R.id.refresh_progress);
        viewHolder.asyncView = (AsyncOperationView) rootView.findViewById(R.id.async_view);
        viewHolder.subscriptionPanel = (SubscriptionPanelView) rootView
                .findViewById(R.id.subscription_panel);
        viewHolder.subscriptionPanel.setupBannerAction(getController());
        viewHolder.pendingUpdatesBar = (Button) rootView.findViewById(R.id.pending_udpates_bar);
        detachLayoutTransition();

        ListView list = (ListView) rootView.findViewById(android.R.id.list);
        setListView(list);

        if (LicenseChecker.getInstance().isNotEnterprise()) {
            BillingHelper.getInstance().addListener(this);
        }

        // The empty state shows immediately only when an adapter already exists and the map holds
        // no rows.
        boolean listIsEmpty = (list.getAdapter() != null) && (itemMap.toList().size() == 0);

        if (listIsEmpty) {
            showNoItems();
        }

        viewHolder.pendingUpdatesBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSynchronization();
            }
        });

        updateProgressBar();
        return rootView;
    }

    @Override
    protected final String getScreenTitle() {
        // A folder view is titled with the folder, and the list root with the list label.
        return folder == null ? syncList.getLabel2() : folder.getTitle();
    }

    /**
     * Picks one of three paths. If no load has finished, it starts one. If the last load finished
     * cleanly or a refresh is pending, it hides the status view and reloads only in the pending
     * case. Otherwise it shows the last error, whose retry forces the server only when the list
     * has no stats.
     */
    @Override
    protected final void onFirstCreate() {
        if (loadState == TaskStatus.Done || loadState == TaskStatus.Failed) {
            if (lastError == null || pendingRefresh) {
                viewHolder.asyncView.hide();
                if (pendingRefresh) {
                    startLoad(false);
                    pendingRefresh = false;
                }
            } else {
                viewHolder.asyncView.showException(lastError, new ClickAction() {
                    @Override
                    public void onAction() {
                        startLoad(syncList.getStats() == null);
                    }
                });
            }
        } else {
            startLoad(false);
        }
    }

    private boolean hasAddPermission() {
        return syncList.hasCreatableContentTypes(folder);
    }

    @Override
    protected final void onCreateMenuItems(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.list_items, menu);

        // The add action is removed when the list has no content type that can be created in the
        // current folder.
        if (!hasAddPermission()) {
            menu.removeItem(R.id.action_add_item);
        }
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        // The last argument is true only while neither the first load runs nor the service reports
        // the list as syncing.
        boolean isLoading = loadState == TaskStatus.InProgress;
        boolean isNetworkDown = !isLoading && !ServiceLocator.getSyncService().isListSyncing(
                syncList.getName());

        CommandRegistry.updateMenuForItem(menu, syncList, folder, !isLoading && isNetworkDown);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions below the map size open the command registered for that item.
                // Positions at or past it are rows the adapter shows beyond the items, and tapping
                // them switches the adapter to processing.
                if (position < itemMap.size()) {
                    SharePointItem item = itemMap.itemAt(position).getSource();
                    Command cmd = CommandRegistry.getInstance().forItem(item);
                    executeCommand(cmd);
                } else {
                    ItemListAdapter adapter = (ItemListAdapter) getListView().getAdapter();
                    adapter.showProcessing();
                }
            }
        });

        updatePendingBar();
        updateAddButton();
    }

    /**
     * Must be called before the fragment creates its content, because that step and nearly every
     * callback read this list.
     */
    public final void setSyncList(SpList list) {
        syncList = list;
    }

    public final void setFolder(SharePointItem folder) {
        this.folder = folder;
    }

    /**
     * Despite its name, this controls the subscription panel. The panel appears only under a free
     * license and only once the adapter has at least one row.
     */
    private void updateAddButton() {
        int visibility = View.GONE;

        if (LicenseChecker.getInstance().isFree()) {
            ItemListAdapter adapter = (ItemListAdapter) getListView().getAdapter();
            boolean hasItems = adapter != null && adapter.getCount() > 0;
            visibility = hasItems ? View.VISIBLE : View.GONE;
        }

        viewHolder.subscriptionPanel.setVisibility(visibility);
    }

    @Override
    public final void onItem(final SharePointItem item) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                SpList site = item.getSite();
                if (!site.matchesList(syncList)) {
                    return;
                }

                SyncStatusItem statusItem = itemMap.findByFolder(item);
                if (statusItem != null) {
                    statusItem.setSource(item);
                    if (hasAdapter()) {
                        ((ItemListAdapter) getListAdapter()).setItems(itemMap.toList(), canPage());
                    }
                }
            }
        });
    }

    @Override
    public final void onEvent(final SyncStatusItem event) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (!hasAdapter()) {
                    return;
                }

                SyncStatusItem statusItem = itemMap.findByItem(event);
                if (statusItem != null) {
                    statusItem.setStatus(event.getStatus());
                    statusItem.setSource(event.getSource());
                    ((ItemListAdapter) getListAdapter()).setItems(itemMap.toList(), canPage());
                }
            }
        });
    }

    private boolean hasAdapter() {
        return getListAdapter() != null;
    }

    @Override
    public final void onResult(final SyncState state, final ItemTally tally) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (!hasAdapter()) {
                    return;
                }

                for (SyncStatusItem item : itemMap.values()) {
                    item.setStatus(state);
                    SyncItem syncItem = tally.findItem(item.getSource());
                    if (syncItem != null) {
                        item.setStatus(syncItem.getSyncState());
                    }
                }
                ((ItemListAdapter) getListAdapter()).setItems(itemMap.toList(), canPage());
            }
        });
    }

    @Override
    public final void onListChanged() {
        scheduleLoad();
    }

    /**
     * Runs on the UI thread. If there is no view, the reload is deferred to onFirstCreate through
     * pendingRefresh.
     */
    private void scheduleLoad() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (viewHolder != null) {
                    startLoad(false);
                } else {
                    pendingRefresh = true;
                }
            }
        });
    }

    /**
     * The set, remove and add-filter status events need no action here; only the append and
     * remove-filter events reach onSyncStateChanged.
     */
    @Override
    public final void setValue(String listId, ListSyncStatus operation) {
    }

    @Override
    public final void removeValue(String listId, ListSyncStatus operation) {
    }

    @Override
    public final void addFilter(StatusEvent event) {
    }

    /**
     * An appended status counts as a state change with no error.
     */
    @Override
    public final void appendValue(String listId, ListSyncStatus operation) {
        onSyncStateChanged(listId, (Exception) null);
    }

    @Override
    public final void removeFilter(StatusEvent event) {
        // Forwards the event's own error so a failed sync can be shown.
        onSyncStateChanged(event.getItemId(), event.getError());
    }

    /**
     * Ignores ids of other lists. For this list it refreshes the progress bar and the menu. It
     * raises an error only for a ServiceException not marked silent, and that error's action runs
     * dispose().
     */
    private void onSyncStateChanged(String listId, final Exception error) {
        if (syncList.getName().equals(listId)) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    updateProgressBar();
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.invalidateOptionsMenu();
                    }
                    if (error != null && error instanceof ServiceException
                            && !((ServiceException) error).isSilent()) {
                        showError(new DataManagerException((ServiceException) error),
                                new ClickAction() {
                            @Override
                            protected void onAction() {
                                dispose();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * The bar shows while the service syncs this list or the first load is running.
     */
    private void updateProgressBar() {
        if (viewHolder != null) {
            boolean busy = ServiceLocator.getSyncService().isListSyncing(syncList.getName())
                    || loadState == TaskStatus.InProgress;
            viewHolder.progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Marks the license with setForcedFree(true), then reloads from the server and updates the
     * subscription panel under the new license state.
     */
    @Override
    public final void onPurchased() {
        LicenseChecker.getInstance().setForcedFree(true);

        startLoad(true);
        updateAddButton();
    }

    /**
     * Clears the pending flag on each row's source; onFinished calls this once the list's sync
     * ends.
     */
    private void markAllUnsynced() {
        for (SyncStatusItem statusItem : itemMap.values()) {
            statusItem.getSource().setPending(false);
        }
    }

    /**
     * The key is an item URL. An unknown key only updates the pending count, and it reloads the
     * whole list when no adds remain and the event was not a cancel. A known key takes its state
     * from the tally. Without a tally entry it becomes FinishedOk if the list has stats, otherwise
     * NotSupported.
     */
    private void refreshItem(final String key, final boolean forsed) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                ItemTally tally = ServiceLocator.getSyncService().getTally(
                        syncList.getName());
                itemCount = tally.getAddCount();
                SyncStatusItem syncStatus = itemMap.findByKey(key);

                if (syncStatus == null) {
                    itemCount = tally.getAddCount();
                    updatePendingBar();

                    if (itemCount == 0 && !forsed) {
                        scheduleLoad();
                    }
                } else {
                    SyncItem syncItem = tally.findItem(syncStatus.getSource());
                    if (syncItem != null) {
                        syncStatus.setStatus(syncItem.getSyncState());
                    } else {
                        if (syncList.getStats() != null) {
                            syncStatus.setStatus(SyncState.FinishedOk);
                        } else {
                            syncStatus.setStatus(SyncState.NotSupported);
                        }
                    }
                    if (hasAdapter()) {
                        ((ItemListAdapter) getListAdapter()).setItems(itemMap.toList(), canPage());
                    }
                }
            }
        });
    }

    @Override
    public final void addFilter(DocumentReference reference) {
        // A reference belongs to this list when its server URL equals the list name; a cancelled
        // reference passes forsed true, which suppresses the reload.
        if (reference.getServerUrl().equals(syncList.getName())) {
            refreshItem(reference.getRelativePath(),
                    reference.getStatus() == SyncStatus.Canceled);
        }
    }

    @Override
    public final void onResult(ListItemUpdate record) {
        if (record.getOriginalItem() == null
                || !record.getOriginalItem().getSite().matchesList(syncList)) {
            return;
        }

        // Only pending or cancelled updates swap the stored source. That lookup uses the new
        // item's URL, while the refresh that follows uses the original URL.
        if (record.getStatus() == SyncStatus.Pending || record.getStatus() == SyncStatus.Canceled) {
            SharePointItem newItem = record.getItem();
            SyncStatusItem statusItem = itemMap.findByFolder(newItem);
            if (statusItem != null) {
                statusItem.setSource(newItem);
            }

            if (updateNotifier != null) {
                updateNotifier.onItemChanged(newItem);
            }
        }

        refreshItem(record.getOriginalItem().getUrl(),
                record.getStatus() == SyncStatus.Canceled);
    }

    /**
     * The list object is fetched again so that later reads see the service's current copy.
     */
    @Override
    public final void onStarted(String scope) {
        if (syncList.getName().equals(scope)) {
            syncList = ServiceLocator.getSyncService().getList(scope);
        }
    }

    /**
     * Besides re-fetching the list, clears every row's pending flag now that the sync has ended.
     */
    @Override
    public final void onFinished(String scope) {
        if (syncList.getName().equals(scope)) {
            syncList = ServiceLocator.getSyncService().getList(scope);
            markAllUnsynced();
        }
    }

    @Override
    public final void dispose() {
        DataManager dataManager = ServiceLocator.getSyncService();

        if (dataManager.hasListStats(syncList.getName())) {
            refreshList();
        } else {
            startDeleteTask();
        }
    }

    /**
     * The two-argument form leaves forceSync false and is used for page loads.
     */
    private static class LoadRequest {
        public SpList syncList;
        public SharePointItem folder;
        public boolean forceSync;

        public LoadRequest(SpList syncList, SharePointItem folder) {
            this.syncList = syncList;
            this.folder = folder;
        }

        public LoadRequest(SpList list, SharePointItem folder, boolean forsed) {
            syncList = list;
            this.folder = folder;
            forceSync = forsed;
        }
    }

    /**
     * A new holder is created with each view; savedTransition holds the layout transition between
     * detach and restore.
     */
    public static class ViewHolder extends ResponsiveListFragment.ListViewHolder {
        private RelativeLayout layout;

        private AsyncOperationView asyncView;
        private ProgressBar progressBar;
        private SubscriptionPanelView subscriptionPanel;
        Button pendingUpdatesBar;
        private View noItemsView;
        private LayoutTransition savedTransition;
    }

    /**
     * Keys each row by its source URL. A repeated URL keeps one entry at its first position,
     * holding the latest item.
     */
    private static class ItemMap {
        private LinkedHashMap<String, SyncStatusItem> items = new LinkedHashMap<>();

        public ItemMap(List<SyncStatusItem> items) {
            // Replaces the map built by the field initializer, so each instance starts empty
            // before addAll.
            this.items = new LinkedHashMap<>();
            addAll(items);
        }

        public void addAll(List<SyncStatusItem> items) {
            for (SyncStatusItem item : items) {
                this.items.put(item.getSource().getUrl(), item);
            }
        }

        public void clear() {
            items.clear();
        }

        public int size() {
            return items.size();
        }

        /**
         * Returns a copy of the values in insertion order, so later map changes do not alter a
         * list already handed to the adapter.
         */
        public List<SyncStatusItem> toList() {
            return new ArrayList<>(items.values());
        }

        /**
         * Copies all values to an array on each call. An index at or past the size returns null:
         * with three rows, index 3 gives null.
         */
        public SyncStatusItem itemAt(int index) {
            return index < size() ? (SyncStatusItem) items.values().toArray()[index] : null;
        }

        /**
         * All three lookups use the same URL key; they differ only in what they take the URL from.
         */
        public SyncStatusItem findByItem(SyncStatusItem item) {
            return items.get(item.getSource().getUrl());
        }

        public SyncStatusItem findByKey(String key) {
            return items.get(key);
        }

        public SyncStatusItem findByFolder(SharePointItem item) {
            return items.get(item.getUrl());
        }

        public Collection<SyncStatusItem> values() {
            return items.values();
        }
    }
}
