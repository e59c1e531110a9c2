/*
 * Stand-in for the response callback that Mule's Grizzly request dispatcher creates for each
 * request (Mule 4.1.1 has none with these fields): it holds the request handler and the request
 * in the captured fields "val$requestHandler" and "val$httpRequest", carries the field the agent
 * injects ("__Wily_txnContext"), and sends the response by keeping its status and headers.
 */
package org.mule.service.http.impl.service.server.grizzly;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.RequestHandler;
import org.mule.runtime.http.api.server.async.HttpResponseReadyCallback;
import org.mule.runtime.http.api.server.async.ResponseStatusCallback;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class GrizzlyResponseReadyCallback implements HttpResponseReadyCallback {
	private final RequestHandler val$requestHandler;
	private final HttpRequest val$httpRequest;
	private AtomicReference<Object> __Wily_txnContext;
	private final Map<String, String> sentHeaders = new LinkedHashMap<String, String>();
	private String sentStatus;

	public GrizzlyResponseReadyCallback(RequestHandler requestHandler, HttpRequest httpRequest) {
		this.val$requestHandler = requestHandler;
		this.val$httpRequest = httpRequest;
	}

	/**
	 * Only records status and headers and always reports success; Mule's callback writes the
	 * response to the connection.
	 */
	public void responseReady(HttpResponse response, ResponseStatusCallback statusCallback) {
		sentStatus = response.getStatusCode() + " " + response.getReasonPhrase();
		for (String name : response.getHeaderNames()) {
			sentHeaders.put(name, response.getHeaderValue(name));
		}
		statusCallback.responseSendSuccessfully();
	}

	public String getSentStatus() {
		return sentStatus;
	}

	public Map<String, String> getSentHeaders() {
		return sentHeaders;
	}
}
