/*
 * Lets a command receive the list item it will act on.
 */
package com.lorvotor.shareplus.ui.command;

import com.lorvotor.shareplus.field.SpList;

public interface ItemAware {
    void setItem(SpList item);
}
