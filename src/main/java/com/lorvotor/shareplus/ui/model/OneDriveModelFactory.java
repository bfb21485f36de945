/*
 * Builds a ready OneDriveAddModel for an activity from the stored client id, redirect URI and ADAL
 * error handler. It wires in an ADAL authenticator, a progress dialog and an Office 365 service
 * lookup that uses a discovery client. It also supplies the app's sync client, account manager and
 * connectivity checker.
 */
package com.lorvotor.shareplus.ui.model;

import android.app.Activity;

import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.fileprovider.core.ProgressDialogView;
import com.lorvotor.onedrive.ADALAuthenticator;
import com.lorvotor.onedrive.ADALErrorHandler;
import com.lorvotor.onedrive.DiscoveryClientFactory;
import com.lorvotor.onedrive.Office365ServiceInfoFetcher;
import com.lorvotor.shareplus.api.ConnectivityMonitor;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.recentdocs.AppServices;
import com.lorvotor.shareplus.svclient.StringPredicate;

/**
 * Helper class for creating OneDrive module classes.
 */
public final class OneDriveModelFactory {
    private final String clientId;
    private final String redirectUri;
    /**
     * The same handler instance is given to the authenticator and to the add model's error
     * handling.
     */
    private final ADALErrorHandler serviceDiscovery;

    public OneDriveModelFactory(String clientId, String redirectUri, ADALErrorHandler serviceDiscovery) {
        this.clientId = clientId;
        this.redirectUri = redirectUri;
        this.serviceDiscovery = serviceDiscovery;
    }

    /**
     * Each call creates a new authenticator, dialog and lookup. The returned model registers
     * itself with registry, so the caller must dispose it to unregister.
     */
    public OneDriveAddModel create(Activity activity, ActivityResultRegistry registry){
        ADALAuthenticator client = new ADALAuthenticator(activity, clientId, redirectUri, serviceDiscovery);
        ProgressDialogView fileProvider = new ProgressDialogView(activity);
        DiscoveryClientFactory factory = new DiscoveryClientFactory();
        Office365ServiceInfoFetcher authProvider = new Office365ServiceInfoFetcher(factory);
        StringPredicate serviceClient = ServiceLocator.getSyncClient();
        OneDriveAddModel result = new OneDriveAddModel(client, authProvider, fileProvider, activity,
                AppServices.getInstance().getAccountManager(), serviceClient, registry, serviceDiscovery, ConnectivityMonitor.getInstance().getChecker());
        return  result;
    }

}
