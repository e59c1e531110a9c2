/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent.stat;

import java.util.Map;
import java.util.TreeMap;

/** Keeps each accumulator by its metric name, so a run can print them. */
public class DataAccumulatorFactory {
	private final Map<String, Accumulator> accumulators = new TreeMap<String, Accumulator>();

	public ILongAggregatingDataAccumulator safeGetLongAverageDataAccumulator(String name) {
		return get(name, Accumulator.AVERAGE);
	}

	public ILongIntervalCounterDataAccumulator safeGetLongIntervalCounterDataAccumulator(String name) {
		return get(name, Accumulator.COUNTER);
	}

	public IIntegerFluctuatingCounterDataAccumulator safeGetIntegerFluctuatingCounterDataAccumulator(String name) {
		return get(name, Accumulator.FLUCTUATING);
	}

	private synchronized Accumulator get(String name, int kind) {
		Accumulator accumulator = accumulators.get(name);
		if (accumulator == null) {
			accumulator = new Accumulator(kind);
			accumulators.put(name, accumulator);
		}
		return accumulator;
	}

	/** The value of the named metric: the average, the count or the current level; null when never reported. */
	public synchronized Long getValue(String name) {
		Accumulator accumulator = accumulators.get(name);
		return accumulator == null ? null : accumulator.value();
	}

	public synchronized Map<String, Long> getValues() {
		Map<String, Long> values = new TreeMap<String, Long>();
		for (Map.Entry<String, Accumulator> entry : accumulators.entrySet()) {
			values.put(entry.getKey(), entry.getValue().value());
		}
		return values;
	}

	private static class Accumulator implements ILongIntervalCounterDataAccumulator, IIntegerFluctuatingCounterDataAccumulator {
		static final int AVERAGE = 0;
		static final int COUNTER = 1;
		static final int FLUCTUATING = 2;
		private final int kind;
		private long count;
		private long total;

		Accumulator(int kind) {
			this.kind = kind;
		}

		public boolean IDataAccumulator_isShutOff() {
			return false;
		}

		public synchronized void ILongAggregatingDataAccumulator_recordDataPoint(long value) {
			count++;
			total += value;
		}

		public synchronized void ILongIntervalCounterDataAccumulator_addSingleIncident() {
			count++;
			total++;
		}

		public synchronized void IIntegerFluctuatingCounterDataAccumulator_increment() {
			total++;
		}

		public synchronized void IIntegerFluctuatingCounterDataAccumulator_decrement() {
			total--;
		}

		synchronized long value() {
			return kind == AVERAGE ? (count == 0 ? 0 : total / count) : total;
		}
	}
}
