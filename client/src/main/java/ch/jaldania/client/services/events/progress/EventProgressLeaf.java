/*
 * Single unit of work in a progress tree, with a fixed byte size and a state that starts at
 * INDEXED and is changed by markSent, markFinished or setTransmitted. Each of these runs every
 * registered listener on the calling thread, which is how a parent EventProgressTree learns to
 * clear its cached sums.
 */
package ch.jaldania.client.services.events.progress;

import ch.jaldania.architecture.ActualValueIsThreadSafe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public class EventProgressLeaf implements EventProgressNode{
	public static final long AVERAGE_METADATA_MESSAGE_OVERHEAD_SIZE = 149;

	private final long bytes;
	@ActualValueIsThreadSafe
	private final List<Runnable> stateChangeObserver = Collections.synchronizedList(new ArrayList<>(1));
	@Nullable
	private final String nameForDebugging;
	private final String typeForDebugging;
	private volatile ProgressState state;

	public EventProgressLeaf(long bytes, @Nullable String nameForDebugging, String typeForDebugging) {
		this.bytes = bytes;
		this.nameForDebugging = nameForDebugging;
		this.typeForDebugging = typeForDebugging;
		this.state = ProgressState.INDEXED;
	}

	/**
	 * The leaf is already RECEIVED before any listener can be registered, so no notification goes
	 * out; a tree that adds it recomputes its sums in addChild anyway.
	 */
	public static EventProgressLeaf ofFinished(long bytes, @Nullable String nameForDebugging, String typeForDebugging) {
		EventProgressLeaf eventProgressLeaf = new EventProgressLeaf(bytes, nameForDebugging, typeForDebugging);
		eventProgressLeaf.markFinished();
		return eventProgressLeaf;
	}

	public void markFinished() {
		this.state = ProgressState.RECEIVED;
		stateChangeObserver.forEach(Runnable::run);
	}

	@Override
	public long getNumberOfNodesInTotal() {
		return 1;
	}

	@Override
	public long getNumberOfBytesInTotal() {
		return bytes;
	}

	/**
	 * Counts the leaf for every state up to its own by enum order: a leaf in SENT gives 1 for
	 * INDEXED and SENT and 0 for RECEIVED.
	 */
	@Override
	public long getNumberOfNodes(ProgressState state) {
		return this.state.compareTo(state) >= 0 ? 1 : 0;
	}

	@Override
	public long getNumberOfBytes(ProgressState state) {
		// Same rule for bytes: a 500-byte leaf in SENT reports 500, 500 and 0 for the three
		// states.
		return this.state.compareTo(state) >= 0 ? bytes : 0;
	}

	@Override
	public void onStateChange(Runnable listener) {
		stateChangeObserver.add(listener);
	}

	@Override
	public Stream<String> getLogDescriptionOfIncompleteItems() {
		// Reports only the type, not the name, and only while the leaf is not RECEIVED.
		return isReceived() ? Stream.empty() : Stream.of(typeForDebugging);
	}

	private boolean isReceived() {
		return state == ProgressState.RECEIVED;
	}

	public void markSent() {
		this.state = ProgressState.SENT;
		stateChangeObserver.forEach(Runnable::run);
	}

	/**
	 * The friend's response has arrived, so the item was received.
	 */
	public void setTransmitted() {
		this.state = ProgressState.RECEIVED;
		stateChangeObserver.forEach(Runnable::run);
	}

	@Override
	public String toString() {
		return "EventProgressLeaf{" +
				typeForDebugging + (nameForDebugging == null ? "" : " " + nameForDebugging) +
				": bytes=" + bytes +
				'}';
	}
}
