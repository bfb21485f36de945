/*
 * Contract for a configuration value that is read as a String but set from any Object.
 */
package com.lorvotor.config;

public interface ConfigValue {

	String getValue();

	void setValue(Object value);

}
