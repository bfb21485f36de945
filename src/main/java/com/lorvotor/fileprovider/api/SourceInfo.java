package com.lorvotor.fileprovider.api;

import com.lorvotor.utils.ResourceStrings;

/**
 * A provider type. The id ("Smb", "GoogleDrive", "Dropbox") keys the routers, the stored sources
 * and the ContentProviders configuration; the name and icon are shown in the add-source menu.
 */
public final class SourceInfo {
    private final String id;
    private final int nameResId;
    private final int iconResId;

    public SourceInfo(String id, int nameResId, int iconResId) {
        this.id = id;
        this.nameResId = nameResId;
        this.iconResId = iconResId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return ResourceStrings.getString2(nameResId);
    }

    public int getIconResId() {
        return iconResId;
    }
}
