/*
 * Exposes the data manager's site records as a source list. Before adding a site it rejects one
 * whose URL is already registered as the user's own site, then saves the site's account and adds
 * the site.
 */
package com.lorvotor.shareplus.api.impl;

import com.lorvotor.fileprovider.api.FPSourceAlreadyExistsException;
import com.lorvotor.shareplus.api.DataManager;
import com.lorvotor.shareplus.api.SourceList;
import com.lorvotor.shareplus.field.SiteSettings;

import java.util.List;

/**
 * {@link SmbConnection} adapts the {@link SourceList} interface with
 * {@link DataManager}.
 */
public final class SmbConnection implements SourceList {
    private DataManager dataManager;

    public SmbConnection(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    @Override
    public List<SiteSettings> getItems() {
        return dataManager.getAllResources();
    }

    @Override
    public void addItem(SiteSettings settings) throws FPSourceAlreadyExistsException {
        // Only sites flagged isMySite are compared, by exact URL equality, so a matching URL on
        // any other site does not block the add.
        if (hasMySite(settings.getSiteUrl())) {
            throw new FPSourceAlreadyExistsException();
        }
        // The account is saved before the site is added, with null as the second argument.
        dataManager.saveAccount(settings.getAccount(), null);
        dataManager.addSite(settings);
    }

    @Override
    public void removeItemAt(int index) {
        dataManager.removeSite(index);
    }

    private boolean hasMySite(String myUrl) {
        boolean wasRegistered = false;
        for (SiteSettings site : dataManager.getAllSites()) {
            if (site.isMySite() && myUrl.equals(site.getSiteUrl())) {
                wasRegistered = true;
                break;
            }
        }
        return wasRegistered;
    }
}
