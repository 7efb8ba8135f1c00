/*
 * Serves the local REST API under the root path for the client's GUI. It covers running and past
 * events with their progress, shutdown requests, configuration reads and writes, feedback, storage
 * status and free-text logging. Many endpoints run their work inside
 * clientControllerHelper.authenticated, whose lambda gets an injector for per-user services such
 * as events, history, storage and the server token; the others read shared services directly.
 * Event data reaches the view through a chain of private mapToView overloads that turn domain
 * progress objects into view-model messages. The waitForShutdown future is shared state: a
 * pre-shutdown hook completes it, and isShuttingDown long-polls on it.
 */
package ch.jaldania.client.controllers;

import static ch.jaldania.common.services.Constants.MAX_CONNECTION_DURATION;
import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static jakarta.ws.rs.core.MediaType.TEXT_PLAIN;

import ch.jaldania.client.services.application.ApplicationService;
import ch.jaldania.client.services.application.NotificationService;
import ch.jaldania.client.services.config.CrowConfigurationService;
import ch.jaldania.client.services.config.StorageAvailabilityService;
import ch.jaldania.client.services.config.autostart.AutostartStrategy;
import ch.jaldania.client.services.config.autostart.FailedToAddAutostart;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.server.FriendService;
import ch.jaldania.client.services.connectors.server.implementations.ApplicationServerConnector;
import ch.jaldania.client.services.connectors.server.implementations.UserServerConnector;
import ch.jaldania.client.services.db.ClientStoragePool;
import ch.jaldania.client.services.db.EventHistoryStorage;
import ch.jaldania.client.services.entities.history.EventInHistory;
import ch.jaldania.client.services.events.AbstractEvent;
import ch.jaldania.client.services.events.Events;
import ch.jaldania.client.services.events.progress.EventProgress;
import ch.jaldania.client.services.events.progress.MetadataReplacementPhases;
import ch.jaldania.client.services.events.progress.PhasedProgress;
import ch.jaldania.client.services.events.progress.ProgressState;
import ch.jaldania.client.services.events.progress.RestoreCacheProgress;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.i18n.Translations;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.login.LoginStatus;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;
import ch.jaldania.client.viewmodels.BinaryPhaseMessage;
import ch.jaldania.client.viewmodels.CountingPhaseMessage;
import ch.jaldania.client.viewmodels.CurrentEventMessage;
import ch.jaldania.client.viewmodels.EventProgressIndexed;
import ch.jaldania.client.viewmodels.EventProgressMessage;
import ch.jaldania.client.viewmodels.EventsView;
import ch.jaldania.client.viewmodels.MetadataReplacementPhasesMessage;
import ch.jaldania.client.viewmodels.PassedEventMessage;
import ch.jaldania.client.viewmodels.PhasedProgressMessage;
import ch.jaldania.client.viewmodels.RestoreCacheProgressMessage;
import ch.jaldania.client.viewmodels.StorageStatusView;
import ch.jaldania.client.viewmodels.config.CrowConfigMaybeSecure;
import ch.jaldania.common.models.user.LetterboxPreference;
import ch.jaldania.common.models.user.SupportedLanguage;
import ch.jaldania.common.models.user.User;
import ch.jaldania.common.services.Constants;
import ch.jaldania.common.services.JsonService;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.microprofile.openapi.annotations.media.Content;
import org.eclipse.microprofile.openapi.annotations.media.Schema;
import org.eclipse.microprofile.openapi.annotations.parameters.RequestBody;
import org.eclipse.microprofile.openapi.annotations.responses.APIResponse;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This controller is used for all queries that are not somewhere else well placed or only consume multiple services.
 */
