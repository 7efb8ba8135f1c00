// Stand-in for the central server: a small in-memory replacement so the daemon's jobs can run.
package ch.jaldania.stubs.server;

import ch.jaldania.common.services.JsonService;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Serves {@code POST /<InterfaceSimpleName>/<methodName>} for the given interfaces by reflection:
 * the body is the JSON array of the arguments in order. The answer is 204 for void, null or an
 * empty Optional, otherwise 200 with the JSON of the value (of the Optional's content). An
 * IllegalArgumentException or UnsupportedOperationException gives 400, any other exception 500,
 * each with the message as plain text; an unknown interface or method gives 404.
 */
final class InterfaceDispatcher implements HttpHandler {

    private final Object implementation;
    private final List<Class<?>> interfaces;
    private final ObjectMapper objectMapper = JsonService.get().getObjectMapper();

    /**
     * @param implementation implements every one of the interfaces
     */
    InterfaceDispatcher(final Object implementation, final List<Class<?>> interfaces) {
        this.implementation = implementation;
        this.interfaces = List.copyOf(interfaces);
    }

    @Override
    public void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!"POST".equals(exchange.getRequestMethod())) {
                sendText(exchange, 405, "Only POST is served");
                return;
            }
            Optional<Method> method = findMethod(exchange.getRequestURI().getPath());
            if (method.isEmpty()) {
                sendText(exchange, 404, "No such method: " + exchange.getRequestURI().getPath());
                return;
            }
            Object result;
            try {
                result = method.get().invoke(implementation, readArguments(method.get(), body));
            } catch (InvocationTargetException e) {
                sendError(exchange, e.getCause());
                return;
            } catch (IllegalArgumentException e) {
                sendError(exchange, e);
                return;
            }
            if (result instanceof Optional<?> optional) {
                result = optional.orElse(null);
            }
            if (result == null) {
                exchange.sendResponseHeaders(204, -1);
            } else {
                sendJson(exchange, objectMapper.writeValueAsBytes(result));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Finds the method by name on the interface named by the first path segment; the names are
     * unique per interface.
     */
    private Optional<Method> findMethod(final String path) {
        String[] segments = path.split("/");
        if (segments.length != 3) {
            return Optional.empty();
        }
        return interfaces.stream()
                .filter(type -> type.getSimpleName().equals(segments[1]))
                .flatMap(type -> Arrays.stream(type.getMethods()))
                .filter(method -> method.getName().equals(segments[2]))
                .findFirst();
    }

    /**
     * @throws IllegalArgumentException if the body is no JSON array of the method's arguments
     */
    private Object[] readArguments(final Method method, final byte[] body) {
        JsonNode array;
        try {
            array = body.length == 0 ? objectMapper.createArrayNode() : objectMapper.readTree(body);
        } catch (IOException e) {
            throw new IllegalArgumentException("The body is no JSON: " + e.getMessage(), e);
        }
        var parameterTypes = method.getGenericParameterTypes();
        if (!array.isArray() || array.size() != parameterTypes.length) {
            throw new IllegalArgumentException("Expected a JSON array of " + parameterTypes.length + " arguments for " + method.getName());
        }
        Object[] arguments = new Object[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            arguments[i] = objectMapper.convertValue(array.get(i), objectMapper.constructType(parameterTypes[i]));
        }
        return arguments;
    }

    private static void sendError(final HttpExchange exchange, final Throwable error) throws IOException {
        int status = error instanceof IllegalArgumentException || error instanceof UnsupportedOperationException ? 400 : 500;
        if (status == 500) {
            error.printStackTrace();
        }
        sendText(exchange, status, String.valueOf(error.getMessage()));
    }

    private static void sendJson(final HttpExchange exchange, final byte[] json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, json.length);
        exchange.getResponseBody().write(json);
    }

    private static void sendText(final HttpExchange exchange, final int status, final String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
