/*
 * Writes optional diagnostic lines about async Mule HTTP request tracing to the agent's module
 * feedback channel. Three flags, loaded from agent properties by the readXFromConfig methods, gate
 * the frontend (start, end, correlation), flow (start, end) and backend (start, end) message
 * builders; a builder whose flag is off returns at once. Each builder builds one line with the
 * current thread name, the absolute hash of the traced object, and the frontend or backend
 * invocation info cached for the InvocationData; some also add async context details pulled by
 * reflection through logAsyncContextInfo. State lives in one shared instance, and the backend
 * builders need setAsyncStack to have been called first.
 */
package com.ca.apm.agent.extension.mule4.mule;

import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.wily.introscope.agent.async.AsyncTransactionContext;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.IndexedProperties;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class MuleDebugLog {

    /**
     * Property keys read by the three readXFromConfig methods; an absent key leaves the matching
     * flag false.
     */
    public static final String ASYNC_FRONTEND_DEBUG_LOG = "mule.async.frontend.debug.log";
    public static final String ASYNC_FLOW_DEBUG_LOG = "mule.async.flow.debug.log";
    public static final String ASYNC_BACKEND_DEBUG_LOG = "mule.async.backend.debug.log";

    /**
     * Eagerly built singleton; with the private constructor, getInstance is the only way to reach
     * it, and every builder checks its flag through this instance.
     */
    private static final MuleDebugLog INSTANCE = new MuleDebugLog();

    public static MuleDebugLog getInstance() {
        return INSTANCE;

    }

    /**
     * Flags start off, so nothing is logged until the matching readXFromConfig call finds its
     * property set to true.
     */
    private boolean asyncFrontendDebugLog = false;
    private boolean asyncFlowDebugLog = false;
    private boolean asyncBackDebugLog = false;
    /**
     * Read only by the two backend builders to look up backend invocation info; it stays null
     * until setAsyncStack is called.
     */
    private AsyncVirtualStack asyncStack;

    /**
     * These counters are never read or updated.
     */
    private AtomicInteger counterStart = new AtomicInteger(0);
    private AtomicInteger counterEnd = new AtomicInteger(0);

    private MuleDebugLog(){
    }


    public boolean isAsyncFrontendDebugLog() {
        return asyncFrontendDebugLog;
    }

    /**
     * Overwrites the flag on each call, so a later read with the property absent or false turns
     * this logging off again.
     */
    public void readAsyncFrontendDebugLogFromConfig(IndexedProperties props) {
        asyncFrontendDebugLog = props.getBooleanProperty(ASYNC_FRONTEND_DEBUG_LOG, false);
    }

    public boolean isAsyncFlowDebugLog() {
        return asyncFlowDebugLog;
    }

    public void readAsyncFlowDebugLogFromConfig(IndexedProperties props) {
        asyncFlowDebugLog = props.getBooleanProperty(ASYNC_FLOW_DEBUG_LOG, false);
    }

    public boolean isAsyncBackDebugLog() {
        return asyncBackDebugLog;
    }

    public void readAsyncBackDebugLogFromConfig(IndexedProperties props) {
        asyncBackDebugLog = props.getBooleanProperty(ASYNC_BACKEND_DEBUG_LOG, false);
    }

    public AsyncVirtualStack getAsyncStack() {
        return asyncStack;
    }

    /**
     * Replaces any earlier stack; the backend builders read the field on every call, so the latest
     * value is the one used.
     */
    public void setAsyncStack(AsyncVirtualStack asyncStack) {
        this.asyncStack = asyncStack;
    }

    /**
     * Appends the async transaction context stored on the object as ATC-Hash, ATC-CorrelationID
     * and ATC-invocationId pairs to the caller's builder, and leaves the builder unchanged for a
     * null object. getDeclaredField looks only at the object's own class, not its superclasses, so
     * an object whose class does not itself declare the field adds nothing.
     */
    public void logAsyncContextInfo(Object object, StringBuilder log){
        if(object == null){
            return;
        }
        // Any exception, such as a missing field or a failed cast, is caught and dropped, leaving
        // whatever pairs were already appended in the builder.
        try {
            // The agent injects this field into instrumented classes to carry the async transaction context
            Field wily_txnContext = object.getClass().getDeclaredField("__Wily_txnContext");
            if(wily_txnContext!=null){
                wily_txnContext.setAccessible(true);
                // The field holds an AtomicReference whose value may still be empty, so both the
                // reference and its content are null-checked before any part of the context is
                // read.
                AtomicReference refObj = (AtomicReference) wily_txnContext.get(object);
                if(refObj != null){
                    AsyncTransactionContext asyncTransactionContext = (AsyncTransactionContext) refObj.get();
                    if(asyncTransactionContext != null){
                        log.append(", ATC-Hash=").append(Math.abs(asyncTransactionContext.hashCode()));
                        if(asyncTransactionContext.getCorrelationData()!= null) {
                            log.append(", ATC-CorrelationID=").append(asyncTransactionContext.getCorrelationData().getCorrelationID());
                        }
                        if(asyncTransactionContext.getFrontendInfo() != null){
                            log.append(", ATC-invocationId=").append(asyncTransactionContext.getFrontendInfo().invocationId);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Logs the end of a frontend call. The hash comes from the invocation target, not parameter 1
     * as in the start message, and the target's async context pairs follow the hash.
     */
    public void asyncFrontendEndLogMessage(InvocationData invocationData, IModuleFeedbackChannel moduleFeedback){
        if(!MuleDebugLog.getInstance().isAsyncFrontendDebugLog()) {
            return;
        }
        AsyncTransactionContext.AsyncComponentInvocation frontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(invocationData);
        StringBuilder log = new StringBuilder(" #### MuleHttpRequestAsyncTracer - FrontendEnd ");
        log.append(" Thread Name=").append(Thread.currentThread().getName());

        Object object = invocationData.getInvocationObject();
        if(object != null){
            // The absolute hash gives a start line and an end line that logged the same object the
            // same number, so the two can be paired.
            log.append(", End Hash=").append(Math.abs(object.hashCode()));
            MuleDebugLog.getInstance().logAsyncContextInfo(object, log);
        }
        if(frontendInfo != null){
            log.append(", invocationId=").append(frontendInfo.invocationId);
            log.append(", correlationGuid=").append(frontendInfo.correlationGuid);
            log.append(", transactionId=").append(frontendInfo.transactionId);
            log.append(", componentName=").append(frontendInfo.componentName);
        }
        moduleFeedback.info(Mule4GatewayConstants.MODULE,log.toString());
    }

    public void asyncFrontendStartLogMessage(InvocationData invocationData, IModuleFeedbackChannel moduleFeedback){
        if(!MuleDebugLog.getInstance().isAsyncFrontendDebugLog()) {
            return;
        }
        AsyncTransactionContext.AsyncComponentInvocation frontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(invocationData);
        StringBuilder log = new StringBuilder(" #### MuleHttpRequestAsyncTracer - FrontendStart ");
        log.append(" Thread Name=").append(Thread.currentThread().getName());

        // Parameter 1 of the traced call is the object hashed here; the invocation target is not
        // used, and no async context pairs are added.
        Object object = invocationData.getInvocationParameterAsObject(1);
        if(object != null){
            log.append(", Start Hash=").append(Math.abs(object.hashCode()));
        }
        if(frontendInfo != null){
            log.append(", invocationId=").append(frontendInfo.invocationId);
            log.append(", correlationGuid=").append(frontendInfo.correlationGuid);
            log.append(", transactionId=").append(frontendInfo.transactionId);
            log.append(", componentName=").append(frontendInfo.componentName);
        }
        moduleFeedback.info(Mule4GatewayConstants.MODULE,log.toString());
    }

    /**
     * Flow start hashes parameter 0, not parameter 1 as the frontend and backend starts do, and
     * appends that object's async context. The cached frontend info is looked up after the hash,
     * so it comes last in the line.
     */
    public void asyncFlowStartLogMessage(InvocationData invocationData, IModuleFeedbackChannel moduleFeedback){
        if(!MuleDebugLog.getInstance().isAsyncFlowDebugLog()) {
            return;
        }
        StringBuilder log = new StringBuilder(" #### MuleHttpRequestAsyncTracer - FlowStart ");
        log.append(" Thread Name=").append(Thread.currentThread().getName());

        Object object = invocationData.getInvocationParameterAsObject(0);
        if(object != null){
            log.append(", Start Hash=").append(Math.abs(object.hashCode()));
            MuleDebugLog.getInstance().logAsyncContextInfo(object, log);
        }
        AsyncTransactionContext.AsyncComponentInvocation frontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(invocationData);
        if(frontendInfo != null){
            log.append(", invocationId=").append(frontendInfo.invocationId);
            log.append(", correlationGuid=").append(frontendInfo.correlationGuid);
            log.append(", transactionId=").append(frontendInfo.transactionId);
            log.append(", componentName=").append(frontendInfo.componentName);
        }
        moduleFeedback.info(Mule4GatewayConstants.MODULE,log.toString());
    }

    /**
     * Flow end hashes the invocation target and, unlike flow start, adds no async context pairs.
     */
    public void asyncFlowEndLogMessage(InvocationData invocationData, IModuleFeedbackChannel moduleFeedback){
        if(!MuleDebugLog.getInstance().isAsyncFlowDebugLog()) {
            return;
        }
        StringBuilder log = new StringBuilder(" #### MuleHttpRequestAsyncTracer - FlowEnd ");
        log.append(" Thread Name=").append(Thread.currentThread().getName());

        Object object = invocationData.getInvocationObject();
        if(object != null){
            log.append(", End Hash=").append(Math.abs(object.hashCode()));
        }
        AsyncTransactionContext.AsyncComponentInvocation frontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(invocationData);
        if(frontendInfo != null){
            log.append(", invocationId=").append(frontendInfo.invocationId);
            log.append(", correlationGuid=").append(frontendInfo.correlationGuid);
            log.append(", transactionId=").append(frontendInfo.transactionId);
            log.append(", componentName=").append(frontendInfo.componentName);
        }
        moduleFeedback.info(Mule4GatewayConstants.MODULE,log.toString());
    }

    /**
     * Gated by the frontend flag rather than a flag of its own. It hashes parameter 1 and appends
     * that object's async context; with a null parameter the line holds only the thread name,
     * because logAsyncContextInfo returns at once on null.
     */
    public void asyncFrontendCorrelationLogMessage(InvocationData invocationData, IModuleFeedbackChannel moduleFeedback){
        if(!MuleDebugLog.getInstance().isAsyncFrontendDebugLog()) {
            return;
        }
        StringBuilder log = new StringBuilder(" #### MuleHttpRequestAsyncTracer - Correlation ");
        log.append(" Thread Name=").append(Thread.currentThread().getName());

        Object object = invocationData.getInvocationParameterAsObject(1);
        if(object != null){
            log.append(", Cor Hash=").append(Math.abs(object.hashCode()));
        }
        MuleDebugLog.getInstance().logAsyncContextInfo(object, log);
        moduleFeedback.info(Mule4GatewayConstants.MODULE,log.toString());
    }

    /**
     * Backend start prints backend info with a BE- prefix and frontend info with an FE- prefix, so
     * both sides of one request show on the same line. asyncStack must be set, since backend info
     * comes from its instance method while frontend info comes from the static one.
     */
    public void asyncBackendStartLogMessage(InvocationData invocationData, IModuleFeedbackChannel moduleFeedback){
        if(!MuleDebugLog.getInstance().isAsyncBackDebugLog()) {
            return;
        }
        AsyncTransactionContext.AsyncComponentInvocation frontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(invocationData);
        StringBuilder log = new StringBuilder(" #### MuleHttpRequestAsyncTracer - BackendStart ");
        log.append(" Thread Name=").append(Thread.currentThread().getName());

        Object object = invocationData.getInvocationParameterAsObject(1);
        if(object != null){
            log.append(", Start Hash=").append(Math.abs(object.hashCode()));
        }
        AsyncTransactionContext.AsyncComponentInvocation backendInfo = asyncStack.getAsyncBackendInfoFromTransactionCache(invocationData);
        if(backendInfo != null){
            log.append(", BE-invocationId=").append(backendInfo.invocationId);
            log.append(", BE-correlationGuid=").append(backendInfo.correlationGuid);
            log.append(", BE-transactionId=").append(backendInfo.transactionId);
            log.append(", BE-componentName=").append(backendInfo.componentName);
        }

        if(frontendInfo != null){
            log.append(", FE-invocationId=").append(frontendInfo.invocationId);
            log.append(", FE-correlationGuid=").append(frontendInfo.correlationGuid);
            log.append(", FE-transactionId=").append(frontendInfo.transactionId);
            log.append(", FE-componentName=").append(frontendInfo.componentName);
        }
        moduleFeedback.info(Mule4GatewayConstants.MODULE,log.toString());
    }

    /**
     * Same layout as backend start, but the hash and the async context pairs come from the
     * invocation target rather than parameter 1.
     */
    public void asyncBackendEndLogMessage(InvocationData invocationData, IModuleFeedbackChannel moduleFeedback){
        if(!MuleDebugLog.getInstance().isAsyncBackDebugLog()) {
            return;
        }
        AsyncTransactionContext.AsyncComponentInvocation frontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(invocationData);
        StringBuilder log = new StringBuilder(" #### MuleHttpRequestAsyncTracer - BackendEnd ");
        log.append(" Thread Name=").append(Thread.currentThread().getName());

        Object object = invocationData.getInvocationObject();
        if(object != null){
            log.append(", End Hash=").append(Math.abs(object.hashCode()));
            MuleDebugLog.getInstance().logAsyncContextInfo(object, log);
        }
        AsyncTransactionContext.AsyncComponentInvocation backendInfo = asyncStack.getAsyncBackendInfoFromTransactionCache(invocationData);
        if(backendInfo != null){
            log.append(", BE-invocationId=").append(backendInfo.invocationId);
            log.append(", BE-correlationGuid=").append(backendInfo.correlationGuid);
            log.append(", BE-transactionId=").append(backendInfo.transactionId);
            log.append(", BE-componentName=").append(backendInfo.componentName);
        }

        if(frontendInfo != null){
            log.append(", FE-invocationId=").append(frontendInfo.invocationId);
            log.append(", FE-correlationGuid=").append(frontendInfo.correlationGuid);
            log.append(", FE-transactionId=").append(frontendInfo.transactionId);
            log.append(", FE-componentName=").append(frontendInfo.componentName);
        }
        moduleFeedback.info(Mule4GatewayConstants.MODULE,log.toString());
    }

}
