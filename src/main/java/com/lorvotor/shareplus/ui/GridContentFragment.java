package com.lorvotor.shareplus.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.loader.CursorPair;
import com.lorvotor.shareplus.ui.util.MultiChoiceListener;
import com.lorvotor.shareplus.ui.util.NoContentView;
import com.lorvotor.shareplus.ui.util.SelectionCallback;

/**
 * The base class for content fragments that contain a grid view.
 */
public abstract class GridContentFragment extends BaseContentFragment<GridContentFragment.GridViewHolder> implements LoaderManager.LoaderCallbacks<CursorPair>, AdapterView.OnItemClickListener {

    private HeaderCursorAdapter adapter;

    /**
     * Creates a new instance of GridContentFragment.
     *
     * @param screenName     The screen name of the current page.
     * @param hasOptionsMenu When true the menu items will be created.
     */
    protected GridContentFragment( String screenName, boolean hasOptionsMenu ) {
        super( screenName, hasOptionsMenu );
    }

    @Override
    protected final View createView( final LayoutInflater inflater, final ViewGroup container ) {
        final View view = inflater.inflate( R.layout.grid_content, container, false );
        final View gridView = view.findViewById( R.id.sticky_grid_view );
        final NoContentView noContentView = ( NoContentView ) view.findViewById( R.id.no_content_view );
        noContentView.setContent( getEmptyTitle(), getEmptyMessage(), getEmptyIcon(), showsActionButton() );
        viewHolder = new GridViewHolder();
        viewHolder.gridView = ( BetterColumnsStickyGridView ) gridView;
        viewHolder.gridView.setInitialView( view.findViewById( R.id.progress_indicator ) );
        viewHolder.gridView.setEmptyView( noContentView );
        viewHolder.gridView.setOnItemClickListener( this );
        return view;
    }

    @Override
    protected final void onFirstCreate() {
        adapter = createAdapter();
        viewHolder.gridView.setAdapter( adapter );

        final LoaderManager lm = getLoaderManager();
        lm.initLoader( 0, null, this );
        // Subclasses are told the content is ready only after the adapter and loader are in place.
        onContentReady();
    }

    @Override
    public final void onItemClick( AdapterView<?> parent, View view, final int position, long id ) {
        final Cursor cursor = ( Cursor ) adapter.getItem( position );
        // Positions with no cursor are ignored, so onItemSelected always gets a non-null cursor.
        if( cursor != null ) {
            onItemSelected( parent, view, position, id, cursor );
        }
    }

    /**
     * Gets the data item for the specified position within the adapter.
     *
     * @param position Requested item position.
     * @return The current cursor object.
     */
    protected final Cursor getCursorAt( int position ) {
        return ( Cursor ) adapter.getItem( position );
    }

    @Override
    public final Loader<CursorPair> onCreateLoader( int id, Bundle args ) {
        return createLoader();
    }

    /**
     * Enables multiple item selection.
     *
     * @param selectionCallback Callback that manages selection events.
     */
    protected final void enableMultiSelect( final SelectionCallback selectionCallback ) {
        final MultiChoiceListener callback = new MultiChoiceListener( viewHolder.gridView, R.menu.items_context_menu, selectionCallback );
        viewHolder.gridView.setChoiceMode( AbsListView.CHOICE_MODE_MULTIPLE_MODAL );
        viewHolder.gridView.setMultiChoiceModeListener( callback );
    }

    /**
     * Sets the item selection callback.
     *
     * @param listener callback that manages item selection events.
     */
    protected final void setItemClickListener( AdapterView.OnItemClickListener listener ) {
        viewHolder.gridView.setOnItemClickListener( listener );
    }

    @Override
    public final void onLoadFinished( Loader<CursorPair> loader, CursorPair data ) {
        // Loaders that fail this check leave the adapter untouched.
        if( isLoaderReady( loader ) ) {
            // Null data clears both the item and header cursors.
            if( data == null ) {
                adapter.swapCursors( null, null );
            }
            else {
                final Cursor mainCursor = data.getMainCursor();
                final Cursor headersCursor = data.getSecondaryCursor();
                adapter.swapCursors( mainCursor, headersCursor );
            }
        }
    }

    @Override
    public final void onLoaderReset( final Loader<CursorPair> loader ) {
        // Both cursors are released so the adapter holds no reference to the reset loader's data.
        if( isLoaderReady( loader ) ) {
            adapter.swapCursors( null, null );
        }
    }

    private boolean isLoaderReady( final Loader<CursorPair> loader ) {
        return loader.getId() == 0;
    }

    /**
     * Called when the content view is created and accessible through the view holder.
     */
    protected void onContentReady() {
    }

    /**
     * Called when a content item grid item is selected.
     *
     * @param parent   The parent grid view that caused the event.
     * @param view     The item view.
     * @param position The item position.
     * @param id       the id of the selected item.
     * @param selected The cursor associated with the selected item.
     */
    protected void onItemSelected( AdapterView<?> parent, View view, int position, long id, Cursor selected ) {
    }

    /**
     * Called to create the content associated loader.
     *
     * @return The new loader instance.
     */
    protected abstract Loader<CursorPair> createLoader();

    /**
     * Called when creating the adapter for this fragment.
     *
     * @return A new fragment adapter.
     */
    protected abstract HeaderCursorAdapter createAdapter();

    /**
     * The message content used when the adapter is empty.
     *
     * @return The current empty text message.
     */
    protected abstract String getEmptyMessage();

    /**
     * The title content used when the adapter is empty.
     *
     * @return The current empty text title.
     */
    protected abstract String getEmptyTitle();

    /**
     * The icon content used when the adapter is empty.
     *
     * @return The current empty icon id.
     */
    protected abstract int getEmptyIcon();

    /**
     * True when the no content view may contain an action button.
     *
     * @return True when the action button is visible when adapter is empty.
     */
    protected abstract boolean showsActionButton();

    /**
     * Its field is private but still readable from the enclosing fragment.
     */
    public static class GridViewHolder {
        private BetterColumnsStickyGridView gridView;
    }
}
