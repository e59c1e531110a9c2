/*
 * Hooks a call that returns a list of modules and, after it returns, appends a module built from
 * the agent jar's location to that list. The jar URI comes from the agent configuration file's
 * path: the part before "core<separator>config" with "Agent.jar" appended, or a fixed file URI
 * when that fails. The trace start and the start, end and aborted-transaction hooks do nothing, so
 * all work happens on finish.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.mule.MuleModuleDataFetcher;
import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.io.File;
import java.net.URI;
import java.util.List;

public class MuleModulePathUpdateTracer extends ASingleInstanceTracerFactoryHC {

    private static final String AGENT_JAR_PATH = "file:/opt/wily/releases/11.1/Agent.jar";
    private final IModuleFeedbackChannel moduleFeedback;

    public MuleModulePathUpdateTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject){
        super(agent, parameters, probe, sampleTracedObject);
        moduleFeedback = agent.IAgent_getModuleFeedback();
        ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(moduleFeedback);
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {

    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
        // The traced method's return value is modified in place, so the caller sees the added
        // module.
        List modules = (List) invocationData.getInvocationReturnValueAsObject();

        // Only a null return stops processing; an empty list still gets the module added.
        if (modules == null) {
            if (moduleFeedback.isDebugEnabled()) {
                moduleFeedback.debug(Mule4GatewayConstants.MODULE, "MuleModulePathUpdateTracer - modules list is empty, will not process anything");
            }
            return;
        }

        URI agentJarUri = getAgentPathJarUri();
        moduleFeedback.info(Mule4GatewayConstants.MODULE, "MuleModulePathUpdateTracer - Path : " + agentJarUri.toString());

        // The module is built from the traced instance and the agent jar URI.
        Object muleModule = MuleModuleDataFetcher.getInstance().createMuleModule(invocationData.getInvocationObject(), agentJarUri);
        modules.add(muleModule);

    }

    private URI getAgentPathJarUri() {
        try {
            String configFileName = AgentShim.getAgent().IAgent_getConfigurationResource().IResource_getLocation();
            moduleFeedback.info(Mule4GatewayConstants.MODULE, "MuleModulePathUpdateTracer - Config File : " + configFileName);
            // Example: "/x/core/config/IntroscopeAgent.profile" gives "/x/" and then
            // "/x/Agent.jar"; the separator follows the platform, so Windows paths are matched
            // with backslashes.
            int index = configFileName.indexOf("core" + File.separator + "config");
            if (index > -1) {
                String path = configFileName.substring(0, index);
                path += "Agent.jar";
                return new File(path).toURI();
            }
        } catch (AgentNotAvailableException e) {

        } catch (RuntimeException rEx) {

        }
        // Used when the config location lacks the "core/config" segment or when getting the agent
        // or its location throws.
        return URI.create(AGENT_JAR_PATH);
    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        // Reentrancy is tracked per traced instance.
        return ReentrancyLevel.kInstance;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        // The factory always reports itself as active.
        return false;
    }

    @Override
    public void doOnStartTrace(int tracerIndex, IStackElement iStackElement, ITransactionElement iTransactionElement) {

    }

    @Override
    public void doOnEndTrace(int tracerIndex, IStackElement iStackElement, ITransactionElement iTransactionElement) {

    }

    @Override
    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement iStackElement) {

    }
}
