package ch.jaldania.client.services.backup.transmission.queue;

import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.services.messages.StoreResponse;
import ch.jaldania.common.services.Constants;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.Nullable;

/**
 * Response for the queuer of a job.
 * <p>
 * It allows waiting for the sending of the job as well as for the response after it has been sent.
 *
 * @param onSent        Completes once the job has been sent.
 * @param awaitResponse Completes with the response, which can be a StoreResponse.Success or a StoreResponse.Failure.
 * @param jobState      The {@link JobState} the job belongs to.
 */
public record TransmissionResponse(CompletableFuture<Void> onSent, CompletableFuture<StoreResponse> awaitResponse, JobState jobState) {
	/**
	 * If onSent is completed exceptionally, awaitResponse is completed with the same exception.
	 */
	public TransmissionResponse {
		// A failed send also fails awaitResponse, so callers waiting only for the response do not
		// wait forever. If awaitResponse has already completed, its result stays unchanged.
		onSent.whenComplete((Void v, @Nullable Throwable exception) -> {
			if(exception != null) {
				awaitResponse.completeExceptionally(exception);
			}
		});
	}

	/**
	 * Creates a response whose futures are not completed yet.
	 */
	public static TransmissionResponse newEmpty(JobState jobState) {
		return new TransmissionResponse(new CrowCompletableFuture<>(), new CrowCompletableFuture<>(), jobState);
	}

	/**
	 * Both futures are already complete, so callbacks registered later run at once.
	 */
	public static TransmissionResponse newCompleted(StoreResponse storeResponse, JobState jobState) {
		return new TransmissionResponse(CrowCompletableFuture.completedFuture(Constants.VOID),
									  CrowCompletableFuture.completedFuture(storeResponse),
									  jobState
		);
	}

	/**
	 * Completes both futures exceptionally with the given exception.
	 */
	public void completeBothExceptionally(Throwable e) {
		// Failing onSent also triggers the hook in the constructor. awaitResponse keeps whichever
		// exception completes it first.
		onSent.completeExceptionally(e);
		awaitResponse.completeExceptionally(e);
	}

	public void onResponseOfType(Class<? extends StoreResponse> type, Runnable action) {
		// The action runs only for a normal completion of the given type; it is skipped for other
		// types and for exceptional completion.
		awaitResponse().thenAccept(storeResponse -> {
			if(type.isInstance(storeResponse)) {
				action.run();
			}
		});
	}
}
