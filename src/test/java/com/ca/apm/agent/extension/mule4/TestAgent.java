/*
 * Builds a test agent and runs the extension's tracers against Mule's objects. The constructor
 * installs a new StandInAgent as the global agent and then loads the directives that create the
 * tracers. Tests then either run one tracer by name around a call or run every tracer the
 * directives give a method. Afterwards they read the results back from the agent's metrics, its
 * components and its log lines. Inbound wires a request handler, request, context and callback for
 * one application, so that a frontend can be opened, a flow run and a response sent in order.
 */
package com.ca.apm.agent.extension.mule4;

import com.ca.apm.agent.extension.mule4.example.AgentExample;
import com.ca.apm.agent.extension.mule4.example.Directives;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import org.mule.runtime.core.internal.execution.ModuleFlowProcessingPhase;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.RequestHandler;
import org.mule.runtime.http.api.server.async.HttpResponseReadyCallback;
import org.mule.runtime.http.api.server.async.ResponseStatusCallback;
import org.mule.runtime.module.artifact.api.classloader.MuleArtifactClassLoader;
import org.mule.service.http.impl.service.server.grizzly.DefaultHttpRequestContext;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyHttpRequestAdapter;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyResponseReadyCallback;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

/** A fresh stand-in agent with the extension's tracers created from the directives file. */
public class TestAgent {
    /**
     * Type names used as keys into the directives when a traced method is called.
     */
    public static final String REQUEST_HANDLER = RequestHandler.class.getName();
    public static final String RESPONSE_CALLBACK = HttpResponseReadyCallback.class.getName();
    /**
     * Given as a string, not a class name taken from a class object.
     */
    public static final String ASYNC_CLIENT = "com.ning.http.client.AsyncHttpClient";
    public static final String APP = "orders-app";
    public static final String FRONTEND = "Frontends|Apps|orders-app|URLs|/api/orders";
    /**
     * A status callback that does nothing, passed along when a response is sent.
     */
    public static final ResponseStatusCallback SENT = new ResponseStatusCallback() {
        public void responseSendFailure(Throwable throwable) {
        }

        public void responseSendSuccessfully() {
        }
    };

    public final StandInAgent agent;
    public final Directives directives;

    public TestAgent(String... properties) throws Exception {
        // The default location is only a string handed to the agent.
        this(Paths.get("/nowhere/agent.profile"), properties);
    }

    public TestAgent(Path configLocation, String... properties) throws Exception {
        Properties agentProperties = new Properties();
        for (String property : properties) {
            // Each property is split at its first '=', so a value may itself contain '='; a
            // property with no '=' makes substring throw.
            agentProperties.setProperty(property.substring(0, property.indexOf('=')), property.substring(property.indexOf('=') + 1));
        }
        // Clears the transaction cache before the new agent, so a context left by an earlier test
        // does not join this one.
        VirtualStack.getTransactionCache().clear();
        agent = new StandInAgent(agentProperties, configLocation.toString());
        // Set as the global agent before the directives create the tracers.
        AgentShim.setAgent(agent);
        directives = Directives.load(agent);
    }

    public ASingleInstanceTracerFactoryHC tracer(String name) {
        return directives.tracer(name);
    }

    public Long metric(String name) {
        // The tests read null as no metric recorded under that name.
        return agent.IAgent_getDataAccumulatorFactory().getValue(name);
    }

    public Map<String, String> component(String name) {
        // Null when no tracer has recorded a component under that name.
        return agent.getComponents().get(name);
    }

    public boolean logged(String text) {
        return agent.getFeedback().getLines().stream().anyMatch(line -> line.contains(text));
    }

    /** Calls a traced method with all the tracers the directives give it. */
    public void call(String type, String method, Object target, Object... parameters) throws Exception {
        // The supplied call returns null without running the method, so only the tracers act.
        directives.call(type, method, target, parameters, () -> null);
    }

    /** Runs one tracer around one call, as the agent does. */
    public static InvocationData run(ASingleInstanceTracerFactoryHC tracer, Object target, Object... parameters) {
        // The target and parameters are laid out as in the traced call; the tests often pass a
        // null target.
        InvocationData data = new InvocationData(target, parameters);
        // Tracer index 0 is used for both start and finish.
        tracer.ITracer_startTrace(0, data);
        // The call is marked finished, with null, between start and finish, as the agent marks it.
        data.finished(null);
        tracer.ITracer_finishTrace(0, data);
        return data;
    }

    public Inbound inbound(String url, String headers) throws Exception {
        return new Inbound(APP, url, headers);
    }

    /** One inbound request of an application, on Mule's objects. */
    public class Inbound {
        public final MuleArtifactClassLoader application;
        public final RequestHandler handler;
        public final GrizzlyHttpRequestAdapter request;
        public final DefaultHttpRequestContext context;
        public final GrizzlyResponseReadyCallback callback;

        public Inbound(String app, String url, String headers) throws Exception {
            application = AgentExample.application(app);
            handler = AgentExample.connectorRequestHandler(application);
            request = AgentExample.inboundRequest("GET", URI.create(url), AgentExample.parseHeaders(headers));
            // The context is built with the http scheme and the Grizzly request; its other two
            // arguments are null.
            context = new DefaultHttpRequestContext("http", request, null, null);
            callback = new GrizzlyResponseReadyCallback(handler, request);
        }

        public void handleRequest() throws Exception {
            call(REQUEST_HANDLER, "handleRequest", handler, context, callback);
        }

        public Object runFlow() throws Exception {
            Object template = AgentExample.moduleFlowProcessingTemplate();
            // runPhase is called on a phase built with null, with the template, the application's
            // process context and a null last argument.
            call(ModuleFlowProcessingPhase.class.getName(), "runPhase", new ModuleFlowProcessingPhase(null), template,
                    AgentExample.processContext(application), null);
            // The template is returned so a test can inspect it after the tracers ran.
            return template;
        }

        public void respond(int status, String reason) throws Exception {
            HttpResponse response = HttpResponse.builder().statusCode(status).reasonPhrase(reason).build();
            // Unlike call, the supplied call runs the real responseReady between the tracers'
            // start and finish.
            directives.call(RESPONSE_CALLBACK, "responseReady", callback, new Object[] { response, SENT }, () -> {
                callback.responseReady(response, SENT);
                return null;
            });
        }
    }
}
