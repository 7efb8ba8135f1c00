/*
 * Keeps at most one open ReceiveEvent per friend. On each receipt it reuses the friend's event, or
 * creates one if none exists or the existing one has finished. It then records the bytes and
 * pushes back that event's timeout. Finished events remove themselves from the cache.
 */
package ch.jaldania.client.services.remote.receiving;

import ch.jaldania.client.services.events.Events;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.common.models.user.UserInfo;

import jakarta.enterprise.context.Dependent;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ReceiveEventService {

    /**
     * Keyed by UserInfo, so lookups depend on UserInfo's equals and hashCode.
     */
    private final ConcurrentHashMap<UserInfo, ReceiveEvent> cache = new ConcurrentHashMap<>();
    private final Events eventSystem;

    public ReceiveEventService(Events eventSystem) {
        this.eventSystem = eventSystem;
    }

    public void receivedBackupDataFromFriend(UserInfo friend, long numberOfBytesReceived) {
        // compute creates the event atomically, so concurrent receipts from the same friend share
        // a single event. An event that has finished but is not yet removed is replaced.
        ReceiveEvent receiveEvent = cache.compute(friend, (f, existingEvent) -> {
            // An event is reused only while its result future is still incomplete.
            if (existingEvent != null && !existingEvent.getResult().isDone()) {
                return existingEvent;
            }
            ReceiveEvent newEvent = new ReceiveEvent(f, eventSystem);
            // The two-argument remove evicts only this exact event, so an older event finishing
            // late cannot drop a newer replacement.
            newEvent.getResult().thenRun(() -> cache.remove(f, newEvent));
            return newEvent;
        });
        // Bytes are recorded and the timeout postponed outside compute, so the map lock is not
        // held during that work.
        receiveEvent.noteBytesReceived(numberOfBytesReceived);
        receiveEvent.postponeTimeout();
    }

    @Override
    public String toString() {
        return "ReceiveEventService{" +
                "cache=" + cache +
                ", eventSystem=" + eventSystem +
                '}';
    }

    /**
     * Builds the service with the event system as its only prerequisite.
     */
    @Dependent
    public static class Factory implements LoggedInObjectFactory<ReceiveEventService> {

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            return Set.of(Events.class);
        }

        @Override
        public ReceiveEventService build(LoggedInObjectFactory.PreRequiredTypes preRequiredTypes) {
            return new ReceiveEventService(//
                    preRequiredTypes.getRequiredType(Events.class)//
            );
        }
    }

}
