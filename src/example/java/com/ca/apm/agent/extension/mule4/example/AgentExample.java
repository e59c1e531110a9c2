/*
 * Builds an agent home in a fresh temp directory (an empty core/config/agent.profile and a packed
 * Agent.jar), registers the agent with AgentShim, and only then loads the directives that create
 * the tracers. Every traced step goes through Directives.call with a Callable body. Some bodies
 * make the real Mule call; others return null, so only the tracers see the invocation data. The
 * same GrizzlyResponseReadyCallback links the request half on the main thread to the response half
 * on a second thread. After both halves, main prints what the Mule objects and the agent hold.
 */
package com.ca.apm.agent.extension.mule4.example;

import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.ca.apm.agent.extension.mule4.mule.MuleModuleDataFetcher;
import com.ning.http.client.Request;
import com.ning.http.client.RequestBuilder;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.StandInAgent;
import org.glassfish.grizzly.http.HttpContent;
import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.http.Protocol;
import org.glassfish.grizzly.memory.Buffers;
import org.mule.extension.http.internal.listener.HttpListenerRequestHandler;
import org.mule.runtime.container.api.MuleModule;
import org.mule.runtime.container.internal.ClasspathModuleDiscoverer;
import org.mule.runtime.container.internal.MuleClassLoaderLookupPolicy;
import org.mule.runtime.core.api.source.MessageSource;
import org.mule.runtime.core.api.transaction.TransactionConfig;
import org.mule.runtime.core.internal.execution.ModuleFlowProcessingPhase;
import org.mule.runtime.core.privileged.exception.ErrorTypeLocator;
import org.mule.runtime.core.privileged.execution.MessageProcessContext;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.RequestHandler;
import org.mule.runtime.http.api.server.async.ResponseStatusCallback;
import org.mule.runtime.module.artifact.api.classloader.MuleArtifactClassLoader;
import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptor;
import org.mule.service.http.impl.service.client.async.ContextCarryingAsyncHandler;
import org.mule.service.http.impl.service.client.async.PreservingClassLoaderAsyncHandler;
import org.mule.service.http.impl.service.server.grizzly.DefaultHttpRequestContext;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyHttpRequestAdapter;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyResponseReadyCallback;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

/**
 * Plays the agent's part for one inbound request: loads the directives file, creates the tracers,
 * and carries the request through the traced Mule 4 methods in Mule's order, on Mule's own
 * objects, then prints what the agent recorded.
 *
 * Arguments: METHOD URL HEADERS OUTBOUND_URL, HEADERS as "name:value;name:value". Agent
 * properties come from -D options and from the file -Dagent.properties names.
 */
public class AgentExample {

    /**
     * Becomes the artifact id "domain/default/app/example-app", from which MuleExtractData reads
     * the flow name "example-app".
     */
    public static final String APP_NAME = "example-app";
    /**
     * Package prefixes handed to every lookup policy built here: the container's, the
     * application's and the connector's.
     */
    private static final Set<String> SYSTEM_PACKAGES = new HashSet<>(Arrays.asList("java.", "javax.", "sun.", "com.sun."));

