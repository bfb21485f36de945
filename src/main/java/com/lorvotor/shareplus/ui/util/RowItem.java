/*
 * Row holder that binds one T item to its view for ItemAdapter.
 */
package com.lorvotor.shareplus.ui.util;

public interface RowItem<T> extends RowLayout
{
    void bind(T item);
    RowItem<T> duplicateTyped() throws CloneNotSupportedException;
}
