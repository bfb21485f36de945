/*
 * Grid adapter with one sticky header per site, where the rows of all sites form one flat list in
 * the order of the site list. Each site owns a PagedResult in an internal map and contributes
 * getDisplayCount rows. getSectionAt and getItemAt walk the sites, subtracting those counts, to
 * map a flat position back to a site and an item. Each row type is chosen from the section's state
 * and has a prototype holder that is duplicated for new views. Every change to a section must be
 * followed by recomputeCount, so getCount matches, and by notifyDataSetChanged to redraw.
 */
package com.lorvotor.shareplus.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.SectionCache;
import com.lorvotor.shareplus.field.Sized;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.ui.model.PagedResult;
import com.lorvotor.shareplus.ui.util.RowLayout;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StickyHeaderGridAdapter<T extends Sized> extends BaseAdapter implements StickyGridHeadersBaseAdapter {

    /**
     * Adapter view types must lie between 0 and getViewTypeCount() - 1, which is why these run
     * from 0 to 4.
     */
    public final static int VIEW_TYPE_ITEM = 0; // must start from 0
    public final static int VIEW_TYPE_MESSAGE = 1;
    public final static int VIEW_TYPE_NO_ITEMS = 2;
    public final static int VIEW_TYPE_NO_MORE_ITEMS = 3;
    public final static int VIEW_TYPE_RETRY = 4;
    
    /**
     * Keyed by the same SiteSettings objects held in sectionKeys, whose order fixes the section
     * order.
     */
    private SectionStore<T> sections;
    private LayoutInflater inflater;
    private int count;
    /**
     * Prototype holders. getHolderForType clones one for each inflated view rather than sharing
     * them.
     */
    private SearchResultCell itemHolder = new SearchResultCell();
    private PagingCell pagingHolder = new PagingCell();
    private NoItemsCellHolder emptyResultsHolder = new NoItemsCellHolder();
    private MoreResultsItem moreResultsHolder = new MoreResultsItem();
    private List<SiteSettings> sectionKeys;

    public StickyHeaderGridAdapter(Context context, List<SiteSettings> sites) {
        this.inflater = LayoutInflater.from(context);
        this.sectionKeys = sites;

        // Every site starts with an empty PagedResult, so each listed site has a section to look
        // up.
        this.initSections();
    }

    private void initSections() {
        this.sections = new SectionStore<T>();
        Iterator<SiteSettings> iterator = this.sectionKeys.iterator();
        while (iterator.hasNext()) {
            SiteSettings settings = iterator.next();
            this.sections.putSection(settings, new PagedResult<T>());
        }
        this.recomputeCount();
    }

    @Override
    public final int getCount() {
        return this.count;
    }

    @Override
    public final Object getItem(int position) {
        // Rows are reached through getItemAt and getSectionAt instead, so this always returns
        // null.
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final int getViewTypeCount() {
        return 5;
    }

    @Override
    public final int getItemViewType(int position) {
        SiteSettings settings = this.getSectionAt(position);
        PagedResult<T> section = this.sections.getSection(settings);
        // A section with no item rows shows one state row. It is a retry row when it has a next
        // link (also used for messages), a no-items row when it has an item list that is empty,
        // and otherwise a loading message.
        if (!section.hasItems() || section.getCount() <= 0) {
            return section.hasNextLink() ? VIEW_TYPE_RETRY : (section.hasItems() ? 
                    VIEW_TYPE_NO_ITEMS : VIEW_TYPE_MESSAGE);
        }
        else {
            // Within a filled section, display rows past the last item come back null from
            // getItemAt and become the more-results row.
            return this.getItemAt(position) != null ? VIEW_TYPE_ITEM : VIEW_TYPE_NO_MORE_ITEMS;
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int type = this.getItemViewType(position);
        // Views are inflated only when the list has none to reuse. The holder kept in the tag
        // travels with the view, and the list recycles views only of the same type, so the casts
        // below match.
        if (convertView == null) {
            RowLayout holder = this.getHolderForType(type);
            View view = this.inflater.inflate(holder.getLayoutId(), parent, false);
            holder.initView(view);
            convertView = view;
            view.setTag(holder);
        }

        if (type == VIEW_TYPE_ITEM) {
            Sized item = this.getItemAt(position);
            SearchResultCell holder = (SearchResultCell )convertView.getTag();
            holder.bindItem(item);
            holder.setSeparatorVisibility(this.getItemDividerVisibility(position));
        }
        else if (type == VIEW_TYPE_MESSAGE) {
            PagingCell holder = (PagingCell )convertView.getTag();
            holder.showLoading();
        }
        else if (type == VIEW_TYPE_NO_ITEMS) {
            NoItemsCellHolder holder = (NoItemsCellHolder )convertView.getTag();
            holder.setMessage(R.string.query_no_results_short);
        }
        else if (type == VIEW_TYPE_NO_MORE_ITEMS) {
            MoreResultsItem holder = (MoreResultsItem )convertView.getTag();
            holder.setMessage(R.string.search_more_results);
        }
        else if (type == VIEW_TYPE_RETRY) {
            // The retry row shows the section's next-link text, which holds the message passed to
            // setSectionMessage.
            SiteSettings settings = this.getSectionAt(position);
            PagedResult<T> section = this.sections.getSection(settings);
            PagingCell holder = (PagingCell)convertView.getTag();
            holder.showErrorMessage(section.getNextLink(), R.string.tap_to_get_more_info);
        }

        return convertView;
    }

    /**
     * Example: with display counts 3 and 2, position 4 skips the first site (4 - 3 = 1) and
     * returns item 1 of the second. Returns null past the end, or for a display row beyond the
     * item count.
     */
    public final Sized getItemAt(int position) {
        Sized item = null;
        Iterator<SiteSettings> iterator = this.sectionKeys.iterator();
        while (iterator.hasNext()) {
            SiteSettings settings = iterator.next();
            PagedResult<T> section = this.sections.getSection(settings);
            if (position < section.getDisplayCount()) {
                if (section.hasItems() && position < section.getCount()) {
                    item = section.getItem(position);
                }

                return item;
            }

            position -= section.getDisplayCount();
        }

        return item;
    }

    @Override
    public final boolean isEnabled(int position) {
        int type = this.getItemViewType(position);
        // Loading and no-items rows cannot be tapped; item, retry and more-results rows can.
        return type != VIEW_TYPE_MESSAGE && type != VIEW_TYPE_NO_ITEMS;
    }
    @Override
    public final boolean areAllItemsEnabled() {
        // False because some rows are disabled, which tells the list to consult isEnabled for each
        // row.
        return false;
    }

    protected final int getItemDividerVisibility(int itemPosition) {
        boolean visible = true;
        if (this.getItemViewType(itemPosition) == VIEW_TYPE_ITEM) {
            SiteSettings set = this.getSectionAt(itemPosition);
            PagedResult<T> section = this.sections.getSection(set);            
            // The separator flag is cleared unless the item is the last in its section and the
            // section has no more pages. In a 5-item section with no more pages, only index 4
            // keeps it.
            if (section.indexOf(this.getItemAt(itemPosition)) != section.getCount() - 1 || section.hasMore()) {
                visible = false;
            }            
        }

        return visible ? 8 : 0;
    }

    @Override
    public final int getCountForHeader(int section) {
        SiteSettings settings = this.sectionKeys.get(section);
        PagedResult<T> data = this.sections.getSection(settings);

        // Matches the rows this section adds to getCount, so header spans and flat positions
        // agree.
        return data.getDisplayCount();
    }

    @Override
    public final int getNumHeaders() {
        return this.sectionKeys.size();
    }
    @Override
    public final View getHeaderView(int section, View preview, ViewGroup parent) {
        SiteSettings settings = this.sectionKeys.get(section);
        String siteName = settings.getTitle();
        long totalCount = this.sections.getSection(settings).getTotal();
        String name;
        // A negative total, as set by setSectionMessage, shows the site title without a count.
        if (totalCount >= 0) {
            name = this.inflater.getContext().getResources().
                    getString(R.string.search_results_count, siteName, totalCount);
        }
        else {
            name = siteName;
        }        

        return RowViewFactory.obtainViewWithText(this.inflater, section, preview, parent, name);
    }

    /**
     * getCount returns this cached value, so it goes stale unless this runs after any section is
     * replaced or cleared.
     */
    protected final void recomputeCount() {
        this.count = 0;
        Iterator<SiteSettings> iterator = this.sectionKeys.iterator();
        while (iterator.hasNext()) {
            SiteSettings s = iterator.next();
            PagedResult<T> section = this.sections.getSection(s);
            this.count += section.getDisplayCount();
        }
    }
    
    protected final RowLayout getHolderForType(int type) {
        RowLayout holder;
        switch (type) {
            case VIEW_TYPE_MESSAGE:
            case VIEW_TYPE_RETRY:
                holder = this.pagingHolder;
                break;
            case VIEW_TYPE_NO_ITEMS:
                holder = this.emptyResultsHolder;
                break;
            case VIEW_TYPE_NO_MORE_ITEMS:
                holder = this.moreResultsHolder;
                break;
            case VIEW_TYPE_ITEM:
            default:
                holder = this.itemHolder;
        }

        // Each inflated view gets its own duplicate, because a holder keeps references to one
        // view's children. A clone failure is rethrown unchecked.
        try {
            return holder.duplicate();
        }
        catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same walk as getItemAt. Returns null when position is at or past the total display count.
     */
    public final SiteSettings getSectionAt(int position) {
        SiteSettings set = null;
        Iterator<SiteSettings> iterator = this.sectionKeys.iterator();
        while (iterator.hasNext()) {
            SiteSettings settings = iterator.next();
            PagedResult<T> section = this.sections.getSection(settings);
            if (position < section.getDisplayCount()) {
                set = settings;
                return set;
            }

            position -= section.getDisplayCount();
        }

        return set;
    }

    public final void clearSection(SiteSettings settings) {
        PagedResult<T> section = this.sections.getSection(settings);
        // Clears without redrawing, so callers can batch clears and notify afterwards, as
        // clearAllSections does once after its loop.
        section.clear();
        this.recomputeCount();
    }

    public final void clearSectionAndNotify(SiteSettings settings) {
        this.clearSection(settings);
        this.notifyDataSetChanged();
    }
    
    public final void clearAllSections() {
        // With no sites, nothing is cleared and no change is broadcast.
        if (this.sectionKeys.size() > 0) {
            Iterator<SiteSettings> iterator = this.sectionKeys.iterator();
            while (iterator.hasNext()) {
                SiteSettings s = iterator.next();
                this.clearSection(s);
            }

            this.notifyDataSetChanged();
        }
    }

    private void setSection(SiteSettings settings, List<T> itemList, boolean hasMore, String nextLink, int totalCount) {
        // Replaces the whole PagedResult rather than changing it in place, then recounts and
        // redraws.
        this.sections.putSection(settings, new PagedResult<T>(itemList, totalCount, hasMore, nextLink));
        this.recomputeCount();
        this.notifyDataSetChanged();
    }

    public final void setSectionResults(SiteSettings settings, List<T> items, boolean hasMore, int totalCount) {
        this.setSection(settings, items, hasMore, null, totalCount);
    }
    
    public final void setSectionMessage(SiteSettings settings, String message) {
        // Stores the message in the next-link slot, with no items and a total of -1.
        // getItemViewType checks that slot through hasNextLink to pick the retry row, and the
        // header then shows no count.
        this.setSection(settings, null, false, message, -1);
    }

    public final void setAllSections(SectionCache results) {
        Iterator<SiteSettings> iterator = this.sectionKeys.iterator();
        while (iterator.hasNext()) {
            SiteSettings s = iterator.next();
            // Entries are looked up by the site's id. The cast to List<T> is unchecked.
            com.lorvotor.shareplus.field.PagedResult data = results.getEntry(s.getId());
            // Cached sections get no next link. The recount and redraw happen once, after all
            // sites are loaded.
            this.sections.putSection(s, new PagedResult<T>(
                    (List<T>) data.getEntries(), data.getTotalCount(), data.hasMore(), null));
        }

        this.recomputeCount();
        this.notifyDataSetChanged();
    }

    private class SectionStore<S extends Sized> {

        /**
         * A HashMap lookup, so it depends on SiteSettings equality; unknown keys return null.
         */
        private Map<SiteSettings, PagedResult<S>> sectionMap = new HashMap<SiteSettings, PagedResult<S>>();
        
        public final PagedResult<S> getSection(SiteSettings settings) {
            return this.sectionMap.get(settings);
        }

        public final void putSection(SiteSettings settings, PagedResult<S> section) {
            this.sectionMap.put(settings, section);
        }
    }
}
