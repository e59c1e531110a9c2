/*
 * Traces a synchronous HTTP frontend for a Mule listener. From the request context in the first
 * invocation parameter, it builds a map of the request path, URL and client ID and correlation ID
 * headers, and extracts app data from the listener, storing both in the InvocationData. It also
 * records a MuleRequestData in CrossTracerDataStore under a key made of the flow name plus the
 * request's hex hash code. It then registers itself as the parameter callback before starting the
 * superclass trace. The callback copies flow, policy, plugin and client ID values into the trace
 * properties. No user ID is captured, unlike the async tracer.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.common.data.MuleRequestData;
import com.ca.apm.agent.extension.mule4.common.store.CrossTracerDataStore;
import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleRequestParamNames;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.ca.apm.agent.extension.mule4.mule.MuleHttpOperationsDataFetcher;
import com.ca.apm.agent.extension.mule4.mule.MuleKeywords;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.FrontendTracer;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MuleHttpRequestFrontendTracer extends FrontendTracer implements IInvocationDataParameterCallback{

    private static final String ATTRIBUTE_FLOW_NAME = "TTPlugin.globalAttribute.FlowName";
    private static final String ATTRIBUTE_POLICY_NAME = "Policy Name";
    private static final String ATTRIBUTE_PLUGIN_NAME = "Plugin Name";
    private static final String ATTRIBUTE_CLIENT_ID = "Client ID";
    private final IModuleFeedbackChannel moduleFeedback;

    public MuleHttpRequestFrontendTracer(IAgent agent, AttributeListing params,
                                         ProbeIdentification prb, Object sampleTracedObject) {
        super(agent, params, prb, sampleTracedObject);
        moduleFeedback = agent.IAgent_getModuleFeedback();
        //initiate module feedback singleton object
        ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(moduleFeedback);
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        // Stored first so the wall-clock start is set even on the early returns below, and it is
        // later copied into MuleRequestData.
        invocationData.storeWallClockStartTime();

        Object httpListener = invocationData.getInvocationObject();
        Object requestContext = invocationData.getInvocationParameterAsObject(0);
        // Returning here skips the store entry, the callback registration and the superclass
        // start.
        if(requestContext == null) {
            if(moduleFeedback.isDebugEnabled()){
                moduleFeedback.debug(Mule4GatewayConstants.MODULE,"requestContext parameter is NULL, will not process anything");
            }
            return;
        }

        Object httpRequest = MuleHttpOperationsDataFetcher.getRequestFromRC(requestContext);
        if(httpRequest == null) {
            if(moduleFeedback.isDebugEnabled()){
                moduleFeedback.debug(Mule4GatewayConstants.MODULE,"httpRequest parameter is NULL part of requestContext, will not process anything");
            }
            return;
        }

        //get request parameters
        Map<String, String> parameters = prepareRequestParameters(httpRequest);
        invocationData.put(MuleRequestParamNames.REQUEST_PARAMETERS.getValue(), parameters);

        MuleAppData muleAppData = MuleExtractData.getMuleAppData(httpListener);
        if (moduleFeedback.isDebugEnabled()){
            moduleFeedback.info(Mule4GatewayConstants.MODULE, "MuleHttpRequestFrontendTracer - " + muleAppData);
        }
        invocationData.put(MuleKeywords.MULE_FLOW_APP_DATA.getName(), muleAppData);

        // Key example: flow name "orders" with hex hash "1a2b" gives "orders1a2b". The same key is
        // kept on requestData as objHashCode, so the stored entry carries its own key.
        String objHashCode = MuleExtractData.getFlowName(muleAppData)+MuleExtractData.getHexHashCode(httpRequest);
        MuleRequestData requestData = new MuleRequestData();
        requestData.setStartTime(invocationData.getWallClockStartTime());
        // Path and correlation ID come from the map just built, and the correlation ID is null
        // when that header was absent.
        requestData.setRequestPath(parameters.get(MuleRequestParamNames.REQUEST_PATH.getValue()));
        requestData.setCorrelationId(parameters.get(MuleRequestParamNames.COR_ID.getValue()));
        requestData.setFlowName(MuleExtractData.getFlowName(muleAppData));
        requestData.setObjHashCode(objHashCode);

        CrossTracerDataStore.put(objHashCode, requestData);
        if (moduleFeedback.isDebugEnabled()){
            moduleFeedback.debug(Mule4GatewayConstants.MODULE,"MuleHttpRequestFrontendTracer - Request Data : "+requestData);
        }

        // Registered before the superclass start so the agent can call
        // IInvocationDataParameterCallback_addParameters with this invocation's data.
        invocationData.setParameterCallback(this);
        super.ITracer_startTrace(tracerIndex, invocationData);

    }

    /**
     * Same rules as the async tracer's version: path and URL keys are always put, and header
     * values are added only when that name is present in a non-empty header collection.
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

        String clientIdName  = MuleRequestParamNames.CLIENT_ID.getValue();
        String corIdName = MuleRequestParamNames.COR_ID.getValue();

        if(headerNames.contains(clientIdName)){
            String clientIdValue = MuleHttpOperationsDataFetcher.getHeaderValueFromRequest(httpRequest,clientIdName);
            parameters.put(clientIdName,clientIdValue);
        }

        if(headerNames.contains(corIdName)){
            parameters.put(corIdName, MuleHttpOperationsDataFetcher.getHeaderValueFromRequest(httpRequest,corIdName));
        }
        return parameters;
    }

    /**
     * Writes into the agent-supplied properties map rather than decorating a component. Flow,
     * policy and plugin each need non-null app data and a passing has-check, and client ID is
     * added only when that header was captured.
     */
    public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map properties) {
        MuleAppData muleAppData = (MuleAppData) invocationData.get(MuleKeywords.MULE_FLOW_APP_DATA.getName());
        if (muleAppData != null && muleAppData.hasFlowName()) {
            properties.put(ATTRIBUTE_FLOW_NAME, muleAppData.getFlowName());
        }
        if (muleAppData != null && muleAppData.hasPolicyName() ) {
            properties.put(MuleKeywords.ATTR_KEY_PREFIX.getName()+ATTRIBUTE_POLICY_NAME,muleAppData.getPolicyName());
        }
        if (muleAppData != null && muleAppData.hasPluginName() ) {
            properties.put(ATTRIBUTE_PLUGIN_NAME,muleAppData.getPluginName());
        }

        Map<String, String> parameters =
                (Map)invocationData.get(MuleRequestParamNames.REQUEST_PARAMETERS.getValue());
        // Guards the raw Map cast against a missing request-parameter entry; in that case only the
        // app-data properties are added.
        if(parameters ==null){
            return;
        }
        String clientId = parameters.get(MuleRequestParamNames.CLIENT_ID.getValue());
        if (clientId!=null) {
            properties.put(ATTRIBUTE_CLIENT_ID, clientId);
        }
    }
}
