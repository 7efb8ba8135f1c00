/*
 * Checks the progress tree of an event. It checks percentages when no leaf has bytes, how sent and
 * transmitted leaves are counted, and that a state change during the cached sums of a tree is not
 * lost. The last test uses SlowNode and two threads to force the change between the two sums of
 * one cache build.
 */
package ch.jaldania.client.services.events.progress;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EventProgressTest {

	@Test
	void percentageOfTreeWithoutBytes() {
		// Both leaves have zero bytes, so the percentage has to come from node counts.
		EventProgressTree tree = new EventProgressTree("symlinks");
		EventProgressLeaf restored = new EventProgressLeaf(0, "a", "RestoreSymlink");
		tree.addChild(restored);
		tree.addChild(new EventProgressLeaf(0, "b", "RestoreSymlink"));
		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		try {
			EventProgress eventProgress = new EventProgress(tree, scheduler);
			eventProgress.markIndexingComplete();
			restored.markFinished();
			// One of the two leaves is finished, so 1 / 2 gives 50.
			assertEquals(Optional.of(50f), eventProgress.getPercentage(ProgressState.RECEIVED));
		} finally {
			scheduler.shutdownNow();
		}
	}

	@Test
	void sentAndTransmittedLeafIsCountedByItsTree() {
		EventProgressTree tree = new EventProgressTree("file");
		EventProgressLeaf leaf = new EventProgressLeaf(1_000_000L, "file", "FileBlock");
		tree.addChild(leaf);
		assertEquals(0, tree.getNumberOfNodes(ProgressState.SENT));
		leaf.markSent();
		assertEquals(1, tree.getNumberOfNodes(ProgressState.SENT));
		assertEquals(1_000_000L, tree.getNumberOfBytes(ProgressState.SENT));
		// The tree is marked as indexed before areAllReceived is asked.
		tree.markIndexed();
		leaf.setTransmitted();
		assertEquals(true, tree.areAllReceived());
	}

	@Test
	void changeWhileCacheIsBuiltIsNotLost() throws InterruptedException {
		EventProgressTree tree = new EventProgressTree("root");
		SlowNode child = new SlowNode();
		tree.addChild(child);

		// This thread starts building the tree's cache and stops inside SlowNode's first RECEIVED
		// byte sum.
		Thread builder = Thread.ofPlatform().start(() -> tree.getNumberOfNodes(ProgressState.RECEIVED));
		// Waits until the builder is really inside that sum before the change starts.
		child.summing.await();
		Thread changer = Thread.ofPlatform().start(child::markReceived);
		// BLOCKED means the changer waits for a monitor held by another thread. This loop makes
		// the change arrive while the builder is still inside the cache build.
		while (changer.getState() != Thread.State.BLOCKED && changer.getState() != Thread.State.TERMINATED) {
			Thread.onSpinWait();
		}
		// Lets the builder finish its build, which used the state from before the change.
		child.release.countDown();
		builder.join();
		changer.join();

		// The count after the change is 1. A value of 0 would mean a stale cache survived.
		assertEquals(1, tree.getNumberOfNodes(ProgressState.RECEIVED));
	}

	/**
	 * Holds the first RECEIVED byte count until released, so a change can come between the two
	 * sums of a cache being built.
	 */
	private static class SlowNode implements EventProgressNode {
		/**
		 * Opened by the first RECEIVED byte query, so the test knows the builder has arrived.
		 */
		private final CountDownLatch summing = new CountDownLatch(1);
		/**
		 * Keeps that first query waiting until the test opens it.
		 */
		private final CountDownLatch release = new CountDownLatch(1);
		private final List<Runnable> observers = new CopyOnWriteArrayList<>();
		/**
		 * Volatile so the change made on the changer thread is seen by the builder and by the test
		 * thread.
		 */
		private volatile boolean received;

		void markReceived() {
			received = true;
			// Running the listeners tells the tree that its cached sums are out of date.
			observers.forEach(Runnable::run);
		}

		@Override
		public long getNumberOfNodesInTotal() {
			return 1;
		}

		@Override
		public long getNumberOfBytesInTotal() {
			return 0;
		}

		@Override
		public long getNumberOfNodes(ProgressState state) {
			return state == ProgressState.RECEIVED && ! received ? 0 : 1;
		}

		@Override
		public long getNumberOfBytes(ProgressState state) {
			// Only the first RECEIVED query waits, because summing is at zero after it.
			if (state == ProgressState.RECEIVED && summing.getCount() > 0) {
				summing.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					// Restores the interrupt flag that await cleared, so the caller can still see
					// it.
					Thread.currentThread().interrupt();
				}
			}
			return 0;
		}

		@Override
		public void onStateChange(Runnable listener) {
			observers.add(listener);
		}

		@Override
		public Stream<String> getLogDescriptionOfIncompleteItems() {
			return Stream.empty();
		}
	}
}
