/*
 * Holds a single ObjectMapper, configured once, and offers helpers that turn values into JSON and
 * back. Writing wraps Jackson's checked exception in IllegalArgumentException. Reading maps empty
 * input or JSON null to an empty Optional and any failure to DeserializationFailedException, and
 * the fallback variant turns both into the supplier's value. The stream variant reads all bytes
 * first and then takes the byte path, so the empty-input rule holds for streams too. The mapper is
 * shared, so a configuration change made through getObjectMapper affects every caller.
 */
package ch.jaldania.common.services;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * The one JSON mapper of the program, shared by the server connectors, the REST API and the config
 * files. Properties come from the fields, whatever their visibility, never from getters or setters,
 * so a getter whose type differs from its field does not change the JSON.
 */
public final class JsonService {

    private static final JsonService INSTANCE = new JsonService();

    private final ObjectMapper objectMapper;

    private JsonService() {
        // Java time values are written as ISO text instead of numbers, and offsets read from JSON
        // are kept rather than shifted to the context zone. Unknown properties are ignored, so
        // input with extra fields can still be read.
        objectMapper = new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .registerModule(new Jdk8Module())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE)
                .setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE)
                .setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.NONE)
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    }

    public static JsonService get() {
        return INSTANCE;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    /**
     * @throws IllegalArgumentException if the value cannot be serialized
     */
    public String asString(final Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Could not serialize " + value.getClass(), e);
        }
    }

    /**
     * @throws IllegalArgumentException if the value cannot be serialized
     */
    public byte[] asBytes(final Object value) {
        try {
            return objectMapper.writeValueAsBytes(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Could not serialize " + value.getClass(), e);
        }
    }

    /**
     * @return empty for a JSON {@code null} or an empty input
     * @throws DeserializationFailedException if the input is no JSON of the given type
     */
    public <T> Optional<T> fromJson(final byte[] json, final Class<T> type) {
        // Checked before Jackson, which fails on empty input instead of returning null; a null
        // array throws NullPointerException here.
        if (json.length == 0) {
            return Optional.empty();
        }
        try {
            // Jackson returns null for the literal null, which becomes an empty Optional.
            return Optional.ofNullable(objectMapper.readValue(json, type));
        } catch (IOException e) {
            throw new DeserializationFailedException(type, e);
        }
    }

    /**
     * Reads the stream to its end; the caller closes it.
     *
     * @return empty for a JSON {@code null} or an empty input
     * @throws DeserializationFailedException if the input is no JSON of the given type or cannot be
     *                                        read
     */
    public <T> Optional<T> fromJson(final InputStream json, final Class<T> type) {
        try {
            // Reads the whole stream into memory before parsing; a read failure is reported as the
            // same exception as a parse failure.
            return fromJson(json.readAllBytes(), type);
        } catch (IOException e) {
            throw new DeserializationFailedException(type, e);
        }
    }

    /**
     * @return the value, or the fallback's value if the input is empty, {@code null} or no JSON of
     *         the given type
     */
    public <T> T fromJson(final byte[] json, final Class<T> type, final Supplier<T> fallback) {
        try {
            // The catch covers parse failures, while orElseGet covers empty input and null; a null
            // array still throws NullPointerException, which is not caught.
            return fromJson(json, type).orElseGet(fallback);
        } catch (DeserializationFailedException e) {
            return fallback.get();
        }
    }

    /**
     * Thrown when input is no JSON of the expected type.
     */
    public static class DeserializationFailedException extends RuntimeException {

        public DeserializationFailedException(final Class<?> type, final Throwable cause) {
            // The message names the target class; the cause keeps Jackson's detail.
            super("Could not deserialize " + type.getName(), cause);
        }
    }
}
