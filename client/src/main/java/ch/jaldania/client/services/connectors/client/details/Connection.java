/*
 * Describes a link to one friend that sends raw bytes and reports each attempt as a SendResult. It
 * also defines a shared ordering for connections of different kinds and a heuristic that sorts
 * send failures into temporary or permanent ones.
 */
package ch.jaldania.client.services.connectors.client.details;

import ch.jaldania.client.viewmodels.ConnectionQuality;

import java.io.IOException;
import java.net.http.HttpTimeoutException;
import java.util.Comparator;
import java.util.Objects;
import java.util.concurrent.CompletionStage;

import org.jetbrains.annotations.Nullable;

public interface Connection<SELF extends Connection<SELF>> extends Comparable<Connection<?>> {

    SendResult send(byte[] bytes);

    boolean isOpen();

    void close();

    CompletionStage<?> awaitClosing();

    CompletionStage<Void> onNewContact();

    long getFriend();

    static <A extends Connection<A>> int compare(A one, Connection<?> other) {
        // Order: higher ConnectionQuality (by its natural order) first because of reversed(); then
        // closed before open, since false sorts before true; then the class's own comparator when
        // both share a class; last, hashCode as a tie-breaker, and equal hash codes compare as 0.
        return Comparator.<Connection, ConnectionQuality>comparing(Connection::getConnectionPreference).reversed()
                .thenComparing(Connection::isOpen)
                .thenComparing((o1, o2) -> {
                    // Each class's comparator only accepts its own type, so connections of
                    // different classes are left equal at this step.
                    if (o1.getClass().equals(o2.getClass())) {
                        return o1.getComparator().compare(o1, o2);
                    } else {
                        return 0;
                    }
                })
                .thenComparing(Objects::hashCode)
                .compare(one, other);
    }

    ConnectionQuality getConnectionPreference();

    Comparator<SELF> getComparator();

    enum SendResult {
        SUCCESS, MAYBE_TEMPORARY_FAILURE, PROBABLY_PERMANENT_FAILURE;

        /**
         * Example: an HttpTimeoutException gives MAYBE_TEMPORARY_FAILURE; an exception whose
         * direct cause is an IOException with "Broken pipe" anywhere in that cause's chain also
         * does; anything else, including a bare IOException with no cause, gives
         * PROBABLY_PERMANENT_FAILURE.
         */
        public static SendResult guessFailureReason(Throwable exception) {
            if (exception instanceof HttpTimeoutException) {
                return MAYBE_TEMPORARY_FAILURE;
            } else if (exception.getCause() instanceof IOException
                    && (rootCauseContains(exception.getCause(), "Broken pipe")
                        || rootCauseContains(exception.getCause(), "header parser received no bytes"))
            ) {
                return MAYBE_TEMPORARY_FAILURE;
            } else {
                return PROBABLY_PERMANENT_FAILURE;
            }
        }

        /**
         * Walks down the cause chain, skipping null messages, until one message contains the text
         * or the chain ends.
         */
        private static boolean rootCauseContains(@Nullable Throwable cause, String causeDescription) {
            if (cause == null) {
                return false;
            }
            if (cause.getMessage() == null || !cause.getMessage().contains(causeDescription)) {
                return rootCauseContains(cause.getCause(), causeDescription);
            } else {
                return true;
            }
        }
    }
}
