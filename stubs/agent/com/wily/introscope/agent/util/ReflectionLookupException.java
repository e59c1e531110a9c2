/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent.util;

public class ReflectionLookupException extends Exception {
	public ReflectionLookupException(String message, Throwable cause) {
		super(message, cause);
	}
}
