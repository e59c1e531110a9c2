/*
 * Counts, per interval, each outgoing HTTP call made from a Mule flow under two metrics: one below
 * the flow's own Mule|Flow path and one below the frontend metric path found on the async virtual
 * stack. The backend segment of both comes from MuleHttpClientNameFormatter applied to a
 * configurable template, and the segment labels are tracer attributes with defaults. All reporting
 * happens at trace start, while the finish and stack-element callbacks do nothing. Shut-off
 * depends only on the configured Mule version.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.esb.MuleFlowNameClamp;
import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.ca.apm.agent.extension.mule4.nameformatter.MuleHttpClientNameFormatter;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

/**
 * Tracer to track HTTP invocations <br/>
 * This shows how many times the Mule flows have called this particular HTTP backend
 * <br/>
 * e.g<br/>
 *   Mule|Flow|Flow-Name|Called Service|Backend<br/>
 *   Frontend-Metric-Path|Called Backends|Backend<br/>
 */
public class MuleHttpCalledBackendUrlTracer extends ASingleInstanceTracerFactoryHC {



	private final AsyncVirtualStack asyncStack;
	private final MuleHttpClientNameFormatter muleHttpClientNameFormatter;
	private  String calledServiceName;
	private String calledBackendName;
	private String backendServiceName;

	public MuleHttpCalledBackendUrlTracer(IAgent ia, AttributeListing al, ProbeIdentification pi, Object obj) {
		super(ia, al, pi, obj);
		this.muleHttpClientNameFormatter = new MuleHttpClientNameFormatter(ia);
		this.asyncStack = AsyncVirtualStack.getInstance(ia);
		// Each of the three attributes falls back to its default when absent or empty, so the
		// metric building below never appends null.
		calledServiceName = al.get("called_service_name");
		if (calledServiceName == null || calledServiceName.isEmpty())
			calledServiceName = "Called Service";
		calledBackendName = al.get("called_backend_name");
		if (calledBackendName == null || calledBackendName.isEmpty())
			calledBackendName = "Called Backends";
		backendServiceName = al.get("backend_service_name");
		if(backendServiceName == null || backendServiceName.isEmpty())
			backendServiceName =  "WebService at {protocol}_//{host}_{port}/{path}";
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {

		// Without a request there is no outbound call to count, so nothing is reported.
		Object request = invocationData.getInvocationParameterAsObject(0);
		if (request == null) {
			MuleUtility.logDebug("Request was null on Grizzly HTTP outbound correlation");
			return;
		}

		// The frontend path comes from the async stack; if none is found, the call cannot be tied
		// to a Mule flow and is skipped.
		String frontEndMetricPath = MuleUtility.getMuleFrontendMetricPath(asyncStack, invocationData);
		if (frontEndMetricPath == null || frontEndMetricPath.isEmpty())
			return;

		String flowName = MuleUtility.getFlowName(frontEndMetricPath);
		if (flowName == null || flowName.isEmpty()) {

			MuleUtility.logDebug("Flow Name is NULL hence Called Backend Metric will not be reported");
			return;
		}

		// Any flow name not known to MuleFlowNameClamp is counted under Default instead, so an
		// unlisted flow orders-api reports under Mule|Flow|Default.
		if (!MuleFlowNameClamp.flowNameExists(flowName)) {

			flowName = "Default";
		}
		String muleFlowMetricPath = this.getMuleFlowMetricPath(flowName);
		String backEndMetricPath = getBackendMetricPath(invocationData);

		// The service metric is built on the flow path, not the frontend path, whatever the
		// helper's parameter is named. Flow orders with backend segment B gives
		// Mule|Flow|orders|Called Service|B, and frontend path F gives F|Called Backends|B.
		String calledServiceMetricPath = this.getCalledServiceName(muleFlowMetricPath, backEndMetricPath);
		String calledBackendMetricPath = this.getCalledBackendName( frontEndMetricPath, backEndMetricPath);


		DataAccumulatorFactory factory = this.getAgent().IAgent_getDataAccumulatorFactory();
		// Both metrics are incremented once per traced call through the agent's data accumulator
		// factory.
		MuleUtility.incrementReponsesPerInterval(calledServiceMetricPath, factory);
		MuleUtility.incrementReponsesPerInterval(calledBackendMetricPath, factory);
	}

	private String getBackendMetricPath(InvocationData invocationData) {

		// Formats the configured backend template against this invocation; the result becomes the
		// last segment of both metric paths.
		return muleHttpClientNameFormatter.INameFormatter_format(this.backendServiceName, invocationData);
	}

	private String getCalledServiceName(String frontEndMetricPath, String backEndMetricPath) {
		StringBuilder metricName = new StringBuilder(frontEndMetricPath);
		metricName.append("|").append(this.calledServiceName).append("|").append(backEndMetricPath);
		return metricName.toString();
	}

	private String getCalledBackendName(String frontEndMetricPath, String backEndMetricPath) {
		StringBuilder metricName = new StringBuilder(frontEndMetricPath);
		metricName.append("|").append(this.calledBackendName).append("|").append(backEndMetricPath);
		return metricName.toString();
	}

	/**
	 * Create a metric path for the Flow
	 */
	private String getMuleFlowMetricPath(String flowName) {

		return "Mule|Flow|" + flowName;
	}

	/**
	 * No implementation required
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {

	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}
	
    /**
     * Overridden method - only shut off when
     * 1. the configured Mule version is set and is not 4
     */
    public boolean ITracerFactory_isShutoff() {
    	
    	String version = this.getAgent().IAgent_getIndexedProperties().getProperty(MuleUtility.MULE_VERSION); 
    	
        // No base shut-off state is consulted here, unlike the async tracers: this tracer is off
        // only when a Mule version is configured and differs from MULE_VERSION_VALUE.
        return (version!=null && !MuleUtility.MULE_VERSION_VALUE.equals(version));
        
    }

	/**
	 * The stack-element callbacks are left empty because all counting is done in
	 * ITracer_startTrace.
	 */
	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {
	}

	public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
	}

	public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
		
	}
}
