package com.lorvotor.shareplus.field;

/**
 * Implemented by classes that store a simple structured value as a single string.
 */
public interface PackedValue
{
    /** Implementations are required to provide a packed string representation of themselves. */
    public abstract String toPackedString();
}
