/*
 * Checks ReceiveEventService for data from a friend that arrives while that friend's current
 * receive event is finishing. The new data must open a new, unfinished event and must not be
 * attached to the event that has just completed.
 */
package ch.jaldania.client.services.remote.receiving;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ch.jaldania.client.services.events.Events;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.common.models.user.UserInfo;

import org.junit.jupiter.api.Test;

class ReceiveEventServiceTest {

    @Test
    void dataArrivingWhileTheEventFinishesStartsANewEvent() {
        var events = new Events(new ShutdownService());
        var service = new ReceiveEventService(events);
        var friend = new UserInfo(2, "friend@example.com");
        service.receivedBackupDataFromFriend(friend, 10);
        // The first data from the friend creates exactly one receive event.
        var finishingEvent = events.getCurrentEvents().getFirst();

        // runs after the event has finished, before the service removes it from its cache
        finishingEvent.getResult().thenRun(() -> service.receivedBackupDataFromFriend(friend, 20));
        // complete runs the thenRun action registered above on this thread, before complete
        // returns.
        finishingEvent.getResult().complete(null);

        var currentEvents = events.getCurrentEvents();
        // Exactly one current event remains, and it is unfinished, so it is the new one and not
        // the completed one.
        assertEquals(1, currentEvents.size());
        assertFalse(currentEvents.getFirst().getResult().isDone());
    }
}
