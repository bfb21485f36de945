package com.lorvotor.shareplus.field;

/**
 * An item that is being used inside the app.
 */
public interface SharedItem extends Labeled {
    /**
     * Second label, shown beside the getLabel() inherited from Labeled.
     */
    String getLabel2();

    String getMimeType();

    String getFileName();

    /**
     * Returns the url to get the item thumbnail from.
     */
    String getThumbnailUrl();
}
