/*
 * Contract for a queued unit of sending work: run it with a connection factory, watch its sent
 * future, and reach its response expectations, friend and shared job state.
 */
package ch.jaldania.client.services.backup.transmission.queue;

import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.common.models.user.UserInfo;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

interface DataTransmissionJobExecutable {
    void run(ConnectionFactory connectionFactory);

    CompletableFuture<Void> onSent();

    Set<DataTransmissionJobResponseExpectation> getAllJobs();

    UserInfo getFriend();

    JobState getJobState();
}
