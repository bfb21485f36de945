/*
 * Static entry points that add a favorite, remove one or remove all under a prefix, each on a
 * background task against the sync service. Add and remove pack the item and context into
 * FavoriteParams, make the DataManager call in runOperation, and on success show a toast with the
 * item's title and report true to the callback; on failure they report false. The prefix removal
 * has no callback, and its exceptions are printed and dropped.
 */
package com.lorvotor.shareplus.ui.util;

import android.content.Context;
import android.os.AsyncTask;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.AsyncOperation;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.field.ContentTypeProvider;
import com.lorvotor.shareplus.field.FavoriteItem;

public final class FavoriteActions {

    /**
     * getFavoriteItem runs on the calling thread; only the DataManager call runs in the
     * background.
     */
    public static void addFavorite(ContentTypeProvider item, Context context, FavoriteCallback callback) {
        new AddFavoriteTask(callback).execute(new FavoriteParams(item.getFavoriteItem(), context));
    }

    public static void removeFavorite(ContentTypeProvider item, Context context, FavoriteCallback callback) {
        removeFavorite(item.getFavoriteItem(), context, callback);
    }

    public static void removeFavorite(FavoriteItem item, Context context, FavoriteCallback callback) {
        new RemoveFavoriteTask(callback).execute(new FavoriteParams(item, context));
    }
    
    public static void removeFavoritesUnder(String prefix) {
        new RemoveFavoritesUnderTask().execute(prefix);
    }

    /**
     * Each add or remove request calls only its matching method, with true on success and false on
     * failure.
     */
    public interface FavoriteCallback {
        void onAdded(boolean success);
        void onRemoved(boolean success);
    }

    private static class RemoveFavoritesUnderTask extends AsyncTask<String, Void, Void> {
        private String prefix;

        protected Void doInBackground(String... items) {
            // Only the first argument is used.
            prefix = items[0];
            try {
                DataManager dm = ServiceLocator.getSyncService();
                dm.removeFavoritesUnder(prefix);
            } catch (DataManagerException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Removes by the item's SharePoint id. item and context are copied from the params in
     * runOperation and read later in onSuccess.
     */
    private static class RemoveFavoriteTask extends AsyncOperation<FavoriteParams, Void, Void> {
        private FavoriteCallback callback;
        private FavoriteItem item;
        private Context context;

        protected RemoveFavoriteTask(FavoriteCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Void runOperation(SyncMode syncMode, FavoriteParams... items) throws DataManagerException {
            item = items[0].item;
            this.context = items[0].context;
            DataManager dm = ServiceLocator.getSyncService();
            dm.removeFavorite(item.getSpId());
            return null;
        }

        @Override
        protected void onSuccess(Void result) {
            // A null context only skips the toast; the callback still runs.
            if (context != null) {
                Dialogs.showToast(context, R.string.remove_favorite_toast, item.getTitle());
            }
            if (callback != null) {
                callback.onRemoved(true);
            }
        }

        @Override
        protected void onFailure(DataManagerException e) {
            if (callback != null) {
                callback.onRemoved(false);
            }
        }
    }

    private static class AddFavoriteTask extends AsyncOperation<FavoriteParams, Void, Void> {
        private FavoriteCallback callback;
        private FavoriteItem item;
        private Context context;

        protected AddFavoriteTask(FavoriteCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Void runOperation(SyncMode syncMode, FavoriteParams... items) throws DataManagerException {
            item = items[0].item;
            this.context = items[0].context;
            DataManager dm = ServiceLocator.getSyncService();
            dm.saveFavorite(item);
            return null;
        }

        @Override
        protected void onSuccess(Void result) {
            if (context != null) {
                Dialogs.showToast(context, R.string.add_favorite_toast, item.getTitle());
            }
            if (callback != null) {
                callback.onAdded(true);
            }
        }

        @Override
        protected void onFailure(DataManagerException e) {
            if (callback != null) {
                callback.onAdded(false);
            }
        }
    }

    /**
     * Carries the item and the context used for the toast.
     */
    private static class FavoriteParams {
        public FavoriteItem item;
        public Context context;

        public FavoriteParams(FavoriteItem item, Context context) {
            this.item = item;
            this.context = context;
        }
    }
}
