package com.ca.apm.agent.extension.mule4.mule;

/**
 * Keys under which the tracers keep Mule objects in the invocation data, and attribute names.
 */
public enum MuleKeywords {

    MULE_FLOW_APP_DATA("MuleFlowAppData"),
    GRIZZLY_HTTP_REQUEST("GrizzlyHttpRequest"),
    ATTR_KEY_PREFIX("TTPlugin.globalAttribute."),
    ATTRIBUTE_POLICY_NAME("Policy Name"),
    ATTRIBUTE_PLUGIN_NAME("Plugin Name");

    /**
     * Text returned by getName(). This differs from name(), which returns the constant's
     * identifier.
     */
    private final String name;

    MuleKeywords(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