@ApplicationScoped
@Path("/")
public class ApplicationController {
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	private final ClientControllerHelper clientControllerHelper;
	private final ApplicationService applicationService;
	private final AutostartStrategy autostartStrategy;
	private final ApplicationServerConnector applicationServerConnector;
	private final UserServerConnector userServerConnector;
	private final CrowConfigurationService crowConfigurationService;
	private final Translations translations;
	private final LoginStatus loginStatus;
	/**
	 * Completed only by the pre-shutdown hook registered in the constructor and never reset, so
	 * once shutdown begins every current and later isShuttingDown call answers true.
	 */
	private final CrowCompletableFuture<Void> waitForShutdown = new CrowCompletableFuture<>();
	private final ShutdownService shutdownService;
	private final JsonService jsonService;
	private final NotificationService notificationService;
	private final StorageAvailabilityService storageAvailabilityService;
	/**
	 * Static, so one executor serves all instances; only the private shutdown(reason, gracefully)
	 * uses it, to run the delayed shutdown off the request thread.
	 */
	private static final Executor executor = ThreadPoolHelper.newVirtualThreadExecutor("application-controller");

	/**
	 * jsonService is not injected but taken from JsonService.get(); all other collaborators come
	 * from the container.
	 */
	@Inject
	public ApplicationController(
			ClientControllerHelper clientControllerHelper,
			ApplicationService applicationService,
			AutostartStrategy autostartStrategy,
			ApplicationServerConnector applicationServerConnector,
			UserServerConnector userServerConnector,
			CrowConfigurationService crowConfigurationService,
			Translations translations,
			LoginStatus loginStatus,
			ShutdownService shutdownService,
			NotificationService notificationService, StorageAvailabilityService storageAvailabilityService) {
		this.clientControllerHelper = clientControllerHelper;
		this.applicationService = applicationService;
		this.autostartStrategy = autostartStrategy;
		this.applicationServerConnector = applicationServerConnector;
		this.userServerConnector = userServerConnector;
		this.crowConfigurationService = crowConfigurationService;
		this.translations = translations;
		this.loginStatus = loginStatus;
		this.shutdownService = shutdownService;
		this.jsonService = JsonService.get();
		this.notificationService = notificationService;
		this.storageAvailabilityService = storageAvailabilityService;

		// The hook completes waitForShutdown and then returns an already completed future, so it
		// adds no delay to the shutdown and any isShuttingDown call blocked on get() wakes up with
		// true.
		this.shutdownService.preShutdown(() -> {
			waitForShutdown.complete(Constants.VOID);
			return CrowCompletableFuture.completedFuture(Constants.VOID);
		});
	}

	@GET
	@Path("/api/events")
	@Produces(MediaType.APPLICATION_JSON)
	@APIResponse(
			content = @Content(
					mediaType = APPLICATION_JSON,
					schema = @Schema(
							implementation = EventsView.class
					)
			),
			description = "get events"
	)
	public Response getEvents() {
		// Both lists come from the per-user injector: the live events from Events and the 50 most
		// recent finished entries from EventHistoryStorage.
		return clientControllerHelper.authenticated(injector -> Response.ok(new EventsView(
				mapToView(injector.getInstance(Events.class).getCurrentEvents()),
				mapPassedToView(injector.getInstance(EventHistoryStorage.class).getLatest(50)))).build());
	}

	/**
	 * Absent optional parts (progress, phased progress, friend, backup configuration) become null,
	 * so the JSON message carries explicit nulls. The begin time is reduced to its local date-time
	 * part.
	 */
	private List<CurrentEventMessage> mapToView(List<AbstractEvent<?>> eventList) {
		return eventList.stream().map(event -> new CurrentEventMessage(
				event.getDescription(translations),
				event.getBegin().toLocalDateTime(),
				event.getProgress().map(ApplicationController::mapToView).orElse(null),
				event.getPhasedProgress().map(ApplicationController::mapPhasedToView).orElse(null),
				event.getFriend().orElse(null),
				event.getBackupConfiguration().orElse(null)
		)).toList();
	}

