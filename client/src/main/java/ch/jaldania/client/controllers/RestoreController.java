/*
 * Offers REST endpoints that restore from a friend's stored data: rebuilding the cache, counting
 * stored data blocks, and restoring one backup item to a local target path. Each body runs inside
 * controllerHelper.authenticated and gets RestoreService, ClientStoragePool or
 * ServerAuthenticationToken from the injector it provides. The friend's User for the cache restore
 * comes from the injected FriendshipServerConnector.
 */
package ch.jaldania.client.controllers;

import ch.jaldania.client.services.connectors.server.implementations.FriendshipServerConnector;
import ch.jaldania.client.services.db.ClientStoragePool;
import ch.jaldania.client.services.restore.RestoreService;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;
import ch.jaldania.client.viewmodels.RestoreRequest;
import ch.jaldania.common.models.user.User;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.UUID;

import org.eclipse.microprofile.openapi.annotations.media.Content;
import org.eclipse.microprofile.openapi.annotations.media.Schema;
import org.eclipse.microprofile.openapi.annotations.parameters.RequestBody;
import org.eclipse.microprofile.openapi.annotations.responses.APIResponse;
import org.eclipse.microprofile.openapi.annotations.responses.APIResponses;

@Dependent
@Path("/")
public class RestoreController {
    private final ClientControllerHelper controllerHelper;
    private final FriendshipServerConnector friendshipServerConnector;

    @Inject
    public RestoreController(ClientControllerHelper controllerHelper, FriendshipServerConnector friendshipServerConnector) {
        this.controllerHelper = controllerHelper;
        this.friendshipServerConnector = friendshipServerConnector;
    }

    @GET
    @Path("/api/friends/{friendId}/restores/cache")
    @APIResponse(responseCode = "204", description = "restores the cache")
    public Response triggerRestoringCache(@PathParam("friendId") long friendId) {
        return controllerHelper.authenticated(injector -> {
            User friend = friendshipServerConnector.getFriend(friendId, injector.getInstance(ServerAuthenticationToken.class).get()).orElseThrow();

            RestoreService restoreService = injector.getInstance(RestoreService.class);
            restoreService.restoreCache(friend.toUserInfo(), true, injector);

            return noContent();
        });
    }

    @GET
    @Path("/api/friends/{friendId}/datablockHashes")
    @APIResponse(content = @Content(mediaType = "application/json", schema = @Schema(implementation = long.class)), description = "the number of datablocks stored for the friend")
    public Response getDatablockHashesCount(@PathParam("friendId") long friendId) {
        return controllerHelper.authenticated(injector -> {
            long count = injector.getInstance(ClientStoragePool.class).getInstanceForFriend(friendId).getAllDatablockHashes().size();
            return Response.ok(count).build();
        });
    }

    @POST
    @Path("/api/friends/{friendId}/restores/data/{dataId}")
    @RequestBody(content = @Content(schema = @Schema(implementation = RestoreRequest.class)))
    @APIResponses({
        @APIResponse(responseCode = "204", description = "restores a backup"),
        @APIResponse(responseCode = "400", description = "error processing request")
    })
    public Response restore(@PathParam("friendId") long friendId, @PathParam("dataId") String id, @NotNull RestoreRequest request) {
        UUID itemId;
        try {
            itemId = UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity("ID ist keine UUID").build();
        }
        java.nio.file.Path target;
        try {
            target = Paths.get(request.target());
        } catch (InvalidPathException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Zielpfad ist ungültig").build();
        }
        if (!target.isAbsolute()) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Zielpfad muss absolut sein").build();
        }
        return controllerHelper.authenticated(injector -> {
            // RestoreService reports the outcome as a boolean, so a failed restore maps to a
            // bodiless 400 with no detail, and success gives 204.
            boolean successful = injector.getInstance(RestoreService.class).restoreData(itemId, friendId, target, injector);
            if (successful) {
                return noContent();
            } else {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
        });
    }

    private static Response noContent() {
        return Response.noContent().build();
    }
}
