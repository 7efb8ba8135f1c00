/*
 * Classifies network exceptions by type, cause and message text, so callers can tell a missing
 * network, a refused or timed-out connect and a closed connection apart.
 */
package ch.jaldania.client.services.helpers;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.channels.UnresolvedAddressException;

public class HttpHelper {
    public static boolean isProbablyNoInternetException(Throwable exception) {
        // True only for a ConnectException whose cause is an UnresolvedAddressException or whose
        // message is exactly "Network is unreachable".
        return exception instanceof ConnectException &&
                (exception.getCause() instanceof UnresolvedAddressException || "Network is unreachable".equals(exception.getMessage()));
    }

    public static boolean isConnectionRefusedException(Throwable exception) {
        // Matches on the message prefix. The JDK's HTTP client retries a refused connect once and
        // then reports a ConnectException without a message.
        return exception instanceof ConnectException && (exception.getMessage() == null || exception.getMessage().startsWith("Connection refused"));
    }

    public static boolean isConnectionClosedException(IOException exception) {
        Throwable exceptionCause = exception.getCause();
        if (exceptionCause instanceof EOFException) {
            return true;
        }

        // This one chunked-transfer message is looked through: the method recurses on that cause,
        // so an EOFException as the cause's own cause still counts as closed.
        if (exceptionCause instanceof IOException ioExceptionCause && "chunked transfer encoding, state: READING_LENGTH".equals(exceptionCause.getMessage())) {
            return isConnectionClosedException(ioExceptionCause);
        }
        return false;
    }

    public static boolean isConnectionTimedOutException(Throwable exception) {
        // A null message gives false here, while the refused check counts a null message as a
        // match.
        return exception instanceof ConnectException && exception.getMessage() != null && exception.getMessage().startsWith("Connection timed out");
    }
}
