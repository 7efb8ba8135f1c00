/*
 * Wraps a possibly null string as the JSON property value and turns it into an Optional; equality,
 * hashing and the text form all follow that one field.
 */
package ch.jaldania.common.models.optionals;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;

/**
 * A string that may be absent, in a form that crosses the wire as JSON. Used by legacy server
 * methods.
 */
public final class OptionalString {

    /**
     * Null if absent.
     */
    @JsonProperty("value")
    private final String value;

    @JsonCreator
    public OptionalString(@JsonProperty("value") final String value) {
        this.value = value;
    }

    public Optional<String> toOptional() {
        // A null value gives an empty Optional.
        return Optional.ofNullable(value);
    }

    @Override
    public boolean equals(final Object o) {
        // Objects.equals makes two empty wrappers equal to each other.
        return o instanceof OptionalString other && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return "OptionalString{value=" + value + '}';
    }
}
