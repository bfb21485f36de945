package com.lorvotor.shareplus.api;

import android.database.Cursor;

import com.lorvotor.shareplus.field.SectionCache;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.field.SiteLibrary;

import java.util.List;

/**
 * Same signatures as DataService.getSection and DataService.queryCursor; the caller closes the
 * returned Cursor.
 */
public interface CursorProvider {
    SectionCache getSection(List<SiteSettings> items, String aliasName, int pageSize);
    Cursor query(SiteLibrary field, String srfId, int count);
}
