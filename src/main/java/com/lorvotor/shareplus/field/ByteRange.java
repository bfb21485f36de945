/*
 * Describes a slice of a total by offset and length; length and total start at -1 so an unset
 * range is invalid.
 */
package com.lorvotor.shareplus.field;

public class ByteRange {
    private int offset;
    private int length = -1;
    private int total = -1;

    public final void setLength(int value) {
        length = value;
    }

    public final int getTotal() {
        return total;
    }

    public final void setTotal(int value) {
        total = value;
    }

    public final void setOffset(int value) {
        offset = value;
    }

    public final boolean isValid() {
        // E.g. offset 90, length 20, total 100 fails, since 110 > 100.
        return length > 0 && total > 0 && offset + length <= total;
    }

    public final int getEnd() {
        return offset + length;
    }
}
