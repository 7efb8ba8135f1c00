/*
 * Wraps controller handlers in the two checks the REST endpoints share: a user must be logged in,
 * and a path id must parse as a UUID.
 */
package ch.jaldania.client.controllers;

import ch.jaldania.client.services.login.LoginStatus;
import ch.jaldania.client.services.state.login.LoggedInInjector;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;

import java.lang.invoke.MethodHandles;
import java.util.UUID;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Dependent
public class ClientControllerHelper {

    private final LoginStatus loginStatus;
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Inject
    public ClientControllerHelper(LoginStatus loginStatus) {
        this.loginStatus = loginStatus;
    }

    /**
     * Returns 401 without calling the action when nobody is logged in. RuntimeExceptions from the
     * action are logged and rethrown unchanged.
     */
    public Response authenticated(Function<LoggedInInjector, Response> action) {
        return loginStatus.getLoggedInInjector().map(injector -> {
            try {
                return action.apply(injector);
            } catch (RuntimeException e) {
                logger.error("Uncaught error with authenticated user", e);
                throw e;
            }
        }).orElseGet(() -> Response.status(Response.Status.UNAUTHORIZED).build());
    }

    /**
     * Throws NoSuchElementException when nobody is logged in.
     */
    public LoggedInInjector getLoggedInInjectorOrThrow() {
        return loginStatus.getLoggedInInjector().orElseThrow();
    }

    /**
     * Malformed text such as "abc" gives 400 without body, and the action never runs.
     */
    public Response withValidUUID(String uuid, Function<UUID, Response> action) {
        final UUID id;
        try {
            id = UUID.fromString(uuid);
        } catch (IllegalArgumentException e) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        return action.apply(id);
    }

}
