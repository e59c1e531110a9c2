/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent.async;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

/** Hands the thread's async context to the callback in parameter 1, which finishes the request later. */
public class AsyncFrontendCorrelationTracer extends AsyncTracer {

	public AsyncFrontendCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		AsyncTransactionContext context = VirtualStack.getTransactionCache().getAsyncContext();
		if (context != null) {
			context.attachTo(data.getInvocationParameterAsObject(1));
		}
	}
}
