/*
 * Declares three calls that an implementation forwards to the central server. Only ping declares a
 * checked failure, so an unreachable server must be handled there.
 */
package ch.jaldania.common.interfaces;

import java.util.Collection;

/**
 * Calls of the central server about the application itself: reachability, reported addresses and
 * feedback.
 */
public interface ApplicationServiceInterface {

    String ping() throws FailedToConnectException;

    void reportIp(Collection<String> addresses, String authenticationToken);

    void addFeedback(String feedback);
}
