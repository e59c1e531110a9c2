/*
 * Stand-in for the request handler of Mule's HTTP connector (not served for Mule 4.1.1): the
 * object Mule's HTTP service hands each inbound request to. The connector would start the flow
 * here; the example starts the flow itself, as Mule's order of calls has it.
 */
package org.mule.extension.http.internal.listener;

import org.mule.runtime.http.api.domain.request.HttpRequestContext;
import org.mule.runtime.http.api.server.RequestHandler;
import org.mule.runtime.http.api.server.async.HttpResponseReadyCallback;

public class HttpListenerRequestHandler implements RequestHandler {

	/**
	 * Never calls responseCallback, unlike Mule's handler.
	 */
	public void handleRequest(HttpRequestContext requestContext, HttpResponseReadyCallback responseCallback) {
	}
}
