/*
 * Keeps the restore tasks in progress in a concurrent set and hands each incoming data block to
 * the file-restoring tasks among them. Callers add and remove tasks. gotPartOfAFile passes a block
 * to each encrypted-file task, with or without IV, and skips every other kind of task. The Factory
 * builds a new, empty instance.
 */
package ch.jaldania.client.services.restore;

import ch.jaldania.architecture.ActualValueIsThreadSafe;
import ch.jaldania.client.services.restore.data.RestoreEncryptedFileWithIvTask;
import ch.jaldania.client.services.restore.data.RestoreEncryptedFileWithoutIvTask;
import ch.jaldania.client.services.restore.data.RestoreTask;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.common.clients.db.entities.Datablock;

import jakarta.enterprise.context.Dependent;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class OpenRestoreTasks {

	/**
	 * Several threads may add, remove and iterate at once, which is why a concurrent key set backs
	 * this field.
	 */
	@ActualValueIsThreadSafe
	private final Set<RestoreTask> tasks = ConcurrentHashMap.newKeySet();

	public void add(RestoreTask restoreTask) {
		tasks.add(restoreTask);
	}

	public void remove(RestoreTask restoreTask) {
		tasks.remove(restoreTask);
	}

	public void gotPartOfAFile(Datablock datablock) {
		// Works on a snapshot, so tasks added or removed while a block is being delivered do not
		// change this round.
		HashSet<RestoreTask> copyForThread = new HashSet<>(this.tasks);
		for (RestoreTask openTask : copyForThread) {
			if (openTask instanceof RestoreEncryptedFileWithoutIvTask) {
				((RestoreEncryptedFileWithoutIvTask) openTask).gotPartOfFile(datablock);
			} else if (openTask instanceof RestoreEncryptedFileWithIvTask) {
				((RestoreEncryptedFileWithIvTask) openTask).gotPartOfFile(datablock);
			}
		}
	}

	@Override
	public String toString() {
		return "OpenRestoreTasks{" + this.tasks.size() + " tasks}";
	}

	@Dependent
	public static class Factory implements LoggedInObjectFactory<OpenRestoreTasks> {
		@Override
		public OpenRestoreTasks build(PreRequiredTypes preRequiredTypes) {
			return new OpenRestoreTasks();
		}
	}

}
