/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent.async;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.trace.InvocationData;

/** The async frontend and backend invocations of the thread's transaction, and their decorations. */
public class AsyncVirtualStack {
	public static final String FRONTEND_COMPONENT = "Frontend component";
	private static AsyncVirtualStack instance;
	private final IAgent agent;

	private AsyncVirtualStack(IAgent agent) {
		this.agent = agent;
	}

	public static synchronized AsyncVirtualStack getInstance(IAgent agent) {
		if (instance == null || instance.agent != agent) {
			instance = new AsyncVirtualStack(agent);
		}
		return instance;
	}

	private static AsyncTransactionContext context() {
		return VirtualStack.getTransactionCache().getAsyncContext();
	}

	public static AsyncTransactionContext.AsyncComponentInvocation getAsyncFrontendInfoFromTransactionCache(InvocationData data) {
		AsyncTransactionContext context = context();
		return context == null ? null : context.getFrontendInfo();
	}

	public AsyncTransactionContext.AsyncComponentInvocation getAsyncBackendInfoFromTransactionCache(InvocationData data) {
		AsyncTransactionContext context = context();
		return context == null ? null : context.getBackendInfo();
	}

	public void putAsyncFrontendInfoToTransactionCache(InvocationData data, AsyncTransactionContext.AsyncComponentInvocation info) {
		VirtualStack.TransactionCache cache = VirtualStack.getTransactionCache();
		if (cache.getAsyncContext() == null) {
			cache.setAsyncContext(new AsyncTransactionContext(cache.getCrossProcessData()));
		}
		cache.getAsyncContext().setFrontendInfo(info);
	}

	private AsyncTransactionContext.AsyncComponentInvocation invocation(String componentKind) {
		AsyncTransactionContext context = context();
		if (context == null) {
			return null;
		}
		return FRONTEND_COMPONENT.equals(componentKind) ? context.getFrontendInfo() : context.getBackendInfo();
	}

	/** Adds the parameter to the frontend or backend component of the thread's transaction. */
	public void decorateComponentWithParam(InvocationData data, String key, String value, String componentKind) {
		AsyncTransactionContext.AsyncComponentInvocation invocation = invocation(componentKind);
		if (invocation == null || key == null || value == null) {
			return;
		}
		invocation.decorations.put(key, value);
		StandInAgent.component(agent, invocation.componentName).put(key, value);
	}

	public String getComponentDecoratedWithParam(InvocationData data, String key, String componentKind) {
		AsyncTransactionContext.AsyncComponentInvocation invocation = invocation(componentKind);
		return invocation == null ? null : invocation.decorations.get(key);
	}
}
