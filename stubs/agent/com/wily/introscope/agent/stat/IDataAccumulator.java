/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent.stat;

public interface IDataAccumulator {
	boolean IDataAccumulator_isShutOff();
}
