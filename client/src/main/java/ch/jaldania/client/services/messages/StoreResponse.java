/*
 * Models the outcome of a store request as a sealed hierarchy: Success, or a Failure that can
 * describe itself as translated text. UnknownFailure and StorageLimitReached are the two concrete
 * failures.
 */
package ch.jaldania.client.services.messages;

import java.util.function.UnaryOperator;
import java.util.stream.Stream;

public abstract sealed class StoreResponse {
    /**
     * Yields a one-element stream for a Failure and an empty stream for anything else, so a stream
     * of responses can be flatMapped down to its failures.
     */
    public Stream<Failure> getFailuresOnly() {
        if (this instanceof Failure failure) {
            return Stream.of(failure);
        }
        return Stream.empty();
    }

    public static final class Success extends StoreResponse {
    }

    public abstract static sealed class Failure extends StoreResponse {
        /**
         * The reason is produced by passing a fixed translation key through the supplied
         * translator.
         */
        public abstract String getReason(UnaryOperator<String> translator);
    }

    public static final class UnknownFailure extends Failure {
        @Override
        public String getReason(UnaryOperator<String> translator) {
            return translator.apply("friendHasProblemStoringData");
        }

        @Override
        public String toString() {
            return "StoreResponse.UnknownFailure{}";
        }
    }

    public static final class StorageLimitReached extends Failure {
        @Override
        public String getReason(UnaryOperator<String> translator) {
            return translator.apply("storageLimitReached");
        }
    }

    /**
     * Sits outside the sealed response types; PreAddMessageHandler throws it when a friend's
     * storage limit is hit.
     */
    public static class StorageLimitReachedException extends RuntimeException {
    }
}
