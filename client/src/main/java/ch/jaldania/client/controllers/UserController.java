/*
 * Serves the local REST endpoints for the user session: login, signup, logout, re-authentication,
 * cookie-based status checks, a local-access probe, account deletion and reading the current user.
 * Login and signup run through one shared helper that turns a present user into a 204 carrying a
 * fresh browser cookie. Calls that need a session go through clientControllerHelper.authenticated,
 * which hands the lambda an injector. Session-scoped objects such as LoggedInUser,
 * BrowserAuthenticationToken, FriendService and ServerAuthenticationToken come from that injector.
 * Status and user reads first block until the autologin attempt has finished, so they do not
 * answer from a session that is still being set up.
 */
package ch.jaldania.client.controllers;

import ch.jaldania.client.services.application.DaemonInfoBean;
import ch.jaldania.client.services.connectors.server.FriendService;
import ch.jaldania.client.services.connectors.server.implementations.UserServerConnector;
import ch.jaldania.client.services.login.AutoLoginService;
import ch.jaldania.client.services.login.LoginService;
import ch.jaldania.client.services.state.login.BrowserAuthenticationToken;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;
import ch.jaldania.client.viewmodels.LoginOrSignupData;
import ch.jaldania.client.viewmodels.ReAuthenticationData;
import ch.jaldania.common.clients.services.DaemonInfo;
import ch.jaldania.common.models.user.User;
import ch.jaldania.common.models.user.UserInfo;

import io.helidon.webserver.http.ServerRequest;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.eclipse.microprofile.openapi.annotations.media.Content;
import org.eclipse.microprofile.openapi.annotations.media.Schema;
import org.eclipse.microprofile.openapi.annotations.parameters.RequestBody;
import org.eclipse.microprofile.openapi.annotations.responses.APIResponse;
import org.eclipse.microprofile.openapi.annotations.responses.APIResponses;

@Dependent
@Path("/")
public class UserController {
    private final LoginService loginService;
    private final ClientControllerHelper clientControllerHelper;
    private final AutoLoginService autoLoginService;
    private final UserServerConnector userServerConnector;
    /**
     * Supplies the expected value of the crow-gui-auth cookie that getAuthenticated compares
     * incoming cookies against.
     */
    private final DaemonInfo daemonInfo;
    private final LoginRateLimiter rateLimiter;

    @Inject
    public UserController(LoginService loginService, ClientControllerHelper clientControllerHelper, AutoLoginService autoLoginService, UserServerConnector userServerConnector, DaemonInfoBean daemonInfoBean, LoginRateLimiter rateLimiter) {
        this.loginService = loginService;
        this.clientControllerHelper = clientControllerHelper;
        this.autoLoginService = autoLoginService;
        this.userServerConnector = userServerConnector;
        this.daemonInfo = daemonInfoBean;
        this.rateLimiter = rateLimiter;
    }

    @POST
    @Path("/api/logout")
    @APIResponse(responseCode = "204", description = "user logged out")
    @LocalGuiOK
    public Response logout() {
        loginService.logout();
        return noContent();
    }

    /**
     * Attempt and outcome are both keyed by the submitted username, so the limiter counts per
     * account name rather than per caller.
     */
    @POST
    @Path("/api/login")
    @RequestBody(content = {
            @Content(
                    schema = @Schema(implementation = LoginOrSignupData.class)
            )
    })
    @APIResponse(responseCode = "204", description = "login")
    @LocalGuiOK
    public Response login(@Valid @NotNull LoginOrSignupData data) {
        // The limiter is consulted before any credential check, so a blocked name never reaches
        // performLogin.
        rateLimiter.checkRateLimit(data.username());
        Response response = handleLoginAndSignup(()->loginService.performLogin(data.username(), data.password(), data.autologin()),
                ()-> Response.status(Response.Status.FORBIDDEN).entity("Benutzername oder Passwort ist nicht gültig").build());

        // Only a 204 counts as success; the 403 fallback or any other status is recorded as a
        // failure for this username.
        if (response.getStatus() == Response.Status.NO_CONTENT.getStatusCode()) {
            rateLimiter.recordSuccess(data.username());
        } else {
            rateLimiter.recordFailure(data.username());
        }
        return response;
    }

    @POST
    @Path("/api/signup")
    @RequestBody(content = {
            @Content(
                    schema = @Schema(implementation = LoginOrSignupData.class)
            )
    })
    @APIResponse(responseCode = "204", description = "signup")
    @LocalGuiOK
    public Response signup(@Valid @NotNull LoginOrSignupData data) {
        // Same flow as login, but an empty result means the account already exists; signup
        // attempts are not rate-limited or recorded.
        return handleLoginAndSignup(()->loginService.performSignup(data.username(), data.password(), data.autologin()),
                ()-> Response.status(Response.Status.FORBIDDEN).entity("Ein Account mit dieser Mailadresse existiert bereits").build());
    }

    /**
     * The user supplier runs first and performs the actual login or signup. Only when it yields a
     * user is the cookie built, from the token held by the now logged-in injector. Otherwise the
     * caller's fallback response is returned unchanged.
     */
    private Response handleLoginAndSignup(Supplier<Optional<UserInfo>> userSupplier, Supplier<Response> noUserResponse) {
        Optional<UserInfo> user = userSupplier.get();

        if (user.isPresent()) {
            NewCookie cookie = clientControllerHelper.getLoggedInInjectorOrThrow().getInstance(BrowserAuthenticationToken.class).createCookie();
            return Response.noContent().cookie(cookie).build();
        } else {
            return noUserResponse.get();
        }
    }

