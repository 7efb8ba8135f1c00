/*
 * Abstract base for one phase inside a phased progress message, holding a name key and a started
 * flag that subclasses extend with their own details.
 */
package ch.jaldania.client.viewmodels;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

public abstract class ProgressPhaseMessage {

    @JsonProperty
    @NotNull
    private final String nameKey;
    /**
     * true if started, false if not yet started
     */
    @JsonProperty
    @NotNull
    private final boolean started;

    /**
     * Both fields are final and set only here, so reporting a change in a phase means building a
     * new message.
     */
    protected ProgressPhaseMessage(String nameKey, boolean started) {
        this.nameKey = nameKey;
        this.started = started;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "nameKey='" + nameKey + '\'' +
                ", started=" + started +
                '}';
    }
}
