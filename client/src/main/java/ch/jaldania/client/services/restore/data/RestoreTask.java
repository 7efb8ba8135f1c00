/*
 * Base for every restore task: the constructor registers the task in the shared open-task set, and
 * markFinished removes it and completes the success future that callers observe through
 * isRestoreSuccessful.
 */
package ch.jaldania.client.services.restore.data;

import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.services.restore.OpenRestoreTasks;

import java.util.concurrent.CompletionStage;

public abstract class RestoreTask {
    private final OpenRestoreTasks openRestoreTasks;
    private final CrowCompletableFuture<Boolean> restoreSuccessful = new CrowCompletableFuture<>();

    protected RestoreTask(OpenRestoreTasks openRestoreTasks) {
        this.openRestoreTasks = openRestoreTasks;
        this.openRestoreTasks.add(this);
    }

    protected void markFinished(Boolean result) {
        openRestoreTasks.remove(this);

        this.restoreSuccessful.complete(result);
    }

    public CompletionStage<Boolean> isRestoreSuccessful() {
        return restoreSuccessful;
    }
}
