/*
 * Exposes the local REST API for backup configurations: creating one for a friend, listing them
 * once or as a long poll, starting a run, fetching any stored backup node and deleting a
 * configuration. Every handler does its work inside ClientControllerHelper.authenticated, so a
 * request without a logged-in user gets 401. The per-user services (BackupService, RestoreService,
 * LocalItemCache) come from that user's LoggedInInjector. Handlers that take an id in the path
 * first pass it through withValidUUID and then authenticate, and deletion also requires the user's
 * password through ControllerHelper.whenReAuthenticated. Stored entities are flattened into
 * BackupEntityView by toView before they are returned.
 */
package ch.jaldania.client.controllers;

import ch.jaldania.client.services.backup.BackupService;
import ch.jaldania.client.services.connectors.server.implementations.FriendshipServerConnector;
import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.entities.backup.AbstractBackupEntity;
import ch.jaldania.client.services.entities.backup.BackupConfiguration;
import ch.jaldania.client.services.entities.backup.BackupExecution;
import ch.jaldania.client.services.entities.backup.File;
import ch.jaldania.client.services.entities.backup.Folder;
import ch.jaldania.client.services.entities.backup.Symlink;
import ch.jaldania.client.services.restore.RestoreService;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;
import ch.jaldania.client.viewmodels.AddBackupRequest;
import ch.jaldania.client.viewmodels.BackupConfigurationView;
import ch.jaldania.client.viewmodels.BackupEntityView;
import ch.jaldania.client.viewmodels.ReAuthenticationData;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.microprofile.openapi.annotations.media.Content;
import org.eclipse.microprofile.openapi.annotations.media.Schema;
import org.eclipse.microprofile.openapi.annotations.parameters.RequestBody;
import org.eclipse.microprofile.openapi.annotations.responses.APIResponse;
import org.eclipse.microprofile.openapi.annotations.responses.APIResponses;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Dependent
@Path("/")
public class BackupController {
    /**
     * Logger for this class; MethodHandles.lookup().lookupClass() resolves to BackupController
     * itself.
     */
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Shared by every endpoint here to wrap handlers in the login check and in UUID parsing of
     * path ids.
     */
    private final ClientControllerHelper controllerHelper;
    /**
     * Used only by addBackup to resolve the requested friend id on the server, authenticated with
     * the user's ServerAuthenticationToken.
     */
    private final FriendshipServerConnector friendshipServerConnector;

    @Inject
    public BackupController(ClientControllerHelper controllerHelper, FriendshipServerConnector friendshipServerConnector) {
        this.controllerHelper = controllerHelper;
        this.friendshipServerConnector = friendshipServerConnector;
    }

    @PUT
    @Path("/api/backups")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @RequestBody(
            content = {
                    @Content(schema = @Schema(implementation = AddBackupRequest.class))
            }
    )
    @APIResponse(
            description = "Add a new Backup",
            content = {
                    @Content(schema = @Schema(implementation = BackupConfiguration.class))
            }
    )
    public Response addBackup(@NotNull AddBackupRequest  request) {
        // A friend id of 0 is rejected with 400 before the login check, so this answer comes even
        // when nobody is logged in.
        if (request.friendId() == 0) {
            return badRequest("Missing parameter");
        }
        logger.debug("adding new backup configuration; to {} of {}", request.friendId(), request.directory());
        return controllerHelper.authenticated(injector -> {
            // If the server returns no friend, orElseThrow raises NoSuchElementException outside
            // the try below. That exception is logged and rethrown by authenticated instead of
            // being mapped to a response in this method.
            final var friend = friendshipServerConnector.getFriend(request.friendId(), injector.getInstance(ServerAuthenticationToken.class).get()).orElseThrow();
            final BackupConfiguration backupConfiguration;
            // Only failures of BackupService.addBackup itself are caught and turned into a 500
            // without body; on success the new configuration is returned with 201.
            try {
                backupConfiguration = injector.getInstance(BackupService.class).addBackup(request.directory(), injector, friend.toUserInfo());
            } catch (RuntimeException exception) {
                logger.error("failed to added new backup configuration; to " + request.friendId() + " of " + request.directory(), exception);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }
            logger.info("added new backup configuration; to " + request.friendId() + " of " + request.directory());
            return Response.status(Response.Status.CREATED).entity(backupConfiguration).build();
        });
    }

