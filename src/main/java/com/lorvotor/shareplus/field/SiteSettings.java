/*
 * Stores the settings of one remote site: URL, account, auth scope, id, title, request timeout,
 * item limit and a Properties bag for further values. My-site state appears in two independent
 * places. One is the mySiteFlag field; the other is the MY_SITE_KEY entry in properties, which
 * isMySite and setMySite read and write.
 */
package com.lorvotor.shareplus.field;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

/**
 * Information about a remote site.
 */
public final class SiteSettings {
    private static String MY_SITE_KEY = "MySite.isMySite";

    private String siteUrl;
    private ItemFields account;
    private AuthType scope;
    private Properties properties = new Properties();

    private int id;
    private int maxItems;
    private String title;
    private int requestTimeout;
    private boolean mySiteFlag;

    public SiteSettings() {
    }

    /**
     * Copies every field except mySiteFlag. The account reference is shared, not duplicated.
     */
    public SiteSettings(SiteSettings other) {
        id = other.id;
        maxItems = other.maxItems;
        title = other.title;
        siteUrl = other.siteUrl;
        requestTimeout = other.requestTimeout;
        scope = other.scope;
        account = other.account;
        // Properties built this way keep other's table as defaults, so getProperty here falls back
        // to values still held by other.
        properties = new Properties(other.properties);
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public void setSiteUrl(String value) {
        siteUrl = value;
    }

    /**
     * A malformed siteUrl surfaces as an unchecked RuntimeException wrapping URISyntaxException.
     */
    public URI getSiteUri() {
        try {
            return new URI(siteUrl);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public ItemFields getAccount() {
        return account;
    }

    public void setAccount(ItemFields value) {
        account = value;
    }

    public AuthType getScope() {
        return scope;
    }

    public void setScope(AuthType value) {
        scope = value;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Replaces the whole bag, so any MY_SITE_KEY entry now comes from the new one.
     */
    public void setProperties(Properties value) {
        properties = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        title = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int value) {
        id = value;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(int value) {
        requestTimeout = value;
    }

    public int getMaxItems() {
        return maxItems;
    }

    public void setMaxItems(int value) {
        maxItems = value;
    }

    public boolean isMySiteFlag() {
        return mySiteFlag;
    }

    public void setMySiteFlag(boolean value) {
        mySiteFlag = value;
    }

    public boolean isMySite() {
        // An absent key reads as false, as does any value other than true in any letter case.
        return Boolean.parseBoolean(properties.getProperty(MY_SITE_KEY));
    }

    public void setMySite(boolean value) {
        if (value) {
            // false removes the key instead of storing false; isMySite reads both cases the same
            // way.
            properties.setProperty(MY_SITE_KEY, Boolean.toString(value));
        }
        else {
            properties.remove(SiteSettings.MY_SITE_KEY);
        }
    }
}
