/*
 * Plain holder for an item's name, extension and display name; only the name has a getter, so the
 * other two are write-only here.
 */
package com.lorvotor.shareplus.ui.model;

public final class ItemInfo {
    private String name;
    private String extension;
    private String displayName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

}
