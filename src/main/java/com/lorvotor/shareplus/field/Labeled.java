/*
 * Supplies a display label; SharedItem extends it.
 */
package com.lorvotor.shareplus.field;

public interface Labeled {
    String getLabel();
}
