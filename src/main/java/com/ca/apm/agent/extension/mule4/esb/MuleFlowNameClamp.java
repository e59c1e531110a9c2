package com.ca.apm.agent.extension.mule4.esb;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bounds the number of flows reported under their own name. Once the clamp (agent property
 * "mule.flowname.clamp") is reached, new flows are reported as "Mule|Flow|Default".
 */
public class MuleFlowNameClamp {

    public static final String FLOW_NAME_CLAMP_PROPERTY = "mule.flowname.clamp";
    private static final int DEFAULT_CLAMP = 100;
    private static final String FLOW_PATH_PREFIX = "Mule|Flow|";
    private static final String DEFAULT_FLOW_NAME = "Default";

    private static final Set<String> FLOW_NAMES = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so tracer threads see the value init sets.
     */
    private static volatile int clamp = DEFAULT_CLAMP;

    private MuleFlowNameClamp() {
    }

    public static void init(IAgent agent) {
        // 100 when the property is not set.
        clamp = agent.IAgent_getIndexedProperties().getIntProperty(FLOW_NAME_CLAMP_PROPERTY, DEFAULT_CLAMP);
    }

    /**
     * Returns the flow path of a flow already known or newly accepted, else the Default flow path
     * (and "flowName" in the invocation data becomes "Default").
     */
    public static String buildFlowNameClampValidation(String flowPath, InvocationData invocationData) {
        // Names are kept without the "Mule|Flow|" prefix: "Mule|Flow|orders" is stored as
        // "orders". flowNameExists expects that bare name.
        String flowName = flowPath.startsWith(FLOW_PATH_PREFIX) ? flowPath.substring(FLOW_PATH_PREFIX.length()) : flowPath;
        // Known names skip the lock.
        if (FLOW_NAMES.contains(flowName)) {
            return flowPath;
        }
        // The check and the add happen under one lock, so two threads cannot both pass size <
        // clamp and push the set past the clamp.
        synchronized (FLOW_NAMES) {
            if (FLOW_NAMES.contains(flowName) || FLOW_NAMES.size() < clamp) {
                FLOW_NAMES.add(flowName);
                return flowPath;
            }
        }
        // Only a flow refused by the clamp changes "flowName".
        invocationData.put("flowName", DEFAULT_FLOW_NAME);
        return FLOW_PATH_PREFIX + DEFAULT_FLOW_NAME;
    }

    public static boolean flowNameExists(String flowName) {
        return flowName != null && FLOW_NAMES.contains(flowName);
    }
}
