package com.ca.apm.agent.extension.mule4.mule;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil;

/**
 * Reads which Mule application, policy and plugin an object belongs to from the artifact id of its
 * Mule class loader, for example "domain/default/app/orders/plugin/mule-http-connector" gives
 * application (flow name) "orders" and plugin "mule-http-connector". The HTTP side and the flow
 * side both read it this way, so they give the same flow name for the same application.
 */
public class MuleExtractData {

    private static final String GET_ARTIFACT_ID = "getArtifactId";
    private static final String GET_EXECUTION_CLASS_LOADER = "getExecutionClassLoader";
    private static final String APP = "app";
    private static final String POLICY = "policy";
    private static final String PLUGIN = "plugin";

    private MuleExtractData() {
    }

    /**
     * For a Mule object such as the HTTP request handler: the data of the artifact that loaded its
     * class, or null when that class loader is not a Mule artifact class loader.
     */
    public static MuleAppData getMuleAppData(Object muleObject) {
        if (muleObject == null) {
            return null;
        }
        // The class's loader is used, not the thread's context loader.
        return getMuleAppDataFromClassLoader(muleObject.getClass().getClassLoader());
    }

    /**
     * For a Mule artifact id; null when there is none.
     */
    public static MuleAppData getMuleAppData(String artifactId) {
        // Null or empty gives null. Any other id gives data, possibly with all three names null.
        if (artifactId == null || artifactId.isEmpty()) {
            return null;
        }
        // "domain/default/app/orders/policy/limits" gives flow "orders", policy "limits" and no
        // plugin.
        String[] tokens = artifactId.split("/");
        String flowName = null;
        String policyName = null;
        String pluginName = null;
        // Stops before the last token, so a keyword at the end is ignored. A keyword that appears
        // twice keeps its later value.
        for (int i = 0; i + 1 < tokens.length; i++) {
            if (APP.equals(tokens[i])) {
                flowName = tokens[i + 1];
            } else if (POLICY.equals(tokens[i])) {
                policyName = tokens[i + 1];
            } else if (PLUGIN.equals(tokens[i])) {
                pluginName = tokens[i + 1];
            }
        }
        return new MuleAppData(flowName, policyName, pluginName);
    }

    /**
     * For the MessageProcessContext of a flow run: the data of the artifact whose class loader
     * executes the flow.
     */
    public static MuleAppData getMuleFlowDataFromContext(Object messageProcessContext) {
        // Looked up by reflection, so any context type with getExecutionClassLoader works.
        Object classLoader = MuleGatewayReflectionUtil.getObjectFromSCMethod(messageProcessContext, GET_EXECUTION_CLASS_LOADER);
        return getMuleAppDataFromClassLoader(classLoader);
    }

    private static MuleAppData getMuleAppDataFromClassLoader(Object classLoader) {
        Object artifactId = MuleGatewayReflectionUtil.getObjectFromSCMethod(classLoader, GET_ARTIFACT_ID);
        // A loader without a String artifact id, including null, gives null.
        return artifactId instanceof String ? getMuleAppData((String) artifactId) : null;
    }

    public static String getFlowName(MuleAppData muleAppData) {
        return muleAppData == null ? null : muleAppData.getFlowName();
    }

    /**
     * The identity hash of the object in hex, so the request and the response side build the same
     * key for the same request object.
     */
    public static String getHexHashCode(Object object) {
        // Identity hash, so an object that overrides hashCode is still keyed by identity. Null
        // gives "". A hash of 305419896 gives "12345678". Different objects can share a hash.
        return object == null ? "" : Integer.toHexString(System.identityHashCode(object));
    }
}
