/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent.trace;

import java.util.Map;

public interface IInvocationDataParameterCallback {
	void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map parameters);
}
