/*
 * Builds the Dropbox provider's components and exposes them through ProviderComponents. prepare()
 * must run first: until then every field is null, and each getter that reads a field returns null.
 * prepare creates one source manager on preference storage and one shared Dropbox service object,
 * then hands both to the cursor, item, provider and uploader components. Finally it publishes them
 * in the DropboxRegistry singleton. Getter names do not always match what they return; for
 * example, getAuthenticator returns the cursor provider, so callers should go by the return type.
 */
package com.lorvotor.fileprovider.core.dropbox.module;

import com.lorvotor.fileprovider.api.Provider;
import com.lorvotor.fileprovider.api.SourceInfo;
import com.lorvotor.fileprovider.bootstrap.ProviderComponents;
import com.lorvotor.fileprovider.callbacks.AuthenticationHandler;
import com.lorvotor.fileprovider.callbacks.CursorQuery;
import com.lorvotor.fileprovider.callbacks.InitialViewAuthHandler;
import com.lorvotor.fileprovider.callbacks.ItemUploader;
import com.lorvotor.fileprovider.callbacks.SourceCatalog;
import com.lorvotor.fileprovider.callbacks.StringResultCallback;
import com.lorvotor.fileprovider.core.ActivityAuthHook;
import com.lorvotor.fileprovider.core.CoreRegistry;
import com.lorvotor.fileprovider.core.ErrorDisplay;
import com.lorvotor.fileprovider.core.SourceStore;
import com.lorvotor.fileprovider.core.dropbox.DropboxCursorProvider;
import com.lorvotor.fileprovider.core.dropbox.DropboxErrorHandlerImpl;
import com.lorvotor.fileprovider.core.dropbox.DropboxItemProvider;
import com.lorvotor.fileprovider.core.dropbox.DropboxProvider;
import com.lorvotor.fileprovider.core.dropbox.DropboxRegistry;
import com.lorvotor.fileprovider.core.dropbox.DropboxSourceManager;
import com.lorvotor.fileprovider.core.dropbox.DropboxSourceSerializer;
import com.lorvotor.fileprovider.core.dropbox.DropboxSourceStore;
import com.lorvotor.fileprovider.core.dropbox.DropboxSourceType;
import com.lorvotor.fileprovider.core.dropbox.DropboxUploader;
import com.lorvotor.fileprovider.core.dropbox.PreferenceSourceStorage;
import com.lorvotor.fileprovider.core.dropbox.DropboxReauthHandler;
import com.lorvotor.fileprovider.core.dropbox.DropboxSessionApi;
import com.lorvotor.fileprovider.core.dropbox.client.DropboxClientImpl;
import com.lorvotor.fileprovider.core.dropbox.handler.AddSourceLauncher;
import com.lorvotor.fileprovider.core.dropbox.handler.SourceHandler;
import com.lorvotor.fileprovider.core.dropbox.ui.auth.DefaultPresenterProvider;
import com.lorvotor.fileprovider.core.resolver.ItemResolver;
import com.lorvotor.shareplus.R;

public final class DropboxModule implements ProviderComponents {
    private DropboxSourceStore source;
    private AddSourceLauncher addSourceLauncher;
    private DropboxCursorProvider fileManager;
    private SourceHandler sourceHandler;
    private ItemResolver sessionProvider;
    private Provider nodeProvider;
    private ItemUploader browser;
    private DropboxReauthHandler accountInfo;

    public AddSourceLauncher getAddSourceLauncher() {
        return addSourceLauncher;
    }

    public SourceHandler getSourceHandler() {
        return sourceHandler;
    }

    @Override
    public String getName() {
        return "Dropbox";
    }

    @Override
    public SourceCatalog getFileOperations() {
        return source;
    }

    @Override
    public CursorQuery getAuthenticator() {
        return fileManager;
    }

    @Override
    public StringResultCallback getSourceRemover() {
        // Goes through getSourceHandler, so both getters return the same instance.
        return getSourceHandler();
    }

    @Override
    public ItemResolver getConverter() {
        return sessionProvider;
    }

    @Override
    public ActivityAuthHook getRequestHandler() {
        // Goes through getAddSourceLauncher, so both getters return the same instance.
        return getAddSourceLauncher();
    }

    @Override
    public ItemUploader getEntryFactory() {
        return browser;
    }

    @Override
    public Provider getDocumentTypes() {
        return nodeProvider;
    }

    @Override
    public AuthenticationHandler getFileListing() {
        // One DropboxReauthHandler fills both the AuthenticationHandler role here and the
        // InitialViewAuthHandler role below.
        return accountInfo;
    }

    @Override
    public InitialViewAuthHandler getPathResolver() {
        return accountInfo;
    }

    @Override
    public void prepare() {
        // The id "Dropbox" matches getName().
        SourceInfo sourceInfo = new SourceInfo("Dropbox", R.string.fp_dropbox, R.drawable.fp_dropbox);

        SourceStore favoriteHandler = CoreRegistry.getInstance().getFavoriteHandler();
        // Source entries are stored through the core favorite handler and written and read with
        // the Dropbox serializer.
        PreferenceSourceStorage preferenceSourceStorage = new PreferenceSourceStorage(favoriteHandler, sourceInfo, new DropboxSourceSerializer());
        DropboxClientImpl dropboxClient = new DropboxClientImpl("YOUR_DROPBOX_APP_KEY");
        DropboxErrorHandlerImpl sourceInfoInfoFactory = new DropboxErrorHandlerImpl();
        // This is a different class with the same simple name, from the parent package. It wraps
        // the SDK-level client and the error handler, and the components below all share this one
        // instance.
        com.lorvotor.fileprovider.core.dropbox.DropboxClientImpl dropboxSourceManager = new com.lorvotor.fileprovider.core.dropbox.DropboxClientImpl("YOUR_DROPBOX_APP_KEY", dropboxClient, sourceInfoInfoFactory);

        // source must be assigned before the launcher, handler, fetcher, provider, uploader and
        // reauth handler are built, since each receives it in its constructor.
        source = new DropboxSourceManager(DropboxSourceType.DROPBOX, preferenceSourceStorage);
        addSourceLauncher = new AddSourceLauncher(source);
        fileManager = new DropboxCursorProvider(source, dropboxSourceManager);

        sourceHandler = new SourceHandler(source);

        CoreRegistry coreRegistry = CoreRegistry.getInstance();
        DropboxItemProvider fetcher = new DropboxItemProvider(dropboxSourceManager, source);
        // Combines the core registry's file-runnable factory, location handler and cache handler
        // with the Dropbox item fetcher.
        sessionProvider = new ItemResolver(coreRegistry.getFileRunnableFactory(),
                coreRegistry.getLocationHandler(),
                fetcher,
                coreRegistry.getCacheHandler());

        nodeProvider = new DropboxProvider(source, dropboxSourceManager);
        this.browser = new DropboxUploader(dropboxSourceManager, source);
        ErrorDisplay uiHandler = CoreRegistry.getInstance().getUiHandler();
        accountInfo = new DropboxReauthHandler(uiHandler, source);

        // The registry is filled last, once every component exists, so its readers get the same
        // source store and service instance the components use.
        DropboxRegistry dropboxRegistry = DropboxRegistry.getInstance();
        dropboxRegistry.setSourceStore(source);
        dropboxRegistry.setSourceManager(dropboxSourceManager);
        dropboxRegistry.setDropboxUi(DefaultPresenterProvider.getInstance());
    }
}
