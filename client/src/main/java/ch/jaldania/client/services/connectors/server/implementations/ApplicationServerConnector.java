/*
 * Client-side ApplicationServiceInterface that forwards each call, with its arguments and expected
 * result type, to the inherited API-call helpers, supplying HttpClient::newHttpClient as the
 * client factory. reportCurrentIp gathers every local address, turns each into an address string
 * with the port from the injected PortInfo, and reports the list through reportIp with the
 * caller's token.
 */
package ch.jaldania.client.services.connectors.server.implementations;

import ch.jaldania.client.services.connectors.server.AbstractServerConnector;
import ch.jaldania.client.services.connectors.server.ConnectionInfo;
import ch.jaldania.client.services.helpers.LocalHostHelper;
import ch.jaldania.common.interfaces.ApplicationServiceInterface;
import ch.jaldania.common.interfaces.FailedToConnectException;
import ch.jaldania.common.services.IPService;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.net.http.HttpClient;
import java.util.Collection;

@ApplicationScoped
public class ApplicationServerConnector extends AbstractServerConnector implements ApplicationServiceInterface {
    /**
     * Read on every reportCurrentIp call, not at construction, so the port in use at reporting
     * time is the one sent.
     */
    private final PortInfo portInfo;

    @Inject
    public ApplicationServerConnector(ConnectionInfo connectionInfo, PortInfo portInfo) {
        super(connectionInfo, HttpClient::newHttpClient);
        this.portInfo = portInfo;
    }

    public String ping() throws FailedToConnectException {
        // The only method here that declares FailedToConnectException, so callers must handle an
        // unreachable server.
        return apiCallNoRetry(String.class);
    }

    public void reportIp(Collection<String> addresses, String authenticationToken) {
        apiCallOptional(Void.class, addresses, authenticationToken);
    }

    public void addFeedback(String feedback) {
        apiCallOptional(Void.class, feedback);
    }

    public void reportCurrentIp(String authenticationToken) {
        // An empty address stream gives an empty list, which is still reported.
        Collection<String> addresses = LocalHostHelper.getAllLocalAddresses()
                .map(inetAddress -> IPService.convertToAddressString(inetAddress, portInfo.getPort()))
                .toList();
        reportIp(addresses, authenticationToken);
    }

    /**
     * Supplies the port appended to every reported local address.
     */
    public interface PortInfo {
        int getPort();
    }
}
