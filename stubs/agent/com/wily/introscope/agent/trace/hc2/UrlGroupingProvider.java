/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.servlet.IHttpRequestHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

/** Names a request by its URL group: the first group whose pattern matches the decoded path, else the path. */
public class UrlGroupingProvider {
	public static String getNormalizedURL(IAgent agent, Map<String, String> urlGroups, IHttpRequestHelper helper,
			Object request, InvocationData data, String charEncoding) {
		String uri = helper.getRequestURI(request);
		if (uri == null) {
			return null;
		}
		try {
			uri = URLDecoder.decode(uri, charEncoding == null ? "UTF-8" : charEncoding);
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			agent.IAgent_getModuleFeedback().debug(ASingleInstanceTracerFactoryHC.AGENT, "URL left as it is: " + e);
		}
		for (Map.Entry<String, String> group : urlGroups.entrySet()) {
			if (uri.matches(group.getKey())) {
				return group.getValue();
			}
		}
		return uri;
	}
}
