/*
 * Holds one ColumnInfo site, fixed at construction and read through getSite.
 */
package com.lorvotor.shareplus.field;

/**
 * Holds a site.
 */
public class SiteWrapper
{
    public SiteWrapper(ColumnInfo site){
        this.site = site;
    }

    public final ColumnInfo getSite() { return this.site; }

    private ColumnInfo site;
}
