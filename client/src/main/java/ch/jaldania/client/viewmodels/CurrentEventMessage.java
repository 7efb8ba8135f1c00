/*
 * JSON message describing one current event: its text, the time it was received, and optional
 * byte-rate progress, phased progress, friend id and backup configuration id. All values come from
 * the single constructor and never change afterwards, and toString lists every field.
 */
package ch.jaldania.client.viewmodels;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class CurrentEventMessage {
    @JsonProperty
    @NotNull
    private final String text;

    @JsonProperty
    @NotNull
    private final LocalDateTime received;

    /**
     * Progress and phasedProgress are set independently, so either one, both or neither may be
     * present.
     */
    @JsonProperty
    @Nullable
    private final EventProgressMessage progress;

    @JsonProperty
    @Nullable
    private final PhasedProgressMessage phasedProgress;

    /**
     * Friend and backupConfiguration link the event to a friend id or a backup configuration id,
     * and either may be null.
     */
    @JsonProperty
    @Nullable
    private final Long friend;

    @JsonProperty
    @Nullable
    private final UUID backupConfiguration;

    public CurrentEventMessage(String text, LocalDateTime received, @Nullable EventProgressMessage progress, @Nullable PhasedProgressMessage phasedProgress, @Nullable Long friend, @Nullable UUID backupConfiguration) {
        this.text = text;
        this.received = received;
        this.progress = progress;
        this.phasedProgress = phasedProgress;
        this.friend = friend;
        this.backupConfiguration = backupConfiguration;
    }

    @Override
    public String toString() {
        return "CurrentEventMessage{" +
                "text='" + text + '\'' +
                ", received=" + received +
                ", progress=" + progress +
                ", phasedProgress=" + phasedProgress +
                ", friend=" + friend +
                ", backupConfiguration=" + backupConfiguration +
                '}';
    }
}
