/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent;

public class AgentNotAvailableException extends Exception {
	public AgentNotAvailableException(String message) {
		super(message);
	}
}
