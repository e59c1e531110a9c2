/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent.async;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

/** Joins the running thread to the async transaction that the invoked object carries. */
public class AsyncThreadFragmentCorrelationTracer extends AsyncTracer {

	public AsyncThreadFragmentCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		AsyncTransactionContext context = AsyncTransactionContext.readFrom(data.getInvocationObject());
		if (context == null) {
			return;
		}
		VirtualStack.getTransactionCache().setAsyncContext(context);
		if (context.getFrontendInfo() != null) {
			StandInAgent.component(getAgent(), context.getFrontendInfo().componentName).put("Thread Fragment", Thread.currentThread().getName());
		}
		checkTrivialAsynchFragment(data);
	}

	/** A fragment that did no work is dropped here; the subclass may decide otherwise. */
	protected void checkTrivialAsynchFragment(InvocationData data) {
	}
}
