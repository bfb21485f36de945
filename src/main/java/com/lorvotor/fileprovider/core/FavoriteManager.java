package com.lorvotor.fileprovider.core;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorvotor.fileprovider.api.FPItem;
import com.lorvotor.fileprovider.api.Provider;
import com.lorvotor.fileprovider.callbacks.ItemActionListener;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.ui.util.FavoriteActions;
import com.lorvotor.utils.ObserverRegistry;

import java.util.Observable;
import java.util.Observer;

/**
 * Adds or removes favorites on item actions, and reacts to two notifications from the config
 * observers.
 */
public final class FavoriteManager implements ItemActionListener {
  private static String TAG = "FPFavoriteManager";

  private final Provider provider;


  public FavoriteManager(Provider provider, ObserverRegistry configObservers) {
    this.provider = provider;

    // The notification data must be an FPItem, otherwise the cast throws. The pinned check and
    // the save run on an AsyncTask to stay off the UI thread.
    configObservers.addObserver("FileProvider::FavoriteUpdate", new Observer() {
      @Override
      public void update(Observable observable, Object data) {
        final FPItem item = (FPItem) data;
        final DataManager dataManager = ServiceLocator.getSyncService();

        new AsyncTask<Void, Void, Void>() {
          @Override
          protected Void doInBackground(Void... params) {
            try {
              // The favorite is saved again only for pinned items. A DataManagerException is
              // logged and swallowed, so it never reaches the notifier.
              if (dataManager.isFavorite(item.getId()))
                dataManager.saveFavorite(item.getFavoriteItem());
            } catch (DataManagerException e) {
              Log.w(TAG, e.getLocalizedMessage());
            }

            return null;
          }
        }.execute();
      }
    });

    // The notification data must be the source string, otherwise the cast throws.
    configObservers.addObserver("FileProvider::SourceDeleted", new Observer() {
      @Override
      public void update(Observable observable, Object data) {
        String source = (String) data;
        FavoriteActions.removeFavoritesUnder(source);
      }
    });
  }


  @Override
  public void begin(FPItem item, Context context) {
    FavoriteActions.addFavorite(item, context, null);
  }


  @Override
  public void end(FPItem item, Context context) {
    FavoriteActions.removeFavorite(item, context, null);
  }
}
