/*
 * Mutable record of one file's list name, icon, id, title, modification time, file name, content
 * type and flags; every field starts null, false or zero until its setter runs.
 */
package com.lorvotor.shareplus.field;

import java.util.Date;

public class FileProperties {
    private String listName;
    private String iconName;
    private String itemId;
    private String title;
    /**
     * The Date passed to setModified is stored by reference and getModified returns that same
     * object, so changing it later changes this record too.
     */
    private Date modified;
    private String fileName;
    private String contentType;
    /**
     * The document and folder flags are separate fields; nothing here stops both being true or
     * both being false.
     */
    private boolean document;
    private int serial;
    private boolean folder;

    public final void setSerial(int serial) {
        this.serial = serial;
    }

    public final String getItemId() {
        return itemId;
    }

    public final void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getListName() {
        return listName;
    }

    public final void setListName(String listName) {
        this.listName = listName;
    }

    public final String getIconName() {
        return iconName;
    }

    public final void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public final boolean isDocument() {
        return document;
    }

    public final void setDocument(boolean document) {
        this.document = document;
    }

    public final Date getModified() {
        return modified;
    }

    public final void setModified(Date modified) {
        this.modified = modified;
    }

    public final String getFileName() {
        return fileName;
    }

    public final void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public final String getContentType() {
        return contentType;
    }

    public final void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public final boolean isFolder() {
        return folder;
    }

    public final void setFolder(boolean folder) {
        this.folder = folder;
    }
}
