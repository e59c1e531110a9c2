/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent.transactiontrace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A transaction's correlation id and the parameters it hands on to the next process. */
public class SharedCrossProcessData {
	private volatile String correlationID;
	private final Map<String, String> paramsOut = new ConcurrentHashMap<String, String>();

	public String getCorrelationID() {
		return correlationID;
	}

	public void setCorrelationID(String correlationID) {
		this.correlationID = correlationID;
	}

	public void addParamOut(String key, String value) {
		if (value != null) {
			paramsOut.put(key, value);
		}
	}

	public String getStringParamOut(String key) {
		return paramsOut.get(key);
	}

	/**
	 * Reads a correlation header: "correlation id[,TxnTraceId[,Caller Component ID]]".
	 */
	public void readIncomingHeader(String header) {
		if (header == null || header.trim().isEmpty()) {
			return;
		}
		String[] fields = header.split(",");
		setCorrelationID(fields[0].trim());
		if (fields.length > 1) {
			addParamOut("TxnTraceId", fields[1].trim());
		}
		if (fields.length > 2) {
			addParamOut("Caller Component ID", fields[2].trim());
		}
	}
}
