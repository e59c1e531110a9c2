/*
 * Tests the inbound HTTP tracers: the synchronous frontend and response tracers, the async
 * frontend start and end tracers, the request name formatter and the async debug log switches.
 * Each test takes a handler, request context, callback and Grizzly request from TestAgent.inbound
 * for a URL and a header string of name:value pairs separated by semicolons. It runs tracers on
 * these and reads component attributes, metrics, the cross-tracer store or sent headers. The
 * synchronous pair shares request data through CrossTracerDataStore, keyed by the flow name
 * followed by the request's hex hash code.
 */
package com.ca.apm.agent.extension.mule4;

import com.ca.apm.agent.extension.mule4.common.data.MuleRequestData;
import com.ca.apm.agent.extension.mule4.common.store.CrossTracerDataStore;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleRequestParamNames;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.ca.apm.agent.extension.mule4.mule.MuleKeywords;
import com.ca.apm.agent.extension.mule4.nameformatter.MuleHttpRequestNameFormatter;
import com.ca.apm.agent.extension.mule4.tracer.MuleHttpRequestAsyncFrontendEndTracer;
import com.ca.apm.agent.extension.mule4.tracer.MuleHttpRequestAsyncFrontendStartTracer;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;
import com.ning.http.client.RequestBuilder;
import org.junit.Test;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.service.http.impl.service.client.async.ContextCarryingAsyncHandler;
import org.mule.service.http.impl.service.client.async.PreservingClassLoaderAsyncHandler;

import java.util.Collections;
import java.util.Map;

