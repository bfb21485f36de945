package com.lorvotor.fileprovider.core.smb.ui;

import com.lorvotor.fileprovider.api.FPAuthenticationNeededException;
import com.lorvotor.fileprovider.api.FPException;
import com.lorvotor.fileprovider.api.FPGenericException;
import com.lorvotor.fileprovider.core.smb.SmbSource;

/**
 * A high level service that encapsulates details of source creation, such as input validation and
 * source persistence. The service can be used to validate user input, test connection to the given
 * server, save the source to a persistent storage, etc.
 */
public interface SmbSourceService {

    /**
     * True when the text has at least one non-whitespace character.
     */
    boolean isNotBlank(String text);

    /**
     * Accepts either the typed form or an SMB URL, and checks it in SMB URL form.
     */
    boolean isValidAddress(String text);

    /**
     * Gives the form shown to the user in the address field.
     */
    String normalizeAddress(String address);

    /**
     * Gives the form stored in the source and used for connecting.
     */
    String toSmbUrl(String address);

    /**
     * Performs connection test to the given network path. The caller should handle authentication errors
     * if access denied to the resource.
     *
     * @param source provides information for negotiating access permissions and
     *               connectivity to the given network path.
     *
     * @throws FPGenericException if the credentials cannot be stored.
     */
    void testConnection(SmbSource source, String password, SourceCallback callback)
            throws FPGenericException;

    /**
     * Performs connection test and, if it succeeds, registers the new source. Connectivity errors and
     * registration errors are reported through the callback.
     *
     * @throws FPGenericException if the credentials cannot be stored.
     */
    void saveSource(SmbSource source, String password, SourceCallback callback)
            throws FPGenericException;

    /**
     * A callback indicating Smb connectivity result.
     */
    public interface SourceCallback {

        /**
         * Called once the connection attempt has completed without error.
         */
        void onSuccess();
        /**
         * Reported apart from other errors, so the caller can ask for credentials.
         */
        void onAuthNeeded(FPAuthenticationNeededException error);
        void onError(FPException error);
    }
}
