/*
 * Connector for the test endpoint: helloWorld sends the name through apiCall and returns the
 * String result. The package-private constructor takes an HttpClient factory, while the injected
 * one supplies HttpClient::newHttpClient.
 */
package ch.jaldania.client.services.connectors.server.implementations;

import ch.jaldania.client.services.connectors.server.AbstractServerConnector;
import ch.jaldania.client.services.connectors.server.ConnectionInfo;
import ch.jaldania.common.interfaces.TestServerInterface;

import jakarta.inject.Inject;

import java.net.http.HttpClient;
import java.util.function.Supplier;

public class TestServerConnector extends AbstractServerConnector implements TestServerInterface {
    @Inject
    public TestServerConnector(ConnectionInfo connectionInfo) {
        this(connectionInfo, HttpClient::newHttpClient);
    }

    TestServerConnector(ConnectionInfo connectionInfo, Supplier<HttpClient> httpClientFactory) {
        super(connectionInfo, httpClientFactory);
    }

    public String helloWorld(String name) {
        return apiCall(String.class, name);
    }
}
