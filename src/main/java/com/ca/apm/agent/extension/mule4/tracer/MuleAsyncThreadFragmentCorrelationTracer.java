/*
 * Thread-fragment correlation tracer that stays active unless the agent's Mule version property
 * holds a value other than MuleUtility.MULE_VERSION_VALUE; when the property is unset it also
 * stays active.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncThreadFragmentCorrelationTracer;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

/**
 * Async thread fragment correlation tracer that is shut off for Mule versions other than 4
 */
public class MuleAsyncThreadFragmentCorrelationTracer extends AsyncThreadFragmentCorrelationTracer {

    public MuleAsyncThreadFragmentCorrelationTracer(IAgent pParentAgent, AttributeListing pAttributes, ProbeIdentification pProbeID, Object pSampleTracedObject) {
        super(pParentAgent, pAttributes, pProbeID, pSampleTracedObject);
    }

    @Override
    public boolean ITracerFactory_isShutoff()
    {
        String muleVersion = getAgent().IAgent_getIndexedProperties().getProperty(MuleUtility.MULE_VERSION);
        // Unlike the frontend correlation tracer, the superclass shutoff state is not consulted
        // here.
        return muleVersion != null && !MuleUtility.MULE_VERSION_VALUE.equals(muleVersion);
    }

    /**
     * Overridden with an empty body, so this tracer performs no trivial-fragment check.
     */
    @Override
    protected void checkTrivialAsynchFragment(InvocationData pData) {

    }
}
