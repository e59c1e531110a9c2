/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent.blame;

import com.wily.introscope.agent.async.AsyncTransactionContext;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

/** The per-thread transaction: its frontend, open components and async context. */
public class VirtualStack {
	private static final ThreadLocal<TransactionCache> CACHE = new ThreadLocal<TransactionCache>() {
		protected TransactionCache initialValue() {
			return new TransactionCache();
		}
	};

	public static TransactionCache getTransactionCache() {
		return CACHE.get();
	}

	public static class TransactionCache {
		private final Deque<String> components = new ArrayDeque<String>();
		private String frontend;
		private AsyncTransactionContext asyncContext;
		private SharedCrossProcessData crossProcessData = new SharedCrossProcessData();

		public String getFrontend() {
			return frontend;
		}

		public void setFrontend(String frontend) {
			this.frontend = frontend;
			if (crossProcessData.getCorrelationID() == null) {
				crossProcessData.setCorrelationID(UUID.randomUUID().toString());
			}
		}

		public Deque<String> getComponents() {
			return components;
		}

		public AsyncTransactionContext getAsyncContext() {
			return asyncContext;
		}

		/** Joins the thread to an async transaction, taking on its correlation data. */
		public void setAsyncContext(AsyncTransactionContext context) {
			this.asyncContext = context;
			if (context != null) {
				crossProcessData = context.getCorrelationData();
			}
		}

		public SharedCrossProcessData getCrossProcessData() {
			return crossProcessData;
		}

		/** The transaction ended: the thread starts the next one empty. */
		public void clear() {
			components.clear();
			frontend = null;
			asyncContext = null;
			crossProcessData = new SharedCrossProcessData();
		}
	}
}