    public static void main(String[] args) throws Exception {
        // Fewer than four arguments exit with status 2; arguments past the fourth are ignored.
        if (args.length < 4) {
            System.err.println("usage: METHOD URL \"name:value;name:value\" OUTBOUND_URL");
            System.exit(2);
        }
        String method = args[0];
        URI url = URI.create(args[1]);
        Map<String, String> headers = parseHeaders(args[2]);
        String outboundUrl = args[3];

        // The temp directory is not deleted afterwards, so each run leaves a new agent home
        // behind.
        Path home = Files.createTempDirectory("agent-home");
        Path config = Files.createDirectories(home.resolve("core").resolve("config")).resolve("agent.profile");
        Files.createFile(config);
        packAgentJar(home.resolve("Agent.jar"));
        // The profile path given here is the empty file created above; the real settings come from
        // agentProperties().
        StandInAgent agent = new StandInAgent(agentProperties(), config.toString());
        // Set before Directives.load, so the agent is registered when the tracers are constructed
        // with it.
        AgentShim.setAgent(agent);
        Directives directives = Directives.load(agent);
        ClassLoader loader = AgentExample.class.getClassLoader();

        // Container start: module discovery, then the container's lookup policy.
        ClasspathModuleDiscoverer discoverer = new ClasspathModuleDiscoverer(loader);
        // The real discover() runs between the tracers' start and finish; the module list it
        // returns is printed at the end.
        List<MuleModule> modules = directives.call(ClasspathModuleDiscoverer.class.getName(), "discover", discoverer, new Object[0], discoverer::discover);
        MuleClassLoaderLookupPolicy containerPolicy = new MuleClassLoaderLookupPolicy(new HashMap<>(), SYSTEM_PACKAGES);
        // The three lookups' results are discarded here; what the policy holds afterwards is
        // printed from getLookupStrategies at the end.
        for (String packageName : new String[] { "com.wily.introscope.agent", "com.ca.apm.agent.extension.mule4.tracer", "org.mule.runtime.api" }) {
            directives.call(MuleClassLoaderLookupPolicy.class.getName(), "getPackageLookupStrategy", containerPolicy, new Object[] { packageName },
                    () -> containerPolicy.getPackageLookupStrategy(packageName));
        }

        // The application and the HTTP connector it uses, then the inbound request as Mule's Grizzly
        // HTTP service hands it to the connector.
        MuleArtifactClassLoader application = application(APP_NAME);
        // The connector loader's artifact id is
        // "domain/default/app/example-app/plugin/mule-http-connector", which MuleExtractData reads
        // as flow "example-app" and plugin "mule-http-connector".
        RequestHandler handler = connectorRequestHandler(application);
        GrizzlyHttpRequestAdapter request = inboundRequest(method, url, headers);
        DefaultHttpRequestContext requestContext = new DefaultHttpRequestContext(url.getScheme(), request, null, null);
        // This callback receives responseReady on the response thread later, and its sent status
        // and headers are printed at the end.
        GrizzlyResponseReadyCallback callback = new GrizzlyResponseReadyCallback(handler, request);
        directives.call(RequestHandler.class.getName(), "handleRequest", handler, new Object[] { requestContext, callback }, () -> {
            handler.handleRequest(requestContext, callback);
            return null;
        });

        // The flow run that the request starts; its processors are not part of the example.
        Object template = moduleFlowProcessingTemplate();
        ModuleFlowProcessingPhase phase = new ModuleFlowProcessingPhase(null);
        // The body returns null, so runPhase itself never runs; its tracers see the template, a
        // context whose execution class loader is the application loader, and a null third
        // parameter.
        directives.call(ModuleFlowProcessingPhase.class.getName(), "runPhase", phase, new Object[] { template, processContext(application), null }, () -> null);

        // The flow's outbound request, handed to the async HTTP client (nothing is sent).
        Request outbound = new RequestBuilder("GET").setUrl(outboundUrl).build();
        PreservingClassLoaderAsyncHandler<String> responseHandler = new PreservingClassLoaderAsyncHandler<>(new ContextCarryingAsyncHandler());
        // The type is named as a string and the target is null, because no client object exists;
        // the null body leaves the work to the tracers.
        directives.call("com.ning.http.client.AsyncHttpClient", "executeRequest", null, new Object[] { outbound, responseHandler }, () -> null);

        // The backend's answer and the response to the client arrive on another thread.
        ExecutorService responder = Executors.newSingleThreadExecutor(task -> new Thread(task, "mule-http-response"));
        try {
            // get() blocks main until the task ends, and rethrows a failure in the task wrapped in
            // an ExecutionException.
            responder.submit(() -> {
                directives.call(PreservingClassLoaderAsyncHandler.class.getName(), "onCompleted", responseHandler, new Object[0], responseHandler::onCompleted);
                // A fixed 200 OK with a text/plain Content-Type; the sent status and headers
                // printed later come from this response.
                HttpResponse response = HttpResponse.builder().statusCode(200).reasonPhrase("OK").addHeader("Content-Type", "text/plain").build();
                // Reports the outcome of sending the response on the responder thread.
                ResponseStatusCallback sent = new ResponseStatusCallback() {
                    public void responseSendFailure(Throwable throwable) {
                        System.out.println("response not sent: " + throwable);
                    }

                    public void responseSendSuccessfully() {
                        System.out.println("response sent");
                    }
                };
                // Traced under the interface name HttpResponseReadyCallback, and the body makes
                // the real responseReady call on the same callback as the request.
                return directives.call("org.mule.runtime.http.api.server.async.HttpResponseReadyCallback", "responseReady", callback,
                        new Object[] { response, sent }, () -> {
                            callback.responseReady(response, sent);
                            return null;
                        });
            }).get();
        } finally {
            // Runs even when the task fails, so the non-daemon responder thread does not keep the
            // JVM running.
            responder.shutdown();
        }

        System.out.println();
        System.out.println("== Module list");
        // One line per discovered module: its name and the number of packages it exports.
        modules.forEach(module -> System.out.println("  " + module.getName() + " " + module.getExportedPackages().size() + " packages"));
        System.out.println("== Container lookup policy");
        // Reads the lookup strategies that the container policy holds after the traced lookups.
        MuleModuleDataFetcher.getInstance().getLookupStrategies(containerPolicy)
                .forEach((name, strategy) -> System.out.println("  " + name + " -> " + strategy.getClass().getSimpleName()));
        System.out.println("== Outbound request headers");
        outbound.getHeaders().forEach(header -> System.out.println("  " + header.getKey() + ": " + header.getValue()));
        System.out.println("== Response sent: " + callback.getSentStatus());
        callback.getSentHeaders().forEach((name, value) -> System.out.println("  " + name + ": " + value));
        // Prints whatever the helper finds under this variable name on the template that was
        // passed to the runPhase tracers.
        System.out.println("== Flow context object: "
                + MuleUtility.getVariableValueFromModuleFlowProcessingTemplate(template, "__CA_FlowContextObject"));
        System.out.println("== Components");
        agent.getComponents().forEach((name, attributes) -> System.out.println("  " + name + " " + attributes));
        System.out.println("== Metrics");
        // Every value that the agent's data accumulator factory collected during the run.
        agent.IAgent_getDataAccumulatorFactory().getValues().forEach((name, value) -> System.out.println("  " + name + " = " + value));
    }

