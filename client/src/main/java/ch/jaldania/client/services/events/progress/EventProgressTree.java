/*
 * Inner node of a progress tree that sums its children's counts per ProgressState and caches each
 * sum until a child reports a change. addChild registers this tree's stateChanged with the child,
 * so a leaf change clears the caches here and then runs this tree's own listeners. That lets a
 * change climb through nested trees to the top. Totals are the INDEXED counts, since every leaf is
 * at least INDEXED.
 */
package ch.jaldania.client.services.events.progress;

import ch.jaldania.architecture.ActualValueIsThreadSafe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.ToLongFunction;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public class EventProgressTree implements EventProgressNode {
	@ActualValueIsThreadSafe
	private final List<EventProgressNode> children = Collections.synchronizedList(new ArrayList<>());
	/**
	 * One cache per state; null means it is rebuilt from the children on the next read.
	 */
	@Nullable
	private volatile StateCache stateCacheIndexed;
	@Nullable
	private volatile StateCache stateCacheSent;
	@Nullable
	private volatile StateCache stateCacheReceived;
	@ActualValueIsThreadSafe
	private final List<Runnable> stateChangeObserver = Collections.synchronizedList(new ArrayList<>(1));
	private final String nameForDebugging;
	/**
	 * Set by markIndexed once no more children are expected; until then areAllReceived stays
	 * false.
	 */
	private volatile boolean isIndexed;

	public EventProgressTree(String nameForDebugging) {
		this.nameForDebugging = nameForDebugging;
	}

	public void addChild(EventProgressNode childNode) {
		if (childNode == this) {
			throw new IllegalArgumentException("Adding itself as EventProgressNode");
		}
		children.add(childNode);
		// The listener is registered before the caches are cleared, so a change of the new child
		// after this point is not missed.
		childNode.onStateChange(this::stateChanged);
		stateChanged();
	}

	@Override
	public void onStateChange(Runnable listener) {
		stateChangeObserver.add(listener);
	}

	@Override
	public long getNumberOfNodesInTotal() {
		return getOrBuildStateCache(ProgressState.INDEXED).numberOfNodes;
	}

	@Override
	public long getNumberOfBytesInTotal() {
		return getOrBuildStateCache(ProgressState.INDEXED).numberOfBytes;
	}

	@Override
	public long getNumberOfNodes(ProgressState state) {
		return getOrBuildStateCache(state).numberOfNodes;
	}

	@Override
	public long getNumberOfBytes(ProgressState state) {
		return getOrBuildStateCache(state).numberOfBytes;
	}

	@Override
	public Stream<String> getLogDescriptionOfIncompleteItems() {
		return children.stream()
				.flatMap(EventProgressNode::getLogDescriptionOfIncompleteItems);
	}

	/**
	 * All three caches are cleared because one leaf change can shift counts in any state.
	 * Observers are notified afterwards so they read fresh sums. Clearing under the lock waits for
	 * a cache being built from the old sums, so that cache is cleared too.
	 */
	private void stateChanged() {
		synchronized (this) {
			stateCacheIndexed = null;
			stateCacheSent = null;
			stateCacheReceived = null;
		}
		stateChangeObserver.forEach(Runnable::run);
	}

	private StateCache getOrBuildStateCache(ProgressState state) {
		StateCache stateCache = getStateCache(state);
		if (stateCache == null) {
			// Double-checked: the volatile read above skips locking when a cache exists, and the
			// second read stops two threads that both missed from building twice.
			synchronized (this) {
				stateCache = getStateCache(state);
				if (stateCache == null) {
					stateCache = new StateCache(
							sumChildren(eventProgressNode -> eventProgressNode.getNumberOfNodes(state)),
							sumChildren(eventProgressNode -> eventProgressNode.getNumberOfBytes(state))
					);
					setStateCache(state, stateCache);
				}
			}
		}
		return stateCache;
	}

	private void setStateCache(ProgressState state, StateCache stateCache) {
		switch (state) {
			case INDEXED -> stateCacheIndexed = stateCache;
			case SENT -> stateCacheSent = stateCache;
			case RECEIVED -> stateCacheReceived = stateCache;
		}
	}

	@Nullable
	private StateCache getStateCache(ProgressState state) {
		return switch (state) {
			case INDEXED -> stateCacheIndexed;
			case SENT -> stateCacheSent;
			case RECEIVED -> stateCacheReceived;
		};
	}

	private long sumChildren(ToLongFunction<EventProgressNode> function) {
		// Copies the children first because the synchronized list guards single calls such as the
		// copy, but not a stream over it while addChild runs.
		return new ArrayList<>(children).stream()
				.mapToLong(function)
				.sum();
	}

	public boolean areAllReceived() {
		if (! isIndexed) {
			return false;
		}
		// Example: three leaves, all RECEIVED, give 3 == 3 and true, but only after markIndexed;
		// before that a fourth child could still arrive.
		return getNumberOfNodes(ProgressState.RECEIVED) == getNumberOfNodesInTotal();
	}

	public void markIndexed() {
		isIndexed = true;
		// Runs the observers, so one waiting for completion, such as EventProgress stopping its
		// sampling, checks again even if no leaf changes afterwards.
		stateChanged();
	}

	private record StateCache(long numberOfNodes, long numberOfBytes) {}

	@Override
	public String toString() {
		return "EventProgressTree{" +
				nameForDebugging +
				": children=" + children.size() +
				'}';
	}
}
