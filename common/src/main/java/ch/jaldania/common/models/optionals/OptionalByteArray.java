/*
 * Wraps a possibly null byte array as the JSON property value and hands callers an Optional copy
 * of it. Equality and hashing compare the array contents, and the text form shows only the length.
 */
package ch.jaldania.common.models.optionals;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Optional;

/**
 * A byte array that may be absent, in a form that crosses the wire as JSON. Used by legacy server
 * methods.
 */
public final class OptionalByteArray {

    /**
     * Null if absent.
     */
    @JsonProperty("value")
    private final byte[] value;

    @JsonCreator
    public OptionalByteArray(@JsonProperty("value") final byte[] value) {
        this.value = value;
    }

    public Optional<byte[]> toOptional() {
        // A null value gives an empty Optional; otherwise the array is cloned, so changes to the
        // returned bytes do not reach the wrapper.
        return Optional.ofNullable(value).map(byte[]::clone);
    }

    @Override
    public boolean equals(final Object o) {
        // Arrays.equals treats two nulls as equal, so two empty wrappers are equal.
        return o instanceof OptionalByteArray other && Arrays.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        // Prints the byte count in place of the content, for example "5 bytes".
        return "OptionalByteArray{value=" + (value == null ? "null" : value.length + " bytes") + '}';
    }
}