    /** The class loader Mule gives an application of the default domain. */
    public static MuleArtifactClassLoader application(String appName) {
        // The loader has no URLs of its own, and its parent is this class's loader.
        return new MuleArtifactClassLoader("domain/default/app/" + appName, new ArtifactDescriptor(appName), new URL[0],
                AgentExample.class.getClassLoader(), new MuleClassLoaderLookupPolicy(new HashMap<>(), SYSTEM_PACKAGES));
    }

    /** The HTTP connector's request handler, loaded by the connector's plugin class loader in the application. */
    public static RequestHandler connectorRequestHandler(MuleArtifactClassLoader application) throws ReflectiveOperationException {
        // This is the code location of the connector handler class, passed as the connector
        // loader's only URL.
        URL connectorClasses = HttpListenerRequestHandler.class.getProtectionDomain().getCodeSource().getLocation();
        MuleArtifactClassLoader connector = new MuleArtifactClassLoader(application.getArtifactId() + "/plugin/mule-http-connector",
                new ArtifactDescriptor("mule-http-connector"), new URL[] { connectorClasses }, application,
                new MuleClassLoaderLookupPolicy(new HashMap<>(), SYSTEM_PACKAGES));
        // Class.newInstance passes any exception thrown by the constructor straight through,
        // checked exceptions included.
        return (RequestHandler) connector.loadClass(HttpListenerRequestHandler.class.getName()).newInstance();
    }

