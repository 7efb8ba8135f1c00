/*
 * Abstract base for progress messages split into phases. Subclasses pass a fixed type string that
 * Jackson writes out along with the overall percentage. The OpenAPI schema uses that string as a
 * discriminator to pick the concrete subclass.
 */
package ch.jaldania.client.viewmodels;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import org.eclipse.microprofile.openapi.annotations.media.DiscriminatorMapping;
import org.eclipse.microprofile.openapi.annotations.media.Schema;

/**
 * A new subclass needs its own type constant, a mapping entry and a oneOf entry here, or clients
 * cannot resolve its schema.
 */
@Schema(discriminatorProperty = "type", discriminatorMapping = {
        @DiscriminatorMapping(value = PhasedProgressMessage.TYPE_RESTORE_CACHE, schema = RestoreCacheProgressMessage.class)
}, oneOf = {
        RestoreCacheProgressMessage.class
})
public abstract class PhasedProgressMessage {

    public static final String TYPE_RESTORE_CACHE = "restoreCache";

    @JsonProperty
    @NotNull
    private final String type;
    @JsonProperty
    @NotNull
    private final float totalPercentage;

    protected PhasedProgressMessage(String type, float totalPercentage) {
        this.type = type;
        this.totalPercentage = totalPercentage;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "type='" + type + '\'' +
                ", totalPercentage=" + totalPercentage +
                '}';
    }
}
