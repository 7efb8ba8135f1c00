package ch.jaldania.client.services.events;

import ch.jaldania.architecture.ActualValueIsThreadSafe;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Registry of running events. An entry is removed as soon as its result completes.
 */
public class Events {
	@ActualValueIsThreadSafe
	private final Set<AbstractEvent<?>> events = ConcurrentHashMap.newKeySet();

	public Events(ShutdownService shutdownService) {
		ScheduledExecutorService executor = ThreadPoolHelper.newScheduler("backup-event");
		shutdownService.onShutdown(executor::shutdown);
		// The first run is one hour after construction and then hourly. It asks long-running
		// unfinished events to log their progress.
		executor.scheduleAtFixedRate(() -> events.forEach(e -> {
			if (! e.getResult().isDone()) {
				if (e.getBegin().plusHours(1).isBefore(ZonedDateTime.now())) {
					e.logProgress();
				}
			}
		}), 1, 1, TimeUnit.HOURS);
	}

	void add(AbstractEvent<?> event) {
		events.add(event);
		// Ties removal to completion of the result, so callers never remove events themselves.
		event.getResult().whenComplete((o, e) -> remove(event));
	}

	private void remove(AbstractEvent<?> event) {
		events.remove(event);
	}

	public List<AbstractEvent<?>> getCurrentEvents() {
		// Returns a snapshot, so callers can iterate while events are concurrently added or
		// removed.
		return List.copyOf(events);
	}

	/**
	 * <p>Perform a task on a set of events. If there are no events in the set matching the filter, ifNoEvent is called and the task is performed on the newly
	 * returned event.
	 *
	 * @param typ			Filter to use based on event type
	 * @param eventSelection	Filter to use for which existing events to use
	 * @param task			Task to be performed
	 * @param ifNoEvent		Event to add and execute the task on if no other events found.
	 * @param <T>			Event type
	 */
	public <T extends AbstractEvent<?>> void doForEventOfType(Class<T> typ, Predicate<T> eventSelection, Consumer<T> task, Supplier<T> ifNoEvent) {
		// Collected into a set so that a fallback event can join the same set the task runs over.
		Set<T> matchingEvents = getMatchingEvents(typ, eventSelection)
				.collect(Collectors.toSet());
		// If nothing matched, the task runs once on the new event. Otherwise it runs once per
		// matching event.
		if (matchingEvents.isEmpty()) {
			T newEvent = ifNoEvent.get();
			// The new event is registered here. Adding the same instance twice leaves the set
			// unchanged.
			add(newEvent);
			matchingEvents.add(newEvent);
		}
		matchingEvents.forEach(task);
	}

	/**
	 * Get matching existing events for a filter
	 *
	 * @param typ			Filter to use based on event type
	 * @param eventSelection	Filter to use for which existing events to use
	 * @param <T>			Event type
	 * @return A stream of existing events matching the filters
	 */
	public <T extends AbstractEvent<?>> Stream<T> getMatchingEvents(Class<T> typ, Predicate<T> eventSelection) {
		// This is a lazy stream over the live concurrent set, so it may or may not see concurrent
		// changes.
		return events.stream()
				.filter(typ::isInstance)
				.map(e -> {
					//noinspection unchecked
					return (T) e;
				})
				.filter(eventSelection);
	}

	@Override
	public String toString() {
		return "Events{" +
				events.size() + " active" +
				"}";
	}

	/**
	 * Each build creates a new Events with its own scheduler, which is stopped on shutdown.
	 */
	@Dependent
	public static class Factory implements LoggedInObjectFactory<Events> {
		private final ShutdownService shutdownService;

		@Inject
		public Factory(ShutdownService shutdownService) {
			this.shutdownService = shutdownService;
		}

		@Override
		public Events build(PreRequiredTypes preRequiredTypes) {
			return new Events(shutdownService);
		}
	}

}
