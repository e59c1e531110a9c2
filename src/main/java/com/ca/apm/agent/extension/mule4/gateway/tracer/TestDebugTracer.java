/*
 * Logs details of each traced call through the agent's module feedback channel. At trace start it
 * logs the traced object's class name, every field that class declares, and each non-null
 * parameter. At trace finish it logs the class name again and the return value. The constructor
 * gets the channel from the agent and also gives it to the shared ModuleFeedbackHolder. The
 * factory never reports itself shut off, and the transaction-level hooks do nothing.
 */
package com.ca.apm.agent.extension.mule4.gateway.tracer;

import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Field;

import static com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants.MODULE;

public class TestDebugTracer extends ASingleInstanceTracerFactoryHC {

    /**
     * Set once in the constructor and read by both trace callbacks, so it must be assigned before
     * any trace fires.
     */
    private IModuleFeedbackChannel moduleFeedback;

    public TestDebugTracer(final IAgent agent, final AttributeListing parameters, final ProbeIdentification probe, final Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);

        this.moduleFeedback = agent.IAgent_getModuleFeedback();
        // Registers the same channel in the holder singleton, which is where
        // MuleGatewayReflectionUtil's static helpers read the channel they log errors to.
        ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(moduleFeedback);
    }

    @Override
    public void doOnStartTrace(int invocationRecordFlyweightIndex, IStackElement initiatorStackElement, ITransactionElement transaction) {

    }

    @Override
    public void ITracer_startTrace(int invocationRecordFlyweightIndex, InvocationData invocationData) {
        moduleFeedback.info(MODULE, "TestDebugTracer - ITracer_startTrace - " + invocationData.getInvocationObject().getClass().getName());


        // getDeclaredFields covers only fields declared directly on the runtime class, so
        // inherited fields are not logged and each logged declaring class equals the invocation
        // object's class.
        Field[] declaredFields = invocationData.getInvocationObject().getClass().getDeclaredFields();
        for (Field field : declaredFields) {
            moduleFeedback.info(MODULE, "TestDebugTracer - Declared Field - " + field.getName() + ", " + field.getDeclaringClass().getName());
        }

        final int invocationParameterCount = invocationData.getInvocationParameterCount();
        // The logged parameter number is idx + 1, so index 0 appears as "Parameter - 1". Null
        // parameters are skipped, which can leave gaps in the numbering.
        for (int idx = 0; idx < invocationParameterCount; idx++) {
            Object paramObject = invocationData.getInvocationParameterAsObject(idx);
            if (paramObject != null) {
                moduleFeedback.info(MODULE, "TestDebugTracer - Parameter - " + (idx + 1) + " - " + paramObject.getClass().getName() + ", " + paramObject);
            }
        }
    }

    @Override
    public void doOnEndTrace(int invocationRecordFlyweightIndex, IStackElement initiatorStackElement, ITransactionElement transaction) {
    }

    @Override
    public void ITracer_finishTrace(int invocationRecordFlyweightIndex, InvocationData invocationData) {
        moduleFeedback.info(MODULE, "TestDebugTracer - ITracer_finishTrace - " + invocationData.getInvocationObject().getClass().getName());

        Object returnValueAsObject = invocationData.getInvocationReturnValueAsObject();
        // A null return value is logged as the literal NULL instead of a class name and value.
        if (returnValueAsObject != null) {
            moduleFeedback.info(MODULE, "TestDebugTracer - Return Value - " + returnValueAsObject.getClass().getName() + ", " + returnValueAsObject);
        } else {
            moduleFeedback.info(MODULE, "TestDebugTracer - Return Value - NULL");
        }
    }

    @Override
    protected void doOnAbortedTransactionEndTrace(int invocationRecordFlyweightIndex, IStackElement initiatorStackElement) {

    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        // Reports reentrancy level kNone to the tracer factory.
        return ReentrancyLevel.kNone;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        // Always false, so this factory never reports itself shut off.
        return false;
    }
}
