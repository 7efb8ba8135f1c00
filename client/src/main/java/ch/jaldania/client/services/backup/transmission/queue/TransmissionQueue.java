/*
 * Queues backup transmissions per friend and starts at most MAX_CONCURRENT_JOBS of them at a time
 * for each friend. The send overloads either add a Metadata to the open batch job for its
 * JobState, reuse or create a Datablock job, or queue a combined job; each then calls
 * checkForNewJobToRun, which moves jobs from the friend's FairQueue into runningJobs. startJob
 * records each of the job's response expectations in jobsOnTheLine under its JobKey. The
 * markResponseReceived and markRequestFailed overloads take them out again when the friend answers
 * and sample the round-trip time. Once all of a job's expectations have completed, finishJob frees
 * the slot, starts the next queued job and notifies the decrease observers, while a scheduler
 * resends jobs left unanswered too long and logs hourly statistics.
 */
package ch.jaldania.client.services.backup.transmission.queue;

import ch.jaldania.architecture.GuardedBy;
import ch.jaldania.architecture.GuardedByLock;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.helpers.HashMapByFriend;
import ch.jaldania.client.services.helpers.SamplingCollection;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.messages.StoreResponse;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.common.clients.db.entities.Datablock;
import ch.jaldania.common.clients.db.entities.Metadata;
import ch.jaldania.common.clients.db.entities.TransmissionStatus;
import ch.jaldania.common.models.user.UserInfo;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A queue containing jobs that are to be sent to friends.
 * <p>
 * Jobs are queued per friend in a {@link FairQueue}. Up to {@link #MAX_CONCURRENT_JOBS} jobs are sent in parallel per friend.
 * <p>
 * Metadata sent for the same {@link JobState} are collected in one queued {@link MultipleMetadataTransmissionJob} until it is full
 * or has been started; then a new one is queued.
 * <p>
 * If a job is added to the queue, a {@link TransmissionResponse} is returned that allows waiting for the sending and for the response.
 */
public class TransmissionQueue implements LoggedInInjector.OnLogout {

	/**
	 * Specifies how many jobs can be run concurrently (= in parallel) for one friend.
	 */
	public static final int MAX_CONCURRENT_JOBS = 5;

	/**
	 * Specifies how long a job can be "on the line" (waiting for a response) until it is resent.
	 */
	private static final Duration RESEND_WITHOUT_RESPONSE_AFTER = Duration.ofMinutes(5);

	/**
	 * Sampling size for {@link #durationSamplingByFriend}.
	 * <p>
	 * It specifies how much durations are saved to calculate and evaluate the time between sending a job and receiving a response.
	 */
	private static final int DURATION_SAMPLING_SIZE = 100;

	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup()
																			  .lookupClass());

	/**
	 * Waiting jobs per friend; a job leaves this queue only through removeNext in
	 * checkForNewJobToRun.
	 */
	private final HashMapByFriend<FairQueue> queue;
	/**
	 * Open batch per JobState that new Metadata are added to; an entry is replaced when its batch
	 * is full and removed once the batch starts, so a started batch gets no more Metadata.
	 */
	@GuardedBy(lock = GuardedByLock.THIS)private final Map<JobState, MultipleMetadataTransmissionJob> multipleMetadataTransmissionJob;
	/**
	 * Started but not yet finished jobs per friend; the size of each set is what
	 * MAX_CONCURRENT_JOBS limits.
	 */
	private final HashMapByFriend<Set<DataTransmissionJobExecutable>> runningJobs;
	/**
	 * Recent round-trip durations per friend, fed by the mark methods and read only by the hourly
	 * report.
	 */
	private final HashMapByFriend<SamplingCollection<Duration>> durationSamplingByFriend;
	/**
	 * Response expectations of started jobs, keyed by JobKey so an answer identified by Metadata
	 * id, data hash or both can find its expectation.
	 */
	private final ConcurrentHashMap<JobKey, DataTransmissionJobResponseExpectation> jobsOnTheLine;
	/**
	 * Copy-on-write so finishJob can iterate it on any thread while observers are still being
	 * added.
	 */
	private final CopyOnWriteArrayList<DecreaseObserver> decreaseObservers;
	private final ConnectionFactory connectionFactory;
	private final LocalItemCache localItemCache;
	private final ScheduledExecutorService executor;

	@VisibleForTesting
	public TransmissionQueue(ConnectionFactory connectionFactory, LocalItemCache localItemCache, ShutdownService shutdownService) {
		queue = new HashMapByFriend<>(FairQueue::new);
		multipleMetadataTransmissionJob = new HashMap<>();
		runningJobs = new HashMapByFriend<>(ConcurrentHashMap::newKeySet);
		durationSamplingByFriend = new HashMapByFriend<>(() -> new SamplingCollection<>(DURATION_SAMPLING_SIZE));
		jobsOnTheLine = new ConcurrentHashMap<>();
		decreaseObservers = new CopyOnWriteArrayList<>();
		this.connectionFactory = connectionFactory;
		this.localItemCache = localItemCache;

		// The scheduler is shut down with the service or at logout, which stops both periodic
		// tasks below.
		executor = ThreadPoolHelper.newScheduler("backup-event");
		shutdownService.onShutdown(executor::shutdown);
		// Hourly report, built only when info logging is on: for each friend with queued, running
		// or on-the-line work it logs the counts, how long the open expectations have been waiting
		// and the sampled round-trip times.
		executor.scheduleAtFixedRate(() -> {
			if(logger.isInfoEnabled()) {
				queue.getEntries()
					 .map(Map.Entry::getKey)
					 .distinct()
					 .filter(friendId -> !queue.getFor(friendId)
											   .isEmpty() || !runningJobs.getFor(friendId)
																		 .isEmpty() ||
										 jobsOnTheLine.values()
													  .stream()
													  .anyMatch(job -> job.getFriend()
																		  .id() ==
																		  friendId))
					 .forEach(friendId -> {
						 // Ages of this friend's open expectations; with no values the report
						 // prints NONE instead of empty statistics.
						 LongSummaryStatistics jobsOnLineStats = jobsOnTheLine.values()
																			  .stream()
																			  .filter(job -> job.getFriend()
																								.id() == friendId)
																			  .map(DataTransmissionJobResponseExpectation::currentDuration)
																			  .mapToLong(Duration::toMillis)
																			  .summaryStatistics();
						 LongSummaryStatistics durationStats = durationSamplingByFriend.getFor(friendId)
																					   .stream()
																					   .mapToLong(Duration::toMillis)
																					   .summaryStatistics();
						 logger.info("Friend " + friendId + ": " +
									 queue.getFor(friendId)
										  .size() + " jobs queued, " +
									 runningJobs.getFor(friendId)
												.size() + " jobs running; jobs on the line (open in ms): " +
									 (jobsOnLineStats.getCount() == 0 ?
											 "NONE" :
											 jobsOnLineStats.toString() + " ms") +
									 ", roundtrip statistic (in ms): " +
									 (durationStats.getCount() == 0 ? "n/a" : durationStats));
					 });
			}
		}, 1, 1, TimeUnit.HOURS);
		// Every 30 seconds, reruns jobs that have an expectation unanswered for more than five
		// minutes.
		executor.scheduleAtFixedRate(() -> resendJobsWithoutResponseOlderThan(RESEND_WITHOUT_RESPONSE_AFTER), 30, 30, TimeUnit.SECONDS);
	}

	@VisibleForTesting
	void resendJobsWithoutResponseOlderThan(Duration timeout) {
		runningJobs.getEntries()
				   .map(Map.Entry::getValue)
				   .flatMap(Collection::stream)
				   .forEach(job -> {
					   List<DataTransmissionJobResponseExpectation> unanswered = job.getAllJobs()
																					.stream()
																					.filter(responseExpectation -> !responseExpectation.awaitResponse()
																																	   .isDone())
																					.filter(responseExpectation -> responseExpectation.currentDuration()
																																	  .compareTo(timeout) > 0)
																					.toList();
					   if(!unanswered.isEmpty() && connectionFactory.isReachable(job.getFriend()
																				   .id())) {
						   logger.warn("No response received for {} within {}, resending", job, timeout);
						   // Each unanswered expectation is marked as sent again before the job
						   // runs again.
						   unanswered.forEach(DataTransmissionJobResponseExpectation::markSent);
						   job.run(connectionFactory);
					   }
				   });
	}

	/**
	 * Lookup and add happen under the lock that guards the batch map, so the batch cannot be
	 * started or replaced in between. The returned sending future belongs to the whole batch, but
	 * the response future belongs to this single Metadata.
	 */
	public TransmissionResponse send(Metadata metadata, UserInfo friend, JobState jobState) {
		MultipleMetadataTransmissionJob multiJob;
		MetadataTransmissionJob job;
		synchronized(this) {
			multiJob = getCurrentMultipleMetadataTransmissionJob(friend, jobState);
			job = new MetadataTransmissionJob(metadata, friend, localItemCache);
			multiJob.add(job);
		}
		// Called outside the block; the method takes the lock itself.
		checkForNewJobToRun(friend);
		return new TransmissionResponse(multiJob.onSent(), job.awaitResponse(), jobState);
	}

	/**
	 * No deduplication here: a new combined job is queued on each call unless the Datablock is
	 * already on the line, in which case only the Metadata joins a batch.
	 */
	public TransmissionResponse send(Metadata metadata, Datablock datablock, UserInfo friend, JobState jobState) {
		if(localItemCache.existsDatablock(datablock, friend, TransmissionStatus.ON_THE_LINE)) {
			//The Datablock is already on the line for this friend, so only the Metadata is sent.
			return send(metadata, friend, jobState);
		}
		else {
			return add(new MetadataAndFileDataTransmissionJob(metadata, datablock, friend, localItemCache, jobState)).getTransmissionResponse();
		}
	}

	public TransmissionResponse send(Datablock datablock, UserInfo friend, JobState jobState) {
		if(localItemCache.existsDatablock(datablock, friend, TransmissionStatus.ON_THE_LINE)) {
			//The Datablock is already on the line for this friend and is not sent again.
			return TransmissionResponse.newCompleted(new StoreResponse.Success(), jobState);
		}
		// Built before the lock so its JobKey can be compared against queued, running and
		// on-the-line jobs.
		FileDataTransmissionJob newJob = new FileDataTransmissionJob(datablock, friend, localItemCache, jobState);
		// The search and the add share one lock, so two calls for the same Datablock and friend
		// share one job instead of queuing two.
		synchronized(this) {
			Optional<FileDataTransmissionJob> existingEqualJob = findExistingEqualJobTo(newJob);
			if(existingEqualJob.isPresent()) {
				//Reuse a job for the same Datablock that is already queued, running or on the line.
				return existingEqualJob.get()
									   .getTransmissionResponse();
			}
			else {
				return add(newJob).getTransmissionResponse();
			}
		}
	}

	/**
	 * Looks in a snapshot of the friend's queued jobs, then in the running jobs, then in
	 * jobsOnTheLine by key, and returns the first FileDataTransmissionJob with an equal JobKey, or
	 * empty if none matches.
	 */
	private Optional<FileDataTransmissionJob> findExistingEqualJobTo(FileDataTransmissionJob job) {
		JobKey jobKey = job.getJobKey();
		for(DataTransmissionJobExecutable queuedJob : queue.getFor(job.getFriend())
														   .snapshot()) {
			if(queuedJob instanceof FileDataTransmissionJob queuedFileJob && queuedFileJob.getJobKey()
																						   .equals(jobKey)) {
				return Optional.of(queuedFileJob);
			}
		}
		for(DataTransmissionJobExecutable runningJob : runningJobs.getFor(job.getFriend())) {
			if(runningJob instanceof FileDataTransmissionJob runningFileJob && runningFileJob.getJobKey()
																							 .equals(jobKey)) {
				return Optional.of(runningFileJob);
			}
		}
		return Optional.ofNullable((FileDataTransmissionJob) jobsOnTheLine.get(jobKey));
	}

	/**
	 * Must be called while holding the lock on this. computeIfAbsent queues a fresh batch for a
	 * JobState not seen yet; a full batch is replaced in the map by a newly queued one, and the
	 * full one stays queued to be sent.
	 */
	private MultipleMetadataTransmissionJob getCurrentMultipleMetadataTransmissionJob(UserInfo friend, JobState jobState) {
		MultipleMetadataTransmissionJob currentJob = multipleMetadataTransmissionJob.computeIfAbsent(jobState, state -> {
			MultipleMetadataTransmissionJob newJob = new MultipleMetadataTransmissionJob(friend, jobState);
			queueJob(newJob);
			return newJob;
		});
		if(currentJob.isFull()) {
			MultipleMetadataTransmissionJob newJob = new MultipleMetadataTransmissionJob(friend, jobState);
			multipleMetadataTransmissionJob.put(jobState, newJob);
			queueJob(newJob);
			currentJob = newJob;
		}
		return currentJob;
	}

	/**
	 * Queues the job and tries to start it right away; returns the same job so callers can read
	 * its response.
	 */
	private <J extends DataTransmissionJobExecutable> J add(J job) {
		queueJob(job);
		checkForNewJobToRun(job.getFriend());
		return job;
	}

	@VisibleForTesting
	void queueJob(DataTransmissionJobExecutable newJob) {
		queue.getFor(newJob.getFriend())
			 .add(newJob);
	}

	/**
	 * The key carries only the Metadata id, matching expectations for Metadata sent alone. Because
	 * the expectation is removed before being marked, a repeated answer for the same key only logs
	 * a warning; a known one is marked received and its round-trip time is sampled.
	 */
	public void markResponseReceived(UUID metadataId, UserInfo friend) {
		JobKey key = new JobKey(metadataId, null, friend);
		DataTransmissionJobResponseExpectation job = jobsOnTheLine.remove(key);
		if(job == null) {
			logger.warn("Got a response for sent Metadata but do not know (any more?) about it: " + metadataId + " to " + friend);
		}
		else {
			Duration duration = job.markResponseReceived(localItemCache);
			durationSamplingByFriend.getFor(friend)
									.add(duration);
		}
	}

	/**
	 * The key carries both id and hash, matching a combined Metadata and Datablock expectation.
	 */
	public void markResponseReceived(UUID metadataId, byte[] dataHash, UserInfo friend) {
		JobKey key = new JobKey(metadataId, dataHash, friend);
		DataTransmissionJobResponseExpectation job = jobsOnTheLine.remove(key);
		if(job == null) {
			logger.warn("Got a response for sent Metadata and Datablock but do not know (any more?) about it: " + metadataId + " to " +
						friend);
		}
		else {
			Duration duration = job.markResponseReceived(localItemCache);
			durationSamplingByFriend.getFor(friend)
									.add(duration);
		}
	}

	/**
	 * The key carries only the data hash, matching a Datablock-only expectation.
	 */
	public void markResponseReceived(byte[] dataHash, UserInfo friend) {
		JobKey key = new JobKey(null, dataHash, friend);
		DataTransmissionJobResponseExpectation job = jobsOnTheLine.remove(key);
		if(job == null) {
			logger.warn("Got a response for sent Datablock but do not know (any more?) about it (to " + friend + ")");
		}
		else {
			Duration duration = job.markResponseReceived(localItemCache);
			durationSamplingByFriend.getFor(friend)
									.add(duration);
		}
	}

	/**
	 * Same lookup as the matching markResponseReceived; the expectation is completed with the
	 * failure reason, and the time until the failure is still added to the round-trip samples.
	 */
	public void markRequestFailed(UUID metadataId, UserInfo friend, StoreResponse.Failure reason) {
		JobKey key = new JobKey(metadataId, null, friend);
		DataTransmissionJobResponseExpectation job = jobsOnTheLine.remove(key);
		if(job == null) {
			logger.warn("Tying to mark sending of Metadata as failed but do not know (any more?) about it: " + metadataId + " to " + friend);
		}
		else {
			Duration duration = job.markRequestFailed(reason, localItemCache);
			durationSamplingByFriend.getFor(friend)
									.add(duration);
		}
	}

	/**
	 * Key with both Metadata id and data hash, as for the combined response.
	 */
	public void markRequestFailed(UUID metadataId, byte[] dataHash, UserInfo friend, StoreResponse.Failure reason) {
		JobKey key = new JobKey(metadataId, dataHash, friend);
		DataTransmissionJobResponseExpectation job = jobsOnTheLine.remove(key);
		if(job == null) {
			logger.warn("Tying to mark sending of Metadata and Datablock as failed but do not know (any more?) about it: " + metadataId + " to " + friend);
		}
		else {
			Duration duration = job.markRequestFailed(reason, localItemCache);
			durationSamplingByFriend.getFor(friend)
									.add(duration);
		}
	}

	/**
	 * Key with only the data hash, as for the Datablock-only response.
	 */
	public void markRequestFailed(byte[] dataHash, UserInfo friend, StoreResponse.Failure reason) {
		JobKey key = new JobKey(null, dataHash, friend);
		DataTransmissionJobResponseExpectation job = jobsOnTheLine.remove(key);
		if(job == null) {
			logger.warn("Tying to mark sending of Datablock as failed but do not know (any more?) about it (to " + friend + ")");
		}
		else {
			Duration duration = job.markRequestFailed(reason, localItemCache);
			durationSamplingByFriend.getFor(friend)
									.add(duration);
		}
	}

	/**
	 * Only the local cache is updated here; the queues and jobsOnTheLine are left as they are.
	 */
	public void markDeletedSuccessfully(List<UUID> metadataIds, List<byte[]> dataHashes, UserInfo friend) {
		localItemCache.deleteAll(metadataIds, dataHashes, friend);
	}

	@Override
	public void onLogout() {
		executor.shutdown();
	}

	/**
	 * Observers are called with the job's friend after each job finishes, once its slot has been
	 * refilled.
	 */
	public void addDecreaseObserver(DecreaseObserver observer) {
		decreaseObservers.add(observer);
	}

	/**
	 * Counts queued plus running jobs; a batch holding many Metadata counts as one job.
	 */
	public int getQueueSize(UserInfo friend) {
		return queue.getFor(friend)
					.size() + runningJobs.getFor(friend)
										 .size();
	}

	/**
	 * Synchronized, so the size check, removeNext and the job's registration as running in
	 * startJob are one step, and concurrent callers cannot run more than MAX_CONCURRENT_JOBS for
	 * the friend. Should the queue still be emptied in between, the check is repeated, and it ends
	 * once the queue is seen empty.
	 */
	private synchronized void checkForNewJobToRun(UserInfo friend) {
		// With 5 jobs running nothing starts; when one finishes, finishJob drops the count to 4
		// and calls this again, which starts the next queued job.
		if(runningJobs.getFor(friend)
					  .size() < MAX_CONCURRENT_JOBS && !queue.getFor(friend)
															 .isEmpty()) {
			DataTransmissionJobExecutable jobToExecute;
			try {
				jobToExecute = queue.getFor(friend)
									.removeNext();
			} catch(NoSuchElementException | IndexOutOfBoundsException e) {
				logger.debug(
						"NoSuchElementException; but it is ok. A parallel process probably started the last task already.",
						e);
				checkForNewJobToRun(friend);
				return;
			}
			// Still under the lock, so the removed job is in runningJobs before another caller
			// checks the count.
			startJob(jobToExecute);
		}
	}

	/**
	 * Removing the batch only if it still maps to this job keeps a newer batch for the same
	 * JobState in place. After that, later Metadata for that JobState open a new batch.
	 */
	private void startJob(DataTransmissionJobExecutable job) {
		if(job instanceof MultipleMetadataTransmissionJob) {
			synchronized(this) {
				multipleMetadataTransmissionJob.remove(job.getJobState(), job);
			}
		}
		runningJobs.getFor(job.getFriend())
				   .add(job);
		Set<DataTransmissionJobResponseExpectation> responseExpectations = job.getAllJobs();
		// Expectations go into jobsOnTheLine before run, so an answer arriving while the job is
		// still sending can be matched.
		responseExpectations.forEach(responseExpectation -> jobsOnTheLine.put(responseExpectation.getJobKey(), responseExpectation));
		// Expectations are marked sent only once the job's onSent future completes.
		job.onSent()
		   .thenRun(() -> responseExpectations.forEach(DataTransmissionJobResponseExpectation::markSent));
		// allOf completes once every response future has completed, normally or exceptionally, and
		// whenComplete runs finishJob in both cases, so a failed answer still frees the slot.
		CompletableFuture.allOf(responseExpectations.stream()
												   .map(DataTransmissionJobResponseExpectation::awaitResponse)
												   .toArray(CompletableFuture[]::new))
						 .whenComplete((v, e) -> finishJob(job, responseExpectations));
		job.run(connectionFactory);
	}

	private void finishJob(DataTransmissionJobExecutable job, Set<DataTransmissionJobResponseExpectation> responseExpectations) {
		// The two-argument remove drops a key only while it still maps to this expectation, so an
		// expectation stored later under the same key stays.
		responseExpectations.forEach(responseExpectation -> jobsOnTheLine.remove(responseExpectation.getJobKey(), responseExpectation));
		runningJobs.getFor(job.getFriend())
				   .remove(job);
		// The freed slot is refilled before the observers are told that the count went down.
		checkForNewJobToRun(job.getFriend());

		decreaseObservers.forEach(decreaseObserver -> decreaseObserver.itDecreasedFor(job.getFriend()));
	}

	@Override
	public String toString() {
		// Queued and running counts are totals over all friends; the printed limit applies per
		// friend.
		return "TransmissionQueue{" + queue.getEntries()
										   .map(Map.Entry::getValue)
										   .mapToInt(FairQueue::size)
										   .sum() + " queued + " +
			   runningJobs.getEntries()
						  .map(Map.Entry::getValue)
						  .mapToInt(Set::size)
						  .sum() + " running of " + MAX_CONCURRENT_JOBS +
			   "}";
	}

	/**
	 * Registered through addDecreaseObserver and called from finishJob each time a job finishes.
	 */
	@FunctionalInterface
	public interface DecreaseObserver {
		void itDecreasedFor(UserInfo friend);
	}

	/**
	 * Factory building the {@link TransmissionQueue}.
	 */
	@Dependent
	public static class Factory implements LoggedInObjectFactory<TransmissionQueue> {

		private final ShutdownService shutdownService;

		@Inject
		public Factory(ShutdownService shutdownService) {
			this.shutdownService = shutdownService;
		}

		@Override
		public Set<Class<?>> getPreRequiredTypes() {
			return Set.of(ConnectionFactory.class, LocalItemCache.class);
		}

		@Override
		public TransmissionQueue build(PreRequiredTypes preRequiredTypes) {
			return new TransmissionQueue(preRequiredTypes.getRequiredType(ConnectionFactory.class),
										 preRequiredTypes.getRequiredType(LocalItemCache.class), shutdownService);
		}
	}
}
