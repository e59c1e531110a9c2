/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent.transactiontrace;

import com.wily.introscope.agent.blame.VirtualStack;

/**
 * A correlation header value, "correlation id[,TxnTraceId[,Caller Component ID]]". Without an
 * argument it is the current transaction's outgoing value.
 */
public class CorrelationId {
	private final String value;

	public CorrelationId() {
		SharedCrossProcessData data = VirtualStack.getTransactionCache().getCrossProcessData();
		String txnTraceId = data.getStringParamOut("TxnTraceId");
		String caller = data.getStringParamOut("Caller Component ID");
		this.value = data.getCorrelationID() + (txnTraceId == null ? "" : "," + txnTraceId)
				+ (caller == null ? "" : "," + caller);
	}

	public CorrelationId(String value) {
		this.value = value;
	}

	/** With replaceId, the first field becomes the current transaction's correlation id. */
	public CorrelationId(String value, boolean replaceId) {
		String current = VirtualStack.getTransactionCache().getCrossProcessData().getCorrelationID();
		int comma = value.indexOf(',');
		this.value = replaceId && current != null ? current + (comma < 0 ? "" : value.substring(comma)) : value;
	}

	public String getOutgoingCorrelationIdStrippedForHeader() {
		return strip(value);
	}

	public String getCurrentOutgoingCorrelationIdStrippedForHeader() {
		return strip(value);
	}

	private static String strip(String text) {
		return text.replaceAll("[\\r\\n]", "").trim();
	}
}
