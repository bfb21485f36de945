package com.lorvotor.fileprovider.core.smb;

import com.lorvotor.fileprovider.api.FPAccessDeniedException;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.core.ItemStore;
import com.lorvotor.shareplus.field.ItemFields;

/**
 * Handles connecting to a SMB source.
 */
public final class SmbSourceConnector {
    private final ItemStore recentStore;
    private final SmbSourceValidator validator;

    public SmbSourceConnector(ItemStore recentStore, SmbSourceValidator validator) {
        this.recentStore = recentStore;
        this.validator = validator;
    }

    /**
     * Connects to a SMB source.
     * @param source The source to connect.
     * @param password The associated password to the source.
     * @param callback Callback so the UI of the activity know the operation status.
     */
    public void connect(final SmbSource source, final String password, final ConnectCallback callback)
            throws FPGenericException {

        // credentials must be non-null, since updateItem gets it here and onResult reads its sort
        // order.
        final ItemFields credentials = source.getCredentials();
        // The password is stored before the check runs. On success the same entry, keyed by
        // getSortOrder, is deleted again. On error or authentication failure it is left in place.
        recentStore.updateItem(credentials, password);

        new SmbAsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doRequest(Void... params) throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException {
                // checkReachable either returns true or throws, so onResult only sees true.
                return validator.checkReachable(source);
            }

            @Override
            protected void onResult(Boolean result) {
                // The entry is deleted before onConnected, so the callback already sees the store
                // without it.
                recentStore.deleteItem(credentials.getSortOrder());

                callback.onConnected();
            }

            @Override
            protected void onError(FPException e) {
                callback.onError(e);
            }

            @Override
            protected void onAuthNeeded(FPAuthenticationNeededException e) {
                // Authentication failures are routed apart from other errors, which lets callers
                // offer the login again.
                callback.onAuthNeeded(e);
            }
        }.execute();
    }

    /**
     * Action to perform after connecting source.
     */
    public interface ConnectCallback {
        /**
         * Action to perform after success connection.
         */
        void onConnected();

        /**
         * Action to perform if connection should take place after authentication.
         * @param e The authentication exception.
         */
        void onAuthNeeded(FPAuthenticationNeededException e);

        /**
         * Action to perform after unsuccessful connection.
         * @param e The exception thrown.
         */
        void onError(FPException e);
    }
}
