package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.ca.apm.agent.extension.mule4.mule.MuleDebugLog;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncFrontendCorrelationTracer;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

/**
 * Async frontend correlation tracer that is active only for Mule 4
 */
public class MuleAsyncFrontendCorrelationTracer extends AsyncFrontendCorrelationTracer {

    private final IModuleFeedbackChannel moduleFeedback;
    /**
     * The constructor
     * @param pParentAgent
     * @param pAttributes
     * @param pProbeID
     * @param pSampleTracedObject
     */
    public MuleAsyncFrontendCorrelationTracer(IAgent pParentAgent, AttributeListing pAttributes, ProbeIdentification pProbeID, Object pSampleTracedObject) {
        super(pParentAgent, pAttributes, pProbeID, pSampleTracedObject);
        this.moduleFeedback = pParentAgent.IAgent_getModuleFeedback();
    }

    /***
     * This method overridden to enable for Mule 4 only
     *
     * @return returns if the extension must be shutoff
     */
    @Override
    public boolean ITracerFactory_isShutoff()
    {
        // An unset version does not shut off the tracer; only a version set to something other
        // than "4" does, and the parent's own shutoff rule still applies.
        String muleVersion = getAgent().IAgent_getIndexedProperties().getProperty(MuleUtility.MULE_VERSION);
        boolean superIsShutoff = super.ITracerFactory_isShutoff();
        boolean isShutoff = superIsShutoff || (muleVersion != null && !MuleUtility.MULE_VERSION_VALUE.equals(muleVersion));
        if (moduleFeedback.isDebugEnabled(module))
            moduleFeedback.debug(module, "MuleAsyncFrontendCorrelationTracer super.ITracerFactory_isShutoff="+ superIsShutoff + " isShutoff="+ isShutoff);
        return isShutoff;
    }

    /***
     * This method overridden to log debug information about the frontend correlation
     *
     * @param pContextState context state of trace
     * @param pData invocation data
     */
    @Override
    public void ITracer_startTrace(int pContextState, InvocationData pData) {
        // The parent does its correlation first, so the debug message reflects the state after
        // correlation.
        super.ITracer_startTrace(pContextState,pData);
        MuleDebugLog.getInstance().asyncFrontendCorrelationLogMessage(pData, this.moduleFeedback);
    }
}
