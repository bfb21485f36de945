/*
 * Shows one item's details as a list, with an options menu of commands. On creation it registers
 * for item and sync updates and builds the item's command list. When the view is made, a
 * DetailItemsBuilder supplies the items for a DetailAdapter and then starts loading related items,
 * which arrive through onLoaded. Updates from either listener run on the UI thread. When an update
 * has the same URL, it replaces the item, rebuilds the builder and the commands, and invalidates
 * the menu. createView and getScreenTitle dereference the item, so setItem must come before the
 * view is created.
 */
package com.lorvotor.shareplus.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ApiRegistry;
import com.lorvotor.shareplus.api.ItemCallback;
import com.lorvotor.shareplus.api.ItemSetCallback;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.field.DocumentReference;
import com.lorvotor.shareplus.field.ListItemUpdate;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SiteWrapper;
import com.lorvotor.shareplus.field.ViewItem;
import com.lorvotor.shareplus.ui.command.Command;
import com.lorvotor.shareplus.ui.command.CommandType;
import com.lorvotor.shareplus.ui.nintex.NintexAccess;
import com.lorvotor.shareplus.ui.util.NintexBannerView;
import com.lorvotor.utils.CollectionUtils;
import com.lorvotor.utils.Predicate;

import java.util.List;

public class ItemDetailFragment extends BaseContentFragment<ItemDetailFragment.ItemDetailViewHolder> implements ItemCallback, ItemSetCallback, DetailItemsBuilder.LoadListener {

    /**
     * The item being shown, replaced in onItemChanged when an update with the same URL arrives.
     */
    private SharePointItem item;
    /**
     * Current builder, replaced on each rebuild after the old one's related load is cancelled;
     * onDestroy cancels the last one.
     */
    private DetailItemsBuilder listController;
    /**
     * Commands for the menu, where each menu item id is the command's index in this list.
     */
    private List<Command> menuItems;

    public ItemDetailFragment() {
        super( "Item", true );
    }

    public static class ItemDetailViewHolder {
        private NintexBannerView nintexBanner;
        private ListView listView;
    }

    @Override
    protected final void onCreateContent( Bundle savedInstanceState ) {
        // These registrations are undone in onDestroy(), so each one is paired with a removal.
        ApiRegistry.getInstance().getListeners().addCallback( this );
        ServiceLocator.getSyncService().addDocumentListener( this );
        // Commands are built here, so menuItems exists before onCreateMenuItems reads it.
        loadItem();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if( listController != null ) {
            listController.cancelRelatedLoad();
        }
        ApiRegistry.getInstance().getListeners().removeCallback( this );
        ServiceLocator.getSyncService().removeDocumentListener( this );
    }

    private void loadItem() {
        final SiteWrapper wrapper = ServiceLocator.getLogicService().resolveDocument( item );
        final List<ViewItem> items = ServiceLocator.getLogicEvents().listChildren( wrapper );
        menuItems = createComponents( items );
        // Drops ViewItemDetail commands, so the menu holds only the item's other commands.
        menuItems = ( List ) CollectionUtils.filter( menuItems, new Predicate<Command>() {
            @Override
            public boolean matches( final Command command ) {
                return command.getType() != CommandType.ViewItemDetail;
            }
        } );
    }

    @Override
    public final void onCreateMenuItems( Menu menu, MenuInflater inflater ) {
        final Resources resources = getResources();
        int index = 0;
        for( final Command command : menuItems ) {
            // the menu item id is the command's position in the list
            menu.add( 0, index, index, command.getTitle( resources ) ).setShowAsAction( MenuItem.SHOW_AS_ACTION_NEVER );
            index++;
        }
    }

    @Override
    public final boolean onOptionsItemSelected( MenuItem item ) {
        final boolean result;
        // Ids outside 0 to size minus one belong to other menu items and go to super. For example,
        // with three commands, id 2 runs the third and id 5 is passed up.
        if( item.getItemId() >= 0 && item.getItemId() < menuItems.size() ) {
            executeCommand( menuItems.get( item.getItemId() ) );
            result = true;
        }
        else {
            result = super.onOptionsItemSelected( item );
        }
        return result;
    }

