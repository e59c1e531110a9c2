package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.mule.MuleModuleDataFetcher;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

/**
 * This tracer registers the container-only lookup strategy for agent packages
 * in Mule's class loader lookup policy, so that these packages are loaded
 * from the container class loader.
 *
 */
public class MuleClassLoaderLookupPolicyUpdateTracer extends ASingleInstanceTracerFactoryHC {
    private final IModuleFeedbackChannel moduleFeedback;

    public MuleClassLoaderLookupPolicyUpdateTracer(IAgent pParentAgent, AttributeListing pAttributes, ProbeIdentification pProbeID, Object pSampleTracedObject) {
        super(pParentAgent, pAttributes, pProbeID, pSampleTracedObject);
        this.moduleFeedback = pParentAgent.IAgent_getModuleFeedback();
        //initialize moduleFeedback object singleton is set in ModuleFeedbackHolder
        ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(this.moduleFeedback);
    }

    @Override
    protected void doOnAbortedTransactionEndTrace(int pContextState, IStackElement pData) {
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void ITracer_startTrace(int pContextState, InvocationData pData) {
        // Parameter 0 is the package whose lookup strategy is being registered.
        String packageName = (String) pData.getInvocationParameterAsObject(0);
        if (packageName == null || packageName.isEmpty()) {
            if(moduleFeedback.isDebugEnabled()) {
                moduleFeedback.debug(Mule4GatewayConstants.MODULE, "MuleClassLoaderLookupPolicyUpdateTracer - packageName is empty, will not process anything");
            }
            return;
        }
        //we want to process only wily related packages for performance
        if(!isWilyPackage(packageName)){
            return;
        }
        long start = System.currentTimeMillis();
        Object muleClassLoaderLookupPolicyObject = pData.getInvocationObject();
        Map<String, Object> lookupStrategiesMap = MuleModuleDataFetcher.getInstance().getLookupStrategies(muleClassLoaderLookupPolicyObject);
        // A package already present in the map is left with its existing strategy and is not
        // overwritten.
        Object childOnlyLookupStrategy = lookupStrategiesMap.get(packageName);
        //packageName has not been checked yet, lets do further processing
        if(childOnlyLookupStrategy == null) {
            //double-checked lock on the lookup policy object for packageName
            synchronized (muleClassLoaderLookupPolicyObject) {
                childOnlyLookupStrategy = lookupStrategiesMap.get(packageName);
                if(childOnlyLookupStrategy == null) {
                    Object containerOnlyLookupStrategy = MuleModuleDataFetcher.getInstance().getContainerOnlyLookupStrategy(muleClassLoaderLookupPolicyObject);
                    //Insert packageName into Map as checked
                    lookupStrategiesMap.put(packageName, containerOnlyLookupStrategy);
                }
            }
        }
        long end = System.currentTimeMillis();
        if(this.moduleFeedback.isTraceEnabled()){
            this.moduleFeedback.trace(Mule4GatewayConstants.MODULE, "MuleClassLoaderLookupPolicyUpdateTracer - packageName: "+ packageName + ", Time Taken: " + (end - start));
        }
    }

    @Override
    public void ITracer_finishTrace(int pContextState, InvocationData pData) {
    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        // Instance reentrancy stops nested calls on the same policy object from being traced
        // again.
        return ReentrancyLevel.kInstance;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    @Override
    public void doOnStartTrace(int pContextState, IStackElement pStackElement, ITransactionElement pTransaction) {
    }

    @Override
    public void doOnEndTrace(int pContextState, IStackElement pStackElement, ITransactionElement pTransaction) {
    }

    /***
     * The method returns true for every package starting with com.wily, com.ca or com.jrockit, otherwise false
     *
     * @param packageName name of the package
     * @return true if the package is wily
     */
    private boolean isWilyPackage(String packageName) {
        return isPackageOf(packageName, "com.wily") || isPackageOf(packageName, "com.ca") || isPackageOf(packageName, "com.jrockit");
    }

    private boolean isPackageOf(String packageName, String root) {
        return packageName.equals(root) || packageName.startsWith(root + ".");
    }
}
