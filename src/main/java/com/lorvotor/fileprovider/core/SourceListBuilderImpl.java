/*
 * Each newBuilder call returns a fresh ArrayList-backed accumulator, so separate listings never
 * share entries.
 */
package com.lorvotor.fileprovider.core;

import com.lorvotor.fileprovider.api.SourceInfo2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class SourceListBuilderImpl implements SourceListBuilder {
	@Override
	public SourceListBuilder.Accumulator newBuilder() {
		return createBuilder();
	}
	
	public AccumulatorImpl createBuilder() {
		return new AccumulatorImpl();
	}

	private static class AccumulatorImpl implements Accumulator {
		private List<SourceInfo2> items = new ArrayList<SourceInfo2>();

		@Override
		public void addSources(Collection<SourceInfo2> sources) {
			items.addAll(sources);
		}

		@Override
		public List<SourceInfo2> getSources() {
			// Returns the internal list itself, not a copy, so any later addSources call changes
			// what the caller holds.
			return items;
		}
	}

}
