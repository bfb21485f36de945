/*
 * Contract for turning an IOException from Drive into a connectivity, generic or permissions
 * exception. The account name is available for the message.
 */
package com.lorvotor.fileprovider.core.drive;

import com.lorvotor.fileprovider.api.FPConnectivityException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.api.FPPermissionsRequiredException;

import java.io.IOException;

public interface ErrorTranslator {
    void translate(IOException ioException, String rescopedAccount) throws FPConnectivityException, FPGenericException, FPPermissionsRequiredException;
}
