/*
 * Builds a backend metric name by replacing the {protocol}, {host}, {port} and {path} placeholders
 * in the given name with parts of the URI returned by getUri on invocation parameter 0. All parts
 * are read by reflection. When no URI comes back, the name is returned unchanged. The port falls
 * back to the scheme default and the path loses one leading slash, and the final name is logged
 * when trace feedback is enabled.
 */
package com.ca.apm.agent.extension.mule4.nameformatter;

import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.StringUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

/**
 * Names an HTTP backend from the outbound request in parameter 0, filling {protocol}, {host},
 * {port} and {path}; the name is left as it is without a request.
 */
public class MuleHttpClientNameFormatter implements INameFormatter {

    private static final String PROTOCOL = "{protocol}";
    private static final String HOST = "{host}";
    private static final String PORT = "{port}";
    private static final String PATH = "{path}";
    /**
     * Taken from the agent once, at construction, and used only for trace output.
     */
    private final IModuleFeedbackChannel moduleFeedback;

    public MuleHttpClientNameFormatter(IAgent agent) {
        this.moduleFeedback = agent.IAgent_getModuleFeedback();
    }

    @Override
    public String INameFormatter_format(String name, InvocationData invocationData) {
        Object uri = MuleGatewayReflectionUtil.getObjectFromSCMethod(invocationData.getInvocationParameterAsObject(0), "getUri");
        if (uri == null) {
            return name;
        }
        // String.valueOf turns a null scheme into the text "null", which then fails the https
        // check below and leads to port 80.
        String protocol = String.valueOf(MuleGatewayReflectionUtil.getObjectFromSCMethod(uri, "getScheme"));
        Object port = MuleGatewayReflectionUtil.getObjectFromSCMethod(uri, "getPort");
        // A port that is missing, not an Integer or negative falls back to 443 when the scheme
        // equals https in any letter case, and to 80 otherwise; for example, a port of -1 with
        // scheme HTTPS gives 443.
        if (!(port instanceof Integer) || (Integer) port < 0) {
            port = "https".equalsIgnoreCase(protocol) ? 443 : 80;
        }
        String path = (String) MuleGatewayReflectionUtil.getObjectFromSCMethod(uri, "getPath");
        // A null path becomes empty, and only one leading slash is dropped, so "/items" gives
        // "items" and "//x" gives "/x".
        path = path == null ? "" : path.startsWith("/") ? path.substring(1) : path;
        name = StringUtils.replace(name, PROTOCOL, protocol);
        // The host also goes through String.valueOf, so a missing host is written into the name as
        // "null".
        name = StringUtils.replace(name, HOST, String.valueOf(MuleGatewayReflectionUtil.getObjectFromSCMethod(uri, "getHost")));
        name = StringUtils.replace(name, PORT, String.valueOf(port));
        name = StringUtils.replace(name, PATH, path);
        if (moduleFeedback.isTraceEnabled()) {
            moduleFeedback.trace(Mule4GatewayConstants.MODULE, "MuleHttpClientNameFormatter - " + name);
        }
        return name;
    }
}
