/*
 * List item node whose menu always has two entries, an edit command and an item-detail view; an
 * enterprise license swaps which edit command is offered.
 */
package com.lorvotor.shareplus.field;

import com.lorvotor.license.LicenseGate;
import com.lorvotor.shareplus.ui.command.CommandType;

import java.util.ArrayList;
import java.util.List;

public final class ListItemNode extends ContentType {
    public ListItemNode() {
    }

    @Override
    public List<ViewItem> createMenuItems(SiteWrapper site) {
        List<ViewItem> result = new ArrayList<ViewItem>();
        if (LicenseGate.isEnterprise()) {
            result.add(new ViewItem(site, ItemKind.Properties, CommandType.EditNintexTask));
        } else {
            result.add(new ViewItem(site, ItemKind.Properties, CommandType.EditItem));
        }
        result.add(new ViewItem(site, ItemKind.Properties, CommandType.ViewItemDetail));
        return result;
    }

    /**
     * With an enterprise license items open in the task editor by default; otherwise the detail
     * view is the default, the same command as the second menu entry.
     */
    @Override
    public CommandType getDefaultView() {
        return LicenseGate.isEnterprise() ?
            CommandType.EditNintexTask :
            CommandType.ViewItemDetail;
    }

    @Override
    public boolean isEditable() {
        return true;
    }
}
