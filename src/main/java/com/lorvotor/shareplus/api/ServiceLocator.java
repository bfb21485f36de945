/*
 * Static access point for the app's shared data and network services. Most getters call
 * ensureInitialized, which on first use builds the whole object graph once under the class lock:
 * cache, database helpers, data adapter, HTTP client cache, authenticator factory, data manager
 * and request clients. getLogicService and getLogicEvents skip this step because their objects are
 * created when the class loads. Initialization needs AppContextHolder to already hold a Context;
 * otherwise the first such getter throws.
 */
package com.lorvotor.shareplus.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lorvotor.crypto.ReferenceCodec;
import com.lorvotor.crypto.ReferenceCodecImpl;
import com.lorvotor.database.sqlite.SqliteDatabase;
import com.lorvotor.http.json.JsonErrorParser;
import com.lorvotor.shareplus.api.impl.CacheManager;
import com.lorvotor.shareplus.api.impl.ApiAccessAdapter;
import com.lorvotor.shareplus.api.impl.SmbConnection;
import com.lorvotor.shareplus.api.impl.DatabaseHelper;
import com.lorvotor.shareplus.api.impl.OfflineDatabaseHelper;
import com.lorvotor.shareplus.api.impl.SharePlusDataAdapter;
import com.lorvotor.shareplus.api.impl.ShareDataManager;
import com.lorvotor.shareplus.api.impl.SyncManager;
import com.lorvotor.shareplus.logic.ChildItemLister;
import com.lorvotor.shareplus.logic.DocumentResolver;
import com.lorvotor.shareplus.logic.actions.ActionProvider;
import com.lorvotor.shareplus.logic.actions.ItemContextFactory;
import com.lorvotor.shareplus.recentdocs.AppServices;
import com.lorvotor.shareplus.recentdocs.RecentDocumentsStore;
import com.lorvotor.shareplus.svclient.DefaultHttpSender;
import com.lorvotor.shareplus.svclient.HttpClientCache;
import com.lorvotor.shareplus.svclient.HttpSender;
import com.lorvotor.shareplus.svclient.RequestTag;
import com.lorvotor.shareplus.svclient.SharePointService;
import com.lorvotor.shareplus.svclient.StringPredicate;
import com.lorvotor.shareplus.svclient.parser.RealmInfoParser;
import com.lorvotor.shareplus.svclient.request2.AuthenticatorFactory;
import com.lorvotor.shareplus.svclient.request2.DefaultRequestCreator;
import com.lorvotor.shareplus.svclient.request2.RealmChecker;
import com.lorvotor.shareplus.svclient.request2.ServiceClientImpl;
import com.lorvotor.shareplus.svclient.request2.SharePointServiceClient;
import com.lorvotor.utils.AppContextHolder;
import com.lorvotor.utils.ObserverRegistry;

