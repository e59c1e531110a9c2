/*
 * Holds the feedback Module named "Mule4Gateway", which GrizzlyServletHelper tags its trace
 * messages with.
 */
package com.ca.apm.agent.extension.mule4.gateway.util;

import com.wily.util.feedback.Module;

public class Mule4GatewayConstants {

    public static final Module MODULE = new Module("Mule4Gateway");

    private Mule4GatewayConstants() {
    }
}
