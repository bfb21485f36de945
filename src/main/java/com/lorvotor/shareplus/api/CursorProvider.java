/*
 * Search contract: runSearch covers several SiteSettings sources and yields a SectionCache, while
 * search targets one SiteLibrary and yields a Cursor.
 */
package com.lorvotor.shareplus.api;

import android.database.Cursor;

import com.lorvotor.shareplus.field.SectionCache;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.field.SiteLibrary;

import java.util.List;

public interface CursorProvider {
    SectionCache runSearch(List<SiteSettings> sources, String queryText, int maxResults);
    Cursor search(SiteLibrary siteLibrary, String queryText, int maxResults);
}
