/*
 * Declares item storage operations organized by SpList and SiteLibrary, plus integer-keyed flag
 * calls and value checks against a content URI string. Only loadSite and syncSite declare
 * DataAdapterException, so the lookups, deletions and flag calls carry no checked failure.
 * checkValue differs from hasValue by taking a default value.
 */
package com.lorvotor.shareplus.api;

import com.lorvotor.shareplus.api.impl.DataAdapterException;
import com.lorvotor.shareplus.field.ItemCounts;
import com.lorvotor.shareplus.field.ItemGroup;
import com.lorvotor.shareplus.field.QueryOptions;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.field.SiteLibrary;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.shareplus.field.ValueHolder;

import java.util.List;

public interface ItemRepository {
    ItemGroup loadSite(QueryOptions data) throws DataAdapterException;

    SharePointItem findItem(SpList site, String url);

    SharePointItem findItemInSite(String name, String url, SpList site);

    ItemCounts getItemSet(SpList item);

    void deletePathItem(SiteLibrary url);

    /**
     * One call takes the items to save, a list of ValueHolder ids and an overwriteTags switch
     * together.
     */
    void syncSite(SpList site, List<SharePointItem> toSave, List<ValueHolder> ids, boolean overwriteTags) throws DataAdapterException;

    boolean isFlagSet(int flags);

    void removeFlag(int flags);

    boolean isValueEmpty(int type, String cursorUri);

    void clearFlag(int flags);

    boolean hasValue(int type2, String contentUri);

    boolean checkValue(int type2, String contentUri, boolean defaultValue);

}
