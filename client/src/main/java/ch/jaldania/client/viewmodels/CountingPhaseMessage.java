/*
 * Progress phase measured as a float percentage. It adds that value to the name key and started
 * state kept by ProgressPhaseMessage.
 */
package ch.jaldania.client.viewmodels;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

public class CountingPhaseMessage extends ProgressPhaseMessage {
    @JsonProperty
    @NotNull
    private final float percentage;

    public CountingPhaseMessage(String nameKey, boolean started, float percentage) {
        super(nameKey, started);
        this.percentage = percentage;
    }
}
