/*
 * Adds a OneDrive account as a source in several asynchronous steps. addAccount checks
 * connectivity, starts authentication and shows a cancellable progress dialog. When authentication
 * succeeds, loadSource runs a background task that finds the user's "MyFiles" service and builds
 * SiteSettings; its result is added to the source store and the callback is told. The CancelSignal
 * and the load task are shared across these steps, so cancelPending can stop whichever one is
 * running. The constructor registers for activity results, which are forwarded to the
 * authenticator, and dispose unregisters that listener.
 */
package com.lorvotor.shareplus.ui.model;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.lorvotor.activity.ActivityResultListener;
import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.commons.CancelIOException;
import com.lorvotor.commons.CancelSignal;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPSourceAlreadyExistsException;
import com.lorvotor.fileprovider.core.AsyncFetchTask;
import com.lorvotor.fileprovider.core.ProgressView;
import com.lorvotor.onedrive.ADALAuthenticationCancelException;
import com.lorvotor.onedrive.ADALCapabilityNotFoundException;
import com.lorvotor.onedrive.ADALErrorHandler;
import com.lorvotor.onedrive.AuthDependencyResolver;
import com.lorvotor.onedrive.AuthenticationListener;
import com.lorvotor.onedrive.OneDriveAuthenticator;
import com.lorvotor.onedrive.ServiceInfoFetcher;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ConnectivityCheck;
import com.lorvotor.shareplus.api.SourceList;
import com.lorvotor.shareplus.field.AuthType;
import com.lorvotor.shareplus.field.ItemFields;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.shareplus.svclient.StringPredicate;
import com.microsoft.aad.adal.UserInfo;
import com.microsoft.discoveryservices.ServiceInfo;

import java.net.URISyntaxException;

/**
 * App layer logic for adding OneDrive service as a cloud source.
 */
public final class OneDriveAddModel {
    /**
     * Callback to receive results of the add source operation.
     */
    public interface Callback {
        void onSuccess();

        /**
         * Receives connectivity, authentication, lookup and duplicate-source errors. A cancelled
         * authentication calls neither method.
         */
        void onError(FPException error);
    }

    private final OneDriveAuthenticator oneDriveClient;
    private final ServiceInfoFetcher authProvider;
    private final ProgressView fileProvider;
    private final Context context;
    private final SourceList sourceStore;
    private final StringPredicate serviceClient;
    private final ActivityResultRegistry activityRegistry;
    private final ADALErrorHandler errorHandler;
    private final ConnectivityCheck connectivity;
    /**
     * The background task created by loadSource, kept so that cancelPending can cancel it.
     */
    private AsyncTask<Void, Void, SiteSettings> loadTask;
    /**
     * Created anew by each addAccount. It is checked after authentication and passed to the
     * service lookup, so one cancel stops both.
     */
    private CancelSignal cancelToken;
    /**
     * Held so that dispose removes the same listener the constructor registered.
     */
    private final ActivityResultListener activityListener;

