/*
 * Pairs a list item as loaded with the field values a user edited, and builds the edited copy
 * once, in the constructor. Sync status, label, index, retry count, dirty flag and edit mode are
 * plain settable fields kept alongside. getItem returns the original while the status is Canceled
 * and the edited copy otherwise, and getDisplayTitle names whichever item getItem returns.
 */
package com.lorvotor.shareplus.field;

import com.lorvotor.utils.FieldValues;
import com.lorvotor.utils.PathUtils;

import java.util.HashMap;
import java.util.Map;

public class ListItemUpdate {
    private SharePointItem originalItem;
    private Map<String, Object> fieldValues;
    private SharePointItem updatedItem;
    private SyncStatus status;
    private String label;
    private int index;
    private String contentTypeId;
    private String fileName;
    private boolean dirty;
    private EditMode editMode;
    private int retryCount;

    /**
     * updatedItem is built here and never rebuilt, so later changes to the fieldValues map do not
     * reach it.
     */
    public ListItemUpdate(int index, SharePointItem originalItem, Map<String, Object> fieldValues, SyncStatus status, String label, boolean dirty) {
        this.index = index;
        this.originalItem = originalItem;
        this.fieldValues = fieldValues;
        this.status = status;
        this.label = label;
        this.dirty = dirty;

        updatedItem = buildUpdatedItem();
    }

    /**
     * Index zero, no status, no label and not dirty.
     */
    public ListItemUpdate(SharePointItem originalItem, Map<String, Object> fieldValues) {
        this(0, originalItem, fieldValues, null, null, false);
    }

    private SharePointItem buildUpdatedItem() {
        SharePointItem item;
        // With no edits the updated item is the original instance itself, not a copy.
        if (fieldValues == null) {
            item = originalItem;
        } else {
            item = new SharePointItem();
            // The properties map is copied so writing edits leaves originalItem untouched;
            // putOwsFields then overwrites matching keys, e.g. a value under Title is converted by
            // FieldValues.toStringMap and written to ows_Title in the copy.
            Map<String, String> properties = new HashMap<String, String>(originalItem.getProperties());
            item.setSite(originalItem.getSite());
            item.setProperties(properties);
            putOwsFields(item, fieldValues);
            item.applyProperties();
        }
        return item;
    }

    public final SharePointItem getItem() {
        return status == SyncStatus.Canceled ? originalItem : updatedItem;
    }

    public final SharePointItem getOriginalItem() {
        return originalItem;
    }

    public final Map<String, Object> getFieldValues() {
        return fieldValues;
    }

    /**
     * Each converted value is stored under its key prefixed with ows_, replacing any value already
     * held under that key.
     */
    public static void putOwsFields(Map<String, String> target, Map<String, Object> fieldValues) {
        Map<String, String> map = FieldValues.toStringMap(fieldValues);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            target.put("ows_" + entry.getKey(), entry.getValue());
        }
    }

    /**
     * Writes into the item's own property map in place, so the item passed in is changed.
     */
    public static void putOwsFields(SharePointItem target, Map<String, Object> fieldValues) {
        putOwsFields(target.getProperties(), fieldValues);
    }

    public final SyncStatus getStatus() {
        return status;
    }

    public final void setStatus(SyncStatus status) {
        this.status = status;
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final int getIndex() {
        return index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final String getContentTypeId() {
        return contentTypeId;
    }

    public final void setContentTypeId(String contentTypeId) {
        this.contentTypeId = contentTypeId;
    }

    public final String getFileName() {
        return fileName;
    }

    public final void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public final boolean isDirty() {
        return dirty;
    }

    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public final int getRetryCount() {
        return retryCount;
    }

    public final void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Uses the label of the item getItem returns, falling back to the base name of its file leaf
     * reference; null when there is no item.
     */
    public final String getDisplayTitle() {
        String result = null;
        SharePointItem item = getItem();
        if (item != null) {
            result = item.getLabel2();
            if (result == null) {
                result = PathUtils.getFileBaseName(item.getFileLeafRef());
            }
        }
        return result;
    }

    public final EditMode getEditMode() {
        return editMode;
    }

    public final void setEditMode(EditMode editMode) {
        this.editMode = editMode;
    }
}
