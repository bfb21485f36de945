/*
 * Stores sources per provider and reads, inserts, updates or removes them by key. A
 * caller-supplied serializer turns each source to and from its stored content. Inserting a key
 * that already exists throws FPSourceAlreadyExistsException, and an update can throw
 * FPSourceNotFoundException.
 */
package com.lorvotor.fileprovider.core;

import com.lorvotor.fileprovider.api.FPSourceAlreadyExistsException;
import com.lorvotor.fileprovider.api.FPSourceNotFoundException;
import com.lorvotor.fileprovider.api.SourceInfo2;

import java.util.Collection;

public interface SourceStore {
	
	<TSource extends SourceInfo2, TSourceSerializer extends SourceSerializer<TSource>>
	Collection<TSource> getSources(String providerId, TSourceSerializer serializer);

	<TSource extends SourceInfo2, TSourceSerializer extends SourceSerializer<TSource>>
	void insertSource(TSource source, TSourceSerializer serializer) throws FPSourceAlreadyExistsException;
	
	void removeSource(String source);
	
	<TSource extends SourceInfo2, TSourceSerializer extends SourceSerializer<TSource>>
	TSource getSource(String sourceKey, TSourceSerializer serializer);
	
	<TSource extends SourceInfo2, TSourceSerializer extends SourceSerializer<TSource>>
	void updateSource(TSource source, TSourceSerializer serializer) throws FPSourceNotFoundException;
}
