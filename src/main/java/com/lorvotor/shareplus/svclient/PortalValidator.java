package com.lorvotor.shareplus.svclient;

/** Checks whether a portal id is valid. */
public interface PortalValidator {
    /**
     * When this returns false, HttpClientCache refuses to hand out a session for that id.
     */
    boolean isValidPortal(int portalId);
}
