/*
 * Base for a tracked asynchronous operation. Each event owns a future that markFinished completes,
 * records its start time and carries at most one of two progress kinds. Subclasses call
 * postConstruct to register with Events, which drops the event once its future completes, normally
 * or exceptionally.
 */
package ch.jaldania.client.services.events;

import ch.jaldania.client.services.events.progress.EventProgress;
import ch.jaldania.client.services.events.progress.PhasedProgress;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.services.i18n.Translations;

import java.time.ZonedDateTime;
import java.util.Optional;
import java.util.UUID;

public abstract class AbstractEvent<T> {
	private final CrowCompletableFuture<T> result = new CrowCompletableFuture<>();
	private final ZonedDateTime begin = ZonedDateTime.now();
	protected final Optional<EventProgress> progress;
	protected final Optional<PhasedProgress> phasedProgress;

	protected AbstractEvent() {
		this.progress = Optional.empty();
		this.phasedProgress = Optional.empty();
	}

	/**
	 * Optional.of throws on a null progress, unlike the phased constructor, which turns null into
	 * an empty Optional.
	 */
	protected AbstractEvent(EventProgress progress) {
		this.progress = Optional.of(progress);
		this.phasedProgress = Optional.empty();
		// An event that ends before every leaf is received stops the sampling of its progress.
		result.whenComplete((r, e) -> progress.stopSampling());
	}

	protected AbstractEvent(PhasedProgress phasedProgress) {
		this.progress = Optional.empty();
		this.phasedProgress = Optional.ofNullable(phasedProgress);
	}

	/**
	 * Called by subclasses after construction, so the registry sees a fully built object;
	 * Events.add also hooks removal onto the result.
	 */
	protected void postConstruct(Events eventSystem) {
		eventSystem.add(this);
	}

	public abstract String getDescription(Translations translations);
	public abstract Optional<Long> getFriend();

	public abstract Optional<UUID> getBackupConfiguration();

	public CrowCompletableFuture<T> getResult() {
		return result;
	}

	public Optional<EventProgress> getProgress() {
		return progress;
	}

	public Optional<PhasedProgress> getPhasedProgress() {
		return phasedProgress;
	}

	protected void markFinished(T content) {
		result.complete(content);
	}

	public ZonedDateTime getBegin() {
		return begin;
	}

	/**
	 * Empty hook that Events calls hourly for unfinished events that began more than an hour ago;
	 * subclasses may override it.
	 */
	public void logProgress() {
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() +"{" +
				(result.isDone() ? "FINISHED " : "")+
				"}";
	}
}
