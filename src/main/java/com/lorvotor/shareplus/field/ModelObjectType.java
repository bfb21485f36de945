package com.lorvotor.shareplus.field;

/**
 * Kind of SharePoint object a model entry represents. MODEL_OBJECT_UNKNOWN covers the case where
 * none has been set.
 */
public enum ModelObjectType {

    /**
     * SharePoint list item, or document
     */
    MODEL_OBJECT_ITEM,

    /**
     * SharePoint list
     */
    MODEL_OBJECT_LIST,

    /**
     * SharePoint site (or Web, in Microsoft's parlance)
     */
    MODEL_OBJECT_WEB,

    /**
     * The type of object hasn't been defined
     */
    MODEL_OBJECT_UNKNOWN,
}
