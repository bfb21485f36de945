package com.lorvotor.shareplus.field;

/**
 * Size is a short, so a subclass cannot report more than 32767.
 */
abstract public class Sized {
    /**
     * Returns the size of data.
     */
    abstract public short getSize();
}
