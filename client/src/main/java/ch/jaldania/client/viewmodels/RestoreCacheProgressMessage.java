/*
 * Snapshot of a cache restore's progress as a fixed sequence of phases: send the request, wait for
 * the hash and metadata listings, receive and apply hashes, receive and apply metadata, then
 * delete dangling data. Each phase is held as its own message object, next to the overall
 * percentage kept in the parent.
 */
package ch.jaldania.client.viewmodels;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

public class RestoreCacheProgressMessage extends PhasedProgressMessage {

    @JsonProperty
    @NotNull
    private final BinaryPhaseMessage sendRequest;
    @JsonProperty
    @NotNull
    private final BinaryPhaseMessage waitForHashesListing;
    @JsonProperty
    @NotNull
    private final BinaryPhaseMessage waitForMetadataListing;
    @JsonProperty
    @NotNull
    private final CountingPhaseMessage receiveHashes;
    @JsonProperty
    @NotNull
    private final CountingPhaseMessage applyHashes;
    @JsonProperty
    @NotNull
    private final CountingPhaseMessage receiveMetadata;
    @JsonProperty
    @NotNull
    private final MetadataReplacementPhasesMessage applyMetadata;
    @JsonProperty
    @NotNull
    private final BinaryPhaseMessage deleteDanglingData;

    /**
     * Every phase must be supplied. The fields are final and marked not null, so each progress
     * update is a fresh instance.
     */
    public RestoreCacheProgressMessage(float totalPercentage, BinaryPhaseMessage sendRequest, BinaryPhaseMessage waitForHashesListing, BinaryPhaseMessage waitForMetadataListing, CountingPhaseMessage receiveHashes, CountingPhaseMessage applyHashes, CountingPhaseMessage receiveMetadata, MetadataReplacementPhasesMessage applyMetadata, BinaryPhaseMessage deleteDanglingData) {
        // Always tags itself with the restore-cache type, so the parent schema's discriminator
        // maps this JSON back to this class.
        super(PhasedProgressMessage.TYPE_RESTORE_CACHE, totalPercentage);
        this.sendRequest = sendRequest;
        this.waitForHashesListing = waitForHashesListing;
        this.waitForMetadataListing = waitForMetadataListing;
        this.receiveHashes = receiveHashes;
        this.applyHashes = applyHashes;
        this.receiveMetadata = receiveMetadata;
        this.applyMetadata = applyMetadata;
        this.deleteDanglingData = deleteDanglingData;
    }
}
