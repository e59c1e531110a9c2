/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent.async;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

/** What the async tracers share: the async stack and no work where they have none. */
abstract class AsyncTracer extends ASingleInstanceTracerFactoryHC {
	protected final AsyncVirtualStack asyncStack;

	AsyncTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		asyncStack = AsyncVirtualStack.getInstance(agent);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transaction) {
	}

	public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transaction) {
	}

	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {
	}
}
