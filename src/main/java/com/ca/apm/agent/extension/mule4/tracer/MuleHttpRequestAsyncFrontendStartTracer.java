/*
 * Traces the start of an asynchronous HTTP frontend for a Mule listener. It takes the Grizzly
 * request out of the request context (the first invocation parameter), stores that request, a map
 * of the path, URL and selected header values, and the app data taken from the listener in the
 * InvocationData. It then lets the superclass start the async trace and finally decorates the
 * async frontend component with the flow, policy, plugin, client ID and user ID values. The
 * getHttpRequestHelper, getHttpRequestObject and getApplicationName overrides read entries that
 * ITracer_startTrace stores under the same keys. The tracer also reports itself shut off when a
 * configured Mule version property holds an unexpected value.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleRequestParamNames;
import com.ca.apm.agent.extension.mule4.grizzlyhelper.GrizzlyServletHelper;
import com.ca.apm.agent.extension.mule4.mule.MuleDebugLog;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.ca.apm.agent.extension.mule4.mule.MuleHttpOperationsDataFetcher;
import com.ca.apm.agent.extension.mule4.mule.MuleKeywords;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncHttpFrontendStartTracer;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.servlet.IHttpRequestHelper;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MuleHttpRequestAsyncFrontendStartTracer extends AsyncHttpFrontendStartTracer {

    /**
     * Decoration keys: only the policy name gets MuleKeywords.ATTR_KEY_PREFIX in injectParameters,
     * and the others are used exactly as written.
     */
    private static final String ATTRIBUTE_FLOW_NAME = "TTPlugin.globalAttribute.FlowName";
    private static final String ATTRIBUTE_POLICY_NAME = "Policy Name";
    private static final String ATTRIBUTE_PLUGIN_NAME = "Plugin Name";
    private static final String ATTRIBUTE_CLIENT_ID = "Client ID";
    /**
     * Header name taken from the "userid.header.parameter" probe parameter; when it is null or
     * blank, monitorUserId returns false and no user ID is captured.
     */
    private final String userIdHeaderField;
    private final IModuleFeedbackChannel moduleFeedback;

    /**
     * Besides holding the agent's feedback channel, it hands that channel to the
     * ModuleFeedbackHolder singleton and loads the async frontend debug-log settings from the
     * agent's indexed properties.
     */
    public MuleHttpRequestAsyncFrontendStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject){
        super(agent, parameters, probe, sampleTracedObject);
        moduleFeedback = agent.IAgent_getModuleFeedback();
        userIdHeaderField = parameters.get("userid.header.parameter");
        //initiate module feedback singleton object
        ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(moduleFeedback);

        MuleDebugLog.getInstance().readAsyncFrontendDebugLogFromConfig(agent.IAgent_getIndexedProperties());
    }

    @Override
    protected IHttpRequestHelper getHttpRequestHelper(InvocationData invocationData){
        // Reads the Grizzly request that ITracer_startTrace stored under GRIZZLY_HTTP_REQUEST, and
        // gives the helper the same feedback channel this tracer logs to.
        Object grizzlyHttpRequest = invocationData.get(MuleKeywords.GRIZZLY_HTTP_REQUEST.getName());
        GrizzlyServletHelper helper = new GrizzlyServletHelper();
        helper.setGrizzlyServletHelper(grizzlyHttpRequest);
        helper.setFeedback(moduleFeedback);
        return helper;
    }

    @Override
    protected Object getHttpRequestObject(InvocationData invocationData){
        Object grizzlyHttpRequest = invocationData.get(MuleKeywords.GRIZZLY_HTTP_REQUEST.getName());
        // Converts the stored Grizzly request into its request packet through the data fetcher.
        return MuleHttpOperationsDataFetcher.getHttpRequestPacket(grizzlyHttpRequest);
    }

    @Override
    protected String getApplicationName(InvocationData invocationData){
        MuleAppData muleAppData = (MuleAppData) invocationData.get(MuleKeywords.MULE_FLOW_APP_DATA.getName());
        // The flow name stands in as the application name, with null when no app data was stored.
        return (muleAppData != null) ? muleAppData.getFlowName() : null;
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        // The start time is stored before any early return, so it is set even when the request is
        // not processed.
        invocationData.storeWallClockStartTime();

        // First param -> requestContext
        Object httpListener = invocationData.getInvocationObject();
        Object requestContext = invocationData.getInvocationParameterAsObject(0);
        // Without a request context nothing is stored and super.ITracer_startTrace is never
        // reached, so no async frontend is started for this call.
        if (requestContext == null) {
            if(moduleFeedback.isDebugEnabled()){
                moduleFeedback.debug(Mule4GatewayConstants.MODULE,"requestContext parameter is NULL, will not process anything");
            }
            return;
        }

        Object grizzlyHttpRequest = MuleHttpOperationsDataFetcher.getRequestFromRC(requestContext);
        if(grizzlyHttpRequest == null) {
            if(moduleFeedback.isDebugEnabled())
                moduleFeedback.debug(Mule4GatewayConstants.MODULE,"grizzlyHttpRequest parameter is NULL part of requestContext, will not process anything");
            return;
        }

        // Must be stored before the superclass start, because the request helper and request
        // object hooks look it up under this key.
        invocationData.put(MuleKeywords.GRIZZLY_HTTP_REQUEST.getName(),grizzlyHttpRequest);
        Map<String, String> parameters = prepareRequestParameters(grizzlyHttpRequest);
        invocationData.put(MuleRequestParamNames.REQUEST_PARAMETERS.getValue(), parameters);
        // The invocation target is the HTTP listener, and its app data is stored under
        // MULE_FLOW_APP_DATA for getApplicationName and injectParameters.
        MuleAppData muleAppData = MuleExtractData.getMuleAppData(httpListener);
        if (moduleFeedback.isTraceEnabled()){
            moduleFeedback.trace(Mule4GatewayConstants.MODULE, "MuleHttpRequestAsyncFrontendStartTracer - " + muleAppData);
        }
        invocationData.put(MuleKeywords.MULE_FLOW_APP_DATA.getName(), muleAppData);
        super.ITracer_startTrace(tracerIndex, invocationData);
        MuleDebugLog.getInstance().asyncFrontendStartLogMessage(invocationData,moduleFeedback);
        // Decoration runs after the superclass start, which sets up the async component
        // that asyncStack decorates.
        injectParameters(invocationData);
    }

    /**
     * Path and URL keys are always put, even if their values are null. Header entries are added
     * only when the header-name collection is non-null, non-empty and contains the name. Example:
     * headers holding the client ID name but not the correlation ID name give a map of path, URL
     * and client ID.
     */
    private Map<String, String> prepareRequestParameters(Object httpRequest) {
        Map<String, String> parameters = new HashMap<>();
        String requestPath = MuleHttpOperationsDataFetcher.getPathFromRequest(httpRequest);
        String requestUri = MuleHttpOperationsDataFetcher.getRequestUrlFromRequest(httpRequest);
        parameters.put(MuleRequestParamNames.REQUEST_PATH.getValue(), requestPath);
        parameters.put(MuleRequestParamNames.REQUEST_URL.getValue(),requestUri);
        Collection<String> headerNames = MuleHttpOperationsDataFetcher.getHeaderNameFromRequest(httpRequest);

        if(headerNames ==null || headerNames.isEmpty()){
            return parameters;
        }

        String clientIdName = MuleRequestParamNames.CLIENT_ID.getValue();
        String corIdName = MuleRequestParamNames.COR_ID.getValue();

        if(headerNames.contains(clientIdName)){
            String clientIdValue = MuleHttpOperationsDataFetcher.getHeaderValueFromRequest(httpRequest,clientIdName);
            parameters.put(clientIdName, clientIdValue);
        }

        if(headerNames.contains(corIdName)){
            parameters.put(corIdName, MuleHttpOperationsDataFetcher.getHeaderValueFromRequest(httpRequest,corIdName));
        }

        // Stored under the literal key "User ID", which injectParameters reads back with the same
        // string.
        if (monitorUserId() && headerNames.contains(userIdHeaderField)) {
            String userIdValue = MuleHttpOperationsDataFetcher.getHeaderValueFromRequest(httpRequest,userIdHeaderField);
            parameters.put("User ID", userIdValue);
        }
        return parameters;
    }

    /**
     * Each of flow, policy and plugin is decorated only when app data exists and its has-check
     * passes. Of the request map, only client ID and user ID become decorations; path, URL and
     * correlation ID do not.
     */
    private void injectParameters(InvocationData invocationData) {
        MuleAppData muleAppData = (MuleAppData) invocationData.get(MuleKeywords.MULE_FLOW_APP_DATA.getName());
        if (muleAppData != null && muleAppData.hasFlowName()) {
            injectProperty(invocationData, ATTRIBUTE_FLOW_NAME, muleAppData.getFlowName());
        }
        if (muleAppData != null && muleAppData.hasPolicyName() ) {
            injectProperty(invocationData, MuleKeywords.ATTR_KEY_PREFIX.getName() + ATTRIBUTE_POLICY_NAME, muleAppData.getPolicyName());
        }
        if (muleAppData != null && muleAppData.hasPluginName() ) {
            injectProperty(invocationData, ATTRIBUTE_PLUGIN_NAME, muleAppData.getPluginName());
        }

        Map<String, String> parameters =
                (Map)invocationData.get(MuleRequestParamNames.REQUEST_PARAMETERS.getValue());
        if(parameters ==null){
            return;
        }
        String clientId = parameters.get(MuleRequestParamNames.CLIENT_ID.getValue());
        if (clientId!=null) {
            injectProperty(invocationData, ATTRIBUTE_CLIENT_ID, clientId);
        }
        String userId = parameters.get("User ID");
        if ( userId !=null) {
            injectProperty(invocationData, "User ID", userId);
        }
    }

    private boolean monitorUserId() {
        // Example: a configured value of "  " trims to empty and returns false.
        return userIdHeaderField !=null && !userIdHeaderField.trim().isEmpty();
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        // Shut off when the superclass says so, or when the Mule version property is set and
        // differs from MULE_VERSION_VALUE. An absent property never causes shutoff on its own.
        String version = getAgent().IAgent_getIndexedProperties().getProperty(MuleUtility.MULE_VERSION);
        boolean superShutoff = super.ITracerFactory_isShutoff();
        boolean shutoff = superShutoff || (version !=null && !MuleUtility.MULE_VERSION_VALUE.equals(version));
        // The frontend from the transaction cache is logged only when the superclass reported
        // shutoff.
        if(moduleFeedback.isDebugEnabled(module)) {
            if(superShutoff) {
                moduleFeedback.debug(module, " MuleHttpRequestAsyncFrontendStartTracer isShutoff - Frontend: " + VirtualStack.getTransactionCache().getFrontend());
            }
            moduleFeedback.debug(module, "MuleHttpRequestAsyncFrontendStartTracer super.ITracerFactory_isShutoff=" + superShutoff + " isShutoff=" + shutoff);
        }
        return shutoff;
    }


    private void injectProperty(InvocationData invocationData, String key, String value) {
        // Every decoration goes through the inherited asyncStack under the label "Frontend
        // component".
        asyncStack.decorateComponentWithParam(invocationData, key, value, "Frontend component");
    }
}
