/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.util.feedback;

public interface IModuleFeedbackChannel {
	boolean isDebugEnabled();
	boolean isDebugEnabled(Module module);
	boolean isTraceEnabled();
	void info(Module module, String message);
	void warn(Module module, String message);
	void error(Module module, String message);
	void debug(Module module, String message);
	void debug(Module module, String message, Throwable throwable);
	void trace(Module module, String message);
}
