/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent.trace;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One call of a traced method, shared by every tracer of that method. */
public class InvocationData {
	private final Object invocationObject;
	private final Object[] parameters;
	private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();
	private final Map<Integer, String> componentNames = new HashMap<Integer, String>();
	private Object returnValue;
	private long wallClockStartTime;
	private long wallClockFinishTime;
	private IInvocationDataParameterCallback parameterCallback;

	public InvocationData(Object invocationObject, Object... parameters) {
		this.invocationObject = invocationObject;
		this.parameters = parameters == null ? new Object[0] : parameters;
	}

	public Object getInvocationObject() {
		return invocationObject;
	}

	public int getInvocationParameterCount() {
		return parameters.length;
	}

	public Object getInvocationParameterAsObject(int index) {
		return index < parameters.length ? parameters[index] : null;
	}

	public Object getInvocationReturnValueAsObject() {
		return returnValue;
	}

	/** The traced method returned: its value and the finish time are kept. */
	public void finished(Object value) {
		returnValue = value;
		wallClockFinishTime = System.currentTimeMillis();
	}

	public void put(String key, Object value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	public Object get(String key) {
		return values.get(key);
	}

	public void storeWallClockStartTime() {
		wallClockStartTime = System.currentTimeMillis();
	}

	public long getWallClockStartTime() {
		return wallClockStartTime;
	}

	public long getWallClockFinishTime() {
		return wallClockFinishTime == 0 ? System.currentTimeMillis() : wallClockFinishTime;
	}

	public synchronized String getComponentNameAt(int tracerIndex) {
		return componentNames.get(tracerIndex);
	}

	public synchronized void setComponentNameAt(int tracerIndex, String name) {
		componentNames.put(tracerIndex, name);
	}

	public void setParameterCallback(IInvocationDataParameterCallback callback) {
		parameterCallback = callback;
	}

	public IInvocationDataParameterCallback getParameterCallback() {
		return parameterCallback;
	}
}
