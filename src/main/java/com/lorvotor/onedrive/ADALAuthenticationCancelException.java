/*
 * Signals that the user cancelled ADAL sign-in, with the library's cancel error kept as the cause.
 */
package com.lorvotor.onedrive;

import com.lorvotor.fileprovider.api.FPException;

public class ADALAuthenticationCancelException extends FPException
{
    public ADALAuthenticationCancelException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
