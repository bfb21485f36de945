/*
 * Decides, for each source key, whether that source is hidden from listings.
 */
package com.lorvotor.fileprovider.core;

public interface SourceFilter {
	boolean isHidden(String sourceKey);
}
