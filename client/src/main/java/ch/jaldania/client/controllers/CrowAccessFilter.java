/*
 * Decides for every JAX-RS request whether it may reach its resource method, based on that
 * method's annotations, where the request comes from and two auth cookies. AnyGuiOK methods always
 * pass. LocalGuiOK methods answer non-local callers with 403 and let local callers through while
 * nobody is logged in. Once someone is logged in, local callers fall through to the same cookie
 * checks as every other method. A request then passes with a crow-gui-auth cookie equal to the
 * daemon's local GUI cookie, or with a crow-browser-auth cookie accepted by the logged-in user's
 * BrowserAuthenticationToken. Every other request is aborted with 401.
 */
package ch.jaldania.client.controllers;

import ch.jaldania.architecture.NotThreadSafe;
import ch.jaldania.architecture.NotThreadSafeReason;
import ch.jaldania.client.services.application.DaemonInfoBean;
import ch.jaldania.client.services.login.LoginStatus;
import ch.jaldania.client.services.state.login.BrowserAuthenticationToken;

import io.helidon.webserver.http.ServerRequest;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.lang.invoke.MethodHandles;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Optional;
import java.util.regex.Pattern;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
@Priority(CrowAccessFilter.PRE_AUTHENTICATION)
@NotThreadSafe(reason = NotThreadSafeReason.onlyUsedLocally)
public class CrowAccessFilter implements ContainerRequestFilter {
    /**
     * Priority 990 is lower than Priorities.AUTHENTICATION (1000), so this filter runs before
     * authentication filters.
     */
    static final int PRE_AUTHENTICATION = 990;

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * The Host header must match in full, in any case, with an optional port: "LOCALHOST:8080" and
     * "[::1]" match, while "localhost.example.com" does not.
     */
    private static final Pattern LOCAL_HOST_HEADER = Pattern.compile("(localhost|127\\.0\\.0\\.1|\\[::1])(:\\d+)?", Pattern.CASE_INSENSITIVE);

    @Context
    @VisibleForTesting
    ServerRequest request;

    @Context
    @VisibleForTesting
    ResourceInfo resourceInfo;

    @Inject
    private LoginStatus loginStatus;

    @Inject
    private DaemonInfoBean daemonInfo;

    @Override
    public void filter(ContainerRequestContext requestContext) {
        final var resourceMethod = resourceInfo.getResourceMethod();
        // Only annotations on the method itself are read, not those on its class.
        if (resourceMethod.getAnnotation(AnyGuiOK.class) != null) {
            return;
        }
        if (resourceMethod.getAnnotation(LocalGuiOK.class) != null) {
            if (!isLocalRequest(request, requestContext)) {
                logger.warn("Got a non-local request from: {}", request.remotePeer().address());
                requestContext.abortWith(Response.status(Response.Status.FORBIDDEN).build());
                return;
            } else {
                if (loginStatus.getLoggedInInjector().isEmpty()) {
                    return;
                }
            }
        }
        final var cookies = requestContext.getCookies();
        final var localGuiAuthCookie = Optional.ofNullable(cookies.get("crow-gui-auth")).map(Cookie::getValue);
        // A missing cookie maps to false and falls through to the browser cookie check.
        if (localGuiAuthCookie.map(this::matchesLocalGuiAuthCookie).orElse(false)) {
            return;
        }
        final var browserAuthCookie = Optional.ofNullable(cookies.get("crow-browser-auth"));
        if (browserAuthCookie.isPresent()) {
            final var browserAuthenticationToken = loginStatus.getLoggedInInjector().map(injector -> injector.getInstance(BrowserAuthenticationToken.class));
            // The browser cookie can only pass while someone is logged in, because its token comes
            // from that user's injector.
            if (browserAuthenticationToken.isPresent() && browserAuthenticationToken.get().isCookieValid(browserAuthCookie.get().getValue())) {
                return;
            }
        }
        logger.warn("Got an unauthorized request from: {}", request.remotePeer().address());
        requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
    }

    /**
     * Both conditions must hold: a local Host header and a loopback peer address. The cast
     * requires the peer address to be an InetSocketAddress.
     */
    static boolean isLocalRequest(ServerRequest request, ContainerRequestContext requestContext) {
        final var host = requestContext.getHeaderString("Host");
        return host != null
                && LOCAL_HOST_HEADER.matcher(host).matches()
                && ((InetSocketAddress) request.remotePeer().address()).getAddress().isLoopbackAddress();
    }

    /**
     * MessageDigest.isEqual compares the whole arrays, and its running time does not depend on
     * where the bytes first differ.
     */
    private boolean matchesLocalGuiAuthCookie(String candidate) {
        return MessageDigest.isEqual(
                candidate.getBytes(StandardCharsets.UTF_8),
                daemonInfo.getLocalGuiAuthCookie().getBytes(StandardCharsets.UTF_8)
        );
    }

    @Override
    public String toString() {
        return "CrowAccessFilter{}";
    }
}
