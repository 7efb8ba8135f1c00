/*
 * Record around a byte array whose equality and hash follow the bytes, not the array identity.
 * toString shows the bytes as Base64.
 */
package ch.jaldania.client.services.helpers;

import java.util.Arrays;
import java.util.Base64;

import org.jetbrains.annotations.Nullable;

/**
 * Wraps a byte array so that equals and hashCode compare its content, for use in sets and as map
 * keys. The array is not copied.
 */
public record ByteArray(byte[] value) {

    @Override
    public boolean equals(@Nullable Object o) {
        // Because the array is shared, changing it after the wrapper has gone into a set or map
        // changes hashCode and can hide the entry.
        return o instanceof ByteArray other && Arrays.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return "ByteArray{" + Base64.getEncoder().encodeToString(value) + '}';
    }
}
