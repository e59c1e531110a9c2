/*
 * Traces the moment an HTTP response is ready to send and links it to data recorded for the
 * matching request. On start it reads the response's status code and reason phrase. It pulls the
 * listener and HTTP request out of the callback object's fields by reflection and builds a key
 * from the flow name plus the request's hex hash code. That key is used to look up a
 * MuleRequestData in CrossTracerDataStore, which supplies outgoing correlation parameters, the
 * request path and, on finish, the start time for an average response-time metric. Values travel
 * from start to finish and to the property callback as keys on the InvocationData.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.common.data.MuleRequestData;
import com.ca.apm.agent.extension.mule4.common.store.CrossTracerDataStore;
import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4Gateway;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleRequestParamNames;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.ca.apm.agent.extension.mule4.mule.MuleHttpOperationsDataFetcher;
import com.ca.apm.agent.extension.mule4.mule.MuleKeywords;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself as the InvocationData parameter callback, so addParameters runs against the
 * same InvocationData that startTrace filled.
 */
public class MuleHttpResponseTracer extends BlamePointTracer implements IInvocationDataParameterCallback {
    private static final String REASON_PHRASE = "Reason Phrase";
    private static final String STATUS_CODE = "Status Code";
    /**
     * InvocationData key holding the store key, so finishTrace can find the same
     * CrossTracerDataStore entry that startTrace read.
     */
    private static final String LISTENER_HASHCODE = "LISTENER_HASHCODE";
    private static final String AVERAGE_RESPONSE_TIME_METRIC_NAME = "average_response_time_metric_name";
    private static final String ASYNC_AVERAGE_RESPONSE_TIME_MS = "Async Average Response Time (ms)";
    private static final String REQUEST_HANDLER_FIELD_NAME = "request_handler_field_name";
    private static final String REQUEST_FIELD_NAME = "request_field_name";
    private static final String GRIZZLY_REQUEST_FIELD_NAME = "grizzly_request_field_name";
    private static final String ATTRIBUTE_FLOW_NAME = "TTPlugin.globalAttribute.FlowName";

    private String averageResponseTimeMetricName;
    private String requestHandlerFieldName;
    private String httpRequestFieldName;
    private final IModuleFeedbackChannel moduleFeedback;

    public MuleHttpResponseTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        moduleFeedback = agent.IAgent_getModuleFeedback();
        // Each tracer parameter falls back to a built-in default when it is missing or empty.
        this.averageResponseTimeMetricName = parameters.get(AVERAGE_RESPONSE_TIME_METRIC_NAME);
        if (this.averageResponseTimeMetricName == null || this.averageResponseTimeMetricName.isEmpty()) {
            this.averageResponseTimeMetricName = ASYNC_AVERAGE_RESPONSE_TIME_MS;
        }
        // Name of the field on the callback object that holds the listener; it is read
        // reflectively in extractRequestHandlerData.
        this.requestHandlerFieldName = parameters.get(REQUEST_HANDLER_FIELD_NAME);
        if (this.requestHandlerFieldName == null || this.requestHandlerFieldName.isEmpty()) {
            this.requestHandlerFieldName = "val$requestHandler";
        }
        String requestFieldName = parameters.get(REQUEST_FIELD_NAME);
        if (requestFieldName == null || requestFieldName.isEmpty()) {
            requestFieldName = "val$request";
        }
        // Name of the field on the callback object that holds the HTTP request whose hash code
        // forms the store key.
        this.httpRequestFieldName = parameters.get(GRIZZLY_REQUEST_FIELD_NAME);
        if (this.httpRequestFieldName == null || this.httpRequestFieldName.isEmpty()) {
            this.httpRequestFieldName = "val$httpRequest";
        }
        // Hands this agent's feedback channel to the shared ModuleFeedbackHolder singleton.
        ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(moduleFeedback);
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        Object httpResponseReadyCallback = invocationData.getInvocationObject();

