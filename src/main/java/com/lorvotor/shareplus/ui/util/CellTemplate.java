package com.lorvotor.shareplus.ui.util;

/**
 * A RowItem that copies itself through a typed copy(); duplicate and duplicateTyped hand out that
 * copy.
 */
public interface CellTemplate<T> extends RowItem<T> {
	CellTemplate<T> copy() throws CloneNotSupportedException;

	@Override
	default RowLayout duplicate() throws CloneNotSupportedException {
		return copy();
	}

	@Override
	default RowItem<T> duplicateTyped() throws CloneNotSupportedException {
		return copy();
	}
}
