/*
 * Turns a source into a stored string and rebuilds the source from its id and that string.
 */
package com.lorvotor.fileprovider.core;

import com.lorvotor.fileprovider.api.SourceInfo2;

public interface SourceSerializer<TSource extends SourceInfo2> {
	String serialize(TSource source);
	TSource deserialize(String sourceId, String content);
}