    @GET
    @Path("/api/backups")
    @APIResponse(
            description = "list of backups",
            content = {
                    @Content(schema = @Schema(implementation = BackupConfigurationView[].class))
            }
    )
    @Produces(MediaType.APPLICATION_JSON)
    public Response listBackups() {
        // Answers at once with the list BackupService.getBackups builds from the user's local
        // cache, with no ETag involved.
        return controllerHelper.authenticated(injector -> {
            final var backups = injector.getInstance(BackupService.class).getBackups(injector.getInstance(LocalItemCache.class));
            return Response.ok(backups).build();
        });
    }

    @GET
    @Path("/api/backups/whenChanged")
    @APIResponse(
            description = "Gets a list of backups when a change has occurd (long running)",
            content = @Content(
                    mediaType = "application/json",
                    schema = @Schema(implementation = BackupConfigurationView[].class)
            )
    )
    @Produces(MediaType.APPLICATION_JSON)
    public Response listBackupsWhenChanged(@HeaderParam("If-None-Match") @Nullable String eTag) {
        return controllerHelper.authenticated((injector) ->  {
            // Long poll: join blocks this request thread until BackupService completes the future.
            // The service gets the client's If-None-Match value, or an empty Optional when the
            // header is absent. If the future fails, join throws CompletionException, which
            // authenticated logs and rethrows.
            final var backupChange = injector.getInstance(BackupService.class).getBackupsWhenChangedWithETag(
                    injector.getInstance(LocalItemCache.class),
                    Optional.ofNullable(eTag)
            ).join();
            // The ETag of the returned list is sent back so the caller can supply it as
            // If-None-Match on its next call.
            return Response.ok()
                    .header("ETag", backupChange.getETag())
                    .entity(backupChange.getValue())
                    .build();
        });
    }

    @POST
    @Path("/api/backups/{backupId}/start")
    @APIResponses({
            @APIResponse(
                    responseCode = "204",
                    description = "Backup has started"
            ),
            @APIResponse(
                    responseCode = "400",
                    description = "Unable to start backup"
            )
    })
    public Response startBackup(@PathParam("backupId") String backupId) {
        // UUID parsing happens before authentication, so a malformed id such as "abc" yields 400
        // even without a login. A valid id with no configuration yields 400 with the text "<id>
        // not found", not 404.
        return controllerHelper.withValidUUID(backupId, backupUuid -> controllerHelper.authenticated(injector -> {
            final var backupService = injector.getInstance(BackupService.class);
            final var maybeBackupConfiguration = backupService.getBackupConfiguration(backupUuid, injector.getInstance(LocalItemCache.class));
            if (maybeBackupConfiguration.isPresent()) {
                // The configuration and the injector are handed to RestoreService.startBackup, and
                // the endpoint answers 204 as soon as that call returns.
                injector.getInstance(RestoreService.class).startBackup(maybeBackupConfiguration.get(), injector);
                return noContent();
            } else {
                return badRequest(backupId + " not found");
            }
        }));
    }

