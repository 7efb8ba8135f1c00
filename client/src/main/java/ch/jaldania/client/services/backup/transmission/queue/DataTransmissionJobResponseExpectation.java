package ch.jaldania.client.services.backup.transmission.queue;

import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.messages.StoreResponse;
import ch.jaldania.common.models.user.UserInfo;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

/**
 * Expectation that the other side will respond.
 *
 * An implementing class will wait till the client responded to a <tt>Message</tt>.
 */
public interface DataTransmissionJobResponseExpectation {
    JobKey getJobKey();

    /**
     * Both mark methods complete the awaited response and return the time since markSent, or zero
     * when markSent never ran.
     */
    Duration markResponseReceived(LocalItemCache localItemCache);
    Duration markRequestFailed(StoreResponse.Failure reason, LocalItemCache localItemCache);

    CompletableFuture<StoreResponse> awaitResponse();

    void markSent();

    Duration currentDuration();

    UserInfo getFriend();
}
