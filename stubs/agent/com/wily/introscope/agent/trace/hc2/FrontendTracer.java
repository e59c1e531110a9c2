/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

/** A blame point that opens the thread's transaction as its frontend. */
public class FrontendTracer extends BlamePointTracer {

	public FrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		super.ITracer_startTrace(tracerIndex, data);
		VirtualStack.getTransactionCache().setFrontend(data.getComponentNameAt(tracerIndex));
	}
}
