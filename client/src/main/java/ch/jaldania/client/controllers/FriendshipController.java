/*
 * Serves the JSON REST endpoints the local client offers for friendships: adding, listing,
 * declining and deleting friends, setting storage limits and reporting storage use. Every endpoint
 * runs its work inside controllerHelper.authenticated, whose lambda receives an injector from
 * which FriendService, LoggedInUser, ServerAuthenticationToken, ConnectionFactory and
 * ClientStoragePool are fetched. Add, find and delete go through FriendService, while storage
 * limits and friendship lists go through the injected FriendshipServerConnector. Both list
 * endpoints share getFriendshipInformation, which turns server Friendship objects into Friend view
 * models and passes on the list's ETag.
 */
package ch.jaldania.client.controllers;

import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.server.FriendService;
import ch.jaldania.client.services.connectors.server.implementations.FriendshipServerConnector;
import ch.jaldania.client.services.db.ClientStoragePool;
import ch.jaldania.client.services.helpers.ParallelRunnerHelper;
import ch.jaldania.client.services.helpers.WhenChanged;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;
import ch.jaldania.client.viewmodels.AddFriendRequest;
import ch.jaldania.client.viewmodels.ConnectionQuality;
import ch.jaldania.client.viewmodels.Friend;
import ch.jaldania.client.viewmodels.ReAuthenticationData;
import ch.jaldania.common.models.user.FriendLink;
import ch.jaldania.common.models.user.Friendship;
import ch.jaldania.common.models.user.User;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;

import org.eclipse.microprofile.openapi.annotations.media.Content;
import org.eclipse.microprofile.openapi.annotations.media.Schema;
import org.eclipse.microprofile.openapi.annotations.parameters.RequestBody;
import org.eclipse.microprofile.openapi.annotations.responses.APIResponse;
import org.eclipse.microprofile.openapi.annotations.responses.APIResponses;
import org.jetbrains.annotations.Nullable;

@Dependent
@Path("/")
@Produces("application/json")
public class FriendshipController {
    private final ClientControllerHelper controllerHelper;
    /**
     * Used directly for storage limits and friendship lists; each call is handed the
     * ServerAuthenticationToken taken from the injector.
     */
    private final FriendshipServerConnector friendshipServerConnector;

    @Inject
    public FriendshipController(ClientControllerHelper controllerHelper, FriendshipServerConnector friendshipServerConnector) {
        this.controllerHelper = controllerHelper;
        this.friendshipServerConnector = friendshipServerConnector;
    }

    @PUT
    @Path("/api/friends")
    @RequestBody(content = @Content(schema = @Schema(implementation = AddFriendRequest.class)))
    @APIResponses({
            @APIResponse(content = @Content(mediaType = "application/json", schema = @Schema(implementation = FriendshipWrapper.class)), description = "added friendship"),
            @APIResponse(responseCode = "404", description = "The friend was not found, but was now invited by mail")
    })
    public Response addFriend(@NotNull AddFriendRequest request) {
        return controllerHelper.authenticated(injector -> {
            if(injector.getInstance(LoggedInUser.class).getName().equals(request.email())) {
                return badRequest("Cannot add yourself as a friend");
            }

            Optional<Friendship> friendship = injector.getInstance(FriendService.class).addFriend(request.email());

            if (friendship.isPresent()) {
                return Response.status(Response.Status.CREATED).entity(new FriendshipWrapper(friendship.get())).build();
            } else {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
        });
    }

    /**
     * JSON shape for a Friendship: its internal id and each link converted to FriendLinkWrapper,
     * so the response holds only ids, mails and limits instead of the domain objects.
     */
    public record FriendshipWrapper(@NotNull long id, @NotNull List<FriendLinkWrapper> links) {
        public FriendshipWrapper(Friendship friendship) {
            this(friendship.getInternalId(), friendship.getLinks().stream().map(FriendLinkWrapper::new).toList());
        }
    }

    /**
     * One direction of a friendship with its storage limit; both users are reduced to id and mail.
     */
    public record FriendLinkWrapper(@NotNull long id, @NotNull UserWrapper from, @NotNull UserWrapper to, @NotNull long storageLimit) {
        public FriendLinkWrapper(FriendLink friendLink) {
            this(friendLink.getInternalId(), new UserWrapper(friendLink.getFrom()), new UserWrapper(friendLink.getTo()), friendLink.getStorageLimit());
        }
    }

    public record UserWrapper(@NotNull long id, @NotNull String mail) {
        public UserWrapper(User user) {
            this(user.getId(), user.getMail());
        }
    }

    @PUT
    @Path("/api/friends/{friendId}/limit/{limitBytes}")
    @APIResponse(responseCode = "204", description = "limit set")
    public Response setStorageLimit(@PathParam("friendId") long friendId, @PathParam("limitBytes") long limitBytes) {
        return controllerHelper.authenticated(injector -> {
            Optional<User> friend = injector.getInstance(FriendService.class).findFriend(friendId);

            if(friend.isEmpty()) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }

            friendshipServerConnector.setStorageLimit(friend.get(), limitBytes, injector.getInstance(ServerAuthenticationToken.class).get());

            return noContent();
        });
    }

