package ch.jaldania.client.services.events.progress;

import ch.jaldania.architecture.GuardedBy;
import ch.jaldania.architecture.GuardedByLock;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Tracks a progress tree and estimates throughput from snapshots taken every 10 seconds.
 */
public class EventProgress {
	private final EventProgressTree tree;
	private volatile boolean isIndexingComplete;

	private final java.util.concurrent.ScheduledExecutorService scheduler;
	private final List<CurrentProgress> progressHistory = new CopyOnWriteArrayList<>();

	public EventProgress() {
		this(new EventProgressTree("EventProgress"), ThreadPoolHelper.newScheduler("EventProgress"));
	}

	EventProgress(EventProgressTree tree, java.util.concurrent.ScheduledExecutorService scheduler) {
		this.tree = tree;
		this.scheduler = scheduler;
		// This initial snapshot keeps progressHistory non-empty, which getProgressToCompare relies
		// on.
		progressHistory.add(new CurrentProgress(tree, getNow()));
		this.scheduler.scheduleAtFixedRate(
				() -> progressHistory.add(new CurrentProgress(tree, getNow())),
				10, 10, TimeUnit.SECONDS);
		// Sampling stops once the tree is marked indexed and every leaf is received, or when
		// stopSampling is called. The history then stops growing.
		tree.onStateChange(() -> {
			if (tree.areAllReceived()) {
				this.scheduler.shutdown();
			}
		});
	}

	public EventProgressTree getTree() {
		return tree;
	}

	public void markIndexingComplete() {
		isIndexingComplete = true;
	}

	public boolean isIndexingComplete() {
		return isIndexingComplete;
	}

	/**
	 * Stops the sampling for an event that ends before every leaf is received, e.g. because it
	 * failed or was cancelled.
	 */
	public void stopSampling() {
		scheduler.shutdown();
	}

	public long getCurrentBytesPerSecond(ProgressState progressState) {
		long currentNumberOfBytesInTotal = tree.getNumberOfBytes(progressState);
		Instant now = getNow();

		CurrentProgress progressToCompare = getProgressToCompare(progressState, now, tree.getNumberOfNodes(progressState));
		long bytes = currentNumberOfBytesInTotal - progressToCompare.getSnapshot(progressState).totalBytes();
		// The extra millisecond avoids division by zero when the snapshot was taken in the same
		// millisecond.
		long millis = progressToCompare.instant().until(now, ChronoUnit.MILLIS) +1; //make sure we don't get division by zero
		// Example: 5,000,000 bytes over 9,999 + 1 ms gives 1000 * 5,000,000 / 10,000 = 500,000
		// bytes per second.
		return 1000 * bytes / millis;
	}

	/**
	 * Find an appropriate progress to calculate the throughput.
	 * We go back to a snapshot that is at least 50 seconds old, unless more than 900 nodes have been processed since
	 * a more recent snapshot, in which case that shorter history is used.
	 *
	 * @param progressState			Progress state to query
	 * @param now						Current point in time
	 * @param currentNumberOfNodesInTotal	Number of nodes processed at this point
	 * @return	The Progress to use as last static to calculate the throughput from.
	 */
	private CurrentProgress getProgressToCompare(ProgressState progressState, Instant now, long currentNumberOfNodesInTotal) {
		// Walks back from the newest snapshot. It stops at the first one older than 50 seconds,
		// the first one more than 900 nodes behind, or the oldest.
		int i = progressHistory.size();
		CurrentProgress progress;
		do {
			progress = progressHistory.get(--i);
		} while (i != 0 &&
				! progress.instant().isBefore(now.minusSeconds(50)) &&
				currentNumberOfNodesInTotal - progress.getSnapshot(progressState).totalNodes() <= 900);
		return progress;
	}

	Instant getNow() {
		return Instant.now();
	}

	public Optional<Float> getPercentage(ProgressState state) {
		// No percentage is given before indexing completes, because the totals can still grow.
		if (! isIndexingComplete) {
			return Optional.empty();
		}
		long numberOfNodesInTotal = tree.getNumberOfNodesInTotal();
		// An empty tree counts as fully done.
		if (numberOfNodesInTotal == 0 && tree.getNumberOfBytesInTotal() == 0) {
			return Optional.of((float) 100);
		}
		float percentageNodes = (float) (100 * (double) tree.getNumberOfNodes(state) / numberOfNodesInTotal);
		// Without any bytes, e.g. only symlinks, the bytes are as far as the nodes.
		float percentageBytes = tree.getNumberOfBytesInTotal() == 0 ? percentageNodes : (float) (100 * (double) tree.getNumberOfBytes(state) / tree.getNumberOfBytesInTotal());
		// Bytes weigh four times as much as nodes. Example: 50% of nodes and 20% of bytes give (50
		// + 80) / 5 = 26%.
		return Optional.of((percentageNodes + 4 * percentageBytes) / 5);
	}

	public Optional<Long> getTotalBytes() {
		if (! isIndexingComplete) {
			return Optional.empty();
		}
		return Optional.of(tree.getNumberOfBytesInTotal());
	}

	public Optional<ZonedDateTime> getExpectedEnd() {
		if (! isIndexingComplete) {
			return Optional.empty();
		}
		long bytesRemaining = tree.getNumberOfBytesInTotal() - tree.getNumberOfBytes(ProgressState.RECEIVED);
		long currentBytesPerSecond = getCurrentBytesPerSecond(ProgressState.RECEIVED);
		if (currentBytesPerSecond > 0) {
			// Integer division truncates. Example: 1,000,000 bytes at 300,000 bytes per second
			// gives 3 seconds.
			long secondsRemaining = bytesRemaining / currentBytesPerSecond;
			return Optional.of(getNow().plusSeconds(secondsRemaining).atZone(ZoneId.systemDefault()));
		}
		return Optional.empty();
	}

	/**
	 * Each snapshot holds one Total per ProgressState and is taken in a single pass over the tree.
	 */
	private record CurrentProgress(Instant instant, @GuardedBy(lock = GuardedByLock.THIS) EnumMap<ProgressState, Total> snapshot) {
		public CurrentProgress(EventProgressTree tree, Instant now) {
			this(now, Arrays.stream(ProgressState.values())
					.collect(Collectors.toMap(
							Function.identity(),
							progressState -> new Total(tree, progressState),
							(l, r) -> {
								// Enum constants are distinct, so this merge function cannot be
								// reached.
								throw new IllegalArgumentException("Duplicate keys " + l + " and " + r + ".");
							},
							() -> new EnumMap<>(ProgressState.class)))
			);
		}

		public Total getSnapshot(ProgressState progressState) {
			return snapshot.get(progressState);
		}
	}

	private record Total(long totalNodes, long totalBytes) {
		public Total(EventProgressTree tree, ProgressState progressState) {
			this(tree.getNumberOfNodes(progressState), tree.getNumberOfBytes(progressState));
		}
	}

	@Override
	public String toString() {
		return "EventProgress{" +
				"tree=" + tree +
				", isIndexingComplete=" + isIndexingComplete +
				'}';
	}
}