	/**
	 * A pattern switch with no default must be exhaustive in Java, so this compiles only while
	 * RestoreCacheProgress covers every PhasedProgress; a new progress type needs its own case
	 * here.
	 */
	private static PhasedProgressMessage mapPhasedToView(PhasedProgress phasedProgress) {
		return switch (phasedProgress) {
			// Each accessor goes through the mapToView overload picked by its static type:
			// metadata replacement phases, binary phases or counting phases. The argument order
			// must match the RestoreCacheProgressMessage constructor.
			case RestoreCacheProgress progress -> new RestoreCacheProgressMessage(
					progress.getTotalPercentage(),
					mapToView(progress.sendRequest()),
					mapToView(progress.waitForHashesListing()),
					mapToView(progress.waitForMetadataListing()),
					mapToView(progress.receiveHashes()),
					mapToView(progress.applyHashes()),
					mapToView(progress.receiveMetadata()),
					mapToView(progress.applyMetadata()),
					mapToView(progress.deleteDanglingData())
			);
		};
	}

	/**
	 * Maps the six sub-phases of a metadata replacement one by one, keeping the order the message
	 * constructor expects.
	 */
	private static MetadataReplacementPhasesMessage mapToView(MetadataReplacementPhases phases) {
		return new MetadataReplacementPhasesMessage(
				mapToView(phases.removeExisting()),
				mapToView(phases.flushRemoved()),
				mapToView(phases.searchOrphaned()),
				mapToView(phases.flushOrphaned()),
				mapToView(phases.fetchIds()),
				mapToView(phases.persist())
		);
	}

	/**
	 * A binary phase only reports whether it has started and whether it is complete; it has no
	 * percentage.
	 */
	private static BinaryPhaseMessage mapToView(PhasedProgress.BinaryPhase phase) {
		return new BinaryPhaseMessage(phase.nameKey(), phase.started(), phase.complete());
	}

	/**
	 * A counting phase reports a percentage instead of a completion flag.
	 */
	private static CountingPhaseMessage mapToView(PhasedProgress.CountingPhase phase) {
		return new CountingPhaseMessage(phase.nameKey(), phase.started(), phase.percentage());
	}

	/**
	 * History entries carry the friend and backup configuration next to their alternative
	 * representations, and each part is null when absent.
	 */
	private static List<PassedEventMessage> mapPassedToView(List<EventInHistory> eventList) {
		return eventList.stream().map(event -> new PassedEventMessage(
				event.getMessage(),
				event.getFinished().toLocalDateTime(),
				event.getFriend().orElse(null),
				event.getAlternativeFriendRepresentation().orElse(null),
				event.getBackupConfiguration().orElse(null),
				event.getAlternativeBackupConfigurationRepresentation().orElse(null)
		)).toList();
	}

	/**
	 * Send and receive speeds are always filled in. The indexed details stay empty until indexing
	 * is complete, because the totals they need are unknown before then.
	 */
	private static EventProgressMessage mapToView(EventProgress eventProgress) {
		return new EventProgressMessage(
				eventProgress.getCurrentBytesPerSecond(ProgressState.SENT),
				eventProgress.getCurrentBytesPerSecond(ProgressState.RECEIVED),
				eventProgress.isIndexingComplete() ? mapToIndexedView(eventProgress) : Optional.empty());
	}

	/**
	 * Called only after isIndexingComplete is true. It relies on the sent and received percentages
	 * and the total bytes being present by then; if one is missing, orElseThrow raises
	 * NoSuchElementException and the request fails.
	 */
	private static Optional<EventProgressIndexed> mapToIndexedView(EventProgress eventProgress) {
		return Optional.of(new EventProgressIndexed(
				eventProgress.getPercentage(ProgressState.SENT).orElseThrow(),
				eventProgress.getPercentage(ProgressState.RECEIVED).orElseThrow(),
				eventProgress.getTotalBytes().orElseThrow(),
				eventProgress.getExpectedEnd()
		));
	}

