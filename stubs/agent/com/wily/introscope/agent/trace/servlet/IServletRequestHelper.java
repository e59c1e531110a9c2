/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent.trace.servlet;

import com.wily.util.feedback.IModuleFeedbackChannel;

public interface IServletRequestHelper extends IHttpRequestHelper {
	void setFeedback(IModuleFeedbackChannel feedback);
}
