/*
 * Each protected apiCall* method first works out the endpoint from the stack, then passes it to
 * callWithRetry or straight to callOnce, which does the HTTP exchange and the JSON work. The
 * endpoint has to be resolved inside this class, called directly from the connector method,
 * because the stack walk picks the first frame outside this class. The base URL and the HttpClient
 * are set once in the constructor and shared by every call made through one connector.
 */
package ch.jaldania.client.services.connectors.server;

import ch.jaldania.common.interfaces.FailedToConnectException;
import ch.jaldania.common.services.JsonService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the server connectors. Each call is a POST to
 * {@code <server url>/<interface simple name>/<method name>} with the arguments as a JSON array.
 * The method is the connector method that called apiCall*, found on the stack, and the interface
 * is the one of ch.jaldania.common.interfaces that its class implements. A 200 answer carries the
 * value as JSON, a 204 or a "null" body means no value. Only a failed connection is retried.
 */
public abstract class AbstractServerConnector {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Only the simple name of an interface from this package goes into the URL, so the package
     * itself never appears in a request.
     */
    private static final String REMOTE_INTERFACES_PACKAGE = "ch.jaldania.common.interfaces";
    /**
     * This is the per-request wait for the answer, passed to HttpRequest.timeout. It is used by
     * every call that gives no timeout of its own.
     */
    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(60);
    /**
     * A call is tried three times in all, with pauses of 1 s and 2 s in between.
     */
    private static final int MAX_TRIES = 3;
    /**
     * RETAIN_CLASS_REFERENCE is needed for StackFrame.getDeclaringClass, which otherwise throws
     * UnsupportedOperationException.
     */
    private static final StackWalker STACK_WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private final String serverUrl;
    private final HttpClient httpClient;

    protected AbstractServerConnector(final ConnectionInfo connectionInfo, final Supplier<HttpClient> httpClientFactory) {
        String url = connectionInfo.get();
        this.serverUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        // The factory is called once per connector, and that client serves all of its calls.
        this.httpClient = httpClientFactory.get();
    }

    /**
     * A value is required: an empty answer throws.
     */
    protected <T> T apiCall(final Class<T> type, final Object... args) {
        return apiCall(type, DEFAULT_TIMEOUT, args);
    }

    /**
     * Like apiCall(Class, Object...), but waits up to the given timeout for the answer, as long
     * polls need.
     */
    protected <T> T apiCall(final Class<T> type, final Duration timeout, final Object... args) {
        // The endpoint is computed once, before any retry. Frames of the other apiCall overload
        // are in this class and are skipped.
        URI endpoint = getEndpointOfCaller();
        return callWithRetry(endpoint, type, timeout, args)
                .orElseThrow(() -> new IllegalStateException("The server returned no value for " + endpoint));
    }

    /**
     * A 204 or a "null" body gives an empty Optional. With Void.class the answer is never parsed
     * and the result is always empty.
     */
    protected <T> Optional<T> apiCallOptional(final Class<T> type, final Object... args) {
        return callWithRetry(getEndpointOfCaller(), type, DEFAULT_TIMEOUT, args);
    }

    /**
     * Tries only once. A server that cannot be reached gives FailedToConnectException, any other
     * failure an unchecked exception.
     */
    protected <T> T apiCallNoRetry(final Class<T> type, final Object... args) throws FailedToConnectException {
        URI endpoint = getEndpointOfCaller();
        try {
            return callOnce(endpoint, type, DEFAULT_TIMEOUT, args)
                    .orElseThrow(() -> new IllegalStateException("The server returned no value for " + endpoint));
        } catch (ConnectException | HttpConnectTimeoutException e) {
            throw new FailedToConnectException(e);
        }
    }

