// Stand-in for com.crashlytics.android.answers.CustomEvent of the Answers SDK (not served by Maven
// Central): a named event with attributes.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {

	private final String name;
	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

	public CustomEvent(String name) {
		this.name = name;
	}

	public CustomEvent putCustomAttribute(String key, Number value) {
		attributes.put(key, value);
		return this;
	}

	@Override
	public String toString() {
		return name + attributes;
	}
}
