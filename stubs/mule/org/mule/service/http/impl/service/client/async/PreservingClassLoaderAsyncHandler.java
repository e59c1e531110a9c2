/*
 * Stand-in for the async handler of later Mule HTTP services (Mule 4.1.1 has none): it runs each
 * callback of its "delegate" with the context class loader of the thread that created it, and
 * carries the field the agent injects ("__Wily_txnContext").
 */
package org.mule.service.http.impl.service.client.async;

import com.ning.http.client.AsyncHandler;
import com.ning.http.client.HttpResponseBodyPart;
import com.ning.http.client.HttpResponseHeaders;
import com.ning.http.client.HttpResponseStatus;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public class PreservingClassLoaderAsyncHandler<T> implements AsyncHandler<T> {
	private final AsyncHandler<T> delegate;
	private final ClassLoader classLoader;
	private AtomicReference<Object> __Wily_txnContext;

	public PreservingClassLoaderAsyncHandler(AsyncHandler<T> delegate) {
		this.delegate = delegate;
		this.classLoader = Thread.currentThread().getContextClassLoader();
	}

	private <R> R withClassLoader(Callable<R> callback) throws Exception {
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(classLoader);
		try {
			return callback.call();
		} finally {
			thread.setContextClassLoader(previous);
		}
	}

	public void onThrowable(final Throwable throwable) {
		try {
			withClassLoader(new Callable<Void>() {
				public Void call() {
					delegate.onThrowable(throwable);
					return null;
				}
			});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public STATE onBodyPartReceived(final HttpResponseBodyPart bodyPart) throws Exception {
		return withClassLoader(new Callable<STATE>() {
			public STATE call() throws Exception {
				return delegate.onBodyPartReceived(bodyPart);
			}
		});
	}

	public STATE onStatusReceived(final HttpResponseStatus status) throws Exception {
		return withClassLoader(new Callable<STATE>() {
			public STATE call() throws Exception {
				return delegate.onStatusReceived(status);
			}
		});
	}

	public STATE onHeadersReceived(final HttpResponseHeaders headers) throws Exception {
		return withClassLoader(new Callable<STATE>() {
			public STATE call() throws Exception {
				return delegate.onHeadersReceived(headers);
			}
		});
	}

	public T onCompleted() throws Exception {
		return withClassLoader(new Callable<T>() {
			public T call() throws Exception {
				return delegate.onCompleted();
			}
		});
	}
}
