/*
 * Builds a metric name by filling the {flowName} and {URL} placeholders of a template name with
 * data from the current Mule invocation. INameFormatter_format takes the flow name from
 * MuleAppData, which is either cached in the invocation data or extracted from the invoked object.
 * It then derives the path from a Grizzly HTTP request through the agent's URL normalization and,
 * failing that, from a stored request-parameter map. A placeholder with no data to fill it stays
 * in the name unchanged.
 */
package com.ca.apm.agent.extension.mule4.nameformatter;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleRequestParamNames;
import com.ca.apm.agent.extension.mule4.grizzlyhelper.GrizzlyServletHelper;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.ca.apm.agent.extension.mule4.mule.MuleHttpOperationsDataFetcher;
import com.ca.apm.agent.extension.mule4.mule.MuleKeywords;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.hc2.UrlGroupingProvider;
import com.wily.util.StringUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.util.Collections;
import java.util.Map;

/**
 * A class that decorates the metric name with flow name and the URL
 *
 */
public class MuleHttpRequestNameFormatter implements INameFormatter {

    /**
     * Placeholder tokens searched for in the incoming metric name; COLON and UNDER_SCORE drive the
     * path clean-up before the path is inserted.
     */
    private static final String FLOW_NAME = "{flowName}";
    private static final String URL = "{URL}";
    private static final char COLON = ':';
    private static final char UNDER_SCORE = '_';
    private final IModuleFeedbackChannel moduleFeedback;
    private final IAgent agent;
    private final String charEncoding;

    /**
     * The constructor
     * @param agent
     */
    public MuleHttpRequestNameFormatter(IAgent agent) {
        this.agent = agent;
        // Read once at construction and passed to URL normalization on every format call.
        this.charEncoding = agent.IAgent_getIndexedProperties().getProperty("introscope.agent.charEncoding");
        this.moduleFeedback = agent.IAgent_getModuleFeedback();
    }

    @Override
    public String INameFormatter_format(String name, InvocationData invocationData) {
        // Prefers app data already stored under the flow-app-data key, and only extracts it from
        // the invoked object when none is stored.
        MuleAppData muleAppData = (MuleAppData)invocationData.get(MuleKeywords.MULE_FLOW_APP_DATA.getName());
        if (muleAppData == null) {
            muleAppData = MuleExtractData.getMuleAppData(invocationData.getInvocationObject());
        }
        if(moduleFeedback.isTraceEnabled()){
            moduleFeedback.trace(Mule4GatewayConstants.MODULE, "MuleHttpRequestNameFormatter - MuleAppData - "+ muleAppData);
        }
        if (muleAppData != null) {
            if (muleAppData.hasFlowName()) {
                String flowName = muleAppData.getFlowName();
                name = StringUtils.replace(name, FLOW_NAME, flowName);
            }
        }
        String path = null;
        Object grizzlyHttpRequest = invocationData.get(MuleKeywords.GRIZZLY_HTTP_REQUEST.getName());
        if (grizzlyHttpRequest != null) {
            GrizzlyServletHelper servletHelper = new GrizzlyServletHelper();
            servletHelper.setGrizzlyServletHelper(grizzlyHttpRequest);
            servletHelper.setFeedback(this.moduleFeedback);
            Object httpRequestPacket = MuleHttpOperationsDataFetcher.getHttpRequestPacket(grizzlyHttpRequest);
            // The normalized path takes precedence over the stored request path, which is only
            // consulted below when this yields null or an empty string.
            path = UrlGroupingProvider.getNormalizedURL(agent, Collections.emptyMap(), servletHelper, httpRequestPacket, invocationData,  charEncoding);
        }
        Map<String, String> requestParams = (Map<String, String>) invocationData.get(MuleRequestParamNames.REQUEST_PARAMETERS.getValue());
        if(isEmpty(path) &&  requestParams!=null) {
            path = requestParams.get(MuleRequestParamNames.REQUEST_PATH.getValue());
        }
        if (!isEmpty(path)) {
            // Colons in the path are replaced before insertion, e.g. a path of /orders:list
            // becomes /orders_list, so the URL adds no colon to the metric name.
            path = path.replace(COLON, UNDER_SCORE);
            name = StringUtils.replace(name, URL, path);
        }
        return name;
    }

    private boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
