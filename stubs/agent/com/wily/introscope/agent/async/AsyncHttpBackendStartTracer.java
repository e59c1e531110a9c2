/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent.async;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.properties.AttributeListing;

import java.util.UUID;

/**
 * Opens an async HTTP backend call of the thread's transaction: the correlation header goes into
 * the outbound request, and the transaction's context into the response handler (parameter 1).
 */
public class AsyncHttpBackendStartTracer extends AsyncTracer {

	public AsyncHttpBackendStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	protected void insertHttpRequestHeader(InvocationData data, String key, String value) {
	}

	protected String getHttpMethod(InvocationData data) {
		return null;
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		VirtualStack.TransactionCache cache = VirtualStack.getTransactionCache();
		if (cache.getAsyncContext() == null) {
			cache.setAsyncContext(new AsyncTransactionContext(cache.getCrossProcessData()));
		}
		String name = formatName(data);
		data.setComponentNameAt(tracerIndex, name);
		AsyncTransactionContext.AsyncComponentInvocation backend = new AsyncTransactionContext.AsyncComponentInvocation();
		backend.invocationId = UUID.randomUUID().toString();
		backend.correlationGuid = cache.getCrossProcessData().getCorrelationID();
		backend.componentName = name;
		backend.startTime = System.currentTimeMillis();
		cache.getAsyncContext().setBackendInfo(backend);
		insertHttpRequestHeader(data, "CorID", new CorrelationId().getOutgoingCorrelationIdStrippedForHeader());
		String method = getHttpMethod(data);
		if (method != null) {
			StandInAgent.component(getAgent(), name).put("HTTP Method", method);
		}
		getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(name + ":Responses Per Interval")
				.ILongIntervalCounterDataAccumulator_addSingleIncident();
		cache.getAsyncContext().attachTo(data.getInvocationParameterAsObject(1));
	}
}
