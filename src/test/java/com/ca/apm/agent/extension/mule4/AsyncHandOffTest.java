/*
 * Tests that the async tracers carry an AsyncTransactionContext across handler wrapping and thread
 * hops. The first case runs the wrapper's onCompleted under the agent's directives and expects the
 * context attached to the wrapper to end up on its delegate. The second case expects nothing to be
 * copied when the wrapper has no context, and expects no exception for a handler that is not a
 * wrapper or for a null one. The last case starts an inbound request and then checks that a fresh
 * thread sees no frontend until the thread-fragment correlation tracer runs on it with the
 * callback.
 */
package com.ca.apm.agent.extension.mule4;

import com.wily.introscope.agent.async.AsyncTransactionContext;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import org.junit.Test;
import org.mule.service.http.impl.service.client.async.ContextCarryingAsyncHandler;
import org.mule.service.http.impl.service.client.async.PreservingClassLoaderAsyncHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class AsyncHandOffTest {

    /**
     * The class name under which the directives look up the tracers for the handler call.
     */
    private static final String PRESERVING = PreservingClassLoaderAsyncHandler.class.getName();

    @Test
    public void contextBackendTracerCopiesContextToDelegate() throws Exception {
        TestAgent t = new TestAgent();
        ContextCarryingAsyncHandler delegate = new ContextCarryingAsyncHandler();
        PreservingClassLoaderAsyncHandler<String> handler = new PreservingClassLoaderAsyncHandler<>(delegate);
        AsyncTransactionContext context = new AsyncTransactionContext(new SharedCrossProcessData());
        // Only the outer handler carries the context; the delegate starts without one.
        context.attachTo(handler);

        // Running onCompleted through the directives fires the tracers bound to that class and
        // method around the real call.
        t.directives.call(PRESERVING, "onCompleted", handler, new Object[0], handler::onCompleted);

        assertSame(context, AsyncTransactionContext.readFrom(delegate));
    }

    @Test
    public void contextBackendTracerLeavesDelegateAloneWithoutContextOrOtherHandler() throws Exception {
        TestAgent t = new TestAgent();
        ContextCarryingAsyncHandler delegate = new ContextCarryingAsyncHandler();
        // A wrapper without a context must leave its delegate empty.
        TestAgent.run(t.tracer("MuleAsyncContextBackendTracer"), new PreservingClassLoaderAsyncHandler<>(delegate));
        assertNull(AsyncTransactionContext.readFrom(delegate));

        ContextCarryingAsyncHandler other = new ContextCarryingAsyncHandler();
        new AsyncTransactionContext(new SharedCrossProcessData()).attachTo(other);
        // These two runs assert nothing; they must only complete without throwing, one on a
        // handler that is not a wrapper and one on null.
        TestAgent.run(t.tracer("MuleAsyncContextBackendTracer"), other);
        TestAgent.run(t.tracer("MuleAsyncContextBackendTracer"), null);
    }

    @Test
    public void correlationTracersCarryFrontendToTheResponseThread() throws Exception {
        TestAgent t = new TestAgent();
        TestAgent.Inbound in = t.inbound("http://localhost:8081/api/orders", "");
        in.handleRequest();
        AsyncTransactionContext.AsyncComponentInvocation frontend = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(null);
        assertNotNull(frontend);
        // The callback is expected to carry the same frontend object that the request thread
        // cached.
        assertSame(frontend, AsyncTransactionContext.readFrom(in.callback).getFrontendInfo());

        ExecutorService responder = Executors.newSingleThreadExecutor();
        try {
            // The executor's thread is expected to start with no cached frontend before any
            // correlation.
            assertNull(responder.submit(() -> AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(null)).get());
            assertSame(frontend, responder.submit(() -> {
                // Runs on the responder thread, so the frontend taken from the callback's context
                // must show up in that thread's cache.
                TestAgent.run(t.tracer("MuleAsyncThreadFragmentCorrelationTracer"), in.callback, null, null);
                return AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(null);
            }).get());
        } finally {
            // Shut down in finally so that a failed assertion does not leave the worker thread
            // running.
            responder.shutdown();
        }
    }
}
