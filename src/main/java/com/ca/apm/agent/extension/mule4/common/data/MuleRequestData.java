/*
 * Mutable holder with plain getters and setters, and no synchronization, that the request side
 * fills and the response side reads.
 */
package com.ca.apm.agent.extension.mule4.common.data;

/**
 * What the request side of a Mule HTTP call keeps for the response side.
 */
public class MuleRequestData {

    private long startTime;
    private String requestPath;
    private String correlationId;
    private String flowName;
    private String objHashCode;
    private String txnTraceId;
    /**
     * txnTraceId and callerComponentId are read through getters only and are left out of toString.
     */
    private String callerComponentId;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public void setRequestPath(String requestPath) {
        this.requestPath = requestPath;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    /**
     * flowName and objHashCode can be set, but in this class they are read only by toString.
     */
    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public void setObjHashCode(String objHashCode) {
        this.objHashCode = objHashCode;
    }

    public String getTxnTraceId() {
        return txnTraceId;
    }

    public String getCallerComponentId() {
        return callerComponentId;
    }

    @Override
    public String toString() {
        return "MuleRequestData [startTime=" + startTime + ", requestPath=" + requestPath + ", correlationId=" + correlationId
                + ", flowName=" + flowName + ", objHashCode=" + objHashCode + "]";
    }
}
