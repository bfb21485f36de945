/*
 * Folder node type that offers only the parent's default menu items and is always editable.
 */
package com.lorvotor.shareplus.field;

import java.util.List;

public class FolderNode extends ContentType {

    @Override
    public final List<ViewItem> createMenuItems(SiteWrapper site) {
        return super.createDefaultMenuItems(site);
    }

    @Override
    public final boolean isEditable() {
        return true;
    }
}
