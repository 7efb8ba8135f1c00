/*
 * Tracks one stretch of incoming data from a friend as an event whose progress tree gains a
 * finished leaf per receipt. A shared scheduler runs markFinished once the timeout elapses.
 * postponeTimeout cancels the pending task and schedules a new one, but at most about once per
 * second. The timer starts in the constructor, so a new event finishes after the delay even if
 * nothing calls postponeTimeout.
 */
package ch.jaldania.client.services.remote.receiving;

import ch.jaldania.architecture.GuardedBy;
import ch.jaldania.architecture.GuardedByLock;
import ch.jaldania.client.services.events.AbstractEvent;
import ch.jaldania.client.services.events.Events;
import ch.jaldania.client.services.events.progress.EventProgress;
import ch.jaldania.client.services.events.progress.EventProgressLeaf;
import ch.jaldania.client.services.events.progress.EventProgressTree;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.i18n.Translations;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.Constants;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Created when data is received from a friend. Receives information about received bytes.
 * If no data has been received for 30s, this event is marked finished.
 * If this event has been closed, the next received data creates a new event.
 */
public class ReceiveEvent extends AbstractEvent<Void> {

    /**
     * One scheduler is shared by every ReceiveEvent instance, so timeouts do not cost a thread
     * each.
     */
    private static final ScheduledExecutorService SCHEDULER = ThreadPoolHelper.newScheduler("receive-event");

    private final UserInfo friend;

    /**
     * Only replaced inside the synchronized postponeTimeout, or in the constructor before the
     * object is shared.
     */
    @GuardedBy(lock = GuardedByLock.THIS) private Future<?> timeout;
    /**
     * Time of the last (re)schedule, used to throttle rescheduling.
     */
    private volatile Instant lastTimeoutUpdate;

    private final EventProgressTree progressTree;

    public ReceiveEvent(UserInfo friend, Events eventSystem) {
        super(new EventProgress());
        this.friend = friend;
        // The timer starts before postConstruct registers the event.
        this.timeout = scheduleNewMarkingFinished();
        this.lastTimeoutUpdate = Instant.now();
        this.progressTree = progress.orElseThrow().getTree();
        postConstruct(eventSystem);
    }

    @Override
    public String getDescription(Translations translations) {
        return translations.get("eventFriendCreatesBackup", friend.mail());
    }

    @Override
    public Optional<Long> getFriend() {
        return Optional.of(friend.id());
    }

    @Override
    public Optional<UUID> getBackupConfiguration() {
        return Optional.empty();
    }

    public synchronized void postponeTimeout() {
        // Skipping here avoids a cancel and reschedule on every received chunk during a burst.
        if (isLastTimeoutUpdateInTheLastSecond()) {
            return;
        }

        // The old task is cancelled before its replacement is scheduled, so only one markFinished
        // task stays pending per postponement.
        timeout.cancel(true);
        lastTimeoutUpdate = Instant.now();
        timeout = scheduleNewMarkingFinished();
    }

    private ScheduledFuture<?> scheduleNewMarkingFinished() {
        // Finishes the event with Constants.VOID as its result after the delay.
        return SCHEDULER.schedule(() -> markFinished(Constants.VOID), getMessageTimeoutDelayInMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Returns the timeout in milliseconds.
     *
     * @return The timeout in ms.
     */
    @VisibleForTesting
    int getMessageTimeoutDelayInMillis() {
        // Package-visible so tests can shorten the delay.
        return 30_000;
    }

    private boolean isLastTimeoutUpdateInTheLastSecond() {
        // The window is the timeout divided by 30: 30000 / 30 = 1000 ms. If the last update was
        // 0.5 s ago this returns true and the reschedule is skipped; at 1.2 s it returns false. A
        // 3000 ms test delay gives a 100 ms window.
        return lastTimeoutUpdate.isAfter(Instant.now().minusMillis(getMessageTimeoutDelayInMillis() / 30));
    }

    public void noteBytesReceived(long numberOfBytesReceived) {
        // Each receipt adds a leaf that is already finished and sized by the received byte count.
        progressTree.addChild(EventProgressLeaf.ofFinished(numberOfBytesReceived, null, "ReceiveEvent"));
    }

}
