/*
 * Shows one item's header above a list of its detail properties and redraws it as sync and item
 * events arrive. The header holds the name, icon, default action, sync error and favorite state.
 * setItem must be called before the fragment is created: onCreateContent registers the item, sync,
 * progress and status-tracker listeners only when an item is set, and onDestroy removes them.
 * bindItem is the central refresh. It reloads the details into the adapter, sets the name, looks
 * for a sync failure on this item's URL and reloads the favorite flag. Event handlers post to the
 * UI thread, match the event to the current item by URL, swap in the new item and rebind.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ApiRegistry;
import com.lorvotor.shareplus.api.AsyncOperation;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ItemCallback;
import com.lorvotor.shareplus.api.ItemSetCallback;
import com.lorvotor.shareplus.api.ProgressCallback;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SyncListener;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.api.SyncStatusItem;
import com.lorvotor.shareplus.api.impl.SyncStatusTracker;
import com.lorvotor.shareplus.field.DocumentReference;
import com.lorvotor.shareplus.field.ItemTally;
import com.lorvotor.shareplus.field.ListItemUpdate;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.SyncItem;
import com.lorvotor.shareplus.field.SyncState;
import com.lorvotor.shareplus.field.SyncStatus;
import com.lorvotor.shareplus.ui.command.Command;
import com.lorvotor.shareplus.ui.command.CommandRegistry;
import com.lorvotor.shareplus.ui.command.CommandType;
import com.lorvotor.shareplus.ui.util.FavoriteActions;
import com.lorvotor.shareplus.ui.util.IconResolver;

/**
 * Fragment that shows the item properties - metadata and details.
 */
