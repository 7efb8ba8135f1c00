/*
 * Runs one backup of a configuration for a friend as a progress-tracked event, and does all
 * indexing synchronously inside the constructor. During indexing, each metadata entity and file is
 * handed to the inner submittor, which sends it through the transmitter and counts the responses
 * still open. Once indexing ends and every response has arrived, the BackupExecution supplier
 * registered as the last element is evaluated and sent, unless a failure was already recorded. The
 * event then finishes with that execution or with the first failure. One JobState is shared by
 * every transmission, and the pre-shutdown hook marks it canceled.
 */
package ch.jaldania.client.services.backup;

import ch.jaldania.client.services.backup.indexer.BackupExecutionIndexer;
import ch.jaldania.client.services.backup.indexer.IndexingResult;
import ch.jaldania.client.services.backup.indexer.TransmissionSubmittor;
import ch.jaldania.client.services.backup.transmission.BackupTransmitter;
import ch.jaldania.client.services.backup.transmission.FileDataReadingJob;
import ch.jaldania.client.services.backup.transmission.queue.AbortedDueToOtherFailureException;
import ch.jaldania.client.services.backup.transmission.queue.JobState;
import ch.jaldania.client.services.config.CrowConfigurationService;
import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.entities.backup.AbstractBackupEntity;
import ch.jaldania.client.services.entities.backup.BackupConfiguration;
import ch.jaldania.client.services.entities.backup.BackupExecution;
import ch.jaldania.client.services.events.AbstractEvent;
import ch.jaldania.client.services.events.Events;
import ch.jaldania.client.services.events.progress.EventProgress;
import ch.jaldania.client.services.events.progress.EventProgressLeaf;
import ch.jaldania.client.services.events.progress.EventProgressTree;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.services.i18n.Translations;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.messages.StoreResponse;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.Constants;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupEvent extends AbstractEvent<BackupEventResult> {
  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  private final BackupConfiguration backupConfiguration;
  private final UserInfo friend;
  private final EventProgressTree progressTree;
  private final CrowConfigurationService crowConfigurationService;
  private final Translations translations;
  private final Executor executor;
  /**
   * Passed to every metadata and file transmission of this event, so canceling it here reaches all
   * of them at once.
   */
  private final JobState jobState = new JobState();
  private final TransmissionSubmittorImpl transmissionSubmittor;

  public BackupEvent(
      BackupConfiguration backupConfiguration,
      UserInfo friend,
      BackupTransmitter backupTransmitter,
      CrowConfigurationService crowConfigurationService,
      Translations translations,
      ShutdownService shutdownService,
      LoggedInInjector injector,
      Executor executor) {
    super(new EventProgress());
    this.translations = translations;
    // progress is the inherited field, read right after super received a new EventProgress.
    this.progressTree = progress.orElseThrow().getTree();

    this.backupConfiguration = backupConfiguration;
    this.friend = friend;
    this.crowConfigurationService = crowConfigurationService;
    this.executor = executor;
    this.transmissionSubmittor = new TransmissionSubmittorImpl(backupTransmitter);

    // The hook only flags the job as canceled and completes at once; it does not wait for running
    // transmissions.
    shutdownService.preShutdown(
        () -> {
          jobState.markWholeJobCanceled();
          return CrowCompletableFuture.completedFuture(Constants.VOID);
        });

    postConstruct(injector.getInstance(Events.class));
    // Indexing runs here, on the constructing thread, so every field used by start and the
    // submittor must already be assigned above.
    start(injector.getInstance(LocalItemCache.class));
  }

  private void start(LocalItemCache localItemCache) {
    try {
      IndexingResult indexingResult = new BackupExecutionIndexer(
          crowConfigurationService, translations, transmissionSubmittor, executor, localItemCache)
          .index(backupConfiguration, friend, progressTree);

      // Returning here skips markSubmissionFinished, so the completion chain below is never
      // attached for this event.
      if (indexingResult.isFailure()) {
        markFinished(
            BackupEventResult.failure(
                indexingResult.getLastFailureReason().orElse(translations.get("backupFailedUnknownReason"))));
        return;
      }

      // now wait for finished transmissions, first all regular files:
      progress.orElseThrow().markIndexingComplete();

      // Drops the initial count of one. With two submitted items the counter is 3, falls to 1
      // after both responses arrive, and reaches 0 here or at whichever of these comes last. With
      // nothing submitted it reaches 0 at this call.
      transmissionSubmittor.markSubmissionFinished();
      transmissionSubmittor
          .onAllResponsesReceived()
          .thenRun(
              () -> {
                // if we aborted due to some failure, skip sending of the BackupExecution-metadata-stored-message
                Optional<BackupEventResult> failure = transmissionSubmittor.getFirstFailure();
                // A failure recorded during transmission means the BackupExecution supplier is
                // never evaluated or sent.
                if (failure.isPresent()) {
                  markFinished(failure.get());
                } else {
                  transmissionSubmittor
                      .transmitLastElement()
                      .whenComplete(
                          (BackupExecution backupExecution, Throwable exception) -> {
                            // Checked again because transmitLastElement records a failed response
                            // or exception from the last send through noteProblems.
                            Optional<BackupEventResult> failureAfterLastElement = transmissionSubmittor.getFirstFailure();
                            if (failureAfterLastElement.isPresent()) {
                              markFinished(failureAfterLastElement.get());
                            } else if (exception != null) {
                              // Reached for exceptions that noteProblems skipped, such as
                              // AbortedDueToOtherFailureException.
                              markFinished(BackupEventResult.failure(unwrapCompletionException(exception)));
                            } else {
                              // On normal completion thenApply yields the execution built in
                              // transmitLastElement.
                              markFinished(BackupEventResult.success(Objects.requireNonNull(backupExecution)));
                            }
                          });
                }
              })
          .exceptionally(
              exception -> {
                // Something thrown in the callback above, e.g. while sending the final metadata,
                // ends the event as a failure.
                markFinished(BackupEventResult.failure(unwrapCompletionException(exception)));
                return null;
              });
    } catch (RuntimeException ex) {
      // Catches exceptions thrown synchronously by indexing or while building the chain.
      // Exceptions inside the callbacks end up in exceptionally instead.
      markFinished(BackupEventResult.failure(ex));
    }
  }

  /**
   * Removes one layer only: a CompletionException wrapping an IOException yields the IOException,
   * while a CompletionException without a cause is returned as is.
   */
  private static Throwable unwrapCompletionException(Throwable throwable) {
    return throwable instanceof CompletionException && throwable.getCause() != null
        ? throwable.getCause()
        : throwable;
  }

  @Override
  public Optional<Long> getFriend() {
    return Optional.of(friend.id());
  }

  @Override
  public Optional<UUID> getBackupConfiguration() {
    return Optional.of(backupConfiguration.getId());
  }

  @Override
  public String getDescription(Translations translations) {
    return translations.get("eventCreatingNewBackup");
  }

  @Override
  public void logProgress() {
    if (logger.isInfoEnabled()) {
      // Identical descriptions are counted together, so three entries "A" and one "B" log as "3x
      // A, 1x B", in no fixed order.
      Map<String, Long> incompleteItemsSummary =
          progressTree
              .getLogDescriptionOfIncompleteItems()
              .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

      logger.info(
          "Backup-Event ("
              + backupConfiguration
              + ") still in progress due to open items: "
              + incompleteItemsSummary.entrySet().stream()
              .map(e -> e.getValue() + "x " + e.getKey())
              .collect(Collectors.joining(", ")));
    }
  }

  /**
   * Tracks outstanding transmissions and the first failure for this event. It completes
   * allResponsesReceived once submission is over and no response is pending.
   */
  private class TransmissionSubmittorImpl implements TransmissionSubmittor {
    private final BackupTransmitter backupTransmitter;
    /**
     * Starts at one for the submission phase itself, so early responses cannot bring the count to
     * zero while indexing may still submit more.
     */
    private final AtomicLong openResponses = new AtomicLong(1);
    /**
     * Holds only the first failure; compareAndSet against empty keeps later failures from
     * replacing it.
     */
    private final AtomicReference<Optional<BackupEventResult>> firstFailure = new AtomicReference<>(Optional.empty());
    private final CrowCompletableFuture<Void> allResponsesReceived = new CrowCompletableFuture<>();
    private final AtomicReference<@Nullable Supplier<BackupExecution>> transmitAsLastElement;
    /**
     * Volatile because it is written during indexing and read in a completion callback that may
     * run on another thread.
     */
    private volatile @Nullable EventProgressLeaf lastElementProgressLeaf;

    public TransmissionSubmittorImpl(BackupTransmitter backupTransmitter) {
      this.backupTransmitter = backupTransmitter;
      transmitAsLastElement = new AtomicReference<>();
    }

    @Override
    public void askTransmissionOf(
        AbstractBackupEntity entityToTransmit, EventProgressLeaf eventProgressLeaf) {

      // The leaf counts as transmitted when the response completes, whether it succeeded or
      // failed.
      awaitResponseOf(
          backupTransmitter
              .sendMetadata(entityToTransmit, friend, jobState)
              .awaitResponse()
              .whenComplete((response, e) -> eventProgressLeaf.setTransmitted()));
    }

    @Override
    public void askTransmissionOf(
        UUID id, File ioFile, UserInfo friend, EventProgressTree parentEventProgressTree) {
      awaitResponseOf(
          backupTransmitter
              .sendFile(new FileDataReadingJob(id, ioFile, friend, parentEventProgressTree, jobState))
              .awaitResponse());
    }

    @Override
    public void askTransmissionAsLastElement(
        Supplier<BackupExecution> entityToTransmit, EventProgressLeaf eventProgressLeaf) {
      // Only the first supplier and its leaf are kept. Later calls have no effect.
      if (transmitAsLastElement.compareAndSet(null, entityToTransmit)) {
        lastElementProgressLeaf = eventProgressLeaf;
      }
    }

    private void awaitResponseOf(CompletableFuture<StoreResponse> awaitedResponse) {
      // The increment must come before whenComplete, since an already completed future runs the
      // callback immediately and would otherwise decrement first.
      openResponses.incrementAndGet();
      awaitedResponse.whenComplete((@Nullable StoreResponse response, @Nullable Throwable throwable) -> {
        // Recorded before counting down, so the failure is visible by the time
        // allResponsesReceived fires.
        noteProblems(response, throwable);
        countDownOpenResponses();
      });
    }

    private void noteProblems(@Nullable StoreResponse response, @Nullable Throwable throwable) {
      if (throwable != null) {
        Throwable cause = BackupEvent.unwrapCompletionException(throwable);
        // ignore every exception that has originally been thrown due to other failures
        if (!(cause instanceof AbortedDueToOtherFailureException)) {
          // Aborts caused by another failure are skipped, so the recorded failure is the one that
          // started the abort.
          firstFailure.compareAndSet(Optional.empty(), Optional.of(BackupEventResult.failure(cause)));
        }
      } else if (response instanceof StoreResponse.Failure failure) {
        // The failure's reason is resolved through the translations lookup.
        firstFailure.compareAndSet(Optional.empty(), Optional.of(BackupEventResult.failure(failure.getReason(translations::get))));
      }
    }

    public void markSubmissionFinished() {
      countDownOpenResponses();
    }

    public CompletableFuture<Void> onAllResponsesReceived() {
      return allResponsesReceived;
    }

    private void countDownOpenResponses() {
      // Only the decrement that lands exactly on zero completes the future.
      if (openResponses.decrementAndGet() == 0) {
        allResponsesReceived.complete(Constants.VOID);
      }
    }

    public Optional<BackupEventResult> getFirstFailure() {
      return firstFailure.get();
    }

    public CompletableFuture<BackupExecution> transmitLastElement() {
      // Throws NullPointerException if no last element was registered. Inside the thenRun callback
      // this becomes a failure via exceptionally.
      BackupExecution backupExecution = Objects.requireNonNull(transmitAsLastElement.get()).get();
      // The leaf is marked before problems are noted. If the response completes exceptionally,
      // thenApply passes the exception on instead of the execution.
      return backupTransmitter
          .sendMetadata(backupExecution, friend, jobState)
          .awaitResponse()
          .whenComplete((response, e) -> Objects.requireNonNull(lastElementProgressLeaf).setTransmitted())
          .whenComplete(this::noteProblems)
          .thenApply(response -> backupExecution);
    }

    @Override
    public String toString() {
      return "TransmissionSubmittorImpl{"
          + "backupTransmitter="
          + backupTransmitter
          + ", "
          + openResponses.get()
          + " openResponses, "
          + transmitAsLastElement
          + " transmitAsLastElement}";
    }
  }
}
