/*
 * Progress event for restoring one item from a friend. It registers itself with the event system
 * when it is constructed. It marks itself finished once the restore task's success future
 * completes.
 */
package ch.jaldania.client.services.restore;

import ch.jaldania.client.services.events.AbstractEvent;
import ch.jaldania.client.services.events.Events;
import ch.jaldania.client.services.events.progress.EventProgress;
import ch.jaldania.client.services.i18n.Translations;
import ch.jaldania.client.services.restore.data.RestoreTask;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.Constants;

import java.util.Optional;
import java.util.UUID;

public class RestoreEvent extends AbstractEvent<Void> {

	private final String filename;
	private final UserInfo friend;

	public RestoreEvent(String filename, UserInfo friend, RestoreTask restoreTask, Events eventSystem, EventProgress eventProgress) {
		super(eventProgress);
		this.filename = filename;
		this.friend = friend;
		super.postConstruct(eventSystem);
		// whenComplete also runs when the future fails, so a failed restore finishes the event
		// too.
		restoreTask.isRestoreSuccessful().whenComplete((b, e) -> super.markFinished(Constants.VOID));
	}
	@Override
	public String getDescription(Translations translations) {
		return translations.get("eventRestoringFile", this.filename);
	}

	@Override
	public Optional<Long> getFriend() {
		return Optional.of(this.friend.id());
	}

	@Override
	public Optional<UUID> getBackupConfiguration() {
		// A restore event belongs to a friend and not to any backup configuration.
		return Optional.empty();
	}
}
