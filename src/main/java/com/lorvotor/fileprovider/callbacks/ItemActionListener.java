package com.lorvotor.fileprovider.callbacks;

import android.content.Context;

import com.lorvotor.fileprovider.api.FPItem;

/**
 * Notified at the beginning and end of an action on an item
 */
public interface ItemActionListener {
    /**
     * The context is passed with each call rather than held by the listener.
     */
    void begin(FPItem item, Context context);

    void end(FPItem item, Context context);
}
