/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent.async;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.properties.AttributeListing;

/** What the async tracers share: the async stack, and no component of their own at finish. */
abstract class AsyncTracer extends BlamePointTracer {
	protected final AsyncVirtualStack asyncStack;

	AsyncTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		asyncStack = AsyncVirtualStack.getInstance(agent);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
	}
}
