/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.util.properties.AttributeListing;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reports a component for each call: its response time and responses per interval, and the
 * parameters its callback adds at start and at finish as the component's attributes.
 */
public class BlamePointTracer extends ASingleInstanceTracerFactoryHC {

	public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		if (data.getWallClockStartTime() == 0) {
			data.storeWallClockStartTime();
		}
		String name = formatName(data);
		data.setComponentNameAt(tracerIndex, name);
		VirtualStack.getTransactionCache().getComponents().push(name);
		addParameters(name, data);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		String name = data.getComponentNameAt(tracerIndex);
		if (name == null) {
			return;
		}
		addParameters(name, data);
		DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
		factory.safeGetLongAverageDataAccumulator(name + ":Average Response Time (ms)")
				.ILongAggregatingDataAccumulator_recordDataPoint(data.getWallClockFinishTime() - data.getWallClockStartTime());
		factory.safeGetLongIntervalCounterDataAccumulator(name + ":Responses Per Interval").ILongIntervalCounterDataAccumulator_addSingleIncident();
		VirtualStack.getTransactionCache().getComponents().remove(name);
	}

	private void addParameters(String name, InvocationData data) {
		IInvocationDataParameterCallback callback = data.getParameterCallback();
		if (callback == null) {
			return;
		}
		Map<Object, Object> parameters = new LinkedHashMap<Object, Object>();
		callback.IInvocationDataParameterCallback_addParameters(data, parameters);
		Map<String, String> attributes = StandInAgent.component(getAgent(), name);
		for (Map.Entry<Object, Object> entry : parameters.entrySet()) {
			attributes.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
		}
	}

	public BlamePointTracer getComponentTracer() {
		return this;
	}

	public SharedCrossProcessData getCrossProcessDataCache() {
		return VirtualStack.getTransactionCache().getCrossProcessData();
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
