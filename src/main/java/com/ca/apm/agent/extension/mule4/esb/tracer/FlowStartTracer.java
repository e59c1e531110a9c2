/*
 * Traces the start of a Mule flow. Each traced call reads the template (argument 0) and the
 * context (argument 1) and extracts the flow data. It builds a clamped "Mule|Flow|<name>" metric
 * path and stores a ContextObject holding the start time and that path in the template's context.
 * It then increments the path's concurrent invocation counter and runs the base blame-point
 * tracing. Last, it records the async frontend's transaction id and replaces it with a propagated
 * TxnTraceId when one exists.
 */
package com.ca.apm.agent.extension.mule4.esb.tracer;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.esb.ContextObject;
import com.ca.apm.agent.extension.mule4.esb.MuleFlowNameClamp;
import com.ca.apm.agent.extension.mule4.esb.util.MuleConstants;
import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.ca.apm.agent.extension.mule4.mule.MuleDebugLog;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncTransactionContext;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.introscope.agent.util.ReflectionLookupException;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class FlowStartTracer extends BlamePointTracer {

    /**
     * Obtained once per tracer from the agent; updateAsyncFrontendTransactionId returns early when
     * it is null.
     */
    private final AsyncVirtualStack asyncStack;
    private final IModuleFeedbackChannel fModuleFeedback;

    public FlowStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        fModuleFeedback = agent.IAgent_getModuleFeedback();
        this.asyncStack = AsyncVirtualStack.getInstance(agent);
        // Set up here so that ITracer_startTrace can call buildFlowNameClampValidation for every
        // flow that follows.
        MuleFlowNameClamp.init(agent);
        //read the debug properties from config
        MuleDebugLog.getInstance().readAsyncFlowDebugLogFromConfig(agent.IAgent_getIndexedProperties());
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        // Stored first so getWallClockStartTime below returns it; it becomes the ContextObject
        // start time that MuleUtility.updateAverageResponseTime subtracts from the finish time.
        invocationData.storeWallClockStartTime();
        Object messageProcessTemplate = invocationData.getInvocationParameterAsObject(0);
        Object messageProcessContext = invocationData.getInvocationParameterAsObject(1);

        //confirm the invocation parameters are present
        if(messageProcessContext == null) {
            // Each early return here and below comes before super.ITracer_startTrace, so no
            // blame-point trace and no counter increment happen for this call.
            if(fModuleFeedback.isDebugEnabled())  fModuleFeedback.debug(MuleConstants.MODULE, "messageProcessContext found as null when trying to get startInformation");
            return;
        }

        if(messageProcessTemplate==null){
            if(fModuleFeedback.isDebugEnabled())  fModuleFeedback.debug(MuleConstants.MODULE, "messageProcessTemplate found as null when trying to get startInformation");
            return;
        }

        long startTime = invocationData.getWallClockStartTime();
        MuleAppData muleAppData = MuleExtractData.getMuleFlowDataFromContext(messageProcessContext);

        // Without flow data no metric path can be built, so the call is left untraced.
        if(muleAppData == null){
            return;
        }

        String flowName = muleAppData.getFlowName();
        //store the flow name on the invocation data
        invocationData.put("flowName", flowName);
        // For a flow named "orders" this gives "Mule|Flow|orders" before clamping.
        String flowPath = "Mule|Flow|" + flowName;

        // The clamp may return a different path; only the returned value is used from here on, for
        // both the context object and the counter.
        flowPath = MuleFlowNameClamp.buildFlowNameClampValidation(flowPath, invocationData);

        ContextObject contextObject = new ContextObject(startTime, flowPath);

        //inject contextObject
        updateMessageProcessTemplate(messageProcessTemplate, contextObject);

        DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();

        // The counter is incremented even when injection failed, because
        // updateMessageProcessTemplate only logs its failures. A matching decrement must use this
        // same path string.
        MuleUtility.incrementConcurrentInvocationCounter(flowPath, factory);

        super.ITracer_startTrace(tracerIndex, invocationData);
        MuleUtility.logDebug("updateAsyncFrontendTransactionId called for flow: " + flowPath );
        updateAsyncFrontendTransactionId(invocationData);
        MuleDebugLog.getInstance().asyncFlowStartLogMessage(invocationData , fModuleFeedback);
    }

    /**
     * Looks up the frontend info for this invocation in the async transaction cache. It records
     * the frontend's current transaction id as a parameter. When the cross-process cache holds a
     * TxnTraceId, it overwrites that id, adds a callback that reports it, and writes the info back
     * to the cache.
     */
    private void updateAsyncFrontendTransactionId(InvocationData invocationData) {

        if (asyncStack == null) {
            MuleUtility.logDebug("Async Stack null when trying to update frontend transactionId" );
            return;
        }

        final AsyncTransactionContext.AsyncComponentInvocation frontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(invocationData);
        final String txnTraceId = getComponentTracer().getCrossProcessDataCache().getStringParamOut("TxnTraceId");

        if (frontendInfo == null) {
            MuleUtility.logDebug("FrontendInfo null when trying to update frontend transactionId: " + txnTraceId );
            return;
        }

        asyncStack.decorateComponentWithParam(invocationData, "txnIdForMuleFrontend", frontendInfo.transactionId, "Frontend component");

        // With no propagated TxnTraceId, the frontend keeps its id and no callback or cache write
        // happens.
        if (txnTraceId != null) {
            //Update the transaction id with the propagated transaction trace id
            frontendInfo.transactionId = txnTraceId;

            // Adds TxnTraceId to the parameters reported for this invocation, under the same key
            // used to read it from the cross-process cache.
            IInvocationDataParameterCallback myCallback = new IInvocationDataParameterCallback() {
                @Override
                public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map parameterMap) {
                    if (txnTraceId != null) {
                        parameterMap.put("TxnTraceId", txnTraceId);
                        MuleUtility.logDebug("TxnTraceId updated for resource name: " + parameterMap.get("Resource Name"));
                    }
                }
            };
            // The changed frontendInfo is put back into the transaction cache next, so later cache
            // lookups for this invocation see the new id.
            invocationData.setParameterCallback(myCallback);
            //update transaction id in cache
            asyncStack.putAsyncFrontendInfoToTransactionCache(invocationData, frontendInfo);
        }
    }

    /**
     * Every reflective failure is logged at debug level and swallowed, so flow tracing continues
     * without the context variable.
     */
    private void updateMessageProcessTemplate(Object messageProcessTemplate, ContextObject contextObject){
        try {
            MuleUtility.injectVariableIntoMessageProcessTemplate(messageProcessTemplate, contextObject, "__CA_FlowContextObject");

        } catch (NoSuchFieldException e) {
            MuleUtility.logDebug("NoSuchFieldException when trying to injectVariableIntoMessageProcessTemplate");
        } catch (ReflectionLookupException e) {
            MuleUtility.logDebug("ReflectionLookupException when trying to injectVariableIntoMessageProcessTemplate");
        } catch (IllegalAccessException e) {
            MuleUtility.logDebug("IllegalAccessException when trying to injectVariableIntoMessageProcessTemplate");
        } catch (InvocationTargetException e) {
            MuleUtility.logDebug("InvocationTargetException when trying to injectVariableIntoMessageProcessTemplate");
        }
    }

}