import static com.ca.apm.agent.extension.mule4.TestAgent.FRONTEND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HttpFrontendTest {

    /**
     * The component names read back below: FRONTEND for the frontend tracers, APP_URLS for the
     * response tracer.
     */
    private static final String URL = "http://localhost:8081/api/orders";
    private static final String APP_URLS = "Apps|orders-app|URLs|/api/orders";

    @Test
    public void syncFrontendStoresRequestDataAndAddsAttributes() throws Exception {
        TestAgent t = new TestAgent();
        TestAgent.Inbound in = t.inbound(URL, "client_id:abc-123;CorID:c0ffee");
        TestAgent.run(t.tracer("MuleHttpRequestFrontendTracer"), in.handler, in.context, in.callback);

        Map<String, String> attributes = t.component(FRONTEND);
        assertEquals("orders-app", attributes.get("TTPlugin.globalAttribute.FlowName"));
        assertEquals("mule-http-connector", attributes.get("Plugin Name"));
        assertEquals("abc-123", attributes.get("Client ID"));
        // The key is the flow name plus the request's hex hash code, and remove also takes the
        // entry out of the shared store.
        MuleRequestData stored = (MuleRequestData) CrossTracerDataStore.remove("orders-app" + MuleExtractData.getHexHashCode(in.request));
        assertEquals("/api/orders", stored.getRequestPath());
        assertEquals("c0ffee", stored.getCorrelationId());
    }

    @Test
    public void syncFrontendIgnoresACallWithoutRequestContext() throws Exception {
        TestAgent t = new TestAgent();
        TestAgent.Inbound in = t.inbound(URL, "");
        // A null request context must stop the tracer before any component is created.
        TestAgent.run(t.tracer("MuleHttpRequestFrontendTracer"), in.handler, null, in.callback);
        assertTrue(t.agent.getComponents().isEmpty());
    }

    @Test
    public void responseTracerAddsStatusAndAsyncResponseTime() throws Exception {
        TestAgent t = new TestAgent();
        TestAgent.Inbound in = t.inbound(URL, "CorID:c0ffee");
        TestAgent.run(t.tracer("MuleHttpRequestFrontendTracer"), in.handler, in.context, in.callback);
        HttpResponse response = HttpResponse.builder().statusCode(201).reasonPhrase("Created").build();
        // Runs on the same callback with a 201 response, so the tracer can find the entry stored
        // by the frontend tracer.
        TestAgent.run(t.tracer("MuleHttpResponseTracer"), in.callback, response, TestAgent.SENT);

        Map<String, String> attributes = t.component(APP_URLS);
        assertEquals("201", attributes.get("Status Code"));
        assertEquals("Created", attributes.get("Reason Phrase"));
        assertEquals("orders-app", attributes.get("TTPlugin.globalAttribute.FlowName"));
        // Async response time is expected only while the stored request entry exists, and the
        // entry is expected to be gone afterwards.
        assertNotNull(t.metric(FRONTEND + ":Async Average Response Time (ms)"));
        assertNull(CrossTracerDataStore.get("orders-app" + MuleExtractData.getHexHashCode(in.request)));
    }

    @Test
    public void responseTracerWithoutRequestEntryOrResponse() throws Exception {
        TestAgent t = new TestAgent();
        TestAgent.Inbound in = t.inbound(URL, "");
        // With no stored entry and a null response, nothing is recorded.
        TestAgent.run(t.tracer("MuleHttpResponseTracer"), in.callback, null, TestAgent.SENT);
        assertTrue(t.agent.getComponents().isEmpty());

        // A response alone still yields its status code, but no async response time without the
        // stored entry.
        TestAgent.run(t.tracer("MuleHttpResponseTracer"), in.callback, HttpResponse.builder().statusCode(500).build(), TestAgent.SENT);
        assertEquals("500", t.component(APP_URLS).get("Status Code"));
        assertNull(t.metric(FRONTEND + ":Async Average Response Time (ms)"));
    }

    @Test
    public void asyncFrontendStartDecoratesTheFrontend() throws Exception {
        TestAgent t = new TestAgent();
        // The agent's configured tracer maps user_id to User ID, unlike the hand-built tracer in
        // the next test, which has only a name formatter.
        TestAgent.Inbound in = t.inbound(URL, "client_id:abc-123;user_id:jdoe");
        TestAgent.run(t.tracer("MuleHttpRequestAsyncFrontendStartTracer"), in.handler, in.context, in.callback);

        Map<String, String> attributes = t.component(FRONTEND);
        assertEquals("orders-app", attributes.get("TTPlugin.globalAttribute.FlowName"));
        assertEquals("mule-http-connector", attributes.get("Plugin Name"));
        assertEquals("abc-123", attributes.get("Client ID"));
        assertEquals("jdoe", attributes.get("User ID"));
        assertEquals("/api/orders", attributes.get("URL"));
        // The async start is also expected to cache a frontend entry under the FRONTEND name.
        assertEquals(FRONTEND, AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(null).componentName);
    }

    @Test
    public void asyncFrontendStartWithoutUserIdParameterOrRequestContext() throws Exception {
        TestAgent t = new TestAgent();
        AttributeListing parameters = new AttributeListing();
        parameters.put("nameformatter", MuleHttpRequestNameFormatter.class.getName());
        // Built with only a name formatter, so the user_id header is expected not to appear as an
        // attribute.
        MuleHttpRequestAsyncFrontendStartTracer tracer = new MuleHttpRequestAsyncFrontendStartTracer(t.agent, parameters,
                new ProbeIdentification(TestAgent.REQUEST_HANDLER, "handleRequest", "Frontends|Apps|{flowName}|URLs|{URL}"), null);
        TestAgent.Inbound in = t.inbound(URL, "user_id:jdoe");
        TestAgent.run(tracer, in.handler, in.context, in.callback);
        assertFalse(t.component(FRONTEND).containsKey("User ID"));

        // Clears the cache so that the check below sees only what the null-context run adds.
        VirtualStack.getTransactionCache().clear();
        TestAgent.run(tracer, in.handler, null, in.callback);
        assertNull(AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(null));
        // The null-context run adds no frontend and no component, leaving only the component from
        // the first run.
        assertEquals(1, t.agent.getComponents().size());
    }

    @Test
    public void asyncFrontendEndReadsStatusAndAddsCorrelationHeader() throws Exception {
        TestAgent t = new TestAgent();
        TestAgent.Inbound in = t.inbound(URL, "CorID:c0ffee");
        in.handleRequest();
        // A 404 reply is expected to count as one error and to send the CorID value back in the
        // corid response header.
        in.respond(404, "Not Found");

        Map<String, String> attributes = t.component(FRONTEND);
        assertEquals("404", attributes.get("HTTP Status Code"));
        assertEquals("Not Found", attributes.get("HTTP Status Message"));
        assertEquals(Long.valueOf(1), t.metric(FRONTEND + ":Errors Per Interval"));
        assertEquals("c0ffee", in.callback.getSentHeaders().get("corid"));
    }

    @Test
    public void asyncFrontendEndAddsNoHeaderWhenSwitchedOff() throws Exception {
        TestAgent t = new TestAgent();
        AttributeListing parameters = new AttributeListing();
        // Turns off adding the correlation header to the response.
        parameters.put("add_response_cor_id", "false");
        MuleHttpRequestAsyncFrontendEndTracer tracer = new MuleHttpRequestAsyncFrontendEndTracer(t.agent, parameters,
                new ProbeIdentification(TestAgent.RESPONSE_CALLBACK, "responseReady", "Frontends"), null);
        TestAgent.Inbound in = t.inbound(URL, "CorID:c0ffee");
        in.handleRequest();
        HttpResponse response = HttpResponse.builder().statusCode(200).reasonPhrase("OK").build();
        // The tracer runs first and the real responseReady sends afterwards, so the sent headers
        // show whether the tracer added corid.
        TestAgent.run(tracer, in.callback, response, TestAgent.SENT);
        in.callback.responseReady(response, TestAgent.SENT);

        assertEquals("200", t.component(FRONTEND).get("HTTP Status Code"));
        assertFalse(in.callback.getSentHeaders().containsKey("corid"));
    }

    @Test
    public void nameFormatterFillsFlowNameAndUrl() throws Exception {
        TestAgent t = new TestAgent();
        MuleHttpRequestNameFormatter formatter = new MuleHttpRequestNameFormatter(t.agent);
        String name = "Frontends|Apps|{flowName}|URLs|{URL}";
        // The colon inside the path is expected as an underscore in the name: /api/v1:orders gives
        // /api/v1_orders.
        TestAgent.Inbound in = t.inbound("http://localhost:8081/api/v1:orders", "");
        InvocationData data = new InvocationData(in.handler, in.context, in.callback);
        // The formatter finds the Grizzly request in the invocation data under this key.
        data.put(MuleKeywords.GRIZZLY_HTTP_REQUEST.getName(), in.request);
        assertEquals("Frontends|Apps|orders-app|URLs|/api/v1_orders", formatter.INameFormatter_format(name, data));

        // Without a Grizzly request, the formatter falls back to a stored request-parameters map;
        // that map has no flow name, so {flowName} stays unreplaced.
        InvocationData stored = new InvocationData(new Object());
        stored.put(MuleRequestParamNames.REQUEST_PARAMETERS.getValue(),
                Collections.singletonMap(MuleRequestParamNames.REQUEST_PATH.getValue(), "/stored"));
        assertEquals("Frontends|Apps|{flowName}|URLs|/stored", formatter.INameFormatter_format(name, stored));
        // With neither source present, the name is returned unchanged.
        assertEquals(name, formatter.INameFormatter_format(name, new InvocationData(null)));
    }

    @Test
    public void asyncDebugLogSwitches() throws Exception {
        // Suffixes expected after the debug prefix, one for each async stage.
        String[] lines = { "FrontendStart", "Correlation", "FlowStart", "BackendStart", "FrontendEnd" };
        // With all three switches on, every stage line must appear; with only the frontend switch
        // set to false and the others unset, no #### line may appear.
        TestAgent on = new TestAgent("mule.async.frontend.debug.log=true", "mule.async.flow.debug.log=true", "mule.async.backend.debug.log=true");
        carryRequest(on);
        for (String line : lines) {
            assertTrue(line, on.logged("#### MuleHttpRequestAsyncTracer - " + line));
        }
        TestAgent off = new TestAgent("mule.async.frontend.debug.log=false");
        carryRequest(off);
        assertFalse(off.logged("####"));
    }

    /**
     * Walks one request through every async stage: frontend start, flow, an outbound
     * executeRequest with a wrapped async handler, then the response.
     */
    private void carryRequest(TestAgent t) throws Exception {
        TestAgent.Inbound in = t.inbound(URL, "");
        in.handleRequest();
        in.runFlow();
        t.call(TestAgent.ASYNC_CLIENT, "executeRequest", null, new RequestBuilder("GET").setUrl("http://inventory.local:8082/stock").build(),
                new PreservingClassLoaderAsyncHandler<>(new ContextCarryingAsyncHandler()));
        in.respond(200, "OK");
    }
}
