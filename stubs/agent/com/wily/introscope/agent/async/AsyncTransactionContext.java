/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent.async;

import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A transaction that crosses threads. The agent carries it in the field it injects into
 * instrumented classes, "__Wily_txnContext".
 */
public class AsyncTransactionContext {
	public static final String INJECTED_FIELD = "__Wily_txnContext";

	public static class AsyncComponentInvocation {
		public String invocationId;
		public String correlationGuid;
		public String transactionId;
		public String componentName;
		public long startTime;
		public final Map<String, String> decorations = new ConcurrentHashMap<String, String>();
	}

	private final SharedCrossProcessData correlationData;
	private volatile AsyncComponentInvocation frontendInfo;
	private volatile AsyncComponentInvocation backendInfo;

	public AsyncTransactionContext(SharedCrossProcessData correlationData) {
		this.correlationData = correlationData;
	}

	public SharedCrossProcessData getCorrelationData() {
		return correlationData;
	}

	public AsyncComponentInvocation getFrontendInfo() {
		return frontendInfo;
	}

	public void setFrontendInfo(AsyncComponentInvocation frontendInfo) {
		this.frontendInfo = frontendInfo;
	}

	public AsyncComponentInvocation getBackendInfo() {
		return backendInfo;
	}

	public void setBackendInfo(AsyncComponentInvocation backendInfo) {
		this.backendInfo = backendInfo;
	}

	/** Stores this context in the target's injected field; false when the target has none. */
	public boolean attachTo(Object target) {
		Field field = injectedField(target);
		if (field == null) {
			return false;
		}
		try {
			field.set(target, new AtomicReference<AsyncTransactionContext>(this));
			return true;
		} catch (IllegalAccessException e) {
			return false;
		}
	}

	/** The context held in the source's injected field, or null. */
	public static AsyncTransactionContext readFrom(Object source) {
		Field field = injectedField(source);
		try {
			Object reference = field == null ? null : field.get(source);
			return reference instanceof AtomicReference ? (AsyncTransactionContext) ((AtomicReference) reference).get() : null;
		} catch (IllegalAccessException e) {
			return null;
		}
	}

	private static Field injectedField(Object object) {
		for (Class<?> c = object == null ? null : object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(INJECTED_FIELD);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// try the superclass
			}
		}
		return null;
	}
}