public final class ServiceLocator {
    private static DataManager dataManager;
    /**
     * Created at class load rather than inside initServices, so these two need neither a Context
     * nor the lock.
     */
    private static DocumentResolver logicService = new ItemContextFactory();
    private static ChildItemLister logicEvents = new ActionProvider();
    /**
     * Volatile so that a thread seeing true also sees every static field written by initServices
     * before the flag was set.
     */
    private static volatile boolean initialized;
    private static SharePointService sharePointService;
    private static HttpClientCache httpClientCache;
    private static ReferenceCodec codec;
    private static AuthenticatorFactory authFactory;
    private static RequestTag serviceClient;
    private static StringPredicate syncClient;
    private static HttpSender remoteClient;
    private ServiceLocator() {
    }
    // double-checked lazy initialization of the shared services
    private static void ensureInitialized() {
        // Fast path: once initialized, getters return without taking the lock.
        if (!initialized) {
            synchronized (ServiceLocator.class) {
                if (!initialized) {
                    // If initServices throws, the flag stays false and the next getter runs the
                    // whole initialization again.
                    initServices();
                    initialized = true;
                }
            }
        }
    }
    private static void initServices() {
        Context ctx = AppContextHolder.getInstance().getContext();
        // Thrown as an unchecked exception, so it reaches whichever getter first triggered
        // initialization.
        if (ctx == null) throw new RuntimeException("Context not available");

        ConnectivityCheck checker = ConnectivityMonitor.getInstance().getChecker();

        String cacheFolder = ctx.getCacheDir().getAbsolutePath();
        final CacheManager cache = new CacheManager(cacheFolder);

        // This helper is opened only to learn the database file's path and is closed at once; the
        // data adapter receives the path, not an open connection.
        final DatabaseHelper helper = new DatabaseHelper(ctx, null);
        String dbPath = helper.getReadableDatabase().getPath();
        helper.close();

        final OfflineDatabaseHelper srfHelper = new OfflineDatabaseHelper(ctx, null);
        // This database stays open and is shared by RecentDocumentsStore, through the
        // SqliteDatabase wrapper, and by the data adapter.
        SQLiteDatabase srfDb = srfHelper.getReadableDatabase();
        SQLiteDatabase sqLiteDatabase = srfDb;
        final RecentDocumentsStore rsp = new RecentDocumentsStore(new SqliteDatabase(sqLiteDatabase), ctx.getContentResolver());

        final SharePlusDataAdapter dataAdapter = new SharePlusDataAdapter(ctx, cache, dbPath, srfHelper, sqLiteDatabase, rsp, ApiRegistry.getInstance().getHelper());

        AppServices appServices = AppServices.getInstance();
        appServices.setRecentDocuments(rsp);

        ReferenceCodecImpl codec = new ReferenceCodecImpl();

        // The HTTP client cache reaches stored data through ApiAccessAdapter over the data
        // adapter; the authenticator factory, the service clients and the data manager all share
        // this one instance.
        HttpClientCache httpClientCache = new HttpClientCache(new ApiAccessAdapter(dataAdapter), codec);

        AuthenticatorFactory authFactory = new AuthenticatorFactory(httpClientCache, codec, appServices.getFileProvider());

        SharePointServiceClient sharePointService = new SharePointServiceClient(httpClientCache, authFactory, checker);
        appServices.setServiceClient(authFactory);

        ObserverRegistry registry = ApiRegistry.getInstance().getHelper();
        // The data manager and its SyncManager get the same adapter, SharePoint client and cache,
        // so both work on one shared state.
        dataManager = new ShareDataManager(dataAdapter, sharePointService, cache, new SyncManager(dataAdapter, sharePointService, cache),
                httpClientCache, codec, registry);
        // Placed after the data manager exists, because SmbConnection is built from it.
        AppServices.getInstance().setAccountManager(new SmbConnection(dataManager));

        DefaultRequestCreator reqCreator = new DefaultRequestCreator();
        RequestTag serviceClient = new ServiceClientImpl(authFactory, httpClientCache, reqCreator, new JsonErrorParser(), checker);
        RealmChecker syncClient = new RealmChecker(httpClientCache, reqCreator, new RealmInfoParser(), checker);
        HttpSender remoteClient = new DefaultHttpSender(httpClientCache, authFactory, checker);

        // The remaining statics are published only here, after everything has been built;
        // dataManager was already assigned above.
        ServiceLocator.httpClientCache = httpClientCache;
        ServiceLocator.authFactory = authFactory;
        ServiceLocator.sharePointService = sharePointService;
        ServiceLocator.codec = codec;
        ServiceLocator.serviceClient = serviceClient;
        ServiceLocator.syncClient = syncClient;
        ServiceLocator.remoteClient = remoteClient;
    }
    public static DataManager getSyncService() {
        ensureInitialized();
        return dataManager;
    }
    public static DocumentResolver getLogicService() {
        return logicService;
    }
    public static ChildItemLister getLogicEvents() {
        return logicEvents;
    }
    public static HttpClientCache getSvcClient() {
        ensureInitialized();
        return httpClientCache;
    }
    /**
     * Returns the AuthenticatorFactory created during initialization.
     */
    public static AuthenticatorFactory getSvcCache() {
        ensureInitialized();
        return authFactory;
    }
    public static ReferenceCodec getDownloader() {
        ensureInitialized();
        return codec;
    }
    public static StringPredicate getSyncClient() {
        ensureInitialized();
        return syncClient;
    }
    public static HttpSender getRemoteClient() {
        ensureInitialized();
        return remoteClient;
    }
}
