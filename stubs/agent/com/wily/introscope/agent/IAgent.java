/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent;

import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.IndexedProperties;
import com.wily.util.resource.IResource;

public interface IAgent {
	IModuleFeedbackChannel IAgent_getModuleFeedback();
	IndexedProperties IAgent_getIndexedProperties();
	DataAccumulatorFactory IAgent_getDataAccumulatorFactory();
	IResource IAgent_getConfigurationResource();
}
