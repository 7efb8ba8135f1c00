/*
 * Progress figures for a transfer of known size: the percentage sent and received, the total
 * bytes, and an optional expected end time. The constructor takes primitives and an Optional, and
 * stores boxed values and a nullable time.
 */
package ch.jaldania.client.viewmodels;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public class EventProgressIndexed {
    @JsonProperty
    @NotNull
    private final Float percentageSent;

    @JsonProperty
    @NotNull
    private final Float percentageReceived;

    @JsonProperty
    @NotNull
    private final Long totalBytes;

    @JsonProperty
    @Nullable
    private final LocalDateTime expectedEnd;

    /**
     * The Optional must not itself be null, because map would then throw a NullPointerException.
     */
    public EventProgressIndexed(float percentageSent, float percentageReceived, long totalBytes, Optional<ZonedDateTime> expectedEnd) {
        this.percentageSent = percentageSent;
        this.percentageReceived = percentageReceived;
        this.totalBytes = totalBytes;
        // The zoned end time keeps only its local date and time, and the zone is dropped rather
        // than converted. An empty Optional becomes null.
        this.expectedEnd = expectedEnd.map(ZonedDateTime::toLocalDateTime).orElse(null);
    }

    @Override
    public String toString() {
        return "EventProgressIndexed{" +
                "percentageSent=" + percentageSent +
                ", percentageReceived=" + percentageReceived +
                ", totalBytes=" + totalBytes +
                ", expectedEnd=" + expectedEnd +
                '}';
    }
}