    /** Mule's Grizzly request adapter around the request packet Grizzly parses. */
    public static GrizzlyHttpRequestAdapter inboundRequest(String method, URI url, Map<String, String> headers) {
        HttpRequestPacket.Builder packet = HttpRequestPacket.builder().method(method).uri(url.getRawPath()).query(url.getRawQuery())
                .protocol(Protocol.HTTP_1_1).header("Host", url.getAuthority());
        // The parsed headers are added after Host, in the order they were given.
        headers.forEach(packet::header);
        return new GrizzlyHttpRequestAdapter(null, HttpContent.builder(packet.build()).content(Buffers.EMPTY_BUFFER).last(true).build(),
                InetSocketAddress.createUnresolved(url.getHost(), url.getPort() < 0 ? 80 : url.getPort()));
    }

    /**
     * Splits on ';', then each entry at its first ':', so values can contain colons. Entries with
     * no colon or an empty name are dropped, and a later duplicate name overwrites an earlier one.
     * For example "a: 1;Accept:text/plain;bad;:x" gives {a=1, Accept=text/plain}, and "" gives an
     * empty map.
     */
    public static Map<String, String> parseHeaders(String text) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (String header : text.split(";")) {
            int colon = header.indexOf(':');
            if (colon > 0) {
                headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    /**
     * The file named by -Dagent.properties is loaded first, then all system properties are put
     * over it, so a -D option wins over the same key in the file; a missing file throws.
     */
    private static Properties agentProperties() throws IOException {
        Properties properties = new Properties();
        String file = System.getProperty("agent.properties");
        if (file != null) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        properties.putAll(System.getProperties());
        return properties;
    }

    /** The agent jar: the agent's classes, packed from where they were built. */
    public static void packAgentJar(Path jar) throws Exception {
        // The location is either a jar file or a class directory.
        Path classes = Paths.get(StandInAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // A jar is copied unchanged; the target is new inside the fresh temp directory, so the
        // copy does not fail on an existing file.
        if (Files.isRegularFile(classes)) {
            Files.copy(classes, jar);
            return;
        }
        // Only the com/wily tree is packed, with no manifest and no directory entries. Entry names
        // use '/' even on Windows, for example "com/wily/introscope/agent/StandInAgent.class".
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out);
             Stream<Path> files = Files.walk(classes.resolve("com").resolve("wily"))) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                jarOut.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, jarOut);
                jarOut.closeEntry();
            }
        }
    }

    /** Mule's template for a flow run from an extension source, with its completion handler and callback context. */
    public static Object moduleFlowProcessingTemplate() throws ReflectiveOperationException {
        String source = "org.mule.runtime.module.extension.internal.runtime.source.";
        // The cast makes null a single constructor argument rather than a null varargs array.
        Object callbackContext = construct(source + "DefaultSourceCallbackContext", (Object) null);
        // The callback context is the sixth constructor argument; the other five are null.
        Object completionHandler = construct(source + "SourceAdapter$DefaultSourceCompletionHandler", null, null, null, null, null, callbackContext);
        return construct(source + "ModuleFlowProcessingTemplate", null, null, Collections.emptyList(), completionHandler);
    }

    private static Object construct(String className, Object... args) throws ReflectiveOperationException {
        // Uses the first declared constructor; the arguments must match its parameter count and
        // types, or newInstance throws IllegalArgumentException.
        Constructor<?> constructor = Class.forName(className).getDeclaredConstructors()[0];
        // Allows non-public constructors to be called.
        constructor.setAccessible(true);
        return constructor.newInstance(args);
    }

    /**
     * MuleExtractData.getMuleFlowDataFromContext reads the flow name from getExecutionClassLoader;
     * the other answers are fixed.
     */
    public static MessageProcessContext processContext(ClassLoader executionClassLoader) {
        return new MessageProcessContext() {
            public boolean supportsAsynchronousProcessing() {
                return true;
            }

            public MessageSource getMessageSource() {
                return null;
            }

            public Executor getFlowExecutionExecutor() {
                // Runs each task at once on the calling thread.
                return Runnable::run;
            }

            public Optional<TransactionConfig> getTransactionConfig() {
                return Optional.empty();
            }

            public ClassLoader getExecutionClassLoader() {
                return executionClassLoader;
            }

            public ErrorTypeLocator getErrorTypeLocator() {
                return null;
            }
        };
    }
}
