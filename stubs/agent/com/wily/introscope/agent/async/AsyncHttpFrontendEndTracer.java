/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent.async;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

/**
 * Closes the async HTTP frontend of the transaction whose context the response callback carries:
 * its response time, responses and errors per interval, status and transaction id.
 */
public class AsyncHttpFrontendEndTracer extends AsyncTracer {

	public AsyncHttpFrontendEndTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public boolean isNullDataResolver() {
		return false;
	}

	public int getHttpStatusCode(InvocationData data) {
		return -1;
	}

	public String getHttpStatusMessage(InvocationData data) {
		return null;
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		AsyncTransactionContext context = AsyncTransactionContext.readFrom(data.getInvocationObject());
		if (context != null) {
			VirtualStack.getTransactionCache().setAsyncContext(context);
		}
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		AsyncTransactionContext.AsyncComponentInvocation frontend = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(data);
		if (frontend == null) {
			return;
		}
		String name = frontend.componentName;
		DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
		factory.safeGetLongAverageDataAccumulator(name + ":Average Response Time (ms)")
				.ILongAggregatingDataAccumulator_recordDataPoint(data.getWallClockFinishTime() - frontend.startTime);
		factory.safeGetLongIntervalCounterDataAccumulator(name + ":Responses Per Interval").ILongIntervalCounterDataAccumulator_addSingleIncident();
		Map<String, String> attributes = StandInAgent.component(getAgent(), name);
		if (isNullDataResolver()) {
			int status = getHttpStatusCode(data);
			attributes.put("HTTP Status Code", String.valueOf(status));
			attributes.put("HTTP Status Message", String.valueOf(getHttpStatusMessage(data)));
			if (status >= 400) {
				factory.safeGetLongIntervalCounterDataAccumulator(name + ":Errors Per Interval").ILongIntervalCounterDataAccumulator_addSingleIncident();
			}
		}
		attributes.put("Transaction ID", String.valueOf(frontend.transactionId));
		VirtualStack.getTransactionCache().clear();
	}
}
