/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.util.feedback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Prints each line with its level and keeps it; debug and trace lines only when switched on. */
public class ConsoleFeedbackChannel implements IModuleFeedbackChannel {
	private final boolean debug;
	private final boolean trace;
	private final List<String> lines = new CopyOnWriteArrayList<String>();

	public ConsoleFeedbackChannel(boolean debug, boolean trace) {
		this.debug = debug || trace;
		this.trace = trace;
	}

	public List<String> getLines() {
		return lines;
	}

	private void log(String level, Module module, String message) {
		String line = "[" + level + "] [" + module + "] " + message;
		lines.add(line);
		System.out.println(line);
	}

	public boolean isDebugEnabled() { return debug; }
	public boolean isDebugEnabled(Module module) { return debug; }
	public boolean isTraceEnabled() { return trace; }
	public void info(Module module, String message) { log("INFO", module, message); }
	public void warn(Module module, String message) { log("WARN", module, message); }
	public void error(Module module, String message) { log("ERROR", module, message); }
	public void debug(Module module, String message) { if (debug) log("DEBUG", module, message); }
	public void debug(Module module, String message, Throwable throwable) { if (debug) log("DEBUG", module, message + " " + throwable); }
	public void trace(Module module, String message) { if (trace) log("TRACE", module, message); }
}
