/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent.trace;

/** A traced method (class and method) and the metric name its directive gives. */
public class ProbeIdentification {
	private final String metricName;

	public ProbeIdentification(String className, String methodName, String metricName) {
		this.metricName = metricName;
	}

	public String getMetricName() {
		return metricName;
	}
}
