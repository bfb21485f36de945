/*
 * A process-wide holder for the pluggable parts of the file provider: source listing, source
 * authorization, cursor query, value mapping, routing, task and UI factories, sync, provider and
 * uploader. One eagerly created instance is reached through getInstance. Each part is a plain
 * field with a getter and a setter, and is null until set. Readers such as FPItem.getFavoriteItem
 * fetch parts through getInstance, so setup code must call the setters before those readers run.
 */
package com.lorvotor.fileprovider.api;

import com.lorvotor.fileprovider.callbacks.ItemUploader;
import com.lorvotor.fileprovider.core.AuthRouter;
import com.lorvotor.fileprovider.core.InitialViewRouter;
import com.lorvotor.fileprovider.sync.SyncManager;
import com.lorvotor.fileprovider.ui.ItemUiFactory;

public final class FileProviderRegistry {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static FileProviderRegistry instance = new FileProviderRegistry();
    private SourceRegistry catalog;
    private SourceAuthorizer authorizer;
    /**
     * The CursorSource is exposed through the getQuery and setQuery pair.
     */
    private CursorSource query;
    private CursorMapper mapper;
    private InitialViewRouter coreComponent;
    private AuthRouter coreHelper;
    private ItemTaskFactory taskFactory;
    private ItemUiFactory uiHandler;
    /**
     * The SyncManager is exposed through the getStorage and setStorage pair.
     */
    private SyncManager storage;
    private Provider provider;
    private ItemUploader uploader;

    public static FileProviderRegistry getInstance() {
        return instance;
    }

    /**
     * Private, so the static instance is the only one.
     */
    private FileProviderRegistry() {
    }

    public SourceRegistry getCatalog() {
        return catalog;
    }

    /**
     * Each setter replaces the part without a null check, so passing null clears it.
     */
    public void setCatalog(SourceRegistry catalog) {
        this.catalog = catalog;
    }

    public SourceAuthorizer getAuthorizer() {
        return authorizer;
    }

    public void setAuthorizer(SourceAuthorizer authorizer) {
        this.authorizer = authorizer;
    }

    public CursorSource getQuery() {
        return query;
    }

    public void setQuery(CursorSource query) {
        this.query = query;
    }

    public CursorMapper getMapper() {
        return mapper;
    }

    public void setMapper(CursorMapper mapper) {
        this.mapper = mapper;
    }

    public InitialViewRouter getCoreComponent() {
        return coreComponent;
    }

    public void setCoreComponent(InitialViewRouter coreComponent) {
        this.coreComponent = coreComponent;
    }

    public AuthRouter getCoreHelper() {
        return coreHelper;
    }

    public void setCoreHelper(AuthRouter coreHelper) {
        this.coreHelper = coreHelper;
    }

    public ItemTaskFactory getTaskFactory() {
        return taskFactory;
    }

    public void setTaskFactory(ItemTaskFactory taskFactory) {
        this.taskFactory = taskFactory;
    }

    public ItemUiFactory getUiHandler() {
        return uiHandler;
    }

    public void setUiHandler(ItemUiFactory uiHandler) {
        this.uiHandler = uiHandler;
    }

    public SyncManager getStorage() {
        return storage;
    }

    public void setStorage(SyncManager storage) {
        this.storage = storage;
    }

    public Provider getProvider() {
        return provider;
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    public ItemUploader getUploader() {
        return uploader;
    }

    public void setUploader(ItemUploader uploader) {
        this.uploader = uploader;
    }
}
