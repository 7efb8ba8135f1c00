/*
 * Progress phase that is either complete or not. It adds that flag to the name key and started
 * state kept by ProgressPhaseMessage.
 */
package ch.jaldania.client.viewmodels;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

public class BinaryPhaseMessage extends ProgressPhaseMessage {
    @JsonProperty
    @NotNull
    private final boolean complete;

    public BinaryPhaseMessage(String nameKey, boolean started, boolean complete) {
        super(nameKey, started);
        this.complete = complete;
    }
}
