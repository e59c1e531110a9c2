/*
 * Reads mule4.pbd in two passes over its trimmed lines. The first pass collects the tracer class
 * mappings and parameters, so they may appear anywhere in the file; the second builds one tracer
 * per trace line. Each tracer is indexed by "class#method" and by tracer name. call() looks up
 * tracers under the same "type#method" key that AgentExample passes, so a traced method is matched
 * only when the names are spelled exactly alike.
 */
package com.ca.apm.agent.extension.mule4.example;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The agent's part: reads the extension's directives file, creates one tracer per trace directive
 * by class name through the agent's constructor, and runs the tracers of a method around its calls.
 */
public class Directives {

    public static final String RESOURCE = "mule4.pbd";
    /**
     * A whole trimmed line must match: `TraceOneMethodOfClass: a.B run MyTracer "X|Y"` gives class
     * a.B, method run, tracer MyTracer and name "X|Y"; anything after the closing quote makes the
     * line not match.
     */
    private static final Pattern TRACE = Pattern.compile("TraceOneMethod(?:OfClass|IfInherits):\\s*(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+\"([^\"]*)\"");

    /**
     * Key "class#method"; tracers sharing a method keep the file's order, which is their start
     * order in call().
     */
    private final Map<String, List<ASingleInstanceTracerFactoryHC>> tracersByMethod = new LinkedHashMap<>();
    /**
     * One entry per tracer name; a later trace line that uses the same name replaces the earlier
     * tracer here, but both stay in tracersByMethod.
     */
    private final Map<String, ASingleInstanceTracerFactoryHC> tracersByName = new LinkedHashMap<>();

    public static Directives load(IAgent agent) throws IOException, ReflectiveOperationException {
        try (InputStream in = Directives.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IOException(RESOURCE + " not on the class path");
            }
            List<String> lines = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line.trim());
            }
            return new Directives(agent, lines);
        }
    }

    private Directives(IAgent agent, List<String> lines) throws ReflectiveOperationException {
        Map<String, String> classes = new HashMap<>();
        Map<String, AttributeListing> parameters = new HashMap<>();
        for (String line : lines) {
            // At most four words, so a parameter value keeps its spaces: "SetTracerParameter: T
            // key a b" stores key "key" with value "a b" for tracer T.
            String[] words = line.split("\\s+", 4);
            if (line.startsWith("SetTracerClassMapping:")) {
                classes.put(words[1], words[2]);
            } else if (line.startsWith("SetTracerParameter:")) {
                parameters.computeIfAbsent(words[1], name -> new AttributeListing()).put(words[2], words[3]);
            }
        }
        for (String line : lines) {
            Matcher trace = TRACE.matcher(line);
            if (!trace.matches()) {
                continue;
            }
            String tracerName = trace.group(3);
            String className = classes.get(tracerName);
            if (className == null) {
                // Every trace line needs a class mapping for its tracer name, or loading stops
                // with this exception.
                throw new ClassNotFoundException("no SetTracerClassMapping for " + tracerName);
            }
            ProbeIdentification probe = new ProbeIdentification(trace.group(1), trace.group(2), trace.group(4));
            // Each tracer class needs a public (IAgent, AttributeListing, ProbeIdentification,
            // Object) constructor; the last argument is always null, and a tracer with no
            // parameters gets an empty listing.
            ASingleInstanceTracerFactoryHC tracer = (ASingleInstanceTracerFactoryHC) Class.forName(className)
                    .getConstructor(IAgent.class, AttributeListing.class, ProbeIdentification.class, Object.class)
                    .newInstance(agent, parameters.getOrDefault(tracerName, new AttributeListing()), probe, null);
            tracersByMethod.computeIfAbsent(trace.group(1) + "#" + trace.group(2), key -> new ArrayList<>()).add(tracer);
            tracersByName.put(tracerName, tracer);
        }
    }

    public Map<String, ASingleInstanceTracerFactoryHC> getTracers() {
        return tracersByName;
    }

    public ASingleInstanceTracerFactoryHC tracer(String name) {
        return tracersByName.get(name);
    }

    /**
     * Calls a traced method: starts the tracers that are not shut off, runs the method, and
     * finishes them in reverse order with its return value.
     */
    public <T> T call(String type, String method, Object target, Object[] parameters, Callable<T> body) throws Exception {
        List<ASingleInstanceTracerFactoryHC> active = new ArrayList<>();
        for (ASingleInstanceTracerFactoryHC tracer : tracersByMethod.getOrDefault(type + "#" + method, new ArrayList<>())) {
            // Shutoff is checked on each call, so a tracer switched off between calls is skipped
            // from then on.
            if (!tracer.ITracerFactory_isShutoff()) {
                active.add(tracer);
            }
        }
        InvocationData data = new InvocationData(target, parameters);
        for (int index = 0; index < active.size(); index++) {
            // The tracer's position in the active list is passed as the index, and the finish loop
            // passes the same index.
            active.get(index).ITracer_startTrace(index, data);
        }
        // If the body throws, the exception propagates; finished() is not called and no tracer is
        // finished.
        T result = body.call();
        data.finished(result);
        for (int index = active.size() - 1; index >= 0; index--) {
            active.get(index).ITracer_finishTrace(index, data);
        }
        return result;
    }
}
