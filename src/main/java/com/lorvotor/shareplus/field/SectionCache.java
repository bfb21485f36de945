/*
 * Caches paged results by page index; a page never stored reads as null, and putting an existing
 * index replaces it.
 */
package com.lorvotor.shareplus.field;

import android.util.SparseArray;

public class SectionCache {
    private SparseArray<PagedResult> entries = new SparseArray<PagedResult>();

    public SectionCache() {
    }

    public final PagedResult getEntry(int pageIndex) {
        return entries.get(pageIndex);
    }

    public final void putEntry(int pageIndex, PagedResult result) {
        entries.put(pageIndex, result);
    }

}
