/*
 * Pairs a numeric quality with a connection kind, and instances are ordered by quality alone.
 */
package ch.jaldania.client.viewmodels;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

public record ConnectionQuality(@JsonProperty
                                @NotNull
                                int quality,

                                @JsonProperty
                                @NotNull
                                ConnectionKind kind) implements Comparable<ConnectionQuality> {
    /**
     * Quality used for the force-send disconnected state. isReachable needs a value strictly above
     * this one, so that state counts as unreachable.
     */
    private static final int FORCE_SEND_CONNECTION_QUALITY = 10;
    private static final ConnectionQuality DISCONNECTED = new ConnectionQuality(0, ConnectionKind.noConnection);
    private static final ConnectionQuality DISCONNECTED_BUT_FORCE_SEND = new ConnectionQuality(FORCE_SEND_CONNECTION_QUALITY, ConnectionKind.noConnectionButForceSend);

    public static ConnectionQuality disconnected(boolean forceSend) {
        // Returns one of two shared constants: quality 0 for plain disconnection, or quality 10
        // when force-send is requested.
        return forceSend ? DISCONNECTED_BUT_FORCE_SEND : DISCONNECTED;
    }

    @Override
    public int compareTo(@NotNull ConnectionQuality connectionQuality) {
        // The kind is ignored, so two instances with equal quality compare as 0 even when their
        // kinds differ and equals returns false.
        return Integer.compare(quality, connectionQuality.quality);
    }

    @JsonIgnore
    public boolean isReachable() {
        // For example, 10 is not reachable and 11 is.
        return quality > FORCE_SEND_CONNECTION_QUALITY;
    }

    @JsonProperty
    @NotNull
    public int quality() {
        return quality;
    }

    @JsonProperty
    @NotNull
    public ConnectionKind kind() {
        return kind;
    }
}
