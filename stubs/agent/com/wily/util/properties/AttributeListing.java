/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.util.properties;

import java.util.HashMap;
import java.util.Map;

/** The tracer parameters the directives file gives one tracer. */
public class AttributeListing {
	private final Map<String, String> attributes = new HashMap<String, String>();

	public String get(String key) {
		return attributes.get(key);
	}

	public void put(String key, String value) {
		attributes.put(key, value);
	}
}
