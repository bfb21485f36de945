/*
 * Builds the file-provider object graph at startup. It opens one SQLite database, creates the
 * routers and stores, and sets them on FileProviderRegistry and CoreRegistry. It registers SMB and
 * Google Drive handlers under the keys "Smb" and "GoogleDrive", then passes a DropboxModule to
 * ComponentRegistrar. The helper methods share state through static fields and through objects
 * stored earlier in the two registries, so the call order in initialize is significant. Routers
 * must be stored before the provider factories fetch and cast them, and the Drive and SMB fields
 * must be filled before the route and uploader methods read them.
 */
package com.lorvotor.fileprovider.bootstrap;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.auth.GoogleAccountPickerImpl;
import com.auth.RecoveryHandlerImpl;
import com.lorvotor.config.ConfigHolder;
import com.lorvotor.database.Database;
import com.lorvotor.database.sqlite.SqliteDatabase;
import com.lorvotor.fileprovider.api.FPAccessDeniedException;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPPasswordExpiredException;
import com.lorvotor.fileprovider.api.FPPermissionsRequiredException;
import com.lorvotor.fileprovider.api.FPReplacementException;
import com.lorvotor.fileprovider.api.FPSourceAlreadyExistsException;
import com.lorvotor.fileprovider.api.FileProviderRegistry;
import com.lorvotor.fileprovider.api.SourceInfo;
import com.lorvotor.fileprovider.callbacks.SourceCatalog;
import com.lorvotor.fileprovider.core.AuthRouter;
import com.lorvotor.fileprovider.core.CoreRegistry;
import com.lorvotor.fileprovider.core.CursorRouter;
import com.lorvotor.fileprovider.core.CursorSortKeyAdapter;
import com.lorvotor.fileprovider.core.DefaultErrorDisplay;
import com.lorvotor.fileprovider.core.DefaultFileRunnableFactory;
import com.lorvotor.fileprovider.core.ErrorDisplay;
import com.lorvotor.fileprovider.core.ErrorHandlerRegistry;
import com.lorvotor.fileprovider.core.FavoriteManager;
import com.lorvotor.fileprovider.core.FileProviderRouter;
import com.lorvotor.fileprovider.core.FilteredSourceList;
import com.lorvotor.fileprovider.core.InitialViewRouter;
import com.lorvotor.fileprovider.core.ItemActionRouter;
import com.lorvotor.fileprovider.core.ItemStore;
import com.lorvotor.fileprovider.core.ItemStoreImpl;
import com.lorvotor.fileprovider.core.NegatedFilter;
import com.lorvotor.fileprovider.core.ProviderFilter;
import com.lorvotor.fileprovider.core.ProviderManagerImpl;
import com.lorvotor.fileprovider.core.RecentSourcesManager;
import com.lorvotor.fileprovider.core.SmbInputValidator;
import com.lorvotor.fileprovider.core.SourceListBuilderImpl;
import com.lorvotor.fileprovider.core.SourceStore;
import com.lorvotor.fileprovider.core.SourceTableSchema;
import com.lorvotor.fileprovider.core.SqliteSourceStore;
import com.lorvotor.fileprovider.core.drive.AuthPromptHandler;
import com.lorvotor.fileprovider.core.drive.AuthViewHandler;
import com.lorvotor.fileprovider.core.drive.DriveApi;
import com.lorvotor.fileprovider.core.drive.DriveCursorProvider;
import com.lorvotor.fileprovider.core.drive.DriveEntryMapper;
import com.lorvotor.fileprovider.core.drive.DriveErrorTranslator;
import com.lorvotor.fileprovider.core.drive.DriveFileProvider;
import com.lorvotor.fileprovider.core.drive.DriveFileUploader;
import com.lorvotor.fileprovider.core.drive.DriveItemResolver;
import com.lorvotor.fileprovider.core.drive.DriveResolver;
import com.lorvotor.fileprovider.core.drive.DriveSourceConnector;
import com.lorvotor.fileprovider.core.drive.DriveSourceManager;
import com.lorvotor.fileprovider.core.drive.DriveSourceRegistry;
import com.lorvotor.fileprovider.core.drive.DriveSourceRepository;
import com.lorvotor.fileprovider.core.drive.DriveSourceSerializer;
import com.lorvotor.fileprovider.core.drive.EntryMapper;
import com.lorvotor.fileprovider.core.drive.GoogleDriveApiClient;
import com.lorvotor.fileprovider.core.drive.GoogleHttpRequestFactory;
import com.lorvotor.fileprovider.core.drive.ItemOpenProvider;
import com.lorvotor.fileprovider.core.drive.SpecialFolderRegistry;
import com.lorvotor.fileprovider.core.drive.SpecialFolders;
import com.lorvotor.fileprovider.core.drive.ViewItemAction;
import com.lorvotor.fileprovider.core.dropbox.module.DropboxModule;
import com.lorvotor.fileprovider.core.storage.FileStorageEvictor;
import com.lorvotor.fileprovider.core.storage.FileStorageSchema;
import com.lorvotor.fileprovider.core.storage.FileObserverRegistry;
import com.lorvotor.fileprovider.core.storage.ItemRepository;
import com.lorvotor.fileprovider.core.storage.FileUpdateStoreImpl;
import com.lorvotor.fileprovider.core.storage.FileUpdateSchema;
import com.lorvotor.fileprovider.core.storage.FileNameFormatter;
import com.lorvotor.fileprovider.core.storage.FileUpdateStore;
import com.lorvotor.fileprovider.core.storage.FileStorage;
import com.lorvotor.fileprovider.core.storage.FileUpdateManagerImpl;
import com.lorvotor.fileprovider.core.storage.FileSystemFileStorage;
import com.lorvotor.fileprovider.core.storage.FileStorageSyncListener;
import com.lorvotor.fileprovider.core.storage.ExpiryEvictionPolicy;
import com.lorvotor.fileprovider.core.resolver.ItemResolver;
import com.lorvotor.fileprovider.core.smb.SmbAuthDialogHandler;
import com.lorvotor.fileprovider.core.smb.SmbConnection;
import com.lorvotor.fileprovider.core.smb.SmbClientImpl;
import com.lorvotor.fileprovider.core.smb.SmbCursorQuery;
import com.lorvotor.fileprovider.core.smb.SmbErrorHandler;
import com.lorvotor.fileprovider.core.smb.SmbErrorTranslator;
import com.lorvotor.fileprovider.core.smb.SmbFileDownloader;
import com.lorvotor.fileprovider.core.smb.SmbFileProvider;
import com.lorvotor.fileprovider.core.smb.SmbFileUploader;
import com.lorvotor.fileprovider.core.smb.SmbInitialViewAuthHandler;
import com.lorvotor.fileprovider.core.smb.SmbItemFactory;
import com.lorvotor.fileprovider.core.smb.SmbListerFactory;
import com.lorvotor.fileprovider.core.smb.SmbSourceConnector;
import com.lorvotor.fileprovider.core.smb.SmbSourceLauncher;
import com.lorvotor.fileprovider.core.smb.SourceRepository;
import com.lorvotor.fileprovider.core.smb.SmbSourceRegistryImpl;
import com.lorvotor.fileprovider.core.smb.SmbSourceRemovalListener;
import com.lorvotor.fileprovider.core.smb.SmbSourceRepository;
import com.lorvotor.fileprovider.core.smb.SmbSourceSerializer;
import com.lorvotor.fileprovider.core.smb.SmbSourceValidatorImpl;
import com.lorvotor.fileprovider.core.smb.ui.DefaultSmbServiceFactory;
import com.lorvotor.fileprovider.core.smb.ui.SmbServiceLocator;
import com.lorvotor.fileprovider.core.storage.database.DatabaseHelper;
import com.lorvotor.fileprovider.core.transfer.FileStreamTransfer;
import com.lorvotor.fileprovider.core.storage.database.SchemaCreator;
import com.lorvotor.fileprovider.ui.DefaultErrorHandler;
import com.lorvotor.fileprovider.ui.DefaultItemUiFactory;
import com.lorvotor.fileprovider.sync.DefaultProgressFactory;
import com.lorvotor.fileprovider.sync.DefaultUploadTaskFactory;
import com.lorvotor.fileprovider.sync.SourceUploadRouter;
import com.lorvotor.fileprovider.sync.SyncManagerImpl;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.SharePlusApplication;
import com.lorvotor.shareplus.api.ApiRegistry;
import com.lorvotor.shareplus.api.CrashHandler;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.QueryStore;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SettingResolver;
import com.lorvotor.shareplus.api.impl.NetworkStatusChecker;
import com.lorvotor.shareplus.intent.LauncherHolder;
import com.lorvotor.shareplus.recentdocs.AppServices;
import com.lorvotor.utils.AnalyticsTracker;
import com.lorvotor.utils.AppContextHolder;
import com.lorvotor.utils.ObserverRegistry;
import com.lorvotor.utils.PathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the file provider components (SMB, Google Drive, local storage)
 * and registers them with the shared registries in {@link #initialize()}.
 */
public final class ProviderBootstrap {
	/**
	 * Drive API client set in createGoogleDriveProvider, then read by registerRequestFactories,
	 * registerProviderRoutes and registerDriveAndSmbRouting, all of which run after
	 * registerMediaStore.
	 */
	private static DriveApi googleDriveProvider;
	/**
	 * Drive source registry, set through createProviders during registerMediaStore.
	 */
	private static DriveSourceManager googleDriveInfo;
	/**
	 * Assigned first in initialize and shared by the source store, the file storage and the file
	 * update store.
	 */
	private static Database database;

	/**
	 * Set in createGoogleDriveProvider and later passed to DriveFileProvider in
	 * registerRequestFactories.
	 */
	private static EntryMapper googleDriveAuth;
	/**
	 * Assigned in initialize before registerMediaStore, because createGoogleDriveProvider hands it
	 * to DriveCursorProvider; registerRequestFactories also reads it.
	 */
	private static SpecialFolders fileUriResolver;

	/**
	 * SMB source registry set in createSmbProvider; used by the cursor, download, upload and
	 * file-provider handlers registered later.
	 */
	private static SourceRepository smbProvider;

	/**
	 * Built around smbSessionStore in createSmbProvider.
	 */
	private static SmbItemFactory smbSessionFactory;
	/**
	 * SMB client set in createSmbProvider and shared by every SMB handler created in this class.
	 */
	private static SmbConnection smbConnection;

	/**
	 * One error translator shared by the item factory, the SMB client and SmbFileUploader.
	 */
	private static SmbErrorHandler smbSessionStore;

	/**
	 * Each step reads something an earlier step stored, either in a static field, in CoreRegistry
	 * or in FileProviderRegistry. Moving a step can therefore leave a later getter, a cast or a
	 * static field unset at the point it is read.
	 */
	public static void initialize() {
		Context context = AppContextHolder.getInstance().getContext();

		// Must run first, because registerMediaStore and the FileSystemFileStorage below both read the
		// static database field.
		database = createDatabase(context);

		// Observers for monitoring changes
		ObserverRegistry observers = ApiRegistry.getInstance().getHelper();
		// Get the registry instance for registering components
		CoreRegistry coreRegistry = CoreRegistry.getInstance();
		// Set before registerMediaStore, because both provider factories read getUiHandler.
		// DefaultErrorHandler near the end of initialize also reads it.
		coreRegistry.setUiHandler(new DefaultErrorDisplay());
		coreRegistry.setErrorHandler(new CrashHandler(context));

		// Must precede registerMediaStore, which reads this field while building
		// DriveCursorProvider.
		fileUriResolver = new SpecialFolderRegistry();
		DataManager dataManager = ServiceLocator.getSyncService();
		// createSmbProvider reads this ItemStore back through getAuthHandler, so it has to be set
		// before registerMediaStore.
		coreRegistry.setAuthHandler(new ItemStoreImpl(dataManager));
		QueryStore queryStore = AppServices.getInstance().getRecentDocuments();
		// This one router goes to the registry, RecentSourcesManager and FavoriteManager.
		// registerRequestFactories later fills it, and ComponentRegistrar gets it back through
		// getProvider.
		FileProviderRouter fileProviderRouter = new FileProviderRouter();
		FileProviderRegistry.getInstance().setProvider(fileProviderRouter);
		coreRegistry.setItemHandler(new RecentSourcesManager(fileProviderRouter, queryStore, observers));
		coreRegistry.setDataHandler(new FavoriteManager(fileProviderRouter, observers));
		FileProviderRegistry fileProviderRegistry = FileProviderRegistry.getInstance();

		// Register the initial view and authentication routers
		registerGenericHandlers(fileProviderRegistry);

		// Register the provider manager
		registerFileTypes(fileProviderRegistry);

		// Register the cursor router
		registerCoreDescriptors(fileProviderRegistry);

		// Register the source store and the source list
		registerMediaStore(fileProviderRegistry, context.getContentResolver(), observers);

		// Register the sort key adapter
		registerShareHandler(fileProviderRegistry);

		// Register the item UI factory
		registerUiHandler(fileProviderRegistry);

		// Register the SMB and Google Drive file providers
		registerRequestFactories(fileProviderRouter);

		// Create external files storage handler
		FileNameFormatter pathBuilder = new FileNameFormatter();
		// Its watchFiles call is made only after the storage listener is in place.
		FileObserverRegistry externalFiles = new FileObserverRegistry();
		// Uses the database opened at the start of initialize.
		FileSystemFileStorage storageHandler = new FileSystemFileStorage(database, context, pathBuilder, externalFiles);
		coreRegistry.setLocationHandler(storageHandler);

		// Rooted in the app data directory and backed by the same database as the file storage.
		FileUpdateStoreImpl localFileStore = new FileUpdateStoreImpl(database, PathUtils.getDataDir(context));
		// FileSystemFileStorage needs the coordinator and the coordinator's listener needs the handler.
		// The cycle is closed with setListener after both exist.
		FileUpdateManagerImpl storageCoordinator = new FileUpdateManagerImpl(localFileStore);
		// The store itself is registered as the cache handler, while the manager that wraps it
		// goes to the sync manager.
		coreRegistry.setCacheHandler(localFileStore);
		// Routes update-manager events back into the file storage, which is one half of the cycle.
		storageCoordinator.addListener(new FileStorageSyncListener(storageHandler));

		// Set the cyclic dependency
		storageHandler.setListener(storageCoordinator);
		// Register Android external path and its corresponding handler. This replays every cached
		// folder, so it follows setListener: edits made while the app was closed are recorded.
		externalFiles.watchFiles(context.getExternalFilesDir(null), storageHandler);

		// Reads the Drive and SMB static fields, so it depends on registerMediaStore having run.
		registerProviderRoutes(fileProviderRegistry, storageHandler, pathBuilder, localFileStore);

		// Sets the default SMB provider factory to ServiceLocator
		SmbServiceLocator.getInstance().setServiceFactory(DefaultSmbServiceFactory.getInstance());

		// Register the display settings for each error type
		registerExceptionMessages();

		// Set the global error handler
		CoreRegistry.getInstance().setDialogUi(new DefaultErrorHandler(coreRegistry.getUiHandler()));

		// Register the uploaders and the sync manager
		registerDriveAndSmbRouting(storageCoordinator);

		// Create task queue and run it from background thread
		ExpiryEvictionPolicy taskQueue = new ExpiryEvictionPolicy();
		// Started only after setListener and all registrations above. Thread.start makes those
		// writes visible to the new thread.
		FileStorageEvictor backgroundTask = new FileStorageEvictor(storageHandler, taskQueue);
		// The evictor runs on a plain thread that nothing here keeps a reference to.
		new Thread(backgroundTask).start();

		registerAppInfo(coreRegistry);

		// Register the Dropbox provider's components
		AuthRouter authRouter = fileProviderRegistry.getCoreHelper();
		// Both routers were stored by registerGenericHandlers and already hold the Drive and SMB
		// entries.
		InitialViewRouter initialViewRouter = fileProviderRegistry.getCoreComponent();

		// Each cast expects the concrete type stored earlier in initialize. Those are the
		// FilteredSourceList from registerMediaStore, the ProviderManagerImpl from
		// registerFileTypes and the ItemActionRouter from registerProviderRoutes. The rest are the
		// CursorRouter from registerCoreDescriptors, the FileProviderRouter from the start of
		// initialize and the SourceUploadRouter from registerDriveAndSmbRouting. A getter
		// returning any other type would throw ClassCastException, which is why this runs last.
		ComponentRegistrar registrar = new ComponentRegistrar(
			(FilteredSourceList) fileProviderRegistry.getCatalog(),
			(ProviderManagerImpl) fileProviderRegistry.getAuthorizer(),
			(ItemActionRouter) fileProviderRegistry.getTaskFactory(),
			(CursorRouter) fileProviderRegistry.getQuery(),
			(FileProviderRouter) fileProviderRegistry.getProvider(),
			(SourceUploadRouter) fileProviderRegistry.getUploader(),
			authRouter, initialViewRouter
		);
		// Dropbox is registered under whatever name DropboxModule.getName returns, through the
		// same routers as Drive and SMB.
		registrar.install(new DropboxModule());
	}

	/**
	 * Creates all three table schemas (sources, file updates and file storage) in one database.
	 */
	private static Database createDatabase(Context context) {
		// Create schemas for managing the data tables
		List<SchemaCreator> schemaCreators = new ArrayList<>();
		schemaCreators.add(new SourceTableSchema());
		schemaCreators.add(new FileUpdateSchema());
		schemaCreators.add(new FileStorageSchema());

		DatabaseHelper dbHelper = new DatabaseHelper(context, schemaCreators);
		// The single opened SQLiteDatabase is wrapped once, and every store in this class uses
		// that wrapper.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		return new SqliteDatabase(db);
	}

	private static void registerCoreDescriptors(FileProviderRegistry registry) {
		// Stored empty here. Both provider factories later fetch it with getQuery and cast it to
		// CursorRouter, so this must run before registerMediaStore.
		registry.setQuery(new CursorRouter());
	}

	private static void registerFileTypes(FileProviderRegistry registry) {
		// Both provider factories fetch this with getAuthorizer and cast it to
		// ProviderManagerImpl, so it must be stored before registerMediaStore.
		registry.setAuthorizer(new ProviderManagerImpl());
	}

	private static void registerMediaStore(FileProviderRegistry fileProviderRegistry, ContentResolver contentResolver, ObserverRegistry observerRegistry) {
		// Create the source store
		SqliteSourceStore repository = new SqliteSourceStore(database, contentResolver, observerRegistry);
		CoreRegistry.getInstance().setFavoriteHandler(repository);

		ProviderFilter filter = ConfigHolder.getInstance().getFileConfig();
		final NegatedFilter converter = new NegatedFilter(filter);
		SourceListBuilderImpl builder = new SourceListBuilderImpl();
		// Besides building the list, this fills smbProvider, smbConnection, smbSessionFactory,
		// smbSessionStore, googleDriveProvider, googleDriveInfo and googleDriveAuth.
		final List<SourceCatalog> sourceLists = createProviders(repository);
		// The catalog starts as SMB then Drive, and ComponentRegistrar appends Dropbox through
		// addEntry.
		fileProviderRegistry.setCatalog(new FilteredSourceList(sourceLists, builder, converter));
	}

	private static void registerUiHandler(FileProviderRegistry componentRegistry) {
		// Register ui data handler
		componentRegistry.setUiHandler(new DefaultItemUiFactory());
	}

	private static List<SourceCatalog> createProviders(final SourceStore repository) {
		final List<SourceCatalog> sources = new ArrayList<>();

		// Created before Drive, so it sits first in the list.
		sources.add(createSmbProvider(repository));

		// Kept in a field for the routes registered later
		googleDriveInfo = createGoogleDriveProvider(repository);
		sources.add(googleDriveInfo);
		return sources;
	}

	// Creates the Google Drive source registry and registers its handlers.
	private static DriveSourceManager createGoogleDriveProvider(final SourceStore registry) {
		// Every later registration here reuses the literal key "GoogleDrive".
		Context context = AppContextHolder.getInstance().getContext();
		FileProviderRegistry registryInstance = FileProviderRegistry.getInstance();

		SourceInfo infoCfg = new SourceInfo("GoogleDrive", R.string.fp_google_drive, R.drawable.fp_google_drive);
		DriveSourceSerializer serializer = new DriveSourceSerializer(infoCfg);
		DriveSourceRepository dataSink = new DriveSourceRepository(registry, infoCfg, serializer);
		// The chain runs serializer, then repository over the shared SourceStore, then registry.
		// The registry is returned and stored as googleDriveInfo.
		DriveSourceRegistry repository = new DriveSourceRegistry(infoCfg, dataSink);

		googleDriveAuth = new DriveEntryMapper();
		FileStreamTransfer streamCopier = new FileStreamTransfer();
		// The client gets request creation, error translation with a network check, and stream
		// copying.
		googleDriveProvider = new GoogleDriveApiClient(new GoogleHttpRequestFactory(context), new DriveErrorTranslator(new NetworkStatusChecker(context)), streamCopier);
		GoogleAccountPickerImpl accountPicker = new GoogleAccountPickerImpl();
		// The same recovery handler is given to the connector, AuthViewHandler and
		// AuthPromptHandler.
		RecoveryHandlerImpl recoveryHandler = new RecoveryHandlerImpl();
		ErrorDisplay uiHandler = CoreRegistry.getInstance().getUiHandler();
		DriveSourceConnector info = new DriveSourceConnector(googleDriveProvider, repository, accountPicker, recoveryHandler, uiHandler, com.google.android.gms.common.GoogleApiAvailability.getInstance());
		// getCoreComponent and getCoreHelper return the routers stored by registerGenericHandlers,
		// which runs before registerMediaStore.
		registryInstance.getCoreComponent().registerHandler("GoogleDrive", new AuthViewHandler(recoveryHandler));
		registryInstance.getCoreHelper().registerAuthenticator("GoogleDrive", new AuthPromptHandler(recoveryHandler, uiHandler));

		// Depends on registerFileTypes having stored a ProviderManagerImpl.
		ProviderManagerImpl main = (ProviderManagerImpl) registryInstance.getAuthorizer();
		main.registerLauncher("GoogleDrive", info);
		main.registerHandler("GoogleDrive", new DriveResolver(repository));

		((CursorRouter) registryInstance.getQuery()).registerProvider("GoogleDrive", new DriveCursorProvider(repository, googleDriveProvider, fileUriResolver));
		// The caller stores this return value in googleDriveInfo.
		return repository;
	}

	private static void registerShareHandler(FileProviderRegistry registry) {
		SettingResolver resolver = ApiRegistry.getInstance().getResolver();
		// Sort keys for cursors are derived from the app's setting resolver.
		registry.setMapper(new CursorSortKeyAdapter(resolver));
	}

	private static SourceRepository createSmbProvider(SourceStore registry) {
		SourceInfo infoCfg = new SourceInfo("Smb", R.string.fp_smb_server, R.drawable.fp_smb_server);
		// This is the ItemStore set in initialize; the serializer and the connector share it.
		ItemStore store = CoreRegistry.getInstance().getAuthHandler();
		SmbSourceSerializer serializer = new SmbSourceSerializer(infoCfg, store);
		// This local named database shadows the static field, so the static Database is not used
		// in this method.
		SmbSourceRepository database = new SmbSourceRepository(registry, infoCfg, serializer);
		// Registered with SmbServiceLocator and returned to createProviders.
		smbProvider = new SmbSourceRegistryImpl(infoCfg, database);
		// Register the SMB source registry with the service locator
		SmbServiceLocator serviceLocator = SmbServiceLocator.getInstance();
		serviceLocator.setSourceManager(smbProvider);

		Context context = AppContextHolder.getInstance().getContext();
		// Shared by smbSessionFactory, smbConnection and SmbFileUploader.
		smbSessionStore = new SmbErrorTranslator(new NetworkStatusChecker(context));
		smbSessionFactory = new SmbItemFactory(smbSessionStore);

		SmbListerFactory smbListerFactory = new SmbListerFactory(ServiceLocator.getDownloader());
		FileStreamTransfer streamCopier = new FileStreamTransfer();
		// Also exposed through SmbServiceLocator as its session factory.
		smbConnection = new SmbClientImpl(smbListerFactory, smbSessionStore, streamCopier);

		// Register smb client in order to use it at other places in the code
		serviceLocator.setSessionFactory(smbConnection);

		FileProviderRegistry registry2 = FileProviderRegistry.getInstance();
		ProviderManagerImpl providerManager = (ProviderManagerImpl) registry2.getAuthorizer();
		// Same two-entry pattern as Drive: a launcher plus a removal handler that holds the SMB
		// registry.
		providerManager.registerLauncher("Smb", new SmbSourceLauncher());
		providerManager.registerHandler("Smb", new SmbSourceRemovalListener(smbProvider));

		((CursorRouter) registry2.getQuery())
				.registerProvider("Smb", new SmbCursorQuery(smbProvider, smbConnection, smbSessionFactory));

		// Register the initial view and authentication handlers for SMB
		SmbSourceConnector connector = new SmbSourceConnector(store,
				new SmbSourceValidatorImpl(smbConnection));
		// Receives ErrorHandlerRegistry before registerExceptionMessages fills it. Only the
		// instance is passed here, and its entries are added later in initialize.
		registry2.getCoreComponent().registerHandler("Smb", new SmbInitialViewAuthHandler(connector, smbProvider, ErrorHandlerRegistry.getInstance()));
		registry2.getCoreHelper().registerAuthenticator("Smb", new SmbAuthDialogHandler(connector, smbProvider, CoreRegistry.getInstance().getUiHandler()));
		return smbProvider;
	}

	/**
	 * Registers the initial view and authentication routers.
	 */
	private static void registerGenericHandlers(FileProviderRegistry registry) {
		// Stored before any provider registers its handlers into them.
		InitialViewRouter initialViewRouter = new InitialViewRouter();
		AuthRouter authRouter = new AuthRouter();

		registry.setCoreComponent(initialViewRouter);
		registry.setCoreHelper(authRouter);
	}

	/**
	 * Registers the item action handlers for Google Drive and SMB.
	 */
	private static void registerProviderRoutes(FileProviderRegistry registry, FileStorage storageAccess, FileNameFormatter pathBuilder, FileUpdateStore pathResolver) {
		// Stored before the handlers are added, and later cast back by ComponentRegistrar.
		ItemActionRouter access = new ItemActionRouter();
		registry.setTaskFactory(access);

		DefaultFileRunnableFactory converter = new DefaultFileRunnableFactory();
		// One runnable factory is shared by both ItemResolvers and CoreRegistry.
		CoreRegistry.getInstance().setFileRunnableFactory(converter);
		DriveItemResolver fetcher = new DriveItemResolver(googleDriveProvider, googleDriveInfo, pathBuilder);
		// For Drive, the ItemResolver is wrapped in ItemOpenProvider together with a view action.
		ItemResolver driveTask = new ItemResolver(converter, storageAccess, fetcher, pathResolver);

		ViewItemAction viewItemAction = new ViewItemAction(LauncherHolder.getLauncher());
		access.registerHandler("GoogleDrive", new ItemOpenProvider(googleDriveProvider, googleDriveInfo, driveTask, viewItemAction));
		SmbFileDownloader downloader = new SmbFileDownloader(smbConnection, smbProvider, smbSessionFactory);
		ItemResolver openFileTask = new ItemResolver(converter, storageAccess, downloader, pathResolver);
		// SMB registers the ItemResolver directly, with SmbFileDownloader as its fetcher.
		access.registerHandler("Smb", openFileTask);
	}

	/**
	 * Each exception class gets a title string plus a small and a large icon. FPGenericException
	 * and FPException share all resources and differ only in the first boolean.
	 * FPConnectivityException, FPAccessDeniedException and FPPasswordExpiredException are the ones
	 * with the second boolean set.
	 */
	private static void registerExceptionMessages() {
		ErrorHandlerRegistry handlerMap = ErrorHandlerRegistry.getInstance();
		handlerMap.register(FPAuthenticationNeededException.class,
				new SmbInputValidator(R.string.authentication_error_title, R.drawable.ic_error_access_small, R.drawable.ic_error_access, false, false));
		handlerMap.register(FPConnectivityException.class,
				new SmbInputValidator(R.string.connection_error_title, R.drawable.ic_error_connection_small, R.drawable.ic_error_connection, false, true));
		handlerMap.register(FPGenericException.class,
				new SmbInputValidator(R.string.error, R.drawable.ic_error_general_small, R.drawable.ic_error_general, true, false));
		handlerMap.register(FPException.class,
				new SmbInputValidator(R.string.error, R.drawable.ic_error_general_small, R.drawable.ic_error_general, false, false));
		handlerMap.register(FPAccessDeniedException.class,
				new SmbInputValidator(R.string.fp_access_denied_error_title, R.drawable.ic_error_general_small, R.drawable.ic_error_general, false, true));
		handlerMap.register(FPPasswordExpiredException.class,
				new SmbInputValidator(R.string.fp_password_expired_error_title, R.drawable.ic_error_general_small, R.drawable.ic_error_general, false, true));
		handlerMap.register(FPPermissionsRequiredException.class,
				new SmbInputValidator(R.string.permissions_required, R.drawable.ic_error_access_small, R.drawable.ic_error_access, false, false));
		handlerMap.register(FPReplacementException.class,
				new SmbInputValidator(R.string.fp_replacement_error_title, R.drawable.ic_error_general_small, R.drawable.ic_error_general, false, false));
		handlerMap.register(FPSourceAlreadyExistsException.class,
				new SmbInputValidator(R.string.fp_source_already_exists_title, R.drawable.ic_error_general_small, R.drawable.ic_error_general, false, false));
	}

	/**
	 * The repository passed in is the FileUpdateManagerImpl built in initialize.
	 */
	private static void registerDriveAndSmbRouting(ItemRepository repository) {
		// Register the uploader router
		SourceUploadRouter uploaderImpl = new SourceUploadRouter();
		// Stored before the uploaders are added, and later cast back by ComponentRegistrar.
		FileProviderRegistry.getInstance().setUploader(uploaderImpl);

		// Register google drive uploader
		uploaderImpl.register("GoogleDrive", new DriveFileUploader(googleDriveProvider, googleDriveInfo));

		// Register SMB drive uploader
		uploaderImpl.register("Smb", new SmbFileUploader(smbConnection, smbProvider, smbSessionStore));

		// Register sync manager
		DefaultProgressFactory imageFactory = new DefaultProgressFactory();
		DefaultUploadTaskFactory provider = new DefaultUploadTaskFactory();
		// The sync manager reads local changes from the update manager built in initialize and
		// sends them through the upload router.
		SyncManagerImpl manager = new SyncManagerImpl(repository, uploaderImpl, imageFactory, provider);
		FileProviderRegistry.getInstance().setStorage(manager);
	}

	private static void registerRequestFactories(FileProviderRouter providerRouter) {
		// Reads SMB static fields filled during registerMediaStore, which runs earlier in
		// initialize.
		SmbFileProvider downloader = new SmbFileProvider(smbProvider, smbConnection, smbSessionFactory);
		providerRouter.registerProvider("Smb", downloader);
		// Needs fileUriResolver and googleDriveAuth, both set before this runs.
		DriveFileProvider driveDownloader = new DriveFileProvider(googleDriveInfo, googleDriveProvider, googleDriveAuth, fileUriResolver);
		providerRouter.registerProvider("GoogleDrive", driveDownloader);
	}

	/**
	 * Registers the analytics adapter.
	 */
	private static void registerAppInfo(CoreRegistry registry) {
		// The app's tracker is wrapped in the file-provider analytics adapter and set as the
		// download handler.
		AnalyticsTracker tracker = SharePlusApplication.getUtilsManager();
		registry.setDownloadHandler(new com.lorvotor.fileprovider.analytics.AnalyticsTracker(tracker));
	}
}
