/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.util.feedback;

public class Module {
	private final String name;

	public Module(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
