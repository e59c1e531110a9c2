package com.ca.apm.agent.extension.mule4;

import com.ca.apm.agent.extension.mule4.esb.ContextObject;
import com.ca.apm.agent.extension.mule4.esb.MuleFlowNameClamp;
import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.ca.apm.agent.extension.mule4.example.AgentExample;
import com.wily.introscope.agent.async.AsyncTransactionContext;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.InvocationData;
import org.junit.Test;
import org.mule.runtime.core.internal.execution.ModuleFlowProcessingPhase;
import org.mule.runtime.module.extension.internal.runtime.execution.ReflectiveMethodComponentExecutor;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FlowTest {

    private static final String URL = "http://localhost:8081/api/orders";
    /**
     * Variable key under which the flow start stores the ContextObject in the processing template.
     */
    private static final String KEY = "__CA_FlowContextObject";

    @Test
    public void flowStartCountsInvocationsStoresContextAndCarriesTxnTraceId() throws Exception {
        TestAgent t = new TestAgent();
        // The CorID value "c0ffee,txn-42" carries the trace id after the comma, so the frontend
        // must take "txn-42".
        TestAgent.Inbound in = t.inbound(URL, "CorID:c0ffee,txn-42");
        TestAgent.run(t.tracer("MuleHttpRequestAsyncFrontendStartTracer"), in.handler, in.context, in.callback);
        AsyncTransactionContext.AsyncComponentInvocation frontend = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(null);
        // Captured before the flow runs so the original id can be compared with the decoration
        // afterwards.
        String frontendTransactionId = frontend.transactionId;

        Object template = in.runFlow();

        // One concurrent invocation means the flow has started but not finished.
        assertEquals(Long.valueOf(1), t.metric("Mule|Flow|orders-app:Concurrent Invocations"));
        ContextObject context = (ContextObject) MuleUtility.getVariableValueFromModuleFlowProcessingTemplate(template, KEY);
        assertEquals("Mule|Flow|orders-app", context.getFlowPath());
        assertEquals("txn-42", frontend.transactionId);
        // The frontend's earlier transaction id survives in the "txnIdForMuleFrontend" decoration.
        assertEquals(frontendTransactionId, frontend.decorations.get("txnIdForMuleFrontend"));
        assertEquals("txn-42", t.component("Mule|Flow Start").get("TxnTraceId"));
    }

    @Test
    public void flowStartSkipsMissingParameters() throws Exception {
        TestAgent t = new TestAgent();
        Object template = AgentExample.moduleFlowProcessingTemplate();
        ModuleFlowProcessingPhase phase = new ModuleFlowProcessingPhase(null);
        // Each call lacks one input: first no process context, then no template, then a context
        // whose class loader is not an application. None may record any metric.
        TestAgent.run(t.tracer("FlowStartTracer"), phase, template, null, null);
        TestAgent.run(t.tracer("FlowStartTracer"), phase, null, AgentExample.processContext(AgentExample.application("skipped-app")), null);
        TestAgent.run(t.tracer("FlowStartTracer"), phase, template, AgentExample.processContext(getClass().getClassLoader()), null);
        assertTrue(t.agent.IAgent_getDataAccumulatorFactory().getValues().isEmpty());
    }

    @Test
    public void flowNameClampAcceptsUntilFullThenReportsDefault() throws Exception {
        // Each new TestAgent sets the limit the clamp uses, while registered names persist across
        // agents. A high limit first registers clamp-a.
        new TestAgent(MuleFlowNameClamp.FLOW_NAME_CLAMP_PROPERTY + "=100000");
        InvocationData data = new InvocationData(null);
        assertEquals("Mule|Flow|clamp-a", MuleFlowNameClamp.buildFlowNameClampValidation("Mule|Flow|clamp-a", data));
        assertTrue(MuleFlowNameClamp.flowNameExists("clamp-a"));

        new TestAgent(MuleFlowNameClamp.FLOW_NAME_CLAMP_PROPERTY + "=0");
        // With limit 0, a name already registered still passes.
        assertEquals("Mule|Flow|clamp-a", MuleFlowNameClamp.buildFlowNameClampValidation("Mule|Flow|clamp-a", data));
        // A new name is replaced by "Mule|Flow|Default", "Default" is stored under flowName, and
        // the new name is not registered.
        assertEquals("Mule|Flow|Default", MuleFlowNameClamp.buildFlowNameClampValidation("Mule|Flow|clamp-b", data));
        assertEquals("Default", data.get("flowName"));
        assertFalse(MuleFlowNameClamp.flowNameExists("clamp-b"));
    }

    @Test
    public void flowHelpersComputeFlowMetrics() throws Exception {
        TestAgent t = new TestAgent();
        DataAccumulatorFactory factory = t.agent.IAgent_getDataAccumulatorFactory();
        InvocationData data = new InvocationData(null);
        data.finished(null);
        // The start time is 300 ms before the finish, so the average response time must be 300.
        MuleUtility.updateAverageResponseTime(data, new ContextObject(data.getWallClockFinishTime() - 300, "Mule|Flow|u"), factory, "Mule|Flow|u");
        MuleUtility.incrementReponsesPerInterval("Mule|Flow|u", factory);
        MuleUtility.projectErrorsPerInterval("Mule|Flow|u", factory);
        // Projecting errors reports 0 before any error is counted.
        assertEquals(Long.valueOf(0), t.metric("Mule|Flow|u:Errors Per Interval"));
        MuleUtility.incrementErrorsPerInterval("Mule|Flow|u", factory);
        MuleUtility.incrementConcurrentInvocationCounter("Mule|Flow|u", factory);
        MuleUtility.incrementConcurrentInvocationCounter("Mule|Flow|u", factory);
        // Two increments and one decrement leave 1 concurrent invocation.
        MuleUtility.decrementConcurrentInvocationCounter("Mule|Flow|u", factory);

        assertEquals(Long.valueOf(300), t.metric("Mule|Flow|u:Average Response Time (ms)"));
        assertEquals(Long.valueOf(1), t.metric("Mule|Flow|u:Responses Per Interval"));
        assertEquals(Long.valueOf(1), t.metric("Mule|Flow|u:Errors Per Interval"));
        assertEquals(Long.valueOf(1), t.metric("Mule|Flow|u:Concurrent Invocations"));
    }

    @Test
    public void flowNameComesFromFrontendPathElseContextArtifact() throws Exception {
        TestAgent t = new TestAgent();
        // The flow name is the third segment of "Frontends|Apps|<name>|...". Other frontend kinds,
        // shorter paths and null all give null.
        assertEquals("myFlow", MuleUtility.getFlowName("Frontends|Apps|myFlow|URLs|/x"));
        assertNull(MuleUtility.getFlowName("Frontends|Messaging Services (onMessage)|queue"));
        assertNull(MuleUtility.getFlowName("Frontends|Apps"));
        assertNull(MuleUtility.getFlowName(null));

        AsyncVirtualStack stack = AsyncVirtualStack.getInstance(t.agent);
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // With no frontend on the thread, the name comes from getArtifactId of the context class
        // loader.
        thread.setContextClassLoader(AgentExample.application("context-app"));
        try {
            assertEquals("context-app", MuleUtility.getMuleFlowName(stack, new InvocationData(null)));
            thread.setContextClassLoader(new ClassLoader(previous) {
                public String getArtifactId() {
                    return null;
                }
            });
            // A loader whose getArtifactId returns null yields no flow name.
            assertNull(MuleUtility.getMuleFlowName(stack, new InvocationData(null)));
        } finally {
            thread.setContextClassLoader(previous);
        }
        TestAgent.Inbound in = t.inbound(URL, "");
        // Once a frontend is started on this thread, its app name "orders-app" is returned.
        TestAgent.run(t.tracer("MuleHttpRequestAsyncFrontendStartTracer"), in.handler, in.context, in.callback);
        assertEquals("orders-app", MuleUtility.getMuleFlowName(stack, new InvocationData(null)));
    }

    @Test
    public void skipRuleSkipsHttpListenerOperationsAndLookupErrorsButNotOtherInvocations() throws Exception {
        new TestAgent();
        // The same method name is skipped on HttpListener but not on another class, so both clazz
        // and getName() take part in the rule.
        assertTrue(MuleUtility.isToBeSkipped(new InvocationData(new FakeReflectiveMethodComponentExecutor(HttpListener.class, "onRequest"))));
        assertFalse(MuleUtility.isToBeSkipped(new InvocationData(new FakeReflectiveMethodComponentExecutor(FlowTest.class, "onRequest"))));
        // On JDK 17 the fields of java.lang.reflect.Method are hidden from reflection, so reading the
        // real executor's method.clazz fails and the lookup-error branch skips the invocation.
        ReflectiveMethodComponentExecutor<?> listenerOperation = new ReflectiveMethodComponentExecutor<>(Collections.emptyList(),
                HttpListener.class.getMethod("onRequest"), new HttpListener());
        assertTrue(MuleUtility.isToBeSkipped(new InvocationData(listenerOperation)));
        // An invocation whose receiver is not a component executor is never skipped.
        assertFalse(MuleUtility.isToBeSkipped(new InvocationData(new ContextObject(0, "Mule|Flow|x"))));
    }

    /** Named as Mule's executor; holds in method what the skip rule reads by reflection: clazz and getName(). */
    private static class FakeReflectiveMethodComponentExecutor {
        private final Object method;

        FakeReflectiveMethodComponentExecutor(Class<?> clazz, String name) {
            method = new FakeMethod(clazz, name);
        }
    }

    private static class FakeMethod {
        /**
         * Field names method, clazz and name must match what the skip rule reads. Renaming them
         * changes what the tests observe.
         */
        private final Class<?> clazz;
        private final String name;

        FakeMethod(Class<?> clazz, String name) {
            this.clazz = clazz;
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