	@POST
	@Path("/api/shutdown")
	@RequestBody(content = @Content(mediaType = APPLICATION_JSON, schema = @Schema(implementation = String.class)), description = "why a shutdown is requested (for logging)")
	public Response shutdown(@NotNull String reason) {
		// An immediate, non-graceful shutdown.
		return shutdown(reason, false);
	}

	@POST
	@Path("/api/gracefulShutdown")
	@RequestBody(content = @Content(mediaType = APPLICATION_JSON, schema = @Schema(implementation = String.class)), description = "why a shutdown is requested (for logging)")
	public Response gracefulShutdown(@NotNull String reason) {
		// Same path as shutdown, but passes gracefully = true to ShutdownService.
		return shutdown(reason, true);
	}

	@POST
	@Path("/api/shutdown/ifNotLoggedIn")
	@RequestBody(content = @Content(mediaType = APPLICATION_JSON, schema = @Schema(implementation = String.class)), description = "why a shutdown is requested (for logging)")
	public Response shutdownIfNotLoggedIn(@NotNull String reason) {
		// Checks whether a per-user injector exists at all. If someone is logged in, the call
		// answers 200 with a text message and nothing is shut down.
		boolean isLoggedIn = loginStatus.getLoggedInInjector().isPresent();
		if (isLoggedIn) {
			return Response.ok("A user is logged in").build();
		}
		// Goes through the one-argument overload, so this shutdown is never graceful.
		return shutdown(reason);
	}

