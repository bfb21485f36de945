/*
 * Lists cached favorites and lets the user open or remove them. Tapping a row resolves its spID
 * and title into a Command inside a background busy dialog, then runs that command on the
 * fragment's controller; if nothing was resolved, an error is shown instead. Each row's overflow
 * button opens a popup whose selection removes that favorite. The popup reference is held only
 * while the popup is shown, so a configuration change can dismiss it.
 */
package com.lorvotor.shareplus.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.support.v4.content.Loader;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupMenu;

import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.field.FavoriteItem;
import com.lorvotor.shareplus.loader.CachedItemsCursorLoader;
import com.lorvotor.shareplus.loader.CursorPair;
import com.lorvotor.shareplus.recentdocs.AppServices;
import com.lorvotor.shareplus.ui.command.Command;
import com.lorvotor.shareplus.ui.util.BusyTaskDialog;
import com.lorvotor.shareplus.ui.util.Dialogs;
import com.lorvotor.shareplus.ui.util.FavoriteActions;

public final class FavoritesFragment extends GridContentFragment implements FavoritesAdapter.FavoriteItemListener {
    /**
     * Non-null only while a popup is showing; its dismiss listener clears it.
     */
    private PopupMenu overflowMenu;

    public FavoritesFragment() {
        super("Favorites", false);
    }

    private void openItem(Cursor cursor) {
        // Copied out of the cursor here, so the background task and the success handler use these
        // values rather than the cursor.
        final String spId = cursor.getString(cursor.getColumnIndex("spID"));
        final String title = cursor.getString(cursor.getColumnIndex("title"));
        final Context context = getContext();

        BusyTaskDialog.showProgress(context, new BusyTaskDialog.TaskCallback() {
            // Written by runInBackground and read in onSuccess.
            private Command command;

            @Override
            public void onError(DataManagerException exception) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onSuccess() {
                // A null result from routeByUri is reported with item_unreachable_error, and
                // nothing is executed.
                if (this.command == null) {
                    Dialogs.showErrorCode(
                        context,
                        ErrorType.GENERIC_ERROR_NO_REPORT,
                        R.string.item_unreachable_error
                    );
                } else {
                    this.command.execute2(FavoritesFragment.this.getController());
                }
            }

            @Override
            public void runInBackground() {
                // Resolves the stored spID and title into a command, passing the host activity
                // typed as ActivityResultRegistry.
                this.command = AppServices.getInstance().getNavigator().routeByUri(spId, title, FavoritesFragment.this.getHostActivity());
            }
        }, context.getResources().getString(R.string.open_progress_title, title));
    }

    @Override
    protected String getScreenTitle() {
        return this.getString(R.string.action_favorites);
    }

    @Override
    protected Loader<CursorPair> createLoader() {
        return new CachedItemsCursorLoader(this.getActivity());
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, Cursor item) {
        openItem(item);
    }

    @Override
    protected HeaderCursorAdapter createAdapter() {
        return new FavoritesAdapter(this.getActivity(), this);
    }

    @Override
    protected String getEmptyMessage() {
        return this.getResources().getString(R.string.no_favorites_text);
    }

    @Override
    protected String getEmptyTitle() {
        return this.getResources().getString(R.string.no_favorites_title);
    }

    @Override
    protected int getEmptyIcon() {
        return R.drawable.ic_error_nofavorites;
    }

    @Override
    protected boolean showsActionButton() {
        return false;
    }

    private void openFavorite(FavoriteItem item) {
        // Removes the item from favorites through FavoriteActions, with null as the last argument.
        FavoriteActions.removeFavorite(item, this.getActivity(), null);
    }

    private void dismissOverflowMenu() {
        if (this.overflowMenu != null) {
            this.overflowMenu.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A popup anchored to a view from the old layout is closed when the configuration changes.
        this.dismissOverflowMenu();
    }

    // #region FavoritesAdapter.FavoriteItemListener

    @Override
    public void onItemOverflowClick(final FavoriteItem item, View anchor) {
        this.overflowMenu = new PopupMenu(this.getActivity(), anchor);
        // Every entry of favorite_items removes the favorite, because the clicked menu item is
        // never inspected.
        this.overflowMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                FavoritesFragment.this.openFavorite(item);
                return true;
            }
        });
        this.overflowMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                // Clears the reference so dismissOverflowMenu does not act on a closed popup.
                FavoritesFragment.this.overflowMenu = null;
            }
        });
        this.overflowMenu.inflate(R.menu.favorite_items);
        this.overflowMenu.show();
    }

    // #end region

    @SuppressWarnings("unchecked")
    private <TActivity extends Activity & ActivityResultRegistry> TActivity getHostActivity() {
        // Unchecked cast: the host activity must implement ActivityResultRegistry for routeByUri
        // to receive a valid argument.
        return (TActivity) this.getActivity();
    }
}
