/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent.trace;

public interface INameFormatter {
	String INameFormatter_format(String name, InvocationData invocationData);
}
