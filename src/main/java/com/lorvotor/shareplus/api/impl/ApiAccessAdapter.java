/*
 * Adapts a DataService to PortalValidator: a portal id counts as valid exactly when the service
 * reports a site with that id.
 */
package com.lorvotor.shareplus.api.impl;

import com.lorvotor.shareplus.api.DataService;
import com.lorvotor.shareplus.svclient.PortalValidator;

public final class ApiAccessAdapter implements PortalValidator {
    private DataService api;

    public ApiAccessAdapter(DataService api) {
        this.api = api;
    }

    @Override
    public boolean isValidPortal(int portalId) {
        return api.hasSite(portalId);
    }
}
