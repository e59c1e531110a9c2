/*
 * Tests the tracers that hook into the Mule container: the bootstrap tracer on module discovery,
 * the module-path tracer, the class-loader lookup policy tracer, the version gate on the async
 * tracers and a debug tracer. Each test builds a fresh TestAgent and either drives a real Mule
 * class through its directives or runs a tracer directly. It then reads agent properties, the
 * discovered modules, the policy's lookup strategies or the agent log. The bootstrap tests check
 * the Mule version property, and the gating test sets that same property by hand to switch tracers
 * off.
 */
package com.ca.apm.agent.extension.mule4;

import com.ca.apm.agent.extension.mule4.esb.ContextObject;
import com.ca.apm.agent.extension.mule4.example.AgentExample;
import com.ca.apm.agent.extension.mule4.mule.MuleModuleDataFetcher;
import com.ca.apm.agent.extension.mule4.tracer.Mule4BootstrapTracer;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.runtime.container.api.MuleModule;
import org.mule.runtime.container.internal.ClasspathModuleDiscoverer;
import org.mule.runtime.container.internal.ContainerOnlyLookupStrategy;
import org.mule.runtime.container.internal.MuleClassLoaderLookupPolicy;
import org.mule.runtime.module.artifact.api.classloader.ChildFirstLookupStrategy;
import org.mule.runtime.module.artifact.api.classloader.LookupStrategy;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ContainerTracersTest {

    /**
     * Class names that the directives use to find the probes on discover and
     * getPackageLookupStrategy.
     */
    private static final String DISCOVERER = ClasspathModuleDiscoverer.class.getName();
    private static final String POLICY = MuleClassLoaderLookupPolicy.class.getName();
    /**
     * Agent property keys: the recorded Mule major version and the socket clamp level that the
     * bootstrap writes back.
     */
    private static final String VERSION = "introscope.agent.mule.version";
    private static final String CLAMP = "com.wily.introscope.agent.sockets.clamp.level";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads the agent's indexed properties, where the bootstrap tracer leaves its results.
     */
    private String property(TestAgent t, String name) {
        return t.agent.IAgent_getIndexedProperties().getProperty(name);
    }

    @Test
    public void bootstrapRecordsMuleMajorVersionAndWritesClampBack() throws Exception {
        TestAgent t = new TestAgent();
        t.call(DISCOVERER, "discover", new ClasspathModuleDiscoverer(getClass().getClassLoader()));
        // On the test classpath, discovery is expected to record major version 4, and with no
        // clamp configured the clamp property is expected to read 0.
        assertEquals("4", property(t, VERSION));
        assertEquals("0", property(t, CLAMP));

        // A configured clamp of 3 is expected to be kept rather than reset to 0.
        TestAgent clamped = new TestAgent(CLAMP + "=3");
        clamped.call(DISCOVERER, "discover", new ClasspathModuleDiscoverer(getClass().getClassLoader()));
        assertEquals("3", property(clamped, CLAMP));
    }

    @Test
    public void bootstrapVersionComesFromPomPropertiesElseFour() throws Exception {
        // Builds a folder holding one pom.properties with version 3.9.1 and one properties file
        // without a version.
        File root = folder.newFolder();
        Files.createDirectories(root.toPath().resolve("META-INF/m"));
        Files.write(root.toPath().resolve("META-INF/m/pom.properties"), "version=3.9.1\n".getBytes());
        Files.write(root.toPath().resolve("META-INF/m/empty.properties"), "artifactId=x\n".getBytes());
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // With a null parent, this loader sees only the temporary folder, so resources from the
        // test classpath stay out of the lookup.
        thread.setContextClassLoader(new URLClassLoader(new URL[] { root.toURI().toURL() }, null));
        try {
            // Only the major part of the version is expected: 3.9.1 gives 3, while a file without
            // a version, a missing file and no path at all each give 4.
            assertEquals("3", bootstrapVersion("META-INF/m/pom.properties"));
            assertEquals("4", bootstrapVersion("META-INF/m/empty.properties"));
            assertEquals("4", bootstrapVersion("META-INF/m/missing.properties"));
            assertEquals("4", bootstrapVersion(null));
        } finally {
            // Restored in finally so that later tests see the original context class loader.
            thread.setContextClassLoader(previous);
        }
    }

    /**
     * Builds the bootstrap tracer directly with only mavenPropertiesPath set, runs it with a null
     * receiver and returns the version it recorded.
     */
    private String bootstrapVersion(String mavenPropertiesPath) throws Exception {
        TestAgent t = new TestAgent();
        AttributeListing parameters = new AttributeListing();
        parameters.put("mavenPropertiesPath", mavenPropertiesPath);
        TestAgent.run(new Mule4BootstrapTracer(t.agent, parameters, new ProbeIdentification(DISCOVERER, "discover", "Mule"), null), null);
        return property(t, VERSION);
    }

    @Test
    public void asyncAndCalledBackendTracersRunOnlyForMule4() throws Exception {
        TestAgent t = new TestAgent();
        // The six tracers expected to shut off when the recorded version is anything other than 4.
        List<String> gated = Arrays.asList("MuleHttpRequestAsyncFrontendStartTracer", "MuleHttpRequestAsyncFrontendEndTracer",
                "MuleAsyncFrontendCorrelationTracer", "MuleAsyncThreadFragmentCorrelationTracer", "MuleHttpAsyncBackendStartTracer",
                "MuleHttpCalledBackendUrlTracer");
        // Null leaves the property unset; the same agent is then set to "4", "3" and "4.0" in
        // turn.
        for (String version : new String[] { null, "4", "3", "4.0" }) {
            if (version != null) {
                t.agent.IAgent_getIndexedProperties().setProperty(VERSION, version);
            }
            // Only an unset version or exactly "4" keeps the tracers on; "4.0" is expected to shut
            // them off because the test compares whole strings.
            boolean off = version != null && !version.equals("4");
            for (String name : gated) {
                assertEquals(name + " with version " + version, off, t.tracer(name).ITracerFactory_isShutoff());
            }
        }
    }

    @Test
    public void modulePathAddsAgentModuleBuiltFromAgentJar() throws Exception {
        // Lays out a home folder with core/config/agent.profile and an Agent.jar at its top, and
        // hands the profile path to TestAgent.
        Path home = folder.newFolder().toPath();
        Path config = Files.createDirectories(home.resolve("core").resolve("config")).resolve("agent.profile");
        AgentExample.packAgentJar(home.resolve("Agent.jar"));
        TestAgent t = new TestAgent(config);
        ClasspathModuleDiscoverer discoverer = new ClasspathModuleDiscoverer(getClass().getClassLoader());

        // The real discover runs under the directives, so the module-path tracer acts on its
        // result.
        List<MuleModule> modules = t.directives.call(DISCOVERER, "discover", discoverer, new Object[0], discoverer::discover);

        // The agent module is expected last in the list, after the classpath modules, and to
        // export the agent package.
        MuleModule agentModule = modules.get(modules.size() - 1);
        assertEquals("wily.agent", agentModule.getName());
        assertTrue(agentModule.getExportedPackages().contains("com.wily.introscope.agent"));
        assertTrue(modules.size() > 1);
        // A further direct run of the module-path tracer on the same discoverer must not throw.
        TestAgent.run(t.tracer("MuleModulePathUpdateTracer"), discoverer);
    }

    @Test
    public void lookupPolicyPutsContainerOnlyStrategyForAgentPackagesOnly() throws Exception {
        TestAgent t = new TestAgent();
        // An empty configured map, so none of the four packages has a strategy before the calls.
        MuleClassLoaderLookupPolicy policy = new MuleClassLoaderLookupPolicy(new HashMap<>(), Collections.singleton("java."));
        for (String name : Arrays.asList("com.wily.introscope.agent", "com.ca.apm.agent.extension.mule4", "com.cartography", "org.mule.runtime.api")) {
            // Each lookup goes through the directives, so the tracer sees every package name.
            t.directives.call(POLICY, "getPackageLookupStrategy", policy, new Object[] { name }, () -> policy.getPackageLookupStrategy(name));
        }
        // Only the two agent package names are expected to get ContainerOnlyLookupStrategy;
        // com.cartography, which also starts with com.ca, must not get it.
        Map<String, Object> strategies = MuleModuleDataFetcher.getInstance().getLookupStrategies(policy);
        assertTrue(strategies.get("com.wily.introscope.agent") instanceof ContainerOnlyLookupStrategy);
        assertTrue(strategies.get("com.ca.apm.agent.extension.mule4") instanceof ContainerOnlyLookupStrategy);
        assertFalse(strategies.get("com.cartography") instanceof ContainerOnlyLookupStrategy);
        assertFalse(strategies.get("org.mule.runtime.api") instanceof ContainerOnlyLookupStrategy);
    }

    @Test
    public void lookupPolicyKeepsAStrategyAlreadyThere() throws Exception {
        TestAgent t = new TestAgent();
        Map<String, LookupStrategy> configured = new HashMap<>();
        // A child-first strategy already configured for the agent package must survive the traced
        // lookup unchanged.
        configured.put("com.wily.introscope.agent", ChildFirstLookupStrategy.CHILD_FIRST);
        MuleClassLoaderLookupPolicy policy = new MuleClassLoaderLookupPolicy(configured, Collections.singleton("java."));
        t.call(POLICY, "getPackageLookupStrategy", policy, "com.wily.introscope.agent");
        assertSame(ChildFirstLookupStrategy.CHILD_FIRST, policy.getPackageLookupStrategy("com.wily.introscope.agent"));
    }

    @Test
    public void debugTracerLogsReceiverFieldsParametersAndReturnValue() throws Exception {
        TestAgent t = new TestAgent();
        ASingleInstanceTracerFactoryHC tracer = t.tracer("TestDebugTracer");
        // The receiver is a ContextObject, and the parameters are a string, a null and an Integer,
        // numbered from 1 in the log.
        InvocationData data = new InvocationData(new ContextObject(5L, "Mule|Flow|x"), "first", null, 42);
        tracer.ITracer_startTrace(0, data);
        // Records the return value that the finish trace logs.
        data.finished("done");
        tracer.ITracer_finishTrace(0, data);

        assertTrue(t.logged("TestDebugTracer - ITracer_startTrace - " + ContextObject.class.getName()));
        assertTrue(t.logged("Declared Field - flowPath, " + ContextObject.class.getName()));
        assertTrue(t.logged("Parameter - 1 - java.lang.String, first"));
        // The null second parameter is expected to produce no Parameter line at all.
        assertFalse(t.logged("Parameter - 2"));
        assertTrue(t.logged("Parameter - 3 - java.lang.Integer, 42"));
        assertTrue(t.logged("Return Value - java.lang.String, done"));
        // The later direct run is expected to log its return value as NULL.
        TestAgent.run(tracer, new Object());
        assertTrue(t.logged("Return Value - NULL"));
    }
}