	private Response shutdown(String reason, boolean gracefully) {
		// The 204 is returned at once, while the shutdown starts on the executor about 200 ms
		// later. If the sleep is interrupted, the error is logged and the shutdown still runs.
		CrowCompletableFuture.runAsync(() -> {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				logger.error("Interrupted while waiting for shutdown", e);
			}
			shutdownService.shutdown(reason, gracefully);
		}, executor);
		return noContent();
	}

	@GET
	@Path("/api/shutdown")
	@APIResponse(
			content = @Content(
					mediaType = APPLICATION_JSON,
					schema = @Schema(implementation = boolean.class, description = "whether the application is shutting down")
			),
			description = "whether the application is shutting down"
	)
	@AnyGuiOK
	public Response isShuttingDown() {
		try {
			// Long-poll that blocks the request thread for at most MAX_CONNECTION_DURATION,
			// truncated to whole seconds. With a 30 s duration and no shutdown, the call answers
			// false after 30 s; once the hook has run, it answers true at once.
			waitForShutdown.get(MAX_CONNECTION_DURATION.toSeconds(), TimeUnit.SECONDS);
			return Response.ok(true).build();
		} catch (TimeoutException e) {
			return Response.ok(false).build();
		} catch (InterruptedException | ExecutionException e) {
			// In the shown code waitForShutdown only ever completes normally, so an
			// ExecutionException could only come from elsewhere; interruption and execution
			// failure are both rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	@GET
	@Path("/api/config")
	@Produces(MediaType.APPLICATION_JSON)
	@APIResponse(
			content = @Content(
					mediaType = APPLICATION_JSON,
					schema = @Schema(
							implementation = CrowConfigMaybeSecure.class,
							description = "configuration data"
					)
			),
			description = "client configuration"
	)
	public Response getConfiguration() {
		// Only the secure part of the configuration is returned; the injector is not used.
		return clientControllerHelper.authenticated(injector ->
				Response.ok(crowConfigurationService.getConfigSecurePart()).build());
	}

	@POST
	@Path("/api/config/backupPath")
	@RequestBody(content = @Content(mediaType = TEXT_PLAIN), description = "the new path where the backups should be stored")
	@APIResponse(
			responseCode = "204",
			description = "new path is set"
	)
	public Response setBackupPath(@NotNull String newBackupPathString) {
		return clientControllerHelper.authenticated(injector -> {
			// A string the file system cannot parse makes Path.of throw InvalidPathException; that
			// exception is not caught here and escapes the handler.
			java.nio.file.Path newBackupPath = java.nio.file.Path.of(newBackupPathString);
			// Files.isDirectory is false both for a missing path and for a regular file, and both
			// cases end in the 400 below.
			if (Files.isDirectory(newBackupPath)) {
				try {
					// The confirmed friends are loaded first because changeDirectory needs them
					// along with the new path. An IOException from either step is answered with
					// 500 and the exception's message.
					List<User> friends = injector.getInstance(FriendService.class).getConfirmedFriends();
					injector.getInstance(ClientStoragePool.class).changeDirectory(newBackupPath, friends);
					return Response.noContent().build();
				} catch (IOException e) {
					logger.error("Could not change client storage pool directory", e);
					return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
				}
			}
			return Response.status(Response.Status.BAD_REQUEST).entity("The path is not a directory").build();
		});
	}

	@GET
	@Path("/api/config/appVersion")
	@APIResponse(
			content = @Content(
					mediaType = APPLICATION_JSON,
					schema = @Schema(implementation = String.class, description = "Crow Backup version")
			),
			description = "Crow Backup version"
	)
	@AnyGuiOK
	public Response getAppVersion() {
		// Wrapped in authenticated although marked @AnyGuiOK, so the version is only served
		// through the authenticated helper.
		return clientControllerHelper.authenticated(injector -> Response.ok(Constants.APP_VERSION).build());
	}

	@GET
	@Path("/api/show/updatedNotification")
	public Response showUpdatedNotification() {
		// Shows a notification keyed "updatedNotification" with the current version as its
		// argument; no login is checked.
		notificationService.showInfoNotification("updatedNotification", Constants.APP_VERSION);
		return noContent();
	}

	@GET
	@Path("/api/config/everLoggedIn")
	@APIResponse(
			content = @Content(
					mediaType = APPLICATION_JSON,
					schema = @Schema(implementation = boolean.class)
			),
			description = "has the user ever logged in"
	)
	@AnyGuiOK
	public Response isEverLoggedIn() {
		// Read straight from configuration, so it works before any login.
		return Response.ok(crowConfigurationService.isEverLoggedIn()).build();
	}

	@GET
	@Path("/api/config/language")
	@Produces(MediaType.APPLICATION_JSON)
	@APIResponse(
			content = @Content(
					mediaType = APPLICATION_JSON,
					schema = @Schema(implementation = LanguageWrapper.class)
			),
			description = "the code of the language (de/en/...) the user likes"
	)
	@AnyGuiOK
	public Response getLanguage() {
		// Answers in the LanguageWrapper shape, a JSON object with a single "code" field.
		return Response.ok(new LanguageWrapper(translations.getCurrentLanguage())).build();
	}

	@POST
	@Path("/api/config/language")
	@RequestBody(content = @Content(mediaType = APPLICATION_JSON, schema = @Schema(implementation = LanguageWrapper.class)), description = "the code of the language (de/en/...) the user likes")
	@APIResponse(
			responseCode = "204",
			description = "new language is set"
	)
	public Response setLanguage(@NotNull LanguageWrapper language) {
		// The language is always changed locally first. It is sent to the server with the user's
		// token only when someone is logged in; otherwise the change stays local.
		translations.setLanguage(language.toSupportedLanguage());
		loginStatus.getLoggedInInjector().ifPresent(loggedInInjector -> {
			ServerAuthenticationToken serverAuthenticationToken = loggedInInjector.getInstance(ServerAuthenticationToken.class);
			userServerConnector.setLanguage(serverAuthenticationToken.get(), language.toSupportedLanguage());
		});
		return noContent();
	}

	/**
	 * JSON carrier for a language code. The second constructor builds it from a SupportedLanguage,
	 * and toSupportedLanguage converts back through SupportedLanguage.of.
	 */
	public record LanguageWrapper(
			@JsonProperty("code") @NotNull String code
	) {
		public LanguageWrapper(SupportedLanguage language) {
			this(language.getLanguageCode());
		}

		public SupportedLanguage toSupportedLanguage() {
			return SupportedLanguage.of(code);
		}
	}

	@GET
	@Path("/api/config/letterbox")
	@Produces(MediaType.APPLICATION_JSON)
	@APIResponse(
			content = @Content(
					mediaType = APPLICATION_JSON,
					schema = @Schema(implementation = LetterboxPreference.class)
			),
			description = "Letterbox preference"
	)
	public Response getLetterboxPreference() {
		return clientControllerHelper.authenticated(injector -> {
			ServerAuthenticationToken serverAuthenticationToken = injector.getInstance(ServerAuthenticationToken.class);
			// The preference is fetched from the server on every call; nothing is cached in this
			// controller.
			return Response.ok(userServerConnector.getLetterboxPreference(serverAuthenticationToken.get())).build();
		});
	}

	@POST
	@Path("/api/config/letterbox")
	@RequestBody(content = @Content(mediaType = APPLICATION_JSON, schema = @Schema(implementation = LetterboxPreference.class)))
	@APIResponse(
			responseCode = "204",
			description = "Letterbox preference is set"
	)
	public Response setLetterboxPreference(@NotNull LetterboxPreference letterboxPreference) {
		return clientControllerHelper.authenticated(injector -> {
			ServerAuthenticationToken serverAuthenticationToken = injector.getInstance(ServerAuthenticationToken.class);
			// The server is updated before the letterbox connections are reconnected, so a server
			// failure here skips the reconnect.
			userServerConnector.setLetterboxPreference(serverAuthenticationToken.get(), letterboxPreference);
			injector.getInstance(ConnectionFactory.class).reconnectLetterboxes();
			return noContent();
		});
	}

	@GET
	@Path("/api/gui/config")
	@APIResponse(
			content = @Content(
					mediaType = APPLICATION_JSON,
					schema = @Schema(implementation = String.class)
			),
			description = "Gui configuration"
	)
	public Response getGuiConfiguration() {
		// Answers 200 with the stored GUI configuration string, or an empty 204 when none has been
		// stored.
		return crowConfigurationService.getGuiConfig()
				.map(Response::ok)
				.map(Response.ResponseBuilder::build)
				.orElseGet(ApplicationController::noContent);
	}

	@GET
	@Path("/api/ping")
	@Produces(MediaType.APPLICATION_JSON)
	@APIResponse(
			content = @Content(
					mediaType = APPLICATION_JSON,
					schema = @Schema(implementation = String.class)
			),
			description = "ping to test the availability"
	)
	@AnyGuiOK
	public Collection<String> ping() {
		// Serialised as the one-element JSON array ["pong"].
		return Collections.singleton("pong");
	}

	@POST
	@Path("/api/gui/config")
	@APIResponse(
			responseCode = "204",
			description = "configuration is stored"
	)
	public Response storeGuiConfiguration(@NotNull String config) {
		// An empty or whitespace-only body is rejected with 400 before anything is written.
		if (config.isBlank()) {
			return Response.status(Response.Status.BAD_REQUEST).entity("No config sent").build();
		}
		try {
			crowConfigurationService.storeGuiConfig(config);
			return noContent();
		} catch (IOException e) {
			logger.error("Could not store gui-config", e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
	}

	@GET
	@Path("/api/config/autostart/isImplemented")
	@APIResponse(
			content = @Content(
					mediaType = APPLICATION_JSON,
					schema = @Schema(implementation = boolean.class)
			),
			description = "has this os implemented the autostart functionality"
	)
	public Response isAutostartImplemented() {
		// Only reports platform support; it does not say whether autostart is enabled.
		return Response.ok(autostartStrategy.isImplementedOnPlatform()).build();
	}

	@POST
	@Path("/api/config/autostart/{userWantsAutostart}")
	@RequestBody(content = @Content(mediaType = APPLICATION_JSON, schema = @Schema(implementation = boolean.class, name = "userWantsAutostart")))
	@APIResponse(
			responseCode = "204",
			description = "autostart is set"
	)
	public Response setAutostart(@PathParam("userWantsAutostart") boolean userWantsAutostart) {
		// The flag is read from the URL path segment, e.g. POST /api/config/autostart/true, not
		// from a request body.
		return clientControllerHelper.authenticated(injector -> {
			try {
				crowConfigurationService.storeAutostart(userWantsAutostart);
				return noContent();
			} catch (IOException | FailedToAddAutostart e) {
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
			}
		});
	}

	@POST
	@Path("/api/config/darkMode/{darkMode}")
	@RequestBody(content = @Content(mediaType = APPLICATION_JSON, schema = @Schema(implementation = boolean.class, name = "darkMode")))
	@APIResponse(
			responseCode = "204",
			description = "dark mode is set"
	)
	public Response setDarkMode(@PathParam("darkMode") boolean darkMode) {
		return clientControllerHelper.authenticated(injector -> {
			try {
				// Same pattern as autostart: persist the flag, answer 204 on success and 500 with
				// the message on IOException.
				crowConfigurationService.storeDarkMode(darkMode);
				return noContent();
			} catch (IOException e) {
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
			}
		});
	}

	@PUT
	@Path("/api/feedback")
	@RequestBody(content = @Content(mediaType = APPLICATION_JSON, schema = @Schema(implementation = Object.class)))
	@APIResponse(
			responseCode = "204",
			description = "feedback is sent"
	)
	public Response feedback(@NotNull ObjectNode feedbackData) {
		// The optional injector is empty when nobody is logged in, and ApplicationService builds
		// the final feedback object from both inputs. The result is then serialised to a JSON
		// string and sent to the server.
		ObjectNode feedback = applicationService.feedback(feedbackData, loginStatus.getLoggedInInjector());
		applicationServerConnector.addFeedback(jsonService.asString(feedback));
		return noContent();
	}

	@GET
	@Path("/api/storageStatus")
	@Produces(MediaType.APPLICATION_JSON)
	@APIResponse(
			content = @Content(
					mediaType = APPLICATION_JSON,
					schema = @Schema(
							implementation = StorageStatusView.class
					)
			),
			description = "availability of the directory where the backups of friends are being stored"
	)
	@AnyGuiOK
	public Response getStorageStatus() {
		// Needs no login. Reports whether the backup directory is available together with its path
		// as a string.
		return Response.ok(new StorageStatusView(
				storageAvailabilityService.isAvailable(),
				storageAvailabilityService.getBackupPath().toString()
		)).build();
	}

	@GET
	@Path("/api/connectionPossible")
	@Produces(MediaType.APPLICATION_JSON)
	@APIResponse(
			content = @Content(
					mediaType = APPLICATION_JSON,
					schema = @Schema(implementation = boolean.class)
			),
			description = "if a connection to the server is possible (aka if there is internet)"
	)
	@AnyGuiOK
	public Response getConnectionPossible() {
		// Needs no login; the answer is whatever ApplicationService currently reports for server
		// reachability.
		return Response.ok(applicationService.getConnectionPossible()).build();
	}

	@GET
	@Path("/api/log")
	public Response log(@QueryParam(value = "text") @Nullable String text) {
		// A missing text logs nothing and still answers 204. Line breaks and tabs are replaced by
		// spaces first, and then the remaining control characters are removed. The order matters:
		// the second range also matches CR, LF and tab, so "a\nb" becomes "a b" rather than "ab".
		if (text != null) {
			logger.info("{}", text
					.replaceAll("[\\r\\n\\t]", " ")
					.replaceAll("[\\x00-\\x1F\\x7F]", ""));
		}
		return Response.noContent().build();
	}

	/**
	 * Shared builder for the empty 204 answer used by the handlers above.
	 */
	private static Response noContent() {
		return Response
				.noContent()
				.build();
	}
}
