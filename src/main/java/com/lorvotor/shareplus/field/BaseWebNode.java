/*
 * Base for site nodes: the menu is the parent's default items plus one entry that opens the web
 * content, and editing is always refused; both methods are final, so subclasses keep this
 * behavior.
 */
package com.lorvotor.shareplus.field;

import com.lorvotor.shareplus.ui.command.CommandType;

import java.util.List;

public abstract class BaseWebNode extends ContentType {
    @Override
    public final List<ViewItem> createMenuItems(SiteWrapper site) {
        List<ViewItem> result = super.createDefaultMenuItems(site);
        ViewItem view = new ViewItem(site);
        view.setCallback(ItemKind.Properties);
        view.setView(CommandType.ViewWebContent);
        result.add(view);
        return result;
    }

    @Override
    public final boolean isEditable() {
        return false;
    }
}
