/*
 * Receives one authentication outcome: a resolver on success, a cancellation, or an FPException.
 */
package com.lorvotor.onedrive;

import com.lorvotor.fileprovider.api.FPException;

public interface AuthenticationListener
{
    void onSuccess(AuthDependencyResolver resolver);

    void onCancelled();

    void onFailure(FPException error);
}
