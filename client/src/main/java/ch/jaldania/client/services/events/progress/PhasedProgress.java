/*
 * Progress of an operation split into weighted phases, each reporting a percentage from 0 to 100.
 * The implementing type lists its phases, and getTotalPercentage combines them into one weighted
 * mean.
 */
package ch.jaldania.client.services.events.progress;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public sealed interface PhasedProgress permits RestoreCacheProgress {

	List<Phase> phases();


	/**
	 * Example: weights 1 and 3 with percentages 100 and 0 give 100 / 4 = 25. With no phases or
	 * only zero weights it returns 0 instead of dividing by zero.
	 */
	default float getTotalPercentage() {
		float weightSum = 0;
		float weighted = 0;
		for (Phase phase : phases()) {
			weightSum += phase.weight();
			weighted += phase.weight() * phase.percentage();
		}
		return weightSum == 0 ? 0 : weighted / weightSum;
	}


	abstract sealed class Phase permits BinaryPhase, CountingPhase {
		private final String nameKey;
		private final float weight;

		protected Phase(String nameKey, float weight) {
			this.nameKey = nameKey;
			this.weight = weight;
		}

		public String nameKey()  { return nameKey; }
		public float weight() { return weight; }

		public abstract boolean started();
		public abstract float percentage();
	}

	final class BinaryPhase extends Phase {
		private volatile boolean started;
		private volatile boolean complete;

		public BinaryPhase(String nameKey, float weight) {
			super(nameKey, weight);
		}

		@Override
		public boolean started() { return started || complete; }

		public boolean complete() { return complete; }

		@Override
		public float percentage() { return complete ? 100f : 0f; }

		public void markStarted()  { this.started = true; }
		public void markComplete() { this.complete = true; }

		@Override
		public String toString() {
			return "BinaryPhase{nameKey='" + nameKey() + "', weight=" + weight()
					+ ", started=" + started + ", complete=" + complete + "}";
		}
	}


	final class CountingPhase extends Phase {
		private final AtomicLong current = new AtomicLong();
		private volatile long total;

		public CountingPhase(String nameKey, float weight) {
			super(nameKey, weight);
		}

		@Override
		public boolean started() {
			return total > 0 || current.get() > 0;
		}

		@Override
		public float percentage() {
			long t = total;
			if (t <= 0) return 0f;
			// Capped at 100, so current 5 over total 4 gives 100; a total of 0 or less gives 0.
			return Math.min(100f, 100f * current.get() / t);
		}

		public void setTotal(long total) {
			this.total = total;
		}

		public void increment() {
			current.incrementAndGet();
		}

		/**
		 * Raises a zero total to 1, so started() turns true while the percentage stays 0 until
		 * something is counted.
		 */
		public void markStarted()  { if (total <= 0) total = 1; }
		/**
		 * Sets current equal to total for 100 percent; with no total yet it uses 1 of 1.
		 */
		public void markComplete() {
			if (total > 0) current.set(total);
			else { total = 1; current.set(1); }
		}

		@Override
		public String toString() {
			return "CountingPhase{nameKey='" + nameKey() + "', weight=" + weight()
					+ ", current=" + current.get() + ", total=" + total + "}";
		}
	}
}
