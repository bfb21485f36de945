/*
 * Receives ListItemUpdate results and DocumentReference filters; registered via
 * DataManager.addDocumentListener.
 */
package com.lorvotor.shareplus.api;

import com.lorvotor.shareplus.field.DocumentReference;
import com.lorvotor.shareplus.field.ListItemUpdate;

public interface ItemSetCallback {
    void onResult(ListItemUpdate res);

    void addFilter(DocumentReference auth);
}
