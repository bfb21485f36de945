/*
 * Holds one provider item and also serves as a SharedItem and ContentTypeProvider. Its fields are
 * assigned only in the constructor, and it has no setters. Several interface getters return the
 * same fields under other names. getFavoriteItem asks the global FileProviderRegistry mapper to
 * turn the mime type, folder flag and title into a content type.
 */
package com.lorvotor.fileprovider.api;

import com.lorvotor.shareplus.field.ContentTypeProvider;
import com.lorvotor.shareplus.field.FavoriteItem;
import com.lorvotor.shareplus.field.ItemScope;
import com.lorvotor.shareplus.field.SharedItem;

import java.util.Date;

public final class FPItem implements SharedItem, ContentTypeProvider {
    private String id;
    private String title;
    private String mimeType;
    private boolean folder;
    /**
     * The timestamp and the date are stored separately; the constructor does not check that they
     * agree.
     */
    private long modifiedTimestamp;
    private Date modifiedDate;
    private String description;

    public FPItem(String id, String title, String mimeType, boolean folder, long modifiedTimestamp, Date modifiedDate, String description) {
        this.id = id;
        this.title = title;
        this.mimeType = mimeType;
        this.folder = folder;
        this.modifiedTimestamp = modifiedTimestamp;
        this.modifiedDate = modifiedDate;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    /**
     * getLabel2 returns the title, whereas getLabel returns the id.
     */
    @Override
    public String getLabel2() {
        return title;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    public boolean isFolder() {
        return folder;
    }

    public long getModifiedTimestamp() {
        return modifiedTimestamp;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    /**
     * SharedItem fields map onto FPItem data: label is the id, file name the title, thumbnail URL
     * the description.
     */
    @Override
    public String getLabel() {
        return id;
    }

    @Override
    public String getFileName() {
        return title;
    }

    @Override
    public String getThumbnailUrl() {
        return description;
    }

    @Override
    public FavoriteItem getFavoriteItem() {
        // FileProviderRegistry.setMapper must run before this call; otherwise getMapper returns
        // null and the call throws a NullPointerException.
        String contentType = FileProviderRegistry.getInstance().getMapper().mapValue(mimeType, folder, title);
        // The favorite reuses the id, title and description, with the scope ItemScope.SP_Item.
        return new FavoriteItem(id, ItemScope.SP_Item, title,
                description, contentType);
    }
}