    /**
     *
     * @param oneDriveClient client to handle oneDrive authentication
     * @param authProvider finds the OneDrive service for the logged-in user
     * @param fileProvider progress UI
     * @param context context used for accessing localized strings
     * @param sourceStore store where the new source is added
     * @param serviceClient tells whether the account uses SharePoint Online authentication
     * @param activityRegistry activity callbacks
     * @param errorHandler handles ADAL errors
     * @param connectivity checks if connection is available
     */
    public OneDriveAddModel(OneDriveAuthenticator oneDriveClient,
                            ServiceInfoFetcher authProvider,
                            ProgressView fileProvider,
                            Context context,
                            SourceList sourceStore,
                            StringPredicate serviceClient,
                            ActivityResultRegistry activityRegistry,
                            ADALErrorHandler errorHandler,
                            ConnectivityCheck connectivity) {
        this.oneDriveClient = oneDriveClient;
        this.authProvider = authProvider;
        this.fileProvider = fileProvider;
        this.context = context;
        this.sourceStore = sourceStore;
        this.serviceClient = serviceClient;
        this.activityRegistry = activityRegistry;
        this.errorHandler = errorHandler;
        this.connectivity = connectivity;
        // The listener passes activity results to onActivityResult, which hands them to the
        // authenticator. Results therefore reach it from construction until dispose.
        activityListener = new ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                OneDriveAddModel.this.onActivityResult(requestCode, resultCode, data);
            }
        };
        activityRegistry.addListener(activityListener);

    }

    public void addAccount(final Callback callback) {
        // Without a connection, the callback gets an FPConnectivityException at once and no
        // authentication or dialog starts.
        if (!connectivity.isConnected()) {
            callback.onError(new FPConnectivityException(context.getString(R.string.no_data_connection), null));
            return;
        }
        // Each call gets a fresh signal, so a cancel from an earlier attempt does not block this
        // one.
        cancelToken = new CancelSignal();
        try {
            oneDriveClient.authenticate(new AuthenticationListener() {
                @Override
                public void onSuccess(AuthDependencyResolver dependencyResolver) {
                    if (cancelToken.isCancelled() == false){
                        loadSource(dependencyResolver, callback);
                    }
                }

                @Override
                public void onFailure(FPException exception) {
                    // Failure and cancellation both stop pending work and close the progress
                    // dialog, but only failure reports to the callback.
                    cancelPending();
                    fileProvider.dismiss();
                    callback.onError(exception);
                }

                @Override
                public void onCancelled() {
                    cancelPending();
                    fileProvider.dismiss();
                }
            });
        } catch (FPException e) {
            // If authenticate throws, the error goes to the callback and the progress dialog is
            // never shown.
            callback.onError(e);
            return;
        }
        // The dialog is shown after authentication has started, and cancelling it cancels the
        // signal and any load task.
        fileProvider.show(R.string.loading, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                cancelPending();
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        oneDriveClient.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * After this, activity results no longer reach the authenticator, and any running
     * authentication or load is cancelled.
     */
    public void dispose(){
        cancelPending();
        activityRegistry.removeListener(activityListener);
    }


    private void loadSource(final AuthDependencyResolver resolver, final Callback callback) {
        loadTask = new AsyncFetchTask<Void, Void, SiteSettings>() {

            @Override
            protected SiteSettings doRequest(Void... params) throws FPConnectivityException, FPGenericException, ADALAuthenticationCancelException, ADALCapabilityNotFoundException {
                SiteSettings result = null;
                try {
                    // The lookup receives the cancel signal. A CancelIOException from it cancels
                    // this task and leaves the result null.
                    ServiceInfo service = authProvider.findService("MyFiles", resolver, cancelToken);
                    // The predicate gets the user's displayable id. A true answer makes
                    // buildSiteSettings choose SharePointOnline authentication, and false chooses
                    // WebLogin.
                    boolean onPremises = serviceClient.accept(resolver.getUserInfo().getDisplayableId());
                    result = buildSiteSettings(resolver, service, onPremises);
                } catch (CancelIOException e) {
                    Log.i("AddODFBActivityModel", "Operation cancelled");
                    cancel(true);
                } catch (ServiceException e) {
                    // Service and URI errors are passed to errorHandler, and the task returns a
                    // null result instead of throwing.
                    errorHandler.handleError(e);
                } catch (URISyntaxException e) {
                    errorHandler.handleError(e);
                }
                return result;
            }

            @Override
            protected void onResult(SiteSettings result) {
                try {
                    // If the source already exists, addSource throws, and the callback receives
                    // that exception through onError instead of onSuccess.
                    addSource(result);
                    callback.onSuccess();
                } catch (FPSourceAlreadyExistsException e) {
                    callback.onError(e);
                }
            }

            @Override
            protected void onError(FPException error) {
                callback.onError(error);
            }

            @Override
            protected void onFinished() {
                // The progress dialog is dismissed here instead of in onResult or onError.
                fileProvider.dismiss();
            }
        };
        loadTask.execute();
    }

    /**
     * Builds a personal-site source. The site URL comes from the found service and the account
     * kind from the user's displayable id. The title is a localized string filled with the user's
     * given and family names.
     */
    private SiteSettings buildSiteSettings(AuthDependencyResolver resolver, ServiceInfo service, boolean onPremises) throws URISyntaxException {
        UserInfo userInfo = resolver.getUserInfo();
        ItemFields user = new ItemFields();
        user.setKind(userInfo.getDisplayableId());

        SiteSettings result = new SiteSettings();
        result.setSiteUrl(resolver.buildServiceUrl(service));
        result.setAccount(user);
        result.setMySite(true);
        result.setTitle(context.getString(R.string.onedrive_for_business_portal_title, userInfo.getGivenName(), userInfo.getFamilyName()));
        AuthType type = onPremises ? AuthType.SharePointOnline : AuthType.WebLogin;
        result.setScope(type);
        return result;
    }


    private void addSource(SiteSettings settings) throws FPSourceAlreadyExistsException {
        sourceStore.addItem(settings);
    }

    private void cancelPending() {
        // Either member may still be null, for example before the first addAccount or before
        // authentication succeeds, so each is cancelled only if present.
        if (cancelToken != null) {
            cancelToken.cancel();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

}
