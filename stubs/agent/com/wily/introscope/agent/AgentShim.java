/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent;

/** Hands out the agent that the host set. */
public class AgentShim {
	private static volatile IAgent agent;

	public static void setAgent(IAgent hostAgent) {
		agent = hostAgent;
	}

	public static IAgent getAgent() throws AgentNotAvailableException {
		IAgent current = agent;
		if (current == null) {
			throw new AgentNotAvailableException("no agent was set by the host");
		}
		return current;
	}
}
