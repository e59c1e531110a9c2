/*
 * Stand-in for Mule's response handler of an outbound request as the agent leaves it once
 * instrumented: it carries the injected field "__Wily_txnContext" (which Mule's own classes do not
 * have) and collects the response's status and body.
 */
package org.mule.service.http.impl.service.client.async;

import com.ning.http.client.AsyncHandler;
import com.ning.http.client.HttpResponseBodyPart;
import com.ning.http.client.HttpResponseHeaders;
import com.ning.http.client.HttpResponseStatus;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicReference;

public class ContextCarryingAsyncHandler implements AsyncHandler<String> {
	private AtomicReference<Object> __Wily_txnContext;
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private int statusCode;
	private Throwable failure;

	public void onThrowable(Throwable throwable) {
		failure = throwable;
	}

	public STATE onBodyPartReceived(HttpResponseBodyPart bodyPart) throws Exception {
		body.write(bodyPart.getBodyPartBytes());
		return STATE.CONTINUE;
	}

	public STATE onStatusReceived(HttpResponseStatus status) {
		statusCode = status.getStatusCode();
		return STATE.CONTINUE;
	}

	public STATE onHeadersReceived(HttpResponseHeaders headers) {
		return STATE.CONTINUE;
	}

	public String onCompleted() {
		return failure != null ? "failed: " + failure : statusCode + " " + body.size() + " bytes";
	}
}
