/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent.trace.servlet;

/** What the agent asks of an inbound HTTP request object. */
public interface IHttpRequestHelper {
	String getRequestURI(Object request);
	String getMethod(Object request);
	String getHeader(Object request, String name);
}
