/*
 * Hands out accumulators that gather source entries from several collections into one list.
 */
package com.lorvotor.fileprovider.core;

import com.lorvotor.fileprovider.api.SourceInfo2;

import java.util.Collection;
import java.util.List;

public interface SourceListBuilder {
	public interface Accumulator {
		void addSources(Collection<SourceInfo2> sources);
		List<SourceInfo2> getSources();
	}

	Accumulator newBuilder();
}
