/*
 * Content type for folders: its menu holds a single ViewList item whose callback is the Folder
 * kind, and it reports itself as editable.
 */
package com.lorvotor.shareplus.field;

import com.lorvotor.shareplus.ui.command.CommandType;

import java.util.ArrayList;
import java.util.List;

public final class FolderContentType extends ContentType {

    @Override public List<ViewItem> createMenuItems(SiteWrapper web) {
        // A new list is built on every call, so callers can change it without affecting later
        // calls.
        List<ViewItem> items = new ArrayList<>();

        ViewItem edit = new ViewItem(web);
        edit.setView(CommandType.ViewList);
        edit.setCallback(ItemKind.Folder);
        items.add(edit);

        return items;
    }

    @Override public boolean isEditable() {
        return true;
    }
}
