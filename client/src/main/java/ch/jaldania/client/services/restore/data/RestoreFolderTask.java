/*
 * Restores one folder by creating its target directory and then starting a restore task for each
 * child item decrypted through the local item cache. Each child's success increments a shared
 * counter, and the folder succeeds once that count equals the number of children added. A failing
 * child, or a child that cannot be set up, marks the folder failed. Because children can finish
 * while init is still adding others, success is declared only after initializationCompleted is
 * set, and init rechecks the counter then, so a folder whose children finished early, or that has
 * none, still completes.
 */
package ch.jaldania.client.services.restore.data;

import ch.jaldania.architecture.ActualValueIsThreadSafe;
import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.entities.backup.BackupItem;
import ch.jaldania.client.services.entities.backup.Folder;
import ch.jaldania.client.services.events.progress.EventProgressTree;
import ch.jaldania.client.services.restore.OpenRestoreTasks;
import ch.jaldania.client.services.restore.RestoreService;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.common.models.user.UserInfo;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreFolderTask extends RestoreTask {
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private final Folder folder;
    private final Path targetFolderpath;
    private final UserInfo friend;
	/**
	 * Synchronized because init adds children while completion callbacks read its size.
	 */
	@ActualValueIsThreadSafe
    private final Collection<RestoreTask> requiredChildren;
    /**
     * Counts only children that reported success.
     */
    private final AtomicInteger completedChildren = new AtomicInteger(0);
    /**
     * Volatile so that completion callbacks on other threads see that init has finished adding
     * children.
     */
    private volatile boolean initializationCompleted = false;

    private final EventProgressTree progressTree;

    public RestoreFolderTask(Folder folder, UserInfo friend, Path targetFolderpath, EventProgressTree parentProgressTree, LoggedInInjector injector) throws IOException {
        super(injector.getInstance(OpenRestoreTasks.class));
        this.folder = folder;
        this.friend = friend;
        this.requiredChildren = Collections.synchronizedCollection(new ArrayList<>());
        this.targetFolderpath = targetFolderpath;

        // The folder gets its own progress node under the parent, and children attach their
        // progress to this node.
        this.progressTree = new EventProgressTree(folder.getName());
        parentProgressTree.addChild(progressTree);

        // Created before the children are started, so they restore into an existing directory.
        // A failure finishes this task, so it does not stay listed as open.
        try {
            Files.createDirectories(targetFolderpath);
        } catch (IOException e) {
            markFolderFinished(false);
            throw e;
        }

        init(injector);
    }

    private void init(LoggedInInjector injector) {
        injector
                .getInstance(LocalItemCache.class)
                .getDecrypted(folder.getChildren(), BackupItem.class)
                .forEach(backupItem -> {
                    try {
                        // resolveWithinDirectory throws IllegalArgumentException for a name that
                        // would leave the target folder, so such an item is caught below and never
                        // created.
                        addChild(RestoreService.restoreBackupItem(
                                friend,
                                backupItem,
                                RestoreTaskHelper.resolveWithinDirectory(targetFolderpath, backupItem.getName()),
                                progressTree,
                                injector
                        ));
                    } catch (IOException | IllegalArgumentException e) {
                        logger.error("Could not restore " + backupItem.getName() + " to " + targetFolderpath, e);
                        // The loop keeps going, so the remaining children are still started after
                        // one fails to start.
                        markFolderFinished(false);
                    }
                });

        initializationCompleted = true;
        // With no children, both the count and the size are 0, so the empty folder is marked
        // successful here.
        checkFinished(completedChildren.get());
    }

    private void addChild(RestoreTask childTask) {
        // The child is added before its callback is registered, because a child that finished in
        // its own constructor may trigger the callback at once, and the size must already include
        // it.
        requiredChildren.add(childTask);

        childTask.isRestoreSuccessful().thenAccept((isRestoreOperationSuccessful) -> {
            if (isRestoreOperationSuccessful) {
                checkFinished(completedChildren.incrementAndGet());
            } else {
                markFolderFinished(false);
            }
        });
    }

    private void checkFinished(int completedChildrenCount) {
        // With 3 children added, a callback seeing a count of 2 does nothing and the one seeing 3
        // finishes the folder. Before init completes, the size may still grow, so matching it then
        // proves nothing.
        if (initializationCompleted && completedChildrenCount == requiredChildren.size()) {
            markFolderFinished(true);
        }
    }

    private void markFolderFinished(Boolean result) {
        super.markFinished(result);
    }

    @Override
    public String toString() {
        return "RestoreFolderTask{" +
                "folder=" + folder +
                ", targetFolderpath=" + targetFolderpath +
                ", friend=" + friend +
                ", requiredChildren=" + requiredChildren +
                ", completedChildren=" + completedChildren +
                '}';
    }
}
