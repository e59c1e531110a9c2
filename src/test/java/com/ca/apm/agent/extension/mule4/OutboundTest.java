/*
 * Tests the outbound side of tracing: after an inbound request opens a frontend, tracers on the
 * async HTTP client name a backend from the target URL, pass the correlation value into the
 * outgoing request and count responses. Each test builds a fresh TestAgent, so metrics and
 * components start empty. A test either runs single tracers by name through TestAgent.run or runs
 * every tracer the directives give a method through TestAgent.call. Tracer parameters follow the
 * client call: a null target, the ning Request as parameter 0 and the response handler as
 * parameter 1.
 */
package com.ca.apm.agent.extension.mule4;

import com.ning.http.client.Request;
import com.ning.http.client.RequestBuilder;
import org.junit.Test;
import org.mule.service.http.impl.service.client.async.ContextCarryingAsyncHandler;
import org.mule.service.http.impl.service.client.async.PreservingClassLoaderAsyncHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.ca.apm.agent.extension.mule4.TestAgent.FRONTEND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class OutboundTest {

    private static final String URL = "http://localhost:8081/api/orders";
    private static final String BACKEND = "WebService at http_//inventory.local_8082/stock/7";

    private static Request outbound(String method, String url) {
        return new RequestBuilder(method).setUrl(url).build();
    }

    /**
     * A new handler on each call, so no context attached by an earlier call is read back; the
     * backend start tracer attaches the transaction's context to parameter 1, which is this
     * object.
     */
    private static PreservingClassLoaderAsyncHandler<String> handler() {
        return new PreservingClassLoaderAsyncHandler<>(new ContextCarryingAsyncHandler());
    }

    @Test
    public void backendStartWritesCorrelationHeaderAndNamesMethod() throws Exception {
        TestAgent t = new TestAgent();
        // The inbound CorID header carries c0ffee, the value the backend start is expected to pass
        // on.
        TestAgent.Inbound in = t.inbound(URL, "CorID:c0ffee");
        // The frontend must be opened first, because the backend tracers work on the transaction
        // it leaves on this thread.
        TestAgent.run(t.tracer("MuleHttpRequestAsyncFrontendStartTracer"), in.handler, in.context, in.callback);
        Request request = outbound("POST", "http://inventory.local:8082/stock/7");

        TestAgent.run(t.tracer("MuleHttpAsyncBackendStartTracer"), null, request, handler());

        // The request's headers are iterated as entries, so they are copied into a map to look one
        // up by key.
        Map<String, List<String>> sent = new HashMap<>();
        for (Map.Entry<String, List<String>> header : request.getHeaders()) {
            sent.put(header.getKey(), header.getValue());
        }
        // The key is expected in lower case, as corid, holding the value taken from the inbound
        // header.
        assertEquals(Collections.singletonList("c0ffee"), sent.get("corid"));
        assertEquals("POST", t.component("Backends|" + BACKEND).get("HTTP Method"));
    }

    @Test
    public void backendStartWithoutRequestAndHttpsDefaultPort() throws Exception {
        TestAgent t = new TestAgent();
        // A null request must not make the header injection log an error.
        TestAgent.run(t.tracer("MuleHttpAsyncBackendStartTracer"), null, null, handler());
        assertFalse(t.logged("Error injecting"));

        // The URL has no port, so the expected name uses 443, the https default.
        TestAgent.run(t.tracer("MuleHttpAsyncBackendStartTracer"), null, outbound("GET", "https://secure.local/pay"), handler());
        assertEquals("GET", t.component("Backends|WebService at https_//secure.local_443/pay").get("HTTP Method"));
    }

    @Test
    public void calledBackendCountsPerFlowAndPerFrontend() throws Exception {
        TestAgent t = new TestAgent();
        TestAgent.Inbound in = t.inbound(URL, "");
        // Handling the request opens the frontend, and running the flow ties it to orders-app,
        // which names the flow in the Called Service metric.
        in.handleRequest();
        in.runFlow();

        // Runs every tracer the directives give executeRequest; the client method itself is not
        // run.
        t.call(TestAgent.ASYNC_CLIENT, "executeRequest", null, outbound("GET", "http://inventory.local:8082/stock/7"), handler());

        assertEquals(Long.valueOf(1), t.metric("Mule|Flow|orders-app|Called Service|" + BACKEND + ":Responses Per Interval"));
        assertEquals(Long.valueOf(1), t.metric(FRONTEND + "|Called Backends|" + BACKEND + ":Responses Per Interval"));
    }

    @Test
    public void calledBackendBranches() throws Exception {
        TestAgent t = new TestAgent();
        Request request = outbound("GET", "http://inventory.local:8082/stock/7");
        // No frontend has been opened on this thread yet, so no Called Service metric is expected.
        TestAgent.run(t.tracer("MuleHttpCalledBackendUrlTracer"), null, request, handler());
        assertNull(t.metric("Mule|Flow|Default|Called Service|" + BACKEND + ":Responses Per Interval"));

        // t.new builds the inner Inbound with an application name other than APP.
        TestAgent.Inbound in = t.new Inbound("unregistered-app", URL, "");
        TestAgent.run(t.tracer("MuleHttpRequestAsyncFrontendStartTracer"), in.handler, in.context, in.callback);
        // With a frontend open but a null request, still no metric is expected.
        TestAgent.run(t.tracer("MuleHttpCalledBackendUrlTracer"), null, null, handler());
        assertNull(t.metric("Mule|Flow|Default|Called Service|" + BACKEND + ":Responses Per Interval"));
        TestAgent.run(t.tracer("MuleHttpCalledBackendUrlTracer"), null, request, handler());
        // No flow was run for this application, and the expected flow segment is Default.
        assertEquals(Long.valueOf(1), t.metric("Mule|Flow|Default|Called Service|" + BACKEND + ":Responses Per Interval"));
    }
}
