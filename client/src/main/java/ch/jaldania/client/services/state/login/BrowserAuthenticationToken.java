/*
 * Holds a random token that is handed to the browser as a cookie and later compared with the value
 * the browser sends back. Each instance draws a fresh random UUID string, so an instance built by
 * the nested factory matches no earlier cookie.
 */
package ch.jaldania.client.services.state.login;

import jakarta.enterprise.context.Dependent;
import jakarta.ws.rs.core.NewCookie;

import java.util.UUID;

public class BrowserAuthenticationToken {
    public static final String BROWSER_AUTH_COOKIE_NAME = "crow-browser-auth";

    private final String token;

    public BrowserAuthenticationToken() {
        this.token = UUID.randomUUID().toString();
    }

    /**
     * The cookie is HTTP-only and strict same-site, and it expires after 86400 seconds, which is
     * 24 hours.
     */
    public NewCookie createCookie() {
        return new NewCookie.Builder(BROWSER_AUTH_COOKIE_NAME)
                .value(token)
                .httpOnly(true)
                .sameSite(NewCookie.SameSite.STRICT)
                .maxAge(86400) // one day
                .build();
    }

    public boolean isCookieValid(String tokenFromCookie) {
        // The comparison is exact string equality, so a null argument yields false because the
        // token is never null.
        return token.equals(tokenFromCookie);
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<BrowserAuthenticationToken> {
        @Override
        public BrowserAuthenticationToken build(PreRequiredTypes preRequiredTypes) {
            return new BrowserAuthenticationToken();
        }
    }

    @Override
    public String toString() {
        return "BrowserAuthenticationToken{" +
                token + '}';
    }
}