        // With no response parameter it returns before super.ITracer_startTrace, so nothing is
        // extracted or stored for this call.
        Object response = invocationData.getInvocationParameterAsObject(0);
        if (response == null) {
            if (moduleFeedback.isDebugEnabled()) {
                moduleFeedback.debug(Mule4GatewayConstants.MODULE, "response parameter is NULL, will not process anything");
            }
            return;
        }

        // Runs before super.ITracer_startTrace so that the app data, request and parameter keys
        // are already on the InvocationData when the base tracer starts.
        extractRequestHandlerData(invocationData, httpResponseReadyCallback);

	    // For extracting status code and reason phrase
        invocationData.setParameterCallback(this);
        int statusCode = MuleHttpOperationsDataFetcher.getStatusCodeFromResponse(response);
        String responseReason = MuleHttpOperationsDataFetcher.getReasonPhraseFromResponse(response);
        // The status code is stored as a string, for example 200 becomes "200"; the reason phrase
        // is stored as returned, even if null.
        invocationData.put(STATUS_CODE, String.valueOf(statusCode));
        invocationData.put(REASON_PHRASE, responseReason);
	    
	    super.ITracer_startTrace(tracerIndex, invocationData);
    }

    private void extractRequestHandlerData(InvocationData invocationData, Object httpResponseReadyCallback) {
        Object httpListener = MuleGatewayReflectionUtil.getObjectFromField(httpResponseReadyCallback, this.requestHandlerFieldName);
        // Without a listener nothing else is extracted, so LISTENER_HASHCODE stays unset and
        // finishTrace finds no key.
        if(httpListener == null)
            return;

        MuleAppData muleAppData = MuleExtractData.getMuleAppData(httpListener);
        if (moduleFeedback.isDebugEnabled()) {
            moduleFeedback.debug(Mule4GatewayConstants.MODULE, "MuleHttpResponseTracer - " + muleAppData);
        }
        invocationData.put(MuleKeywords.MULE_FLOW_APP_DATA.getName(), muleAppData);

        Object grizzlyHttpRequest = MuleGatewayReflectionUtil.getObjectFromField(httpResponseReadyCallback, this.httpRequestFieldName);
        // A missing request field stops here, after the app data was already stored, so the
        // flow-name properties still appear but there is no correlation or metric.
        if(grizzlyHttpRequest == null)
            return;        
        invocationData.put(MuleKeywords.GRIZZLY_HTTP_REQUEST.getName(), grizzlyHttpRequest);


        // The two parts are joined with no separator: flow "main" and hex hash "1f2e3d" give the
        // key "main1f2e3d".
        String objHashCode = MuleExtractData.getFlowName(muleAppData) + MuleExtractData.getHexHashCode(grizzlyHttpRequest);
        invocationData.put(LISTENER_HASHCODE, objHashCode);

        // The store entry is only read here, not removed, so it is still there for finishTrace.
        verifyAndSetCorrelation(objHashCode);

        // The map is empty when the store has no entry for the key.
        Map<String, String> parameters = prepareResponseParameters(objHashCode);
        invocationData.put(MuleRequestParamNames.REQUEST_PARAMETERS.getValue(), parameters);
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
        // This is null when extraction returned early; remove then has no matching entry unless
        // the store maps that key.
        String objHashCode = (String)invocationData.get(LISTENER_HASHCODE);
        // Remove consumes the entry once, so a repeated finish for the same key records no second
        // data point.
        MuleRequestData requestData = (MuleRequestData)CrossTracerDataStore.remove(objHashCode);
        if (requestData != null) {
            long startTime = requestData.getStartTime();
            // Elapsed time is the wall-clock finish of this call minus the request's stored start
            // time, for example 1250 − 1000 = 250.
            long elapsedTime = invocationData.getWallClockFinishTime() - startTime;
            String componentName = invocationData.getComponentNameAt(tracerIndex);
            getAgent().IAgent_getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(averageResponseTime(componentName))
                    .ILongAggregatingDataAccumulator_recordDataPoint(elapsedTime);
        }
        super.ITracer_finishTrace(tracerIndex, invocationData);
    }

    private String averageResponseTime(String componentName) {
        // With component "Comp" the name is "Frontends|Comp", then the Mule4Gateway separator,
        // then the configured metric name.
        return "Frontends|" + componentName + Mule4Gateway.METRIC_SEPARATOR.getValue() + averageResponseTimeMetricName;
    }

    private Map<String, String> prepareResponseParameters(String objHashCode) {
        Map<String, String> parameters = new HashMap<>();
        MuleRequestData requestData = (MuleRequestData) CrossTracerDataStore.get(objHashCode);
        if (requestData != null) {
            if (moduleFeedback.isDebugEnabled()) {
                moduleFeedback.debug(Mule4GatewayConstants.MODULE, "MuleHttpResponseTracer - Request Data : " + requestData);
            }
            // Only the request path is carried over from the stored request data.
            parameters.put(MuleRequestParamNames.REQUEST_PATH.getValue(), requestData.getRequestPath());
        } else if (moduleFeedback.isDebugEnabled()) {
            moduleFeedback.debug(Mule4GatewayConstants.MODULE, "MuleHttpResponseTracer - Key not found : " + objHashCode);
        }
        return parameters;
    }

    @Override
    public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map properties) {
        // This is absent when the listener field could not be read, and then only the status
        // fields are added.
        MuleAppData muleAppData = (MuleAppData)invocationData.get(MuleKeywords.MULE_FLOW_APP_DATA.getName());
        if (muleAppData != null && muleAppData.hasFlowName()) {
            properties.put(ATTRIBUTE_FLOW_NAME, muleAppData.getFlowName());
        }
        if (muleAppData != null && muleAppData.hasPolicyName()) {
            properties.put(MuleKeywords.ATTR_KEY_PREFIX.getName() + MuleKeywords.ATTRIBUTE_POLICY_NAME.getName(), muleAppData.getPolicyName());
        }
        if (muleAppData != null && muleAppData.hasPluginName()) {
            properties.put(MuleKeywords.ATTRIBUTE_PLUGIN_NAME.getName(), muleAppData.getPluginName());
        }

        // Status code and reason phrase are added in every case, with null values if startTrace
        // never stored them.
        properties.put(STATUS_CODE, invocationData.get(STATUS_CODE));
        properties.put(REASON_PHRASE, invocationData.get(REASON_PHRASE));
    }

	/**
	 * Only acts when the store entry has a non-empty correlation ID. The first comma-separated
	 * part is compared with the cross-process cache's current ID, for example "abc,def" gives
	 * "abc". A match builds the CorrelationId with the one-argument constructor, and a mismatch
	 * uses the constructor with the true flag. In both cases the transaction trace ID and caller
	 * component ID from the request are then added as outgoing parameters.
	 */
	private void verifyAndSetCorrelation(String objHashCode) {
        MuleRequestData requestData = (MuleRequestData) CrossTracerDataStore.get(objHashCode);
        if (requestData != null) {
            String corIdOutValue = requestData.getCorrelationId();
            if (corIdOutValue != null && !corIdOutValue.isEmpty()) {
                SharedCrossProcessData crossProcessDataCache = getComponentTracer().getCrossProcessDataCache();
                String correlationId = corIdOutValue.split(",")[0];
                if (crossProcessDataCache.getCorrelationID() != null && crossProcessDataCache.getCorrelationID().equals(correlationId)) {
                    CorrelationId corId = new CorrelationId(corIdOutValue);
                    corIdOutValue = corId.getCurrentOutgoingCorrelationIdStrippedForHeader();
                } else {
                    CorrelationId corId = new CorrelationId(corIdOutValue, true);
                    corIdOutValue = corId.getCurrentOutgoingCorrelationIdStrippedForHeader();
                }
                crossProcessDataCache.addParamOut("TxnTraceId", requestData.getTxnTraceId());
                crossProcessDataCache.addParamOut("Caller Component ID", requestData.getCallerComponentId());
                if (moduleFeedback.isDebugEnabled()) {
                    moduleFeedback.debug(Mule4GatewayConstants.MODULE, "MuleHttpResponseTracer - CORRELATION_ID : " + corIdOutValue);
                }
            }
        }
    }
}
