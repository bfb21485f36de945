/*
 * Turns an SmbSource into an SMB client by building NTLM authentication from the source's stored
 * credentials and wrapping it in a new SmbDirectoryLister on every call.
 */
package com.lorvotor.fileprovider.core.smb;

import com.lorvotor.crypto.ReferenceCodec;
import com.lorvotor.shareplus.field.ItemFields;

import jcifs.smb.NtlmPasswordAuthentication;

public final class SmbListerFactory implements SmbClientFactory {

    private final ReferenceCodec codec;

    public SmbListerFactory(ReferenceCodec codec) {
        this.codec = codec;
    }

    @Override
    public SmbClient createClient(SmbSource source) {
        NtlmPasswordAuthentication smbSession = createSession(source);
        return new SmbDirectoryLister(smbSession);
    }

    /**
     * Returns null when either the source or its credentials are null, so the lister then works
     * without explicit authentication.
     */
    private NtlmPasswordAuthentication createSession(SmbSource source) {
        NtlmPasswordAuthentication smbSession = null;
        if (source != null) {
            final ItemFields itemFields = source.getCredentials();
            if (itemFields != null) {
                final String domain = itemFields.getPath();
                final String userName = itemFields.getKind();
                // The password is kept encoded in the credentials and is decoded here through the
                // codec for each client.
                final String password = codec.decode(itemFields.getAuthor());
                smbSession = new NtlmPasswordAuthentication(domain, userName, password);
            }
        }
        return smbSession;
    }
}
