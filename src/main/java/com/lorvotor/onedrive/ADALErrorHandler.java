/*
 * Maps an ADAL or security exception onto the file-provider exception types. handleError never
 * returns normally, because every path throws.
 */
package com.lorvotor.onedrive;

import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ConnectivityCheck;
import com.lorvotor.utils.ResourceStrings;
import com.microsoft.aad.adal.AuthenticationCancelError;

public final class ADALErrorHandler
{
    private final ConnectivityCheck connectivityChecker;

    public ADALErrorHandler(ConnectivityCheck connectivityChecker)
    {
        this.connectivityChecker = connectivityChecker;
    }

    public void handleError(Exception e) throws FPConnectivityException, FPGenericException, ADALAuthenticationCancelException
    {
        // Connectivity is checked before the error type, so being offline wins: even a user cancel
        // becomes FPConnectivityException with the localized no-connection message.
        if (!connectivityChecker.isConnected())
        {
            String message = ResourceStrings.getString2(R.string.no_data_connection, new Object[0]);
            throw new FPConnectivityException(message, null);
        }

        if (e instanceof AuthenticationCancelError)
        {
            throw new ADALAuthenticationCancelException(e.getLocalizedMessage(), e);
        }

        // Any error that is neither an offline failure nor a cancel is wrapped as a generic error.
        throw FPGenericException.fromThrowable(e);
    }
}
