/*
 * Sends outgoing actions to other clients through one NetworkQueueForAFriend per receiver. The
 * first send to a receiver creates that receiver's queue with the shared ShutdownService and a
 * fixed retry delay. Later sends to the same receiver reuse it, so retries and ordering are
 * handled per receiver.
 */
package ch.jaldania.client.services.connectors.client.details;

import ch.jaldania.architecture.ActualValueIsThreadSafe;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.common.models.user.UserInfo;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * A queue to send messages to other clients, with one queue per receiver. This queue allows multiple messages to be sent
 * in parallel and resends a packet as long as the receiver is not reachable.
 */
public class NetworkQueue {
    @ActualValueIsThreadSafe
    private final Map<UserInfo, NetworkQueueForAFriend> queueByFriend = new ConcurrentHashMap<>();
    private final ShutdownService shutdownService;

    public NetworkQueue(ShutdownService shutdownService) {
        this.shutdownService = shutdownService;
    }

    /**
     * Sends the action using a thread from the executor. The promise is only completed normally if the action was sent successfully.
     */
    public CompletionStage<Void> send(Supplier<SendResult> sendAction, UserInfo receiver) {
        // computeIfAbsent is atomic on the concurrent map, so two simultaneous first sends to one
        // receiver still share a single queue.
        return queueByFriend
                .computeIfAbsent(receiver, user -> new NetworkQueueForAFriend(shutdownService, user, getRetryDelay()))
                .send(sendAction);
    }

    @VisibleForTesting
    Duration getRetryDelay() {
        return Duration.ofSeconds(20);
    }

    @Override
    public String toString() {
        return "NetworkQueue{" +
                "queueByFriend=" + queueByFriend +
                '}';
    }

    /**
     * Result a send action reports: OK ends the item, RETRY puts it back and pauses that
     * receiver's queue for the retry delay.
     */
    public enum SendResult {
        OK, RETRY
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<NetworkQueue> {
        private final ShutdownService shutdownService;

        @Inject
        public Factory(ShutdownService shutdownService) {
            this.shutdownService = shutdownService;
        }

        @Override
        public NetworkQueue build(PreRequiredTypes preRequiredTypes) {
            return new NetworkQueue(shutdownService);
        }
    }
}