    @GET
    @Path("/api/backups/{backupId}")
    @Produces(MediaType.APPLICATION_JSON)
    @APIResponses({
            @APIResponse(
                    responseCode = "404",
                    description = "backup node not found"
            ),
            @APIResponse(
                    content = {
                            @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(implementation = BackupEntityView.class)
                            )
                    },
                    description = "get a backup node"
            )
    })
    public Response getBackupNode(@PathParam("backupId") String nodeId) {
        // Any backup node can be fetched by its UUID. A found entity is converted with toView and
        // returned with 200, while an absent one gives 404 without body.
        return controllerHelper.withValidUUID(nodeId, nodeUuid -> controllerHelper.authenticated(injector -> {
            final var optionalNode = injector.getInstance(BackupService.class).getBackupNode(nodeUuid, injector.getInstance(LocalItemCache.class));
            return optionalNode.map(BackupController::toView).map(Response::ok).map(Response.ResponseBuilder::build).orElseGet(() -> Response.status(Response.Status.NOT_FOUND).build());
        }));
    }

    /**
     * Maps each entity type to the single positional BackupEntityView shape. Each case fills the
     * id, its Type tag and only the fields that belong to that type, and passes null for the rest,
     * so the arguments must keep the constructor's order. Any other AbstractBackupEntity subtype
     * throws IllegalStateException, which authenticated logs and rethrows.
     */
    private static BackupEntityView toView(AbstractBackupEntity entity) {
        return switch (entity) {
            case BackupConfiguration c ->
                    new BackupEntityView(
                            c.getId(),
                            BackupEntityView.Type.BACKUP_CONFIGURATION,
                            null,
                            c.getBackupRoot(),
                            c.getFriend(),
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null
                    );
            // An execution refers to its configuration and its root folder only by id;
            // getBackupNode accepts either id in a later call.
            case BackupExecution e ->
                    new BackupEntityView(
                            e.getId(),
                            BackupEntityView.Type.BACKUP_EXECUTION,
                            null,
                            null,
                            null,
                            e.getBackupConfigurationId(),
                            e.getStartedTime().toLocalDateTime(),
                            e.getFinishedTime().toLocalDateTime(),
                            e.getRootFolderId(),
                            null,
                            null,
                            null,
                            null
                    );
            // List.copyOf snapshots the children into an unmodifiable list, so later changes to
            // the folder do not show in the view; it throws NullPointerException if any child is
            // null.
            case Folder f ->
                    new BackupEntityView(
                            f.getId(),
                            BackupEntityView.Type.FOLDER,
                            f.getName(),
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            List.copyOf(f.getChildren()),
                            null,
                            null,
                            null
                    );
            // Files carry their last-modified time and size; the symlink case below carries its
            // last-modified time and target instead of a size.
            case File f ->
                    new BackupEntityView(
                            f.getId(),
                            BackupEntityView.Type.FILE,
                            f.getName(),
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            f.getLastModified(),
                            f.getSize(),
                            null
                    );
            case Symlink s ->
                    new BackupEntityView(
                            s.getId(),
                            BackupEntityView.Type.SYMLINK,
                            s.getName(),
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            s.getLastModified(),
                            null,
                            s.getTarget()
                    );
            default -> throw new IllegalStateException("Unknown backup entity: " + entity.getClass());
        };
    }

    @POST
    @Path("/api/backups/{backupId}/delete")
    @RequestBody(content = @Content(schema = @Schema(implementation = ReAuthenticationData.class)))
    @APIResponses({
            @APIResponse(
                    responseCode = "204",
                    description = "backup is deleted"
            ),
            @APIResponse(
                    responseCode = "400",
                    description = "unable to delete backup"
            )
    })
    public Response deleteBackup(
            @PathParam("backupId") String backupId,
            @Valid @NotNull ReAuthenticationData reAuthenticationData
    ) {
        // Checks run in this order: UUID format (400), login (401), password re-entry from the
        // validated body (401 on mismatch), and only then the deletion itself.
        return controllerHelper.withValidUUID(backupId, backupUuid -> controllerHelper.authenticated(injector ->
                ControllerHelper.whenReAuthenticated(injector.getInstance(LoggedInUser.class), reAuthenticationData.password(), () ->
                        doDeleteBackup(backupId, backupUuid, injector)
                )
        ));
    }

    /**
     * The parsed UUID drives the lookup and the deletion, while the raw backupId string only feeds
     * the error text. A missing configuration gives 400 rather than 404.
     */
    private static Response doDeleteBackup(@PathParam("backupId") String backupId, UUID backupUuid, LoggedInInjector injector) {
        final var backupService = injector.getInstance(BackupService.class);
        final var maybeBackupConfiguration = backupService.getBackupConfiguration(
                backupUuid,
                injector.getInstance(LocalItemCache.class)
        );
        if (maybeBackupConfiguration.isPresent()) {
            backupService.deleteBackup(maybeBackupConfiguration.get(), injector);
            return noContent();
        } else {
            return badRequest(backupId + " not found");
        }
    }

    /**
     * Returns 400 with the message as a plain entity body; it is used both for a missing parameter
     * and for an unknown id.
     */
    private static Response badRequest(String error) {
        return Response.status(Response.Status.BAD_REQUEST).entity(error).build();
    }

    /**
     * Returns 204 with no body, the success answer of start and delete.
     */
    private static Response noContent() {
        return Response.noContent().build();
    }

}
