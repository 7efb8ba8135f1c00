/*
 * Wraps a server authentication token string in its own type, and get returns that string
 * unchanged.
 */
package ch.jaldania.client.services.state.login;

public class ServerAuthenticationToken {
    private final String value;

    public ServerAuthenticationToken(String serverAuthenticationToken) {
        this.value = serverAuthenticationToken;
    }

    public String get() {
        return value;
    }

    @Override
    public String toString() {
        return "{" +
                 value +
                '}';
    }
}
