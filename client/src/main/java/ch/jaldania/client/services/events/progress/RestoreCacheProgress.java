/*
 * Describes a cache restore's progress as a fixed set of phases, each built once with a dotted key
 * and a number and kept for the object's lifetime. The accessors return the live phase objects,
 * and phases() hands the same instances to PhasedProgress in a fixed order. toString combines
 * PhasedProgress's getTotalPercentage with that phase list.
 */
package ch.jaldania.client.services.events.progress;

import java.util.List;

public final class RestoreCacheProgress implements PhasedProgress {
	private final BinaryPhase sendRequest = new BinaryPhase("restoreCache.phase.sendRequest", 1);
	private final BinaryPhase waitForHashesListing = new BinaryPhase("restoreCache.phase.waitForHashesListing", 1);
	private final BinaryPhase waitForMetadataListing = new BinaryPhase("restoreCache.phase.waitForMetadataListing", 1);

	private final CountingPhase receiveHashes = new CountingPhase("restoreCache.phase.receiveHashes", 3);
	private final CountingPhase applyHashes = new CountingPhase("restoreCache.phase.applyHashes", 4);

	private final CountingPhase receiveMetadata = new CountingPhase("restoreCache.phase.receiveMetadata", 3);
	/**
	 * The six metadata sub-phases are held together in MetadataReplacementPhases, but phases()
	 * lists each one separately, so each counts as its own phase.
	 */
	private final MetadataReplacementPhases applyMetadata = new MetadataReplacementPhases(
		new CountingPhase("restoreCache.phase.applyMetadataRemoveExisting", 1),
		new BinaryPhase("restoreCache.phase.applyMetadataFlushRemoved", 1),
		new BinaryPhase("restoreCache.phase.applyMetadataSearchOrphaned", 1),
		new BinaryPhase("restoreCache.phase.applyMetadataFlushOrphaned", 1),
		new BinaryPhase("restoreCache.phase.applyMetadataFetchIds", 1),
		new CountingPhase("restoreCache.phase.applyMetadataPersist", 1)
	);

	private final BinaryPhase deleteDanglingData = new BinaryPhase("restoreCache.phase.deleteDanglingData", 1);

	@Override
	public List<Phase> phases() {
		// List.of builds a new unmodifiable list on every call, but its elements are the same
		// phase objects the accessors return, so progress recorded through them shows up here;
		// this order is also the order toString prints.
		return List.of(
			sendRequest, waitForHashesListing, waitForMetadataListing,
			receiveHashes, applyHashes, receiveMetadata,
			applyMetadata.removeExisting(), applyMetadata.flushRemoved(), applyMetadata.searchOrphaned(), applyMetadata.flushOrphaned(), applyMetadata.fetchIds(), applyMetadata.persist(),
			deleteDanglingData
		);
	}

	public BinaryPhase sendRequest() {
		return sendRequest;
	}

	public BinaryPhase waitForHashesListing() {
		return waitForHashesListing;
	}

	public BinaryPhase waitForMetadataListing() {
		return waitForMetadataListing;
	}

	public CountingPhase receiveHashes() {
		return receiveHashes;
	}

	public CountingPhase applyHashes() {
		return applyHashes;
	}

	public CountingPhase receiveMetadata() {
		return receiveMetadata;
	}

	public MetadataReplacementPhases applyMetadata() {
		return applyMetadata;
	}

	public BinaryPhase deleteDanglingData() {
		return deleteDanglingData;
	}

	@Override
	public String toString() {
		return "RestoreCacheProgress{" +
			"totalPercentage=" + getTotalPercentage() +
			", phases=" + phases() +
			'}';
	}
}