    @Override
    protected final String getScreenTitle() {
        return item.getTitle();
    }

    @Override
    protected final View createView( LayoutInflater inflater, ViewGroup container ) {
        final View result = inflater.inflate( R.layout.item_detail_list, container, false );
        viewHolder = new ItemDetailViewHolder();

        viewHolder.listView = ( ListView ) result.findViewById( android.R.id.list );

        final DetailAdapter adapter = createAdapter();
        viewHolder.listView.setAdapter( adapter );
        // The banner is set up and shown only for content types that NintexAccess accepts;
        // otherwise it stays as the layout defines it.
        if( NintexAccess.canUse( item.getContentType() ) ) {
            viewHolder.nintexBanner = ( NintexBannerView ) result.findViewById( R.id.nintex_banner );
            viewHolder.nintexBanner.setupBannerAction( getController() );
            viewHolder.nintexBanner.setVisibility( View.VISIBLE );
        }
        return result;
    }

    private DetailAdapter createAdapter() {
        if( listController != null ) {
            listController.cancelRelatedLoad();
        }
        // Order matters: loadItems fills the items before the adapter reads getItems and
        // hasCheckedOut. Related items start only once the adapter exists, and their arrival
        // triggers onLoaded, which refreshes the adapter from this builder.
        listController = new DetailItemsBuilder( item, getResources(), this );
        listController.loadItems();
        final DetailAdapter adapter = new DetailAdapter( item.getSite().getSiteLibrary().getSourceItem(), listController.getItems(), getActivity(), listController.hasCheckedOut(), false, getController() );
        listController.loadRelatedItems();
        return adapter;
    }

    private void refreshAdapter() {
        if( listController != null ) {
            listController.cancelRelatedLoad();
        }
        listController = new DetailItemsBuilder( item, getResources(), this );
        listController.loadItems();
        // viewHolder is null after onDestroyView, so an update arriving then only rebuilds the
        // builder.
        if( viewHolder != null ) {
            ( ( DetailAdapter ) viewHolder.listView.getAdapter() ).refreshFrom( listController );
        }
        listController.loadRelatedItems();
    }

    public final void setItem( SharePointItem item ) {
        this.item = item;
    }

    @Override
    public final void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );
        // Only multiline content gets a new adapter on a configuration change, through
        // createAdapter, which also replaces the builder.
        if( listController.hasMultiline() ) {
            viewHolder.listView.setAdapter( createAdapter() );
        }
    }

    private void onItemChanged( final SharePointItem newItem ) {
        // Updates are matched by URL; any update for another item is ignored.
        if( newItem.getUrl().equals( item.getUrl() ) ) {
            item = newItem;
            refreshAdapter();
            loadItem();
            final Activity activity = getActivity();
            if( activity != null ) {
                // Invalidating the menu makes onCreateMenuItems run again with the commands just
                // rebuilt by loadItem.
                activity.invalidateOptionsMenu();
            }
        }
    }

    @Override
    public final void onItem( final SharePointItem newItem ) {
        // Listener callbacks may come from other threads; runOnUi does nothing when the fragment
        // has no activity.
        runOnUi( new Runnable() {
            @Override
            public void run() {
                onItemChanged( newItem );
            }
        } );
    }

    @Override
    public final void addFilter( DocumentReference filter ) {
    }

    @Override
    public final void onResult( final ListItemUpdate result ) {
        runOnUi( new Runnable() {
            @Override
            public void run() {
                onItemChanged( result.getItem() );
            }
        } );
    }

    @Override
    public final void onLoaded() {
        runOnUi( new Runnable() {
            @Override
            public void run() {
                // Both checks cover a load that finishes after the view is destroyed or before an
                // adapter is set.
                if( viewHolder != null ) {
                    final DetailAdapter adapter = ( DetailAdapter ) viewHolder.listView.getAdapter();
                    if( adapter != null ) {
                        // Reads the listController field, so the refresh always uses the newest
                        // builder.
                        adapter.refreshFrom( listController );
                    }
                }
            }
        } );
    }
}
