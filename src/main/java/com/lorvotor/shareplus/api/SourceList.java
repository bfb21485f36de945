/*
 * Editable list of SiteSettings sources: read all, add one, which may throw
 * FPSourceAlreadyExistsException, or remove by position.
 */
package com.lorvotor.shareplus.api;

import com.lorvotor.fileprovider.api.FPSourceAlreadyExistsException;
import com.lorvotor.shareplus.field.SiteSettings;

import java.util.List;

public interface SourceList {
    List<SiteSettings> getItems();
    void addItem(SiteSettings field) throws FPSourceAlreadyExistsException;
    void removeItemAt(int index);
}
