/*
 * Recreates a backed-up symbolic link at the target path, pointing at the stored target string,
 * and does all of this inside the constructor. It registers a progress leaf under the parent tree.
 * Whether creating the link succeeds or throws an IOException, it marks that leaf finished and
 * completes the task's result.
 */
package ch.jaldania.client.services.restore.data;

import ch.jaldania.client.services.entities.backup.Symlink;
import ch.jaldania.client.services.events.progress.EventProgressLeaf;
import ch.jaldania.client.services.events.progress.EventProgressTree;
import ch.jaldania.client.services.restore.OpenRestoreTasks;
import ch.jaldania.client.services.state.login.LoggedInInjector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class RestoreSymlinkTask extends RestoreTask {
    private final Symlink symlink;
    private final Path targetFilepath;
    private final EventProgressLeaf progressLeaf;

    public RestoreSymlinkTask(Symlink symlink, Path targetFilepath, EventProgressTree parentProgressTree, LoggedInInjector loggedInInjector) {
        super(loggedInInjector.getInstance(OpenRestoreTasks.class));
        this.symlink = symlink;
        this.targetFilepath = targetFilepath;

        this.progressLeaf = new EventProgressLeaf(0L, symlink.getName(), "RestoreSymlink");
        parentProgressTree.addChild(progressLeaf);
        run();
    }

    private void run() {
        try {
            // The target is used as stored, so a relative target stays relative to the link's own
            // directory.
            Files.createSymbolicLink(targetFilepath, Paths.get(symlink.getTarget()));
            markSymlinkFinished(true);
        } catch (IOException e) {
            // This also covers a target path that already exists, because that error is an
            // IOException too.
            markSymlinkFinished(false);
        }
    }

    /**
     * The leaf is finished on both outcomes, so the parent's progress does not wait on a failed
     * link.
     */
    private void markSymlinkFinished(Boolean result) {
        progressLeaf.markFinished();
        super.markFinished(result);
    }

    @Override
    public String toString() {
        return "RestoreSymlinkTask{" +
                "symlink=" + symlink +
                ", targetFilepath=" + targetFilepath +
                '}';
    }
}
