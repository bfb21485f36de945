package com.lorvotor.fileprovider.core;

import com.lorvotor.error.ErrorListener;
import com.lorvotor.fileprovider.c.AnalyticsTracker;
import com.lorvotor.fileprovider.callbacks.ItemActionListener;
import com.lorvotor.fileprovider.callbacks.MessageCallback;
import com.lorvotor.fileprovider.core.handlers.CacheHandler;
import com.lorvotor.fileprovider.core.handlers.LocationHandler;
import com.lorvotor.fileprovider.ui.ErrorHandler;

/**
 * Process-wide holder of pluggable handlers. Each getter returns null until its matching setter
 * has run.
 */
public final class CoreRegistry {
  private static CoreRegistry INSTANCE = new CoreRegistry();

  public static CoreRegistry getInstance() {
    return INSTANCE;
  }


  /**
   * Several getters below are paired with a setter of a different name. Check each pairing before
   * renaming.
   */
  private ErrorDisplay uiHandler;
  private ErrorHandler dialogUi;
  private ErrorListener errorHandler;
  private ItemStore authHandler;
  private MessageCallback itemHandler;
  private SourceStore favoriteHandler;
  private LocationHandler locationHandler;
  private CacheHandler cacheHandler;
  private FileRunnableFactory fileRunnableFactory;
  private ItemActionListener dataHandler;
  private AnalyticsTracker downloadHandler;

  private CoreRegistry() {}


  public void setUiHandler(ErrorDisplay handler) {
    uiHandler = handler;
  }


  public ErrorDisplay getUiHandler() {
    return uiHandler;
  }


  public ErrorHandler getDialogUi() {
    return dialogUi;
  }


  public void setDialogUi(ErrorHandler dialogUi) {
    this.dialogUi = dialogUi;
  }


  public void setErrorHandler(ErrorListener errorHandler) {
    this.errorHandler = errorHandler;
  }


  public ErrorListener getErrorHandler() {
    return this.errorHandler;
  }


  public void setAuthHandler(ItemStore authHandler) {
    this.authHandler = authHandler;
  }


  public ItemStore getAuthHandler() {
    return authHandler;
  }


  public MessageCallback getItemHandler() {
    return itemHandler;
  }


  public void setItemHandler(MessageCallback handler) {
    itemHandler = handler;
  }


  /**
   * Returns what setFavoriteHandler stored.
   */
  public SourceStore getDataHandler() {
    return favoriteHandler;
  }


  public void setFavoriteHandler(SourceStore dataStore) {
    favoriteHandler = dataStore;
  }


  public void setLocationHandler(LocationHandler handler) {
    locationHandler = handler;
  }


  /**
   * Returns what setLocationHandler stored.
   */
  public LocationHandler getFavoriteHandler() {
    return locationHandler;
  }


  public void setCacheHandler(CacheHandler handler) {
    cacheHandler = handler;
  }


  /**
   * Returns what setCacheHandler stored.
   */
  public CacheHandler getLocationHandler() {
    return cacheHandler;
  }


  /**
   * Returns what setFileRunnableFactory stored.
   */
  public FileRunnableFactory getCacheHandler() {
    return fileRunnableFactory;
  }

  public void setFileRunnableFactory(FileRunnableFactory handler) {
    this.fileRunnableFactory = handler;
  }


  /**
   * Returns what setDataHandler stored.
   */
  public ItemActionListener getFileRunnableFactory() {
    return dataHandler;
  }


  public void setDataHandler(ItemActionListener handler) {
    dataHandler = handler;
  }


  public AnalyticsTracker getDownloadHandler() {
    return downloadHandler;
  }


  public void setDownloadHandler(AnalyticsTracker downloadHandler) {
    this.downloadHandler = downloadHandler;
  }
}
