/*
 * Bundles six phase trackers: the first and last count items, while the four between only report
 * started or complete.
 */
package ch.jaldania.client.services.events.progress;

public record MetadataReplacementPhases(
		PhasedProgress.CountingPhase removeExisting,
		PhasedProgress.BinaryPhase flushRemoved,
		PhasedProgress.BinaryPhase searchOrphaned,
		PhasedProgress.BinaryPhase flushOrphaned,
		PhasedProgress.BinaryPhase fetchIds,
		PhasedProgress.CountingPhase persist) {}
