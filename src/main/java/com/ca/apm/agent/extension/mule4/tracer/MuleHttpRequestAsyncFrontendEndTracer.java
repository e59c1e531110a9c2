/*
 * Ends the async frontend transaction for an HTTP response handled by a Mule 4 listener, extending
 * the agent's async HTTP frontend end tracer. At trace start it takes the response from parameter
 * 0 and the response-ready callback as the invoked object. It then stores the listener's Mule app
 * data on the invocation data, runs the base start, and optionally writes a correlation id header
 * into the response. At finish it swaps the cached frontend transaction id for a decorated value
 * while the base finish runs. Status code and reason phrase come from the same response object,
 * and shut-off follows the base class and the configured Mule version.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil;
import com.ca.apm.agent.extension.mule4.mule.MuleDebugLog;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.ca.apm.agent.extension.mule4.mule.MuleHttpOperationsDataFetcher;
import com.ca.apm.agent.extension.mule4.mule.MuleKeywords;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncHttpFrontendEndTracer;
import com.wily.introscope.agent.async.AsyncTransactionContext;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

public class MuleHttpRequestAsyncFrontendEndTracer extends AsyncHttpFrontendEndTracer {

    public boolean isNullDataResolver() {
        return true;
    }

    public int getHttpStatusCode(InvocationData invocationData) {

        // Parameter 0 is the response here as in the trace methods; status code and reason phrase
        // are both fetched from it by MuleHttpOperationsDataFetcher.
        Object response = invocationData.getInvocationParameterAsObject(0);
        return MuleHttpOperationsDataFetcher.getStatusCodeFromResponse(response);
    }

    public String getHttpStatusMessage(InvocationData invocationData) {

        Object response = invocationData.getInvocationParameterAsObject(0);
        return MuleHttpOperationsDataFetcher.getReasonPhraseFromResponse(response);

    }


    private static final String REQUEST_HANDLER_FIELD_NAME = "request_handler_field_name";


    private String requestHandlerFieldName;
    private final IModuleFeedbackChannel moduleFeedback;
    private final String responseCorIdHeaderName;
    private final AsyncVirtualStack asyncStack;


    public MuleHttpRequestAsyncFrontendEndTracer(IAgent ia, AttributeListing al, ProbeIdentification pi, Object obj) {
        super(ia, al, pi, obj);

        this.moduleFeedback = ia.IAgent_getModuleFeedback();
        this.requestHandlerFieldName = al.get(REQUEST_HANDLER_FIELD_NAME);
        if (this.requestHandlerFieldName == null || this.requestHandlerFieldName.isEmpty()) {
            // Default name of the callback field holding the request handler, used when the
            // request_handler_field_name attribute is absent or empty.
            requestHandlerFieldName = "val$requestHandler";
        }
        ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(this.moduleFeedback);

        // A null result here means no correlation header is added to any response.
        this.responseCorIdHeaderName = readResponseCorIdHeaderName(al);
        this.asyncStack = AsyncVirtualStack.getInstance(ia);
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        Object httpResponseReadyCallback = invocationData.getInvocationObject();

        Object response = invocationData.getInvocationParameterAsObject(0);
        // A null response returns before the base start, so neither app data, the base start nor
        // the header happen for that call.
        if (response == null) {
            if (moduleFeedback.isDebugEnabled()) {
                moduleFeedback.debug(Mule4GatewayConstants.MODULE, "response parameter is NULL, will not process anything");
            }

            return;
        }

        // Order matters: app data is stored on the invocation data before the base start runs, and
        // the header is written after it, so the correlation id reflects the state left by the
        // base start.
        extractRequestHandlerData(invocationData, httpResponseReadyCallback);
        super.ITracer_startTrace(tracerIndex, invocationData);
        addCoridHeaderToResponse(response);

    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {

        // Looks up the frontend entry cached for this transaction; it can be null, in which case
        // the base finish runs with nothing swapped.
        AsyncTransactionContext.AsyncComponentInvocation frontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(data);
        MuleDebugLog.getInstance().asyncFrontendEndLogMessage(data, moduleFeedback);

        String originalTransactionId = null;
        if (frontendInfo != null) {
            originalTransactionId = frontendInfo.transactionId;
            // The cached transaction id is replaced only around the base finish and put back
            // afterwards, so later readers of the cache see the original id again.
            frontendInfo.transactionId = asyncStack.getComponentDecoratedWithParam(data, "txnIdForMuleFrontend", "Frontend component");
        }

        super.ITracer_finishTrace(tracerIndex, data);

        if (frontendInfo != null) {
            frontendInfo.transactionId = originalTransactionId;
        }
    }



    private void extractRequestHandlerData(InvocationData invocationData, Object httpResponseReadyCallback) {

        // Reads the request handler field from the callback reflectively; if it yields null, no
        // app data is stored but the trace still proceeds.
        Object httpListener = MuleGatewayReflectionUtil.getObjectFromField(httpResponseReadyCallback, requestHandlerFieldName);
        if (httpListener == null) {
            return;
        }
        final MuleAppData muleAppData = MuleExtractData.getMuleAppData(httpListener);

        if (moduleFeedback.isTraceEnabled()) {
            moduleFeedback.trace(Mule4GatewayConstants.MODULE, "MuleHttpResponseTracer - " + muleAppData);
        }

        // store the extracted app data on the invocation data
        invocationData.put(MuleKeywords.MULE_FLOW_APP_DATA.getName(), muleAppData);
    }



    private void addCoridHeaderToResponse(Object response) {

        if (!shouldAddResponseHeader()) {
            return;
        }

        Map<String, String> headers = MuleHttpOperationsDataFetcher.getHeadersFromResponse(response);
        if (headers != null) {
            // Writes a fresh outgoing correlation id, stripped for header use, under the
            // configured name, replacing any header already stored under that name; a null header
            // map leaves the response untouched.
            headers.put(responseCorIdHeaderName, new CorrelationId().getOutgoingCorrelationIdStrippedForHeader());
        }
    }


    private String readResponseCorIdHeaderName(AttributeListing al) {

        // Example: add_response_cor_id=TRUE with no response_cor_id_name yields CorID, while
        // add_response_cor_id=yes or unset yields null and disables the header.
        String responseHeader = al.get("add_response_cor_id");
        if (!addResponseHeader(responseHeader)) {
            return null;
        }

        // Read and store the response header name for correlation id
        final String responseCorIdName = al.get("response_cor_id_name");
        if (responseCorIdName == null || responseCorIdName.isEmpty()) {
            return "CorID";
        } else {
            return responseCorIdName;
        }
    }


    private boolean addResponseHeader(String responseHeader) {
        if (responseHeader == null || responseHeader.trim().isEmpty()) {
            return false;
        }
        try {
            // Boolean.parseBoolean accepts only true in any letter case; every other text,
            // including yes or 1, gives false.
            return Boolean.parseBoolean(responseHeader);
        } catch (RuntimeException rtEx) {
            // ignore
            return false;
        }
    }



    private boolean shouldAddResponseHeader() {
        return this.responseCorIdHeaderName != null && !this.responseCorIdHeaderName.isEmpty();
    }



    /**
     * Overridden method - shut off when the base class is shut off or when the
     * configured Mule version is set and is not 4
     */
    @Override
    public boolean ITracerFactory_isShutoff() {

        String version = this.getAgent().IAgent_getIndexedProperties().getProperty(MuleUtility.MULE_VERSION);

        boolean superShutoff = super.ITracerFactory_isShutoff();
        // Example: base not shut off and Mule version property unset gives false; version set to
        // anything but MULE_VERSION_VALUE gives true whatever the base says.
        boolean shutoff = (superShutoff || (version != null && !MuleUtility.MULE_VERSION_VALUE.equals(version)));

        // When debug is enabled for the module, each check logs both the base result and the final
        // decision.
        if (this.moduleFeedback.isDebugEnabled(module)) {
            this.moduleFeedback.debug(module, "MuleHttpRequestAsyncFrontendEndTracer super.ITracerFactory_isShutoff=" + superShutoff
                    + " isShutoff=" + shutoff);
        }
        return shutoff;

    }
}
