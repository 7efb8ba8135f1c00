/*
 * Current send and receive rates in bytes per second, plus an optional EventProgressIndexed
 * carrying percentages and the total size.
 */
package ch.jaldania.client.viewmodels;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public class EventProgressMessage {
    @JsonProperty
    @NotNull
    private final long currentBytesPerSecondSent;

    @JsonProperty
    @NotNull
    private final long currentBytesPerSecondReceived;

    @JsonProperty
    @Nullable
    private final EventProgressIndexed indexed;

    public EventProgressMessage(long currentBytesPerSecondSent, long currentBytesPerSecondReceived, Optional<EventProgressIndexed> indexed) {
        this.currentBytesPerSecondSent = currentBytesPerSecondSent;
        this.currentBytesPerSecondReceived = currentBytesPerSecondReceived;
        // An empty Optional is stored as null. A null Optional throws a NullPointerException here,
        // because orElse is called on it.
        this.indexed = indexed.orElse(null);
    }

    @Override
    public String toString() {
        return "EventProgressMessage{" +
                "currentBytesPerSecondSent=" + currentBytesPerSecondSent +
                ", currentBytesPerSecondReceived=" + currentBytesPerSecondReceived +
                ", indexed=" + indexed +
                '}';
    }
}
