/*
 * Describes one registered SMB source: the base source info plus the host root and the credentials
 * used to build its clients.
 */
package com.lorvotor.fileprovider.core.smb;

import com.lorvotor.fileprovider.api.SourceInfo;
import com.lorvotor.fileprovider.api.SourceInfo2;
import com.lorvotor.shareplus.field.ItemFields;

public final class SmbSource extends SourceInfo2 {

    private String host;
    private ItemFields credentials;

    public SmbSource(String sourcePath, SourceInfo pluginInfo, String label, String host, ItemFields credentials) {
        // sourcePath is passed to the base class both as its first and as its fourth argument.
        super(sourcePath, label, pluginInfo, sourcePath);
        this.host = host;
        this.credentials = credentials;
    }

    public String getHost() {
        return host;
    }

    public ItemFields getCredentials() {
        return credentials;
    }
}
