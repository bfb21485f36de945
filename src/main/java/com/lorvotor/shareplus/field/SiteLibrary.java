/*
 * Models a site as a ColumnInfo whose category holds the site URL. It is filled either from a
 * server property map through setProperties and then loadFromProperties, or from a SiteSettings
 * record through fromSourceItem. Identity rests on the url field: equals and hashCode both compare
 * it, and getLabel derives the web key from it. The class also builds the site's root URI, records
 * a permission level, and produces a favorite entry from the web key.
 */
package com.lorvotor.shareplus.field;

import com.lorvotor.shareplus.ui.util.IconResolver;
import com.lorvotor.utils.SpIdentifiers;
import com.lorvotor.utils.UriUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * Describes a SharePoint site.
 */
public class SiteLibrary extends ColumnInfo implements ContentTypeProvider
{
    private Map<String, String> properties;
    private SiteSettings sourceItem;
    private int rowId;
    private String url;
    private long parentWebRowId;
    private boolean permissionsSet;
    private int permissionLevel;
    private String guid;

    /**
     * @return The web key of this site, built from its URL.
     */
    @Override
    public final String getLabel()
    {
        // Computed from url on each call, so a value passed to setLabel does not come back through
        // this getter.
        return SpIdentifiers.toWebKey(this.url);
    }

    public final void loadFromProperties()
    {
        // Does nothing until setProperties has supplied a map. It reads the keys Title, Url,
        // Description and Id, and a missing key gives null.
        if (this.properties != null)
        {
            this.setLabel(this.properties.get("Title"));
            this.setCategory(this.properties.get("Url"));
            this.setValue(SiteLibrary.getDescription(this.properties));
            this.guid = this.properties.get("Id");
        }
    }

    /**
     * @return A Uri representing the Url property of the ColumnInfo
     * @throws URISyntaxException
     */
    public final URI toUri() throws URISyntaxException
    {
      return UriUtils.parseUri(this.getCategory());
    }

    public final URI toRootUri() throws URISyntaxException
    {
        // keep only the scheme, user info, host and port
        URI uri = this.toUri();
        uri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), null, null, null);
        return uri;
    }

    @Override
    public final boolean equals(Object obj)
    {
        boolean match = false;
        if (obj instanceof SiteLibrary)
        {
            SiteLibrary opponent = (SiteLibrary)obj;
            // An other site with a null url never matches. A null url on this site also matches
            // nothing, because String.equals(null) is false.
            if (opponent.getUrl() != null)
                match = opponent.getUrl().equals(this.url);
        }

        return match;
    }
    @Override
    public final int hashCode()
    {
        // Keys on url alone, the same field equals compares.
        return url.hashCode();
    }

    public final Map<String, String> getProperties() { return properties; }

    public final void setProperties(Map<String, String> value) { properties = value; }

    public final SiteSettings getSourceItem() { return sourceItem; }

    public final void setSourceItem(SiteSettings value) { sourceItem = value; }

    public final int getRowId() { return rowId; }

    public final void setRowId(int value) { rowId = value; }

    public final String getUrl() { return url; }

    public final void setUrl(String value) { url = value; }

    public final String getGuid() { return guid; }

    public final void setGuid(String value) { guid = value; }

    public final long getParentWebRowId() { return parentWebRowId; }

    public final void setParentWebRowId(long value) { parentWebRowId = value; }

    public final void setParentFrom(SiteLibrary value)
    {
        // A null parent resets the link to 0.
        if (value != null) this.parentWebRowId = value.rowId;
        else this.parentWebRowId = 0;
    }

    public static SiteLibrary fromSourceItem(SiteSettings result)
    {
        SiteLibrary lib = new SiteLibrary();

        // The row id is taken from the settings' getMaxItems value.
        lib.setRowId(result.getMaxItems());
        lib.setSourceItem(result);
        // The same site URL fills both category and url, so toUri and equals work from one
        // address.
        lib.setCategory(result.getSiteUrl());
        lib.setUrl(result.getSiteUrl());
        lib.setLabel(result.getTitle());

        return lib;
    }

    public final boolean isPermissionsSet() { return permissionsSet; }

    public final int getPermissionLevel() { return permissionLevel; }

    public final void setPermissionLevel(int value)
    {
        // permissionsSet only becomes true here, so isPermissionsSet tells whether a level was
        // ever assigned.
        permissionsSet = true;
        permissionLevel = value;
    }

    public static String getDescription(Map<String, String> xml)
    {
        return xml.get("Description");
    }

    @Override
    public final FavoriteItem getFavoriteItem()
    {
        return new FavoriteItem(this.getLabel(), ItemScope.SP_Web, this.getLabel2(), "", IconResolver.getSiteIconName());
    }
}
