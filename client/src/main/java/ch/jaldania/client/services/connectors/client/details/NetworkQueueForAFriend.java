/*
 * Keeps a FIFO of send actions for one receiver and drains it with up to 30 worker tasks on a
 * virtual-thread executor. A send enqueues its action and may start a worker, and each worker
 * polls items until the queue appears empty. When an action returns RETRY, the connection flag is
 * cleared, the item goes back to the front, and a scheduled task sets the flag again after the
 * retry delay and restarts a worker. While the flag is false the queue reports size 0, so workers
 * stop and none start. After the ShutdownService triggers startTerminate, new sends are rejected.
 */
package ch.jaldania.client.services.connectors.client.details;

import ch.jaldania.client.services.connectors.client.details.NetworkQueue.SendResult;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.Constants;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A queue to send messages to a specific recipient. This queue allows multiple messages to be sent in parallel
 * and resends a packet as long as the receiver is not reachable.
 */
class NetworkQueueForAFriend {
    /**
     * Upper bound on concurrently running workers for this receiver.
     */
    private static final int MAX_EXECUTORS = 30;

    private final Logger logger;
    private final UserInfo friend;
    private final ExecutorService networkExecutor;
    private final ScheduledExecutorService scheduler = ThreadPoolHelper.newScheduler("network");
    private final AtomicInteger currentExecutorCount = new AtomicInteger(0);
    private final ConcurrentLinkedDeque<QueuedItem> queue = new ConcurrentLinkedDeque<>();
    /**
     * While false, countQueueSize reports 0. This is what pauses all sending until the scheduled
     * retry sets it back.
     */
    private final AtomicBoolean hasActiveConnection = new AtomicBoolean(true); //Assume true at start

    private final Duration retryDelay;
    private volatile boolean isShutdown = false;

    public NetworkQueueForAFriend(ShutdownService shutdownService, UserInfo friend, Duration retryDelay) {
        this.friend = friend;
        shutdownService.onShutdown(this::startTerminate);

        // Logger name is this class's name plus the friend's id, so each receiver's messages can
        // be told apart.
        logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass() + "-" + friend.id());
        this.networkExecutor = ThreadPoolHelper.newVirtualThreadExecutor("network-" + friend.id());
        this.retryDelay = retryDelay;
    }

    /**
     * Sends the action using a thread from the executor. The promise is only completed normally if the action was sent successfully.
     */
    public CompletionStage<Void> send(Supplier<SendResult> sendAction) {
        if (isShutdown) {
            throw new IllegalStateException("Network queue already shut down");
        }

        var ret = new CrowCompletableFuture<Void>();
        queue.offer(new QueuedItem(ret, sendAction));
        // Fresh sends start with retryCount 0, so a new outage is logged at info level again.
        checkExecutorStart(0);
        return ret;
    }

    /**
     * Check if a new executor must be started. All actions that may modify if an executor is required must call this action.
     */
    private void checkExecutorStart(int retryCount) {
        long countQueueSize = countQueueSize();
        if (countQueueSize > 0) {
            int currentExecutorCountSnapshot = currentExecutorCount.get();
            if (currentExecutorCountSnapshot < MAX_EXECUTORS) {
                // A worker starts only if none is running or more than 10 items wait. For example,
                // 12 queued with 3 workers starts a fourth, while 5 queued with 3 workers starts
                // none. If the compareAndSet loses to another thread, this call starts nothing.
                if (countQueueSize > 10 || currentExecutorCountSnapshot == 0) {
                    if (currentExecutorCount.compareAndSet(currentExecutorCountSnapshot, currentExecutorCountSnapshot + 1)) {
                        startNewExecutor(retryCount);
                    }
                }
            }
        }
    }

    /**
     * Does not perform any checks if a new executor should be started.
     */
    private void startNewExecutor(int retryCount) {
        logger.debug("Starting new executor");
        CrowCompletableFuture.runOn(networkExecutor, () -> {
            try {
                do {
                    QueuedItem item = queue.pollFirst();
                    if (item != null) {
                        SendResult sendResult = item.runSynchronously();

                        if (sendResult == SendResult.RETRY) {
                            // The flag is cleared before the item is re-queued, so this loop's
                            // size check sees 0 and the worker exits instead of spinning.
                            hasActiveConnection.set(false);
                            logRetries("No connection available to " + friend.mail(), retryCount);

                            scheduler.schedule(() -> {
                                hasActiveConnection.set(true);
                                // Passes retryCount + 1 to the next worker so logRetries knows how
                                // long the outage has lasted.
                                checkExecutorStart(retryCount + 1);
                            }, retryDelay.toMillis(), TimeUnit.MILLISECONDS);

                            // Put the packet back at the front of the queue
                            queue.offerFirst(item);
                        }
                    }
                } while (countQueueSize() > 0);
            } finally {
                // Runs on every exit, including unexpected errors, so the counter never stays too
                // high and blocks new workers.
                int remainingExecutorCount = currentExecutorCount.decrementAndGet();
                logger.debug("Terminated executor, {} remaining", remainingExecutorCount);
                // A send between the loop's last check and the decrement saw this executor still counted
                checkExecutorStart(retryCount);
            }
        });
    }

    /**
     * First retry logs at info, then every 180th retry. With the 20-second delay, 180 × 20 s =
     * 3600 s, which gives one info line per hour of outage and debug lines otherwise.
     */
    private void logRetries(String actionMessage, int retryCount) {
        if (retryCount == 0) {
            logger.info(actionMessage + ", start retrying every " + retryDelay.toSeconds() + "s...");
        } else if (retryCount % 180 == 0) {
            logger.info(actionMessage + ", still retrying every " + retryDelay.toSeconds() + "s...");
        } else {
            logger.debug("{}, retrying in {}s...", actionMessage, retryDelay.toSeconds());
        }
    }

    /**
     * Asynchronously terminates this network queue.
     */
    void startTerminate() {
        // The volatile flag makes later send calls throw. Executors are shut down without waiting
        // for running work.
        isShutdown = true;
        networkExecutor.shutdown();
        scheduler.shutdown();
        if (countQueueSize() > 0) {
            logger.warn("Network queue is being shut down but there are still " + queue.size() + " elements in queue");
        }
    }

    /**
     * Used as "work available" rather than the real size: it returns 0 while the connection is
     * marked inactive.
     */
    private int countQueueSize() {
        if (hasActiveConnection.get()) {
            return queue.size();
        } else {
            return 0;
        }
    }

    @Override
    public String toString() {
        return "NetworkQueue{" +
                "currentExecutorCount=" + currentExecutorCount +
                ", queueSize=" + countQueueSize() +
                ", isShutdown=" + isShutdown +
                '}';
    }

    record QueuedItem(CrowCompletableFuture<Void> promise, Supplier<SendResult> action) {
        /**
         * Only OK completes the promise. RETRY leaves it pending for a later attempt. A
         * RuntimeException fails the promise and returns OK so that the item is dropped rather
         * than retried.
         */
        public SendResult runSynchronously() {
            try {
                var sendResult = action.get();
                if (sendResult == SendResult.OK) {
                    promise.complete(Constants.VOID);
                }
                return sendResult;
            } catch (RuntimeException e) {
                promise.completeExceptionally(e);
                return SendResult.OK; // No retry
            }
        }
    }
}