    /**
     * After the last failed try the exception's cause is the connection failure itself.
     */
    private <T> Optional<T> callWithRetry(final URI endpoint, final Class<T> type, final Duration timeout, final Object[] args) {
        for (int tryNumber = 1; ; tryNumber++) {
            try {
                // A failure other than a connection failure, such as a non-200 status or
                // unparsable JSON, leaves the loop at once and is never retried.
                return callOnce(endpoint, type, timeout, args);
            } catch (ConnectException | HttpConnectTimeoutException e) {
                if (tryNumber >= MAX_TRIES) {
                    throw new UncheckedIOException("Could not connect to " + endpoint + " after " + MAX_TRIES + " tries", e);
                }
                logger.debug("Could not connect to {} (try {} of {}), trying again in {} s", endpoint, tryNumber, MAX_TRIES, tryNumber);
                // The pause in seconds equals the try number, so raising MAX_TRIES to 4 would add
                // a third pause of 3 s.
                sleep(Duration.ofSeconds(tryNumber), endpoint);
            }
        }
    }

    /**
     * Connection failures are thrown as they are, so the callers decide about retrying. Every
     * other failure becomes unchecked.
     */
    private <T> Optional<T> callOnce(final URI endpoint, final Class<T> type, final Duration timeout, final Object[] args) throws ConnectException, HttpConnectTimeoutException {
        try {
            // Jackson writes the Object[] as a JSON array, giving "[]" for no arguments. A
            // serialization error is an IOException and ends up unchecked below.
            HttpRequest request = HttpRequest.newBuilder(endpoint)
                    .timeout(timeout)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(JsonService.get().getObjectMapper().writeValueAsString(args)))
                    .build();
            // A timeout while waiting for the answer is an HttpTimeoutException but not a connect
            // timeout, so it becomes UncheckedIOException and is not retried.
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // A 204 is checked before the status test, and its body is ignored.
            if (response.statusCode() == 204) {
                return Optional.empty();
            }
            // Every status other than 200 and 204 throws here, including other 2xx codes.
            if (response.statusCode() != 200) {
                throw new IllegalStateException("The server answered " + response.statusCode() + " to " + endpoint + ": " + response.body());
            }
            String body = response.body();
            // Void is tested before parsing. The body is stripped before the "null" test, so "
            // null\n" also counts as no value.
            if (type == Void.class || body.isBlank() || body.strip().equals("null")) {
                return Optional.empty();
            }
            return Optional.ofNullable(JsonService.get().getObjectMapper().readValue(body, type));
        } catch (ConnectException | HttpConnectTimeoutException e) {
            // Both types are IOExceptions. Without this clause they would be wrapped as unchecked
            // and the retry loop would never see them.
            throw e;
        } catch (IOException e) {
            throw new UncheckedIOException("Calling " + endpoint + " failed", e);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that code further up the stack still sees the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while calling " + endpoint, e);
        }
    }

    private static void sleep(final Duration duration, final URI endpoint) {
        try {
            Thread.sleep(duration);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting to call " + endpoint + " again", e);
        }
    }

    /**
     * The first frame outside this class is the connector method that called apiCall*. Wrappers
     * around such a method are further out and never chosen.
     */
    private URI getEndpointOfCaller() {
        // Lambda bodies written in this class also count as frames of this class and are skipped.
        // The chosen method's name becomes the last path part, so overloaded connector methods
        // share one endpoint. For example, method x in a class implementing Y of that package
        // gives <serverUrl>/Y/x.
        StackWalker.StackFrame caller = STACK_WALKER.walk(frames -> frames
                        .filter(frame -> frame.getDeclaringClass() != AbstractServerConnector.class)
                        .findFirst())
                .orElseThrow(() -> new IllegalStateException("No caller outside " + AbstractServerConnector.class));
        Class<?> remoteInterface = getRemoteInterface(caller.getDeclaringClass());
        return URI.create(serverUrl + "/" + remoteInterface.getSimpleName() + "/" + caller.getMethodName());
    }

    /**
     * Starts at the class that declares the calling method and walks up its superclasses, looking
     * only at interfaces each class declares directly. Super-interfaces are not searched, and the
     * first match in declaration order wins.
     */
    private static Class<?> getRemoteInterface(final Class<?> connectorClass) {
        for (Class<?> clazz = connectorClass; clazz != null; clazz = clazz.getSuperclass()) {
            for (Class<?> implemented : clazz.getInterfaces()) {
                if (implemented.getPackageName().equals(REMOTE_INTERFACES_PACKAGE)) {
                    return implemented;
                }
            }
        }
        throw new IllegalStateException(connectorClass + " implements no interface of " + REMOTE_INTERFACES_PACKAGE);
    }
}
