/*
 * Instruments outbound Mule 4 HTTP calls as async backend start points. It extends the agent's
 * async HTTP backend start tracer and writes the correlation header straight into the request's
 * header storage by reflection. Debug logging of each started call is handed to the MuleDebugLog
 * singleton, and the tracer turns itself off when a different Mule version is configured. The
 * constructor configures that singleton from the agent properties and the async virtual stack
 * before any trace starts.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.esb.formatter.MuleAsyncDataResolver;
import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.ca.apm.agent.extension.mule4.mule.MuleDebugLog;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncHttpBackendStartTracer;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.util.ArrayList;
import java.util.Map;

/**
 * Creates the start tracer for the http requests
 */
public class MuleHttpAsyncBackendStartTracer extends AsyncHttpBackendStartTracer {

	private final IModuleFeedbackChannel moduleFeedback;

	public MuleHttpAsyncBackendStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		moduleFeedback = agent.IAgent_getModuleFeedback();
		MuleDebugLog.getInstance().readAsyncBackDebugLogFromConfig(agent.IAgent_getIndexedProperties());
		MuleDebugLog.getInstance().setAsyncStack(AsyncVirtualStack.getInstance(agent));
	}

	/**
	 * Get the request parameter and add the Cor-Id into the header
	 */
	protected void insertHttpRequestHeader(InvocationData data, String key, String value) {
		// Parameter 0 is taken as the outgoing request; without it no header can be written, so
		// correlation is skipped for this call.
		Object request = data.getInvocationParameterAsObject(0);
		if (request == null) {
			MuleUtility.logDebug("Request was null on Grizzly HTTP outbound correlation");
			return;
		}
		try {
			Object headers = ReflectionUtils.getFieldValueOfObject(request.getClass(), request, "headers");
			if(headers == null) {
				getModuleFeedback().error(module, "Grizzly HTTP outbound correlation - headers null");
			}else {
				// The headers object's values map is reached reflectively. The key is lowercased
				// and the value wrapped in a one-element list, replacing any earlier entry for
				// that key: key X-Cor with value abc is stored as x-cor mapped to [abc].
				Map valueMap = (Map) ReflectionUtils.getFieldValueOfObject(headers.getClass(), headers, "values"); 
				ArrayList<String> valueAsList = new ArrayList<String>(1);
				valueAsList.add(value);
				valueMap.put(key.toLowerCase(), valueAsList);
			}
		} catch (Exception e) {
			// Any exception raised while reaching or filling the header map ends here and is not
			// rethrown, so the traced request proceeds without the header; the full stack trace is
			// only logged at debug level.
			getModuleFeedback().error(this.module, "Error injecting http header information: " + e.getMessage());
			if(getModuleFeedback().isDebugEnabled(this.module)) {
				getModuleFeedback().debug(this.module, e.getMessage(), e);
			}
		}
	}

	/**
	 * For Debugging, stringify the all arguments received by the method
	 */
	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// The base tracer starts the trace first, then the Mule debug log records the call's
		// arguments.
		super.ITracer_startTrace(tracerIndex, data);
		MuleDebugLog.getInstance().asyncBackendStartLogMessage(data, this.feedback);
	}
	
	/**
	 * Extract the http operation
	 */
	protected String getHttpMethod(InvocationData invocationData) {
		// The method is resolved by the shared MuleAsyncDataResolver from the invocation data
		// alone, with null passed as its first argument.
		return MuleAsyncDataResolver.getInstance().getHttpMethod(null, invocationData);
	}

    /**
     * Overridden method - only shut off when
     * 1. super - already shut off
     * 2. the configured Mule version is set and is not 4
     */
    @Override
    public boolean ITracerFactory_isShutoff() {
    	
    	String version = this.getAgent().IAgent_getIndexedProperties().getProperty(MuleUtility.MULE_VERSION); 
    	
        // Example: with no Mule version property set, only the base shut-off decides; with it set
        // to any value other than MULE_VERSION_VALUE, the tracer is off whatever the base says.
        return super.ITracerFactory_isShutoff() || (version!=null && !MuleUtility.MULE_VERSION_VALUE.equals(version));
        
    }

}
