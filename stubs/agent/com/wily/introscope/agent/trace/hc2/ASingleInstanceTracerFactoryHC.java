/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

/**
 * A tracer as the agent creates it, one per trace directive. Its component is named from the
 * directive's metric name, through the class that the "nameformatter" parameter names.
 */
public abstract class ASingleInstanceTracerFactoryHC {
	public static final Module AGENT = new Module("Agent");
	protected final Module module = AGENT;
	protected final IModuleFeedbackChannel feedback;
	private final IAgent agent;
	private final ProbeIdentification probe;
	private final INameFormatter nameFormatter;

	public ASingleInstanceTracerFactoryHC(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		this.agent = agent;
		this.probe = probe;
		this.feedback = agent.IAgent_getModuleFeedback();
		this.nameFormatter = createNameFormatter(agent, parameters.get("nameformatter"));
	}

	private static INameFormatter createNameFormatter(IAgent agent, String className) {
		if (className == null || className.trim().isEmpty()) {
			return null;
		}
		try {
			return (INameFormatter) Class.forName(className.trim()).getConstructor(IAgent.class).newInstance(agent);
		} catch (ReflectiveOperationException | ClassCastException e) {
			agent.IAgent_getModuleFeedback().error(AGENT, "name formatter " + className + " not created: " + e);
			return null;
		}
	}

	public IAgent getAgent() {
		return agent;
	}

	public IModuleFeedbackChannel getModuleFeedback() {
		return feedback;
	}

	/** The directive's metric name, formatted for this call. */
	protected String formatName(InvocationData data) {
		String name = probe.getMetricName();
		return nameFormatter == null ? name : nameFormatter.INameFormatter_format(name, data);
	}

	public abstract void ITracer_startTrace(int tracerIndex, InvocationData data);

	public abstract void ITracer_finishTrace(int tracerIndex, InvocationData data);

	public abstract ReentrancyLevel ITracerFactory_getReentrancyLevel();

	public abstract boolean ITracerFactory_isShutoff();

	public abstract void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transaction);

	public abstract void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transaction);

	protected abstract void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement);
}
