/*
 * Checks several helpers. It checks the performance log statement of ThreadPoolHelper once a
 * virtual-thread executor exists, and failure of ParallelRunnerHelper when both suppliers fail. It
 * also checks that CrowCompletableFuture passes an Error on and how HttpHelper classifies a
 * refused connection.
 */
package ch.jaldania.client.services.helpers;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HelpersTest {

    @Test
    void performanceLogStatementWithVirtualThreadExecutorRegistered() throws Exception {
        // Registers an executor first, so the statement has a virtual-thread executor to report
        // on.
        ThreadPoolHelper.newVirtualThreadExecutor("helpers-test");
        // The method is private, so it is reached through reflection, and setAccessible is needed
        // before invoke.
        Method statement = ThreadPoolHelper.class.getDeclaredMethod("getPerformanceLogStatement");
        statement.setAccessible(true);

        // The null receiver works because the method is static.
        assertDoesNotThrow(() -> statement.invoke(null));
    }

    @Test
    void getFirstCompletingFailsWhenBothSuppliersFail() {
        // With both suppliers failing, the call has to throw instead of waiting forever for a
        // success. The 5 second limit turns a hang into a failure.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(CompletionException.class, () -> ParallelRunnerHelper.getFirstCompleting(
                () -> { throw new IllegalStateException("a"); },
                () -> { throw new IllegalStateException("b"); }
        )));
    }

    @Test
    void supplyOnAndRunOnFailOnError() {
        // Runnable::run executes the supplier on the calling thread. An AssertionError is an
        // Error, not an Exception, and it still has to complete the future. get then wraps it in
        // an ExecutionException.
        ExecutionException supplied = assertThrows(ExecutionException.class, () -> CrowCompletableFuture.supplyOn(Runnable::run, () -> {
            throw new AssertionError("supplier");
        }).get(5, TimeUnit.SECONDS));
        assertInstanceOf(AssertionError.class, supplied.getCause());

        ExecutionException ran = assertThrows(ExecutionException.class, () -> CrowCompletableFuture.runOn(Runnable::run, () -> {
            throw new AssertionError("runnable");
        }).get(5, TimeUnit.SECONDS));
        assertInstanceOf(AssertionError.class, ran.getCause());
    }

    @Test
    void connectExceptionOfHttpClientIsClassified() throws IOException {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            // The port is released again, so nothing listens on it and the HTTP client's
            // connection is refused.
            closedPort = socket.getLocalPort();
        }
        ConnectException refused = assertThrows(ConnectException.class, () -> HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + closedPort + "/")).build(),
                HttpResponse.BodyHandlers.discarding()
        ));

        assertTrue(HttpHelper.isConnectionRefusedException(refused));
        // A bare ConnectException with no message must not count as a timeout.
        assertFalse(HttpHelper.isConnectionTimedOutException(new ConnectException()));
    }
}
