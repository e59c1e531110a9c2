package com.ca.apm.agent.extension.mule4.esb.formatter;

import com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil;
import com.wily.introscope.agent.trace.InvocationData;

import java.util.Objects;

/**
 * Reads data of the outbound request that Mule hands to the async HTTP client.
 */
public class MuleAsyncDataResolver {

    private static final MuleAsyncDataResolver INSTANCE = new MuleAsyncDataResolver();

    private MuleAsyncDataResolver() {
    }

    public static MuleAsyncDataResolver getInstance() {
        return INSTANCE;
    }

    /**
     * The HTTP method of the given request, or when none is given, of the request in parameter 0.
     */
    public String getHttpMethod(Object request, InvocationData invocationData) {
        // In the async client's executeRequest, parameter 0 is the outbound Request.
        Object outboundRequest = request != null ? request : invocationData.getInvocationParameterAsObject(0);
        // A missing method stays null, never the text "null".
        return Objects.toString(MuleGatewayReflectionUtil.getObjectFromSCMethod(outboundRequest, "getMethod"), null);
    }
}
