package com.ca.apm.agent.extension.mule4.esb;

/**
 * The start of one flow run, stored on Mule's processing template so the flow's later tracers can
 * read it back.
 */
public class ContextObject {

    /**
     * Final fields: once constructed, any thread reading the object sees both values.
     */
    private final long startTime;
    private final String flowPath;

    public ContextObject(long startTime, String flowPath) {
        this.startTime = startTime;
        this.flowPath = flowPath;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getFlowPath() {
        return flowPath;
    }

    @Override
    public String toString() {
        return "ContextObject [startTime=" + startTime + ", flowPath=" + flowPath + "]";
    }
}
