/*
 * Lists the sources of the catalogs it holds, leaving out any whose id the filter reports as
 * hidden. getSources returns the info of each visible catalog. getSourceInfos merges the entries
 * of each visible catalog through a fresh accumulator from the list builder. Both keep catalog
 * order and ask the filter again on every call.
 */
package com.lorvotor.fileprovider.core;

import com.lorvotor.fileprovider.api.SourceInfo;
import com.lorvotor.fileprovider.api.SourceInfo2;
import com.lorvotor.fileprovider.api.SourceRegistry;
import com.lorvotor.fileprovider.callbacks.SourceCatalog;

import java.util.ArrayList;
import java.util.List;

public final class FilteredSourceList implements SourceRegistry {
	public FilteredSourceList(List<SourceCatalog> sources, SourceListBuilder listBuilder, SourceFilter filter) {
		this.sources = sources;
		this.listBuilder = listBuilder;
		this.filter = filter;
	}
	
	private List<SourceCatalog> sources;
	private SourceListBuilder listBuilder;
	private SourceFilter filter;
	
	@Override
	public List<SourceInfo> getSources() {
		List<SourceInfo> result = new ArrayList<SourceInfo>();
		for (SourceCatalog catalog : sources) {
			SourceInfo source = catalog.getInfo();
			String sourceKey = source.getId();
			if (!filter.isHidden(sourceKey)) {
				result.add(source);
			}
		}
		
		return result;
	}
	
	@Override
	public List<SourceInfo2> getSourceInfos() {
		SourceListBuilder.Accumulator builder = listBuilder.newBuilder();

		for (SourceCatalog catalog : sources) {
			SourceInfo source = catalog.getInfo();
			String sourceKey = source.getId();
			if (!filter.isHidden(sourceKey)) {
				builder.addSources(catalog.getEntries());
			}
		}
		
		return builder.getSources();
	}

	/**
	 * Appends to the same list the constructor received, so whoever holds that list also sees the
	 * new catalog.
	 */
	public void addEntry(SourceCatalog entry) {
		sources.add(entry);
	}
	
}
