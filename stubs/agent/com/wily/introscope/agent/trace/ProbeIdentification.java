/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent.trace;

/** The traced method and the metric name its directive gives. */
public class ProbeIdentification {
	private final String className;
	private final String methodName;
	private final String metricName;

	public ProbeIdentification(String className, String methodName, String metricName) {
		this.className = className;
		this.methodName = methodName;
		this.metricName = metricName;
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getMetricName() {
		return metricName;
	}
}