    @POST
    @Path("/api/reAuthenticate")
    @RequestBody(content = {
            @Content(
                    schema = @Schema(implementation = ReAuthenticationData.class)
            )
    })
    @APIResponses({
            @APIResponse(responseCode = "204", description = "re authentication successful"),
            @APIResponse(responseCode = "401", description = "re authentication failed")
    })
    @AnyGuiOK
    public Response reAuthenticate(@Valid @NotNull ReAuthenticationData reAuthenticationData) {
        // Blocks until the autologin attempt completes, so a re-authentication does not race a
        // session that is still starting.
        autoLoginService.awaitAutologinTried().join();

        // whenReAuthenticated checks the password against the logged-in user and, on success,
        // answers 204 with a newly created browser cookie.
        return clientControllerHelper.authenticated(injector -> ControllerHelper.whenReAuthenticated(injector.getInstance(LoggedInUser.class), reAuthenticationData.password(),
                () -> Response.noContent().cookie(injector.getInstance(BrowserAuthenticationToken.class).createCookie()).build()));
    }

    @GET
    @Path("/api/authenticated")
    @Produces(MediaType.APPLICATION_JSON)
    @APIResponse(
            content = @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(
                            implementation = boolean.class,
                            description = "is authenticated")),
            description = "checks, whether the browser is authenticated by cookie or needs to re-authenticate"
    )
    @AnyGuiOK
    public Response getAuthenticated(@Context ContainerRequestContext requestContext) {
        // Waits for autologin so a browser polling right after daemon start does not see false
        // while the session is still coming up.
        autoLoginService.awaitAutologinTried().join();

        return clientControllerHelper.authenticated(injector -> {
            BrowserAuthenticationToken browserAuthenticationToken = injector.getInstance(BrowserAuthenticationToken.class);

            Map<String, Cookie> cookies = requestContext.getCookies();
            Optional<String> localGuiAuthCookie = Optional.ofNullable(cookies.get("crow-gui-auth"))
                    .map(Cookie::getValue);

            // A crow-gui-auth cookie matching the daemon's value both answers true and hands out a
            // fresh crow-browser-auth cookie. Later requests can then pass the regular cookie
            // check.
            if (localGuiAuthCookie.map(this::matchesLocalGuiAuthCookie).orElse(false)) {
                return Response.ok(true).cookie(browserAuthenticationToken.createCookie()).build();
            }

            // Fallback path: the answer is true only when a crow-browser-auth cookie is present
            // and the token accepts it; no new cookie is issued here.
            Cookie cookie = cookies.get("crow-browser-auth");
            boolean isCookieValid = cookie != null && browserAuthenticationToken.isCookieValid(cookie.getValue());

            return Response.ok(isCookieValid).build();
        });
    }

    /**
     * MessageDigest.isEqual compares the UTF-8 bytes in time that does not depend on where the
     * first differing byte lies. A candidate of a different length simply returns false.
     */
    private boolean matchesLocalGuiAuthCookie(String candidate) {
        return MessageDigest.isEqual(
                candidate.getBytes(StandardCharsets.UTF_8),
                daemonInfo.getLocalGuiAuthCookie().getBytes(StandardCharsets.UTF_8));
    }

    @GET
    @Path("/api/localAccess")
    @Produces(MediaType.APPLICATION_JSON)
    @APIResponse(
            content = @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(
                            implementation = boolean.class,
                            description = "is local access")),
            description = "checks, whether the GUI runs on the same computer as the daemon, which is required to login, signup and logout"
    )
    @AnyGuiOK
    public Response isLocalAccess(@Context ServerRequest request, @Context ContainerRequestContext requestContext) {
        // The decision is delegated entirely to CrowAccessFilter, which sees both the Helidon
        // request and the JAX-RS context.
        return Response.ok(CrowAccessFilter.isLocalRequest(request, requestContext)).build();
    }

    @POST
    @Path("/api/deleteAccount")
    @RequestBody(content = {
            @Content(
                    schema = @Schema(implementation = ReAuthenticationData.class)
            )
    })
    @APIResponse(responseCode = "204", description = "user is deleted")
    public Response deleteAccount(@Valid @NotNull ReAuthenticationData reAuthenticationData) {
        // Runs only after the password is confirmed against the logged-in user.
        return clientControllerHelper.authenticated(injector -> ControllerHelper.whenReAuthenticated(injector.getInstance(LoggedInUser.class), reAuthenticationData.password(), () -> {
            FriendService friendService = injector.getInstance(FriendService.class);

            // Each friendship is removed before the account itself, while the session and its
            // services are still usable.
            for (User friend : friendService.getFriends()) {
                friendService.deleteFriend(friend);
            }

            // The server token is read from the injector before logout ends the local session.
            userServerConnector.deleteUser(injector.getInstance(ServerAuthenticationToken.class).get());
            loginService.logout();
            return noContent();
        }));
    }

    @GET
    @Path("/api/user")
    @Produces(MediaType.APPLICATION_JSON)
    @APIResponse(
            content = @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(
                            implementation = UserInfo.class,
                            description = "a logged in user")),
            description = "gets the current user"
    )
    @AnyGuiOK
    public Response getCurrentlyLoggedInUser() {
        autoLoginService.awaitAutologinTried().join();

        // Returns the value held by the session's LoggedInUser as the JSON body.
        return clientControllerHelper.authenticated(injector -> Response.ok(injector.getInstance(LoggedInUser.class).get()).build());
    }

    private static Response noContent() {
        return Response.noContent().build();
    }
}
