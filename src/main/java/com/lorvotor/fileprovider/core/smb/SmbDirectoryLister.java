/*
 * Lists and opens SMB files with one fixed NTLM authentication, leaving out hidden entries when it
 * lists a folder.
 */
package com.lorvotor.fileprovider.core.smb;

import java.net.MalformedURLException;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

public final class SmbDirectoryLister implements SmbClient {

    private NtlmPasswordAuthentication share;

    public SmbDirectoryLister(NtlmPasswordAuthentication share) {
        this.share = share;
    }

    @Override
    public SmbFile[] listFiles(String path)
            throws MalformedURLException, SmbException {
        SmbFile dir = getFile(withTrailingSlash(path));
        return dir.listFiles(new SmbFileFilter() {

            @Override
            public boolean accept(SmbFile file)
                    throws SmbException {
                // Drops every entry for which isHidden() is true.
                return !file.isHidden();
            }
        });
    }

    @Override
    public SmbFile getFile(String path)
            throws MalformedURLException {
        // The authentication passed in may be null when the source has no credentials.
        return new SmbFile(path, share);
    }

    private String withTrailingSlash(String path) {
        return !path.endsWith("/") ? path + "/" : path;
    }
}
