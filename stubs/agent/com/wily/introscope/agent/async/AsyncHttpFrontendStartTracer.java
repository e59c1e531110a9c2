/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent.async;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.servlet.IHttpRequestHelper;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.util.properties.AttributeListing;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Opens an async HTTP frontend: the thread's transaction gets a new async context whose frontend
 * is this request, joined to the caller by the "CorID" request header when there is one.
 */
public class AsyncHttpFrontendStartTracer extends AsyncTracer {
	private static final AtomicLong INVOCATIONS = new AtomicLong();

	public AsyncHttpFrontendStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	protected IHttpRequestHelper getHttpRequestHelper(InvocationData data) {
		return null;
	}

	protected Object getHttpRequestObject(InvocationData data) {
		return data.getInvocationParameterAsObject(0);
	}

	protected String getApplicationName(InvocationData data) {
		return null;
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		IHttpRequestHelper helper = getHttpRequestHelper(data);
		Object request = getHttpRequestObject(data);
		VirtualStack.TransactionCache cache = VirtualStack.getTransactionCache();
		cache.clear();
		SharedCrossProcessData crossProcess = cache.getCrossProcessData();
		if (helper != null) {
			crossProcess.readIncomingHeader(helper.getHeader(request, "CorID"));
		}
		String name = formatName(data);
		data.setComponentNameAt(tracerIndex, name);
		cache.setFrontend(name);
		AsyncTransactionContext.AsyncComponentInvocation frontend = new AsyncTransactionContext.AsyncComponentInvocation();
		frontend.invocationId = String.valueOf(INVOCATIONS.incrementAndGet());
		frontend.correlationGuid = crossProcess.getCorrelationID();
		frontend.transactionId = UUID.randomUUID().toString();
		frontend.componentName = name;
		frontend.startTime = System.currentTimeMillis();
		asyncStack.putAsyncFrontendInfoToTransactionCache(data, frontend);
		Map<String, String> attributes = StandInAgent.component(getAgent(), name);
		if (helper != null) {
			put(attributes, "URL", helper.getRequestURI(request));
			put(attributes, "HTTP Method", helper.getMethod(request));
		}
		put(attributes, "Application Name", getApplicationName(data));
	}

	private static void put(Map<String, String> attributes, String key, String value) {
		if (value != null) {
			attributes.put(key, value);
		}
	}
}
