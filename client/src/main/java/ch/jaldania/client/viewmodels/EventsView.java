/*
 * Gives the UI the list of current events and the list of passed events together, each copied when
 * the view is built.
 */
package ch.jaldania.client.viewmodels;

import ch.jaldania.architecture.ActualValueIsImmutable;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.eclipse.microprofile.openapi.annotations.media.Schema;

/**
 * UI optimized event summary
 */
@Schema(description = "UI optimized event summary")
public class EventsView {
    @JsonProperty
    @ActualValueIsImmutable
    @NotNull
    private final List<CurrentEventMessage> currentEvents;

    @JsonProperty
    @ActualValueIsImmutable
    @NotNull
    private final List<PassedEventMessage> passedEvents;

    /**
     * List.copyOf makes unmodifiable snapshots, so later changes to the caller's lists do not show
     * up here. A null list or a null element throws a NullPointerException.
     */
    public EventsView(List<CurrentEventMessage> currentEvents, List<PassedEventMessage> passedEvents) {
        this.currentEvents = List.copyOf(currentEvents);
        this.passedEvents = List.copyOf(passedEvents);
    }

    @Override
    public String toString() {
        return "EventsView{" +
                "currentEvents=" + currentEvents +
                ", passedEvents=" + passedEvents +
                '}';
    }
}
