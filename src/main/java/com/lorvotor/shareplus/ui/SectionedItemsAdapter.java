/*
 * Feeds a sticky-header grid with up to three sections: subsites, libraries and lists, joined in
 * that order into one position range. rebuildSections records in viewTypeIds the IDs of the
 * non-empty sections only, so empty sections get no header, and getCountForHeader maps header
 * indexes through it. viewHolderPrototypes holds one cell type per view type: WebItemCell for
 * subsites and ItemCellHolder for libraries and lists. A click reads the row's holder from its tag
 * and runs a ViewWebHome or ViewList command against navigationHandler.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.ui.command.CommandContext;
import com.lorvotor.shareplus.ui.command.CommandRegistry;
import com.lorvotor.shareplus.ui.command.CommandType;
import com.lorvotor.shareplus.ui.command.ViewListCommand;
import com.lorvotor.shareplus.ui.command.ViewWebHomeCommand;

import java.util.ArrayList;
import java.util.List;

class SectionedItemsAdapter extends StickyGridAdapter implements AdapterView.OnItemClickListener {
    private List<SiteLibrary> subsites;
    private List<SpList> libraries;
    private List<SpList> lists;
    private CommandContext navigationHandler;
    private WebItemCell.OverflowListener subsiteCallback;
    private ItemCellHolder.OnItemActionListener listCallback;

    /**
     * Order matters: callbacks are stored before createSectionAdapters because the prototypes take
     * them, and setData runs last because rebuildSections reads the lists. All three lists must be
     * non-null.
     */
    SectionedItemsAdapter(List<SiteLibrary> subsites,
                          List<SpList> libraries,
                          List<SpList> lists,
                          Context context,
                          CommandContext navigationHandler,
                          WebItemCell.OverflowListener subsiteCallback,
                          ItemCellHolder.OnItemActionListener listCallback) {
        super(context);

        this.navigationHandler = navigationHandler;
        this.subsiteCallback = subsiteCallback;
        this.listCallback = listCallback;
        createSectionAdapters();
        setData(subsites, libraries, lists);
    }

    private void setData(List<SiteLibrary> subsites, List<SpList> libraries, List<SpList> lists) {
        this.subsites = subsites;
        this.libraries = libraries;
        this.lists = lists;
        rebuildSections();
    }

    /**
     * Rebuilds the section IDs before notifying, so headers match the new counts.
     */
    final void updateData(List<SiteLibrary> subsites, List<SpList> libraries, List<SpList> lists) {
        setData(subsites, libraries, lists);
        notifyDataSetChanged();
    }

    @Override
    public final Object getItem(int position) {
        Object item;
        if (position < subsites.size()) {
            item = subsites.get(position);
        } else {
            position -= subsites.size();

            if (position < libraries.size()) {
                item = libraries.get(position);
            } else {
                position -= libraries.size();

                item = lists.get(position);
            }
        }

        return item;
    }

    @Override
    public final long getItemId(int position) {
        // Ids are positions, so they do not follow an item across updateData.
        return position;
    }

    @Override
    public final int getItemViewType(int position) {
        // Libraries and lists share view type 1 and the same cell prototype.
        return position < subsites.size() ? 0 : 1;
    }

    @Override
    public final boolean isEmpty() {
        return subsites.isEmpty() && libraries.isEmpty() && lists.isEmpty();
    }

    @Override
    public final int getCountForHeader(int sectionIndex) {
        int itemCount = 0;
        // The header index selects a section ID. For example, with no subsites, viewTypeIds is [1,
        // 2], and header 0 returns libraries.size().
        switch (viewTypeIds.get(sectionIndex)) {
            case 0:
                itemCount = subsites.size();
                break;
            case 1:
                itemCount = libraries.size();
                break;
            case 2:
                itemCount = lists.size();
                break;
        }

        return itemCount;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object holder = view.getTag();
        // Rows without a holder tag ignore clicks. The holder's class is chosen by the position's
        // view type, matching the prototypes.
        if (holder != null) {
            CommandRegistry registry = CommandRegistry.getInstance();

            if (getItemViewType(position) == 0) {
                WebItemCell cell = (WebItemCell) holder;
                ViewWebHomeCommand command = (ViewWebHomeCommand) registry.create(CommandType.ViewWebHome);
                command.setPage(cell.item);
                command.execute2(navigationHandler);
            } else {
                ItemCellHolder cell = (ItemCellHolder) holder;
                ViewListCommand command = (ViewListCommand) registry.create(CommandType.ViewList);
                command.setItem(cell.item);
                command.execute2(navigationHandler);
            }
        }
    }

    public final void createSectionAdapters() {
        viewHolderPrototypes = new SparseArray<>(2);
        viewHolderPrototypes.put(0, new WebItemCell(subsiteCallback));
        viewHolderPrototypes.put(1, new ItemCellHolder(listCallback));
    }

    public final void rebuildSections() {
        viewTypeIds = new ArrayList<>();
        if (subsites.size() > 0) {
            viewTypeIds.add(0);
        }
        if (libraries.size() > 0) {
            viewTypeIds.add(1);
        }
        if (lists.size() > 0) {
            viewTypeIds.add(2);
        }
    }

    @Override
    public final int getHeaderTitle(int sectionId) {
        return sectionId == 0 ? R.string.subsites_title : (sectionId == 1 ? R.string.libraries_title : R.string.lists_title);
    }
}
