/*
 * Implements the agent's servlet request helper by calling methods on Grizzly's request packet
 * through MuleGatewayReflectionUtil. setGrizzlyServletHelper must be called first to store a
 * fallback packet; each query then uses the argument when it is non-null, else that packet.
 * Results that are null become null strings rather than "null".
 */
package com.ca.apm.agent.extension.mule4.grizzlyhelper;

import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil;
import com.ca.apm.agent.extension.mule4.mule.MuleHttpOperationsDataFetcher;
import com.wily.introscope.agent.trace.servlet.IServletRequestHelper;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.util.Objects;

/**
 * Answers the agent's questions about an inbound request from Grizzly's HttpRequestPacket. When the
 * agent passes no request, the packet of the Mule Grizzly request this helper was set with is used.
 */
public class GrizzlyServletHelper implements IServletRequestHelper {

    /**
     * Parameter type names for the reflective getHeader(String) call.
     */
    private static final String[] STRING_PARAM = new String[] { String.class.getName() };
    private Object requestPacket;
    private IModuleFeedbackChannel feedback;

    public void setGrizzlyServletHelper(Object grizzlyHttpRequest) {
        // The packet is taken once, when the helper is set; later queries with a null request
        // reuse it.
        this.requestPacket = MuleHttpOperationsDataFetcher.getHttpRequestPacket(grizzlyHttpRequest);
    }

    public void setFeedback(IModuleFeedbackChannel feedback) {
        this.feedback = feedback;
    }

    private Object packet(Object request) {
        return request != null ? request : requestPacket;
    }

    public String getRequestURI(Object request) {
        return Objects.toString(MuleGatewayReflectionUtil.getObjectFromSCMethod(packet(request), "getRequestURI"), null);
    }

    public String getMethod(Object request) {
        return Objects.toString(MuleGatewayReflectionUtil.getObjectFromSCMethod(packet(request), "getMethod"), null);
    }

    public String getHeader(Object request, String name) {
        String value = Objects.toString(MuleGatewayReflectionUtil.getObjectFromSCMethod(packet(request), "getHeader", STRING_PARAM, new Object[] { name }), null);
        // Trace output only when a channel was set and its trace level is on.
        if (feedback != null && feedback.isTraceEnabled()) {
            feedback.trace(Mule4GatewayConstants.MODULE, "GrizzlyServletHelper - header " + name + " : " + value);
        }
        return value;
    }
}
