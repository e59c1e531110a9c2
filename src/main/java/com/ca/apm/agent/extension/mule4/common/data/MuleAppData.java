/*
 * Holds the application, policy and plugin names that MuleExtractData parses from a Mule artifact
 * id; any of the three may be null when the id lacks that segment.
 */
package com.ca.apm.agent.extension.mule4.common.data;

/**
 * The Mule application (the "flow name" of the metrics), policy and plugin that a Mule object
 * belongs to.
 */
public class MuleAppData {

    private final String flowName;
    private final String policyName;
    private final String pluginName;

    public MuleAppData(String flowName, String policyName, String pluginName) {
        this.flowName = flowName;
        this.policyName = policyName;
        this.pluginName = pluginName;
    }

    /**
     * False for both null and empty, so callers can test these instead of checking for null; the
     * same rule holds for the policy and plugin checks.
     */
    public boolean hasFlowName() {
        return flowName != null && !flowName.isEmpty();
    }

    public boolean hasPolicyName() {
        return policyName != null && !policyName.isEmpty();
    }

    public boolean hasPluginName() {
        return pluginName != null && !pluginName.isEmpty();
    }

    public String getFlowName() {
        return flowName;
    }

    public String getPolicyName() {
        return policyName;
    }

    public String getPluginName() {
        return pluginName;
    }

    @Override
    public String toString() {
        return "MuleAppData [flowName=" + flowName + ", policyName=" + policyName + ", pluginName=" + pluginName + "]";
    }
}