public class ItemPropertiesPanel extends BaseContentFragment<ItemPropertiesPanel.ViewHolder> implements
        ItemCallback, SyncListener, ProgressCallback, ItemSetCallback, DetailItemsBuilder.LoadListener,
        FavoriteActions.FavoriteCallback {

    /**
     * View references filled once in createView and reused by every rebind and event handler.
     */
    public static class ViewHolder {
        private ListView listView;
        private TextView nameView;
        private TextView errorMessageView;
        private TextView linkErrorView;
        private ImageView thumbnailView;
        private TextView defaultActionView;
        private LinearLayout defaultActionButton;
        private LinearLayout errorButton;
        private SPImageView favoriteIconView;
    }

    private SharePointItem item;
    private DetailItemsBuilder propertiesLoader;
    /**
     * Null means the favorite state is not known yet; the icon stays hidden and taps are ignored
     * until it is loaded.
     */
    private Boolean favorite;
    /**
     * Besides tracking the item's list, this field marks whether onCreateContent registered
     * listeners, and onDestroy checks it before unregistering.
     */
    private SyncStatusTracker dataSource;

    public ItemPropertiesPanel() {
        super("Item Properties Panel", true, false);
    }

    @Override
    protected final String getScreenTitle() {
        // Assumes setItem has already been called; a null item fails here.
        return item.getTitle();
    }

    @Override
    public final void onCreateContent(Bundle savedInstanceState) {
        // Without an item nothing is registered and dataSource stays null, so onDestroy skips the
        // matching removals.
        if (item != null) {
            ApiRegistry.getInstance().getListeners().addCallback(this);
            ServiceLocator.getSyncService().addDocumentListener(this);
            ServiceLocator.getSyncService().addProgressCallback(this);
            SpList list = this.item.getSite();
            dataSource = new SyncStatusTracker(list.getName(), false);
            dataSource.addListener(this);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (this.propertiesLoader != null) {
            // Stops the related-items load that bindItem starts, so it does not keep running for a
            // destroyed fragment.
            this.propertiesLoader.cancelRelatedLoad();
        }
        if (dataSource != null) {
            ApiRegistry.getInstance().getListeners().removeCallback(this);
            ServiceLocator.getSyncService().removeDocumentListener(this);
            ServiceLocator.getSyncService().removeProgressCallback(this);
            dataSource.removeListener(this);
        }
    }

    @Override
    protected final View createView(LayoutInflater inflater, ViewGroup container) {
        this.viewHolder = new ViewHolder();
        View contentView = inflater.inflate(R.layout.item_properties_panel, container, false);
        this.viewHolder.listView = (ListView) contentView.findViewById(R.id.drawer_list);

        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.item_properties_panel_header,
                viewHolder.listView, false);

        // Get the title View
        this.viewHolder.nameView = (TextView) header.findViewById(R.id.item_name);

        // Get the favorite icon View
        this.viewHolder.favoriteIconView = (SPImageView) header.findViewById(R.id.favorite_icon);
        this.viewHolder.favoriteIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite();
            }
        });

        this.viewHolder.thumbnailView = (ImageView) header.findViewById(R.id.item_thumbnail);
        // The thumbnail icon is picked once, when the view is built; later rebinds do not change
        // it.
        int icon = IconResolver.getIconForFile(this.viewHolder.thumbnailView.getContext(), item, true);
        this.viewHolder.thumbnailView.setImageResource(icon);

        this.viewHolder.defaultActionView = (TextView) header.findViewById(R.id.item_default_action);
        // The label comes from the same forItem command that onDefaultAction runs, so the text
        // always matches the action.
        String text = CommandRegistry.getInstance().forItem(item).getTitle(getResources());
        this.viewHolder.defaultActionView.setText(text);

        this.viewHolder.defaultActionButton = (LinearLayout) header.findViewById(R.id.linear_layout_as_button);
        this.viewHolder.defaultActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDefaultAction(v);
            }
        });
        this.viewHolder.errorMessageView = (TextView) header.findViewById(R.id.error_message);
        this.viewHolder.linkErrorView = (TextView) header.findViewById(R.id.link_error_message);
        this.viewHolder.errorButton = (LinearLayout) header.findViewById(R.id.error_linear_layout_as_button);

        // The header is added as not selectable, which makes the ListView wrap its adapter in a
        // HeaderViewListAdapter; bindItem and onLoaded rely on that when they cast.
        this.viewHolder.listView.addHeaderView(header, null, false);

        // Bind data to view
        bindItem();

        return contentView;
    }

    /**
     * With a pending failure, the panel shows an upload error, a link line, and a tap target that
     * opens synchronization. Otherwise it shows a download error only when the list has stats and
     * the item is pending, and hides in every other case. For example, pendingFailure false with
     * non-null stats and isPending true gives a visible file_download_error with no link line.
     */
    private void updateErrorPanel(boolean pendingFailure) {
        if (!pendingFailure) {
            if (this.item.getSite().getStats() == null || !this.item.isPending()) {
                this.viewHolder.errorButton.setVisibility(View.GONE);
                this.viewHolder.errorButton.setOnClickListener(null);
                return;
            }
        }
        this.viewHolder.errorButton.setVisibility(View.VISIBLE);
        int message;

        if (pendingFailure) {
            this.viewHolder.errorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSynchronization();
                }
            });
            message = R.string.error_uploading_pending_update;
            this.viewHolder.errorButton.setBackgroundResource(R.drawable.properties_panel_error_selector);
            this.viewHolder.linkErrorView.setVisibility(View.VISIBLE);
        } else {
            message = R.string.file_download_error;
            this.viewHolder.errorButton.setBackgroundResource(R.drawable.error_layout_panel);
            this.viewHolder.linkErrorView.setVisibility(View.GONE);
        }

        this.viewHolder.errorMessageView.setText(getString(message));
    }

    private void openSynchronization() {
        Command command = CommandRegistry.getInstance().create(CommandType.OpenSynchronization);
        command.execute2(getController());
    }


    public final void setItem(SharePointItem item) {
        this.item = item;
    }

    private void onDefaultAction(View v) {
        Command command = CommandRegistry.getInstance().forItem(item);
        command.execute2(getController());
    }

    private void bindItem() {
        boolean pendingFailure = false;
        FragmentActivity activity = getActivity();
        // A detached fragment has no activity, so the whole rebind is skipped, including the
        // favorite lookup.
        if (activity != null) {
            final String subtitle = getScreenTitle();
            this.propertiesLoader = new DetailItemsBuilder(this.item,
                    getResources(), false, true, this);
            // Details are loaded before the adapter is created or refreshed so it starts with the
            // current items; related items are requested afterwards, and onLoaded refreshes the
            // adapter from the same builder.
            this.propertiesLoader.loadWithoutCheckout();
            HeaderViewListAdapter adapter = (HeaderViewListAdapter) this.viewHolder.listView.getAdapter();
            // The first bind creates the adapter; later binds refresh the wrapped DetailAdapter in
            // place.
            if (adapter == null) {
                Context context = activity;
                DetailAdapter detailAdapter = new DetailAdapter(this.item.getSite().getSiteLibrary().getSourceItem(),
                        this.propertiesLoader.getItems(), context,
                        this.propertiesLoader.hasCheckedOut(), this.propertiesLoader.isCompact(), getController());
                this.viewHolder.listView.setAdapter(detailAdapter);
            } else {
                DetailAdapter detailAdapter = (DetailAdapter) adapter.getWrappedAdapter();
                detailAdapter.refreshFrom(propertiesLoader);
            }

            this.propertiesLoader.loadRelatedItems();

            this.viewHolder.nameView.setText(subtitle);
            Iterable<SyncItem> items = ServiceLocator.getSyncService().getListSyncItems(this.item.getSite());
            for (SyncItem syncItem : items) {
                // A sync item matches when its title equals the item's URL; the first match
                // decides the failure flag, and no match leaves it false.
                if (this.item.getUrl().equals(syncItem.getTitle())) {
                    pendingFailure = SyncStatus.isFailure(syncItem.getStatus());
                    break;
                }
            }
            // Update error panel
            updateErrorPanel(pendingFailure);
            // Favorite icon
            loadFavoriteState();
        }
    }

    // Favorite

    private class SetFavoriteTask extends AsyncOperation<Boolean, Void, ListItemUpdate> {
        /**
         * Set in runOperation from the first parameter and read back in onSuccess to choose
         * between adding and removing.
         */
        private boolean newFavorite;

        @Override
        protected ListItemUpdate runOperation(SyncMode syncMode, Boolean... params) {
            newFavorite = params[0];
            ListItemUpdate listItem = ServiceLocator.getSyncService().getListItemUpdate(item.getItemId(), item.getSite());
            return listItem;
        }

        @Override
        protected void onSuccess(ListItemUpdate listItem) {
            SharePointItem target = item;
            // When the sync service holds an update for this item, its original item is used as
            // the favorite target; otherwise the current item is.
            if (listItem != null) target = listItem.getOriginalItem();

            if (newFavorite)
                FavoriteActions.addFavorite(target, ItemPropertiesPanel.this.getActivity(), ItemPropertiesPanel.this);
            else FavoriteActions.removeFavorite(target, ItemPropertiesPanel.this.getActivity(), ItemPropertiesPanel.this);
        }
    }

    private void toggleFavorite() {
        // Taps before the favorite state has loaded do nothing.
        if (this.favorite != null) {
            SetFavoriteTask task = new SetFavoriteTask();
            // The task gets the opposite of the current state; favorite itself changes only when
            // onAdded or onRemoved reports success.
            if (this.favorite) task.execute(false);
            else task.execute(true);
        }
    }

    private void updateFavoriteIcon() {
        // The view may not exist yet when a favorite result arrives, in which case only the field
        // is updated.
        if (viewHolder != null) {
            if (favorite != null) {
                viewHolder.favoriteIconView.setVisibility(View.VISIBLE);
                viewHolder.favoriteIconView.setEnabled(true);
                if (favorite) viewHolder.favoriteIconView.setImageResource(R.drawable.ic_item_favorite);
                else viewHolder.favoriteIconView.setImageResource(R.drawable.ic_item_not_favorite);
            } else {
                viewHolder.favoriteIconView.setVisibility(View.INVISIBLE);
                viewHolder.favoriteIconView.setEnabled(false);
            }
        }
    }

    private void loadFavoriteState() {
        AsyncOperation<Void, Void, Boolean> op = new AsyncOperation<Void, Void, Boolean>() {
            @Override
            protected Boolean runOperation(SyncMode mode, Void... params) {
                // The favorite lookup uses the item's label, not its URL or id.
                return ServiceLocator.getSyncService().isFavorite(item.getLabel());
            }

            @Override
            protected void onDone(boolean success, Boolean result, DataManagerException exception) {
                // A null result sets favorite back to unknown, which hides and disables the icon.
                favorite = result;
                updateFavoriteIcon();
            }
        };
        op.execute();
    }

    // ItemCallback

    @Override
    public final void onItem(final SharePointItem sharePointItem) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                String url = sharePointItem.getUrl();
                // Only an item with the same URL replaces the current one; others are ignored.
                if (item.getUrl().equals(url)) {
                    item = sharePointItem;
                    bindItem();
                }
            }
        });
    }

    // SyncListener

    @Override
    public final void addFilter(final DocumentReference sharePointItem) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // A document reference matches when its relative path equals the item's URL; only
                // the error panel is updated, with no full rebind.
                if (ItemPropertiesPanel.this.item.getUrl().equals(sharePointItem.getRelativePath())) {
                    updateErrorPanel(SyncStatus.isFailure(sharePointItem.getStatus()));
                }
            }
        });
    }

    @Override
    public final void onResult(final ListItemUpdate listItemUpdate) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Updates without an original item are skipped. Matching uses the original URL,
                // and the updated item then replaces the current one.
                if (listItemUpdate.getOriginalItem() != null) {
                    String url = listItemUpdate.getOriginalItem().getUrl();
                    if (ItemPropertiesPanel.this.item.getUrl().equals(url)) {
                        ItemPropertiesPanel.this.item = listItemUpdate.getItem();
                        bindItem();
                        // bindItem has already derived the failure flag from the list's sync
                        // items; this call then sets the panel from the update's own status
                        // instead.
                        updateErrorPanel(SyncStatus.isFailure(listItemUpdate.getStatus()));
                    }
                }
            }
        });
    }

    @Override
    public final void onResult(SyncState state, ItemTally details) {
        // Do nothing
    }

    private void clearCheckout() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Clearing the pending flag before rebinding hides the download error, unless a
                // sync failure is still recorded for the item.
                ItemPropertiesPanel.this.item.setPending(false);
                bindItem();
            }
        });
    }

    // ProgressCallback

    @Override
    public void onListChanged() {
        // Do nothing
    }

    @Override
    public void onStarted(String id) {
        // Do nothing
    }

    @Override
    public final void onFinished(String id) {
        // The id is compared with the name of the item's list, so the pending state clears only
        // when that list finishes.
        if (id.equals(this.item.getSite().getName())) {
            clearCheckout();
        }
    }

    // Favorite callbacks

    @Override
    public final void onAdded(boolean result) {
        if (result) {
            this.favorite = true;
            updateFavoriteIcon();
        }
    }

    @Override
    public final void onRemoved(boolean result) {
        if (result) {
            this.favorite = false;
            updateFavoriteIcon();
        }
    }

    // DetailItemsBuilder.LoadListener

    @Override
    public final void onLoaded() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Loads can finish before the view exists or before the first bind has set an
                // adapter; both cases are skipped.
                if (ItemPropertiesPanel.this.viewHolder != null) {
                    HeaderViewListAdapter adapter = (HeaderViewListAdapter) ItemPropertiesPanel.this.viewHolder.listView.getAdapter();
                    if (adapter != null) {
                        DetailAdapter detailAdapter = (DetailAdapter) adapter.getWrappedAdapter();
                        detailAdapter.refreshFrom(propertiesLoader);
                    }
                }
            }
        });
    }

    // Sync status updates

    public final void onListItemChanged(final SyncStatusItem ssi) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Status events from the list tracker use the same URL match as onItem.
                if (ssi.getSource().getUrl().equals(ItemPropertiesPanel.this.item.getUrl())) {
                    ItemPropertiesPanel.this.item = ssi.getSource();
                    bindItem();
                }
            }
        });
    }

    @Override
    public final void onEvent(SyncStatusItem ssi) {
        onListItemChanged(ssi);
    }
}