    @GET
    @Path("/api/friends/{friendId}/usedBytes")
    @APIResponse(content = @Content(mediaType = "application/json", schema = @Schema(implementation = long.class)), description = "how many bytes the friend has stored here")
    public Response getUsedBytes(@PathParam("friendId") long friendId) {
        return controllerHelper.authenticated(injector -> {
            Optional<User> friend = injector.getInstance(FriendService.class).findFriend(friendId);

            if(friend.isEmpty()) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }

            long usedBytes = injector.getInstance(ClientStoragePool.class).getInstanceForFriend(friendId).getSizeBytes();
            return Response.ok(usedBytes).build();
        });
    }

    @GET
    @Path("/api/friends/storageOverview")
    @APIResponse(content = @Content(mediaType = "application/json", schema = @Schema(implementation = ClientStoragePool.StorageOverview.class)), description = "overview over the disk where backups will be stored")
    public Response getStorageOverview() {
        return controllerHelper.authenticated(injector -> {
            ClientStoragePool.StorageOverview storageOverview = injector.getInstance(ClientStoragePool.class).getStorageOverview();
            return Response.ok(storageOverview).build();
        });
    }

    @GET
    @Path("/api/friends")
    @APIResponse(content = @Content(mediaType = "application/json", schema = @Schema(implementation = Friend[].class)), description = "a list of friends")
    public Response listFriends() {
        return controllerHelper.authenticated(injector -> {
            WhenChanged.Entry<List<Friendship>> friendshipsEntry = friendshipServerConnector.listFriendshipsWithETag(injector.getInstance(ServerAuthenticationToken.class));
            return getFriendshipInformation(friendshipsEntry, injector.getInstance(LoggedInUser.class), injector.getInstance(ConnectionFactory.class));
        });
    }

    @GET
    @Path("/api/friends/whenChanged")
    @APIResponse(content = @Content(mediaType = "application/json", schema = @Schema(implementation = Friend[].class)), description = "a list of friendships when changed (long running)")
    public Response listFriendsWhenChanged(@HeaderParam(HttpHeaders.IF_NONE_MATCH) @Nullable String eTag) {
        return controllerHelper.authenticated(injector -> {
            WhenChanged.Entry<List<Friendship>> friendshipsEntry = ParallelRunnerHelper.getFirstCompleting(
                    () -> friendshipServerConnector.listFriendshipsWhenChangedWithETag(Optional.ofNullable(eTag), injector.getInstance(ServerAuthenticationToken.class)),
                    () -> {
                        // Waits for a reported connection change and then fetches the list at
                        // once, so a change in connection quality, which is part of each Friend,
                        // also ends the long poll even when the friendships stay the same.
                        injector.getInstance(ConnectionFactory.class).awaitConnectionChange().join();
                        return friendshipServerConnector.listFriendshipsWithETag(injector.getInstance(ServerAuthenticationToken.class));
                    }
            );
            return getFriendshipInformation(friendshipsEntry, injector.getInstance(LoggedInUser.class), injector.getInstance(ConnectionFactory.class));
        });
    }

    /**
     * Maps each Friendship into a Friend from the logged-in user's view: the other user, the
     * confirmation type, the connection quality to that user and the two storage limits. The
     * entry's ETag goes into the ETag header, so a client can send it back to the whenChanged
     * endpoint.
     */
    private Response getFriendshipInformation(WhenChanged.Entry<List<Friendship>> friendshipsEntry, LoggedInUser loggedInUser, ConnectionFactory connectionFactory) {
        List<Friend> friends = friendshipsEntry.getValue().stream().map(friendship -> {
            User otherUser = friendship.getOtherThan(loggedInUser.get());
            String friendshipConfirmationType = getFriendshipConfirmationType(friendship, loggedInUser);
            ConnectionQuality connectionQuality = connectionFactory.getConnectionQualityTo(otherUser);
            // The outgoing link's limit becomes storageLimitFromFriend and the incoming link's
            // becomes storageLimitToFriend; a missing link counts as 0, e.g. a friendship with
            // only an outgoing link gets 0 as storageLimitToFriend.
            long storageLimitFromFriend = friendship.getOutgoingLink(loggedInUser.get()).map(FriendLink::getStorageLimit).orElse(0L);
            long storageLimitToFriend = friendship.getIncomingLink(loggedInUser.get()).map(FriendLink::getStorageLimit).orElse(0L);
            return new Friend(otherUser, friendshipConfirmationType, connectionQuality, storageLimitFromFriend, storageLimitToFriend);
        }).toList();
        return Response.ok().header(HttpHeaders.ETAG, friendshipsEntry.getETag()).entity(friends).build();
    }

    /**
     * The order matters: confirmed wins whatever the links are; otherwise an incoming link for the
     * logged-in user gives incoming, and anything else gives outgoing.
     */
    private String getFriendshipConfirmationType(Friendship friendship, LoggedInUser loggedInUser) {
        if (friendship.isConfirmed()) {
            return "confirmed";
        } else if (friendship.getIncomingLink(loggedInUser.get()).isPresent()) {
            return "incoming";
        } else {
            return "outgoing";
        }
    }

    @POST
    @Path("/api/friends/{friendId}/delete")
    @RequestBody(content = @Content(schema = @Schema(implementation = ReAuthenticationData.class)))
    @APIResponse(responseCode = "204", description = "friendship is deleted")
    public Response deleteFriend(@PathParam("friendId") long friendId, @Valid @NotNull ReAuthenticationData reAuthenticationData) {
        return controllerHelper.authenticated(injector -> ControllerHelper.whenReAuthenticated(injector.getInstance(LoggedInUser.class), reAuthenticationData.password(), () -> {
            FriendService friendService = injector.getInstance(FriendService.class);

            Optional<User> friend = friendService.findFriend(friendId);
            friend.ifPresent(friendService::deleteFriend);

            return friend.isPresent() ? noContent() : notFound();
        }));
    }

    @POST
    @Path("/api/friends/{friendId}/decline")
    @APIResponses({
        @APIResponse(responseCode = "204", description = "decline friendship"),
        @APIResponse(responseCode = "404", description = "no such friendship is available")
    })
    public Response declineFriendship(@PathParam("friendId") long friendId) {
        return controllerHelper.authenticated(injector -> {
            FriendService friendService = injector.getInstance(FriendService.class);

            Optional<Friendship> friendship = friendService.findFriendship(friendId);

            if(friendship.isEmpty()) {
                return notFound();
            }

            if(friendship.get().isConfirmed()) {
                return badRequest("The friendship is already confirmed, it must be deleted (not declined).");
            }

            User friend = friendship.get().getOtherThan(injector.getInstance(LoggedInUser.class).get());
            friendService.deleteFriend(friend);

            return noContent();
        });
    }

    private static Response notFound() {
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    /**
     * The error text is sent as the body, e.g. the self-add message from addFriend.
     */
    private static Response badRequest(String error) {
        return Response.status(Response.Status.BAD_REQUEST).entity(error).build();
    }

    private static Response noContent() {
        return Response.noContent().build();
    }
}
