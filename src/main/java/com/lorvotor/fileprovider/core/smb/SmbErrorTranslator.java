/*
 * Maps jcifs SmbException to the provider's FP exceptions with localized messages. handleError
 * first reports any failure as offline when the device has no connectivity. It then chooses by NT
 * status code, then by the type of the root cause, and otherwise wraps the exception as generic.
 * Every path throws, so the method never returns normally.
 */
package com.lorvotor.fileprovider.core.smb;

import com.lorvotor.fileprovider.api.FPAccessDeniedException;
import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPItemNotFoundException;
import com.lorvotor.fileprovider.api.FPPasswordExpiredException;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ConnectivityCheck;
import com.lorvotor.shareplus.field.ItemFields;
import com.lorvotor.utils.ResourceStrings;

import java.net.UnknownHostException;

import jcifs.smb.SmbException;
import jcifs.util.transport.TransportException;

/**
 * Translates smb exceptions to FPExceptions so they can be displayed to the user.
 */

public final class SmbErrorTranslator implements SmbErrorHandler {

    /**
     * Queried on every handleError call before the status code is looked at.
     */
    private ConnectivityCheck connectivity;

    public SmbErrorTranslator(ConnectivityCheck connectivity) {
        this.connectivity = connectivity;
    }

    @Override
    public void handleError(SmbException e, SmbSource source) throws FPAccessDeniedException, FPAuthenticationNeededException, FPConnectivityException, FPGenericException, FPItemNotFoundException {
        // Being offline wins over every status code, so even a logon failure raised while
        // disconnected is reported as a connectivity problem.
        if (!connectivity.isConnected()) {
            throw new FPConnectivityException(ResourceStrings.getString2(R.string.fp_smb_offline_error), e);
        }

        // NT status codes
        switch (e.getNtStatus()) {
                // The cases need no break because each one ends in a throw.
                case -1073741715: // 0xC000006D, logon failure
                    ItemFields credentials = source.getCredentials();
                    // Hidden credentials get a message formatted with the credentials' kind; null
                    // or non-hidden credentials get the generic change-user-and-password message.
                    String message = credentials != null && credentials.isHidden() ?
                            ResourceStrings.getString2(R.string.change_password_message, credentials.getKind()) :
                            ResourceStrings.getString2(R.string.change_user_password_message);
                    throw new FPAuthenticationNeededException(message, e);
                case -1073741790: // 0xC0000022, access denied
                case -1073741710: // 0xC0000072, account disabled
                    throw new FPAccessDeniedException(ResourceStrings.getString2(R.string.fp_access_denied_error), e);
                case -1073741711: // 0xC0000071, password expired
                    throw new FPPasswordExpiredException(ResourceStrings.getString2(R.string.fp_password_expired_error), e);
                case -1073741772: // 0xC0000034, object name not found
                    throw new FPItemNotFoundException(e);
                case -1073741757: // 0xC0000043, sharing violation
                    throw new FPGenericException(ResourceStrings.getString2(R.string.fp_item_locked_error), e);

                // Unmatched codes are split by the type of e.getRootCause(). Anything else falls through to
                // the generic exception below.
                default:
                    if (e.getRootCause() instanceof UnknownHostException) {
                        throw new FPConnectivityException(ResourceStrings.getString2(R.string.fp_add_smb_unknown_host_error), e);
                    }
                    else if (e.getRootCause() instanceof TransportException) {
                        throw new FPConnectivityException(ResourceStrings.getString2(R.string.fp_smb_offline_error), e);
                    }
                }
            // Reached only from default, when the root cause is neither an UnknownHostException
            // nor a TransportException.
            throw FPGenericException.fromThrowable(e);
    }
}
