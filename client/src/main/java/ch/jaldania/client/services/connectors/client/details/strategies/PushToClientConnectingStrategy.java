/*
 * Creates a direct connection to a friend whenever the friend finder reports an address for that
 * friend, and keeps a list of those connections that init prunes. The observer is registered in
 * the constructor, so connections can be created before init runs; init ignores its friends list
 * and only drops connections whose test fails.
 */
package ch.jaldania.client.services.connectors.client.details.strategies;

import ch.jaldania.architecture.ActualValueIsThreadSafe;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.client.details.ConnectingStrategy;
import ch.jaldania.client.services.connectors.client.details.FriendFinder;
import ch.jaldania.client.services.connectors.client.details.NewConnectionHandler;
import ch.jaldania.client.services.connectors.client.details.PeerAuthentication;
import ch.jaldania.client.services.connectors.client.details.connections.PushToClientConnection;
import ch.jaldania.common.models.user.User;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushToClientConnectingStrategy implements ConnectingStrategy {

	private final NewConnectionHandler newConnectionHandler;
	
	private final ConnectionFactory connectionFactory;
	private final FriendFinder friendFinder;
	private final PeerAuthentication peerAuthentication;

	@ActualValueIsThreadSafe
	private final List<PushToClientConnection> existingConnections = new CopyOnWriteArrayList<>();
	
	public PushToClientConnectingStrategy(NewConnectionHandler newConnectionHandler, FriendFinder friendFinder, PeerAuthentication peerAuthentication, ConnectionFactory connectionFactory) {
		this.newConnectionHandler = newConnectionHandler;
		this.connectionFactory = connectionFactory;
		this.friendFinder = friendFinder;
		this.peerAuthentication = peerAuthentication;

		// Called for each friend address the finder reports; see connectToAddress.
		this.friendFinder.addObserver(this::connectToAddress);
	}

	@Override
	public void init(List<User> friends) {
		checkExistingConnections();
	}

	public void connectToAddress(FriendFinder.FriendConnectionInfo connectionInfo) {
		// Skips friends the connection factory already has a connection of this type to, so
		// repeated reports do not create duplicate connections.
		if(!connectionFactory.hasConnectionOfTypeTo(connectionInfo.friend(), PushToClientConnection.class)) {
			PushToClientConnection newConnection = new PushToClientConnection(connectionInfo.address(), connectionInfo.friend(), friendFinder, peerAuthentication);
			existingConnections.add(newConnection);
			newConnectionHandler.accept(newConnection);
		}	
	}
	
	private void checkExistingConnections() {
		// Drops connections whose testConnectionIfOpen returns false from the list; removal here
		// only stops tracking them and does not close them.
		existingConnections.removeIf(existingConnection -> !existingConnection.testConnectionIfOpen());
	}

	@Override
	public void close() {
		// We don't need to close anything in this strategy.
	}

	@Override
	public String toString() {
		return "PushToClientConnectingStrategy{" +
				"existingConnections=" + existingConnections +
				'}';
	}
}
