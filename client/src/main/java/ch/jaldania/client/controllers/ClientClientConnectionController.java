/*
 * Serves the endpoints under /client-client: a plain availability ping, a ping with proof, a push
 * that delivers a message to this client, and a long poll that hands a friend its queued messages.
 * Every endpoint here is marked AnyGuiOK, so CrowAccessFilter lets it through without GUI cookies.
 * Instead, each one except anonymousPing goes through withRecipient, which needs a logged-in user
 * whose id equals the path's recipientId and then passes that user's LoggedInInjector to the
 * handler. The ping proof, the push receipt and the poll authorization are all delegated to the
 * ConnectionFactory's peer authentication.
 */
package ch.jaldania.client.controllers;

import ch.jaldania.client.services.config.StorageAvailabilityService;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.services.login.LoginStatus;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.common.services.Constants;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Dependent
@Path("/")
public class ClientClientConnectionController {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Read on every request by withRecipient, so a logout or a switch of user takes effect at
     * once.
     */
    private final LoginStatus loginStatus;
    private final StorageAvailabilityService storageAvailabilityService;

    @Inject
    public ClientClientConnectionController(
            LoginStatus loginStatus,
            StorageAvailabilityService storageAvailabilityService
    ) {
        this.loginStatus = loginStatus;
        this.storageAvailabilityService = storageAvailabilityService;
    }

    @GET
    @Path("/client-client/ping")
    @AnyGuiOK
    public Response anonymousPing() {
        if (!storageAvailabilityService.isAvailable()) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
        }
        return Response.ok("ok").build();
    }

    @GET
    @Path("/client-client/{recipientId}/ping")
    @AnyGuiOK
    public Response ping(@PathParam("recipientId") long recipientId, @HeaderParam("Crow-Ping-Challenge") @Nullable String challenge) {
        // Storage is checked before the recipient, so an unavailable store gives 503 even when
        // recipientId is wrong.
        if (!storageAvailabilityService.isAvailable()) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
        }
        return withRecipient(recipientId, injector -> {
            final var response = Response.ok("ok");
            final var connectionFactory = injector.getInstance(ConnectionFactory.class);
            // A Crow-Ping-Proof header is added only when the peer authentication returns a proof
            // for the challenge; a missing challenge header is passed on as null.
            connectionFactory.getPeerAuthentication().provePing(challenge)
                    .ifPresent(proof -> response.header("Crow-Ping-Proof", proof));
            return response.build();
        });
    }

    @POST
    @Path("/client-client/{recipientId}/push")
    @Consumes("application/cb")
    @AnyGuiOK
    public Response push(@PathParam("recipientId") long recipientId, @NotNull InputStream requestBody) {
        return withRecipient(recipientId, injector -> {
            final var connectionFactory = injector.getInstance(ConnectionFactory.class);
            final byte[] receivedMessage;
            try {
                // read one byte more than allowed to detect oversized messages
                receivedMessage = requestBody.readNBytes(1100001);
            } catch (IOException e) {
                logger.error("Failed to read pushed message", e);
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            // Bodies up to 1100000 bytes pass. Since at most 1100001 bytes are read, a 2 MB body
            // yields 1100001 and is rejected here with 400.
            if (receivedMessage.length > 1100000) {
                logger.error("Got a huge message pushed (could not handle it because of its size)");
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            try {
                // Any RuntimeException thrown while handling the message becomes a 400 with a text
                // body, so a failed message gets no receipt.
                connectionFactory.getMessageHandlerManager().handleReceivedMessage(receivedMessage);
            } catch (RuntimeException throwable) {
                logger.error("Processing of message failed", throwable);
                return Response.status(Response.Status.BAD_REQUEST).entity("Processing of message failed").build();
            }
            // The receipt is computed over exactly the bytes that were handled and is returned in
            // the Crow-Push-Receipt header.
            return Response.ok("ok").header(
                    "Crow-Push-Receipt",
                    connectionFactory.getPeerAuthentication().createPushReceipt(receivedMessage)
            ).build();
        });
    }

    @GET
    @Path("/client-client/{recipientId}/poll/{friendId}")
    @AnyGuiOK
    public Response poll(
            @PathParam("recipientId") long recipientId,
            @PathParam("friendId") long friendId,
            @HeaderParam("Crow-Poll-Authorization") @Nullable String authorization
    ) {
        return withRecipient(recipientId, injector -> {
            final var connectionFactory = injector.getInstance(ConnectionFactory.class);
            // The friend must be authorized through Crow-Poll-Authorization before any polling is
            // registered; otherwise the answer is 403.
            if (!connectionFactory.getPeerAuthentication().isPollAuthorized(friendId, authorization)) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            final CrowCompletableFuture<byte[]> connection = connectionFactory.getGetPolledFromClientConnectingStrategy().newPolling(friendId);
            // Blocks for at most MAX_CONNECTION_DURATION cut to whole seconds. Data gives 200 as
            // application/cb, an interruption 503, a failed future 500 and a timeout 408.
            try {
                final byte[] bytes = connection.get(Constants.MAX_CONNECTION_DURATION.toSeconds(), TimeUnit.SECONDS);
                logger.debug("Friend {} polled {} bytes", friendId, bytes.length);
                return Response.ok(bytes, "application/cb").build();
            } catch (InterruptedException e) {
                logger.debug("Closing polling from friend {} as we are probably shutting down", friendId, e);
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            } catch (ExecutionException throwable) {
                logger.error("Error getting new messages", throwable);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            } catch (TimeoutException e) {
                logger.trace("Polling from friend {} timed out", friendId);
                // On timeout the pending future is cancelled with interruption allowed before 408
                // is returned.
                connection.cancel(true);
                return Response.status(Response.Status.REQUEST_TIMEOUT).build();
            }
        });
    }

    /**
     * Returns 503 when nobody is logged in and 409 with a text body when the user's id differs
     * from recipientId (path 42 while user 7 is logged in); otherwise it applies the handler to
     * the injector.
     */
    private Response withRecipient(long recipientId, Function<LoggedInInjector, Response> function) {
        final var optionalInjector = loginStatus.getLoggedInInjector();
        if (optionalInjector.isEmpty()) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
        }
        final var injector = optionalInjector.get();
        final var loggedInUser = injector.getInstance(LoggedInUser.class);
        if (loggedInUser.getId() != recipientId) {
            logger.warn("Received a message for " + recipientId + " but " + loggedInUser.get() + " was logged in (so it got rejected)");
            return Response.status(Response.Status.CONFLICT).entity("There is another user under this IP now.").build();
        }
        return function.apply(injector);
    }

}
