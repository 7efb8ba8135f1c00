/*
 * Progress report for a metadata replacement split into six phases. Two phases, removeExisting and
 * persist, carry a percentage. The other four, flushRemoved, searchOrphaned, flushOrphaned and
 * fetchIds, carry only started and complete flags. Each phase is its own final field, set by the
 * one constructor and serialized under its field name.
 */
package ch.jaldania.client.viewmodels;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

public class MetadataReplacementPhasesMessage {
    @JsonProperty
    @NotNull
    private final CountingPhaseMessage removeExisting;

    @JsonProperty
    @NotNull
    private final BinaryPhaseMessage flushRemoved;

    @JsonProperty
    @NotNull
    private final BinaryPhaseMessage searchOrphaned;

    @JsonProperty
    @NotNull
    private final BinaryPhaseMessage flushOrphaned;

    @JsonProperty
    @NotNull
    private final BinaryPhaseMessage fetchIds;

    @JsonProperty
    @NotNull
    private final CountingPhaseMessage persist;

    /**
     * The arguments follow the field order. The four binary phases share one type, so swapping two
     * of them still compiles and silently reports a phase under the wrong name.
     */
    public MetadataReplacementPhasesMessage(CountingPhaseMessage removeExisting, BinaryPhaseMessage flushRemoved, BinaryPhaseMessage searchOrphaned, BinaryPhaseMessage flushOrphaned, BinaryPhaseMessage fetchIds, CountingPhaseMessage persist) {
        this.removeExisting = removeExisting;
        this.flushRemoved = flushRemoved;
        this.searchOrphaned = searchOrphaned;
        this.flushOrphaned = flushOrphaned;
        this.fetchIds = fetchIds;
        this.persist = persist;
    }

    @Override
    public String toString() {
        return "MetadataReplacementPhasesMessage{" +
                "removeExisting=" + removeExisting +
                ", flushRemoved=" + flushRemoved +
                ", searchOrphaned=" + searchOrphaned +
                ", flushOrphaned=" + flushOrphaned +
                ", fetchIds=" + fetchIds +
                ", persist=" + persist +
                '}';
    }
}
