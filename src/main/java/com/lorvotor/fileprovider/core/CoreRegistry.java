/*
 * Process-wide holder for the service objects the file provider code looks up. It is created once
 * as a static instance and has a private constructor. Each field has a plain setter and getter
 * with no checks, so a getter returns null until its setter runs, and a later set replaces the
 * earlier value. Nothing here is synchronized or volatile.
 */
package com.lorvotor.fileprovider.core;

import com.lorvotor.error.ErrorListener;
import com.lorvotor.fileprovider.analytics.AnalyticsTracker;
import com.lorvotor.fileprovider.callbacks.ItemActionListener;
import com.lorvotor.fileprovider.callbacks.MessageCallback;
import com.lorvotor.fileprovider.core.storage.FileStorage;
import com.lorvotor.fileprovider.core.storage.FileUpdateStore;
import com.lorvotor.fileprovider.ui.ErrorHandler;

public final class CoreRegistry {
  /**
   * Created when the class initializes, so getInstance never returns null. Nothing in this class
   * reassigns the field.
   */
  private static CoreRegistry INSTANCE = new CoreRegistry();

  public static CoreRegistry getInstance() {
    return INSTANCE;
  }


  /**
   * Accessors are named after the fields, not the types. For example, getDownloadHandler returns
   * the AnalyticsTracker, getAuthHandler the ItemStore, and getFavoriteHandler the SourceStore.
   */
  private ErrorDisplay uiHandler;
  private ErrorHandler dialogUi;
  private ErrorListener errorHandler;
  private ItemStore authHandler;
  private MessageCallback itemHandler;
  private SourceStore favoriteHandler;
  private FileStorage locationHandler;
  private FileUpdateStore cacheHandler;
  private FileRunnableFactory fileRunnableFactory;
  private ItemActionListener dataHandler;
  private AnalyticsTracker downloadHandler;

  private CoreRegistry() {}


  /**
   * DefaultErrorDisplay is one ErrorDisplay that can be stored here.
   */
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


  /**
   * The support button that DefaultErrorDisplay adds calls onError on this listener when clicked.
   * The listener must therefore be set before such a dialog is used.
   */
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


  public SourceStore getFavoriteHandler() {
    return favoriteHandler;
  }


  public void setFavoriteHandler(SourceStore dataStore) {
    favoriteHandler = dataStore;
  }


  public void setLocationHandler(FileStorage handler) {
    locationHandler = handler;
  }


  public FileStorage getLocationHandler() {
    return locationHandler;
  }


  public void setCacheHandler(FileUpdateStore handler) {
    cacheHandler = handler;
  }


  public FileUpdateStore getCacheHandler() {
    return cacheHandler;
  }


  public FileRunnableFactory getFileRunnableFactory() {
    return fileRunnableFactory;
  }

  /**
   * DefaultFileRunnableFactory is one implementation that can be stored here.
   */
  public void setFileRunnableFactory(FileRunnableFactory handler) {
    this.fileRunnableFactory = handler;
  }


  public ItemActionListener getDataHandler() {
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
