package com.lorvotor.shareplus.field;

/**
 * Kind of item
 *
 */
public enum ItemKind {
    /**
     * Document item.
     */
    Document,

    /**
     * Properties item.
     */
    Properties,
    
    /**
     * List folder.
     */
    Folder
}
