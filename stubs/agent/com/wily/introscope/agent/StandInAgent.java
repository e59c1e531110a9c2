/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent;

import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.feedback.ConsoleFeedbackChannel;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.IndexedProperties;
import com.wily.util.resource.IResource;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The agent: its properties, log channel and metrics, and the components (with their attributes)
 * that the tracers reported. Debug and trace lines are on when "agent.log.debug" or
 * "agent.log.trace" is true.
 */
public class StandInAgent implements IAgent {
	private final IndexedProperties properties;
	private final ConsoleFeedbackChannel feedback;
	private final DataAccumulatorFactory accumulators = new DataAccumulatorFactory();
	private final Map<String, Map<String, String>> components = new LinkedHashMap<String, Map<String, String>>();
	private final String configurationLocation;

	public StandInAgent(Properties agentProperties, String configurationLocation) {
		this.properties = new IndexedProperties(agentProperties);
		this.feedback = new ConsoleFeedbackChannel(properties.getBooleanProperty("agent.log.debug", false),
				properties.getBooleanProperty("agent.log.trace", false));
		this.configurationLocation = configurationLocation;
	}

	public IModuleFeedbackChannel IAgent_getModuleFeedback() {
		return feedback;
	}

	public IndexedProperties IAgent_getIndexedProperties() {
		return properties;
	}

	public DataAccumulatorFactory IAgent_getDataAccumulatorFactory() {
		return accumulators;
	}

	public IResource IAgent_getConfigurationResource() {
		return new IResource() {
			public String IResource_getLocation() {
				return configurationLocation;
			}
		};
	}

	public ConsoleFeedbackChannel getFeedback() {
		return feedback;
	}

	public Map<String, Map<String, String>> getComponents() {
		return components;
	}

	/** The attributes of the named component, which is recorded on first use. */
	public static Map<String, String> component(IAgent agent, String name) {
		Map<String, Map<String, String>> all = ((StandInAgent) agent).components;
		synchronized (all) {
			Map<String, String> attributes = all.get(name);
			if (attributes == null) {
				attributes = new LinkedHashMap<String, String>();
				all.put(name, attributes);
			}
			return attributes;
		}
	}
}
