/*
 * Contract for a named, switchable configuration entry that is applied with a parameter map.
 */
package com.lorvotor.config;

import java.util.Map;

public interface ConfigItem {

	String getName();

	void apply(Boolean app, Map<String,Object> params);

	boolean isEnabled();
}
