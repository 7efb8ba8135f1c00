/*
 * Connects a start action with Launcher.awaitCompletion: once the action has returned, its
 * optional process is handed on, and the calling thread blocks until that process ends. Both run
 * overloads take this single path, and the array overload only forwards.
 */
package ch.jaldania.common.clients.launcher;

import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * Runs a program's start action and keeps the calling process alive as long as the process that
 * the action started, so the started process stays in this process's hierarchy. It never exits the
 * JVM: when the action returns no process, it returns right away and the threads the action left
 * running keep the JVM alive.
 */
public final class KeepProcessHierarchyAlive {

    private KeepProcessHierarchyAlive() {
    }

    /**
     * @param args the program's arguments; they are not interpreted here, the action handles them
     */
    public static void run(final String[] args, final Callable<Optional<Process>> action) {
        run(action);
    }

    /**
     * Calls the action once, on this thread, then waits until the process it returned, if any, has
     * exited. A failure of the action propagates, a checked one wrapped in a RuntimeException.
     */
    public static void run(final Callable<Optional<Process>> action) {
        final Optional<Process> process;
        try {
            // Unchecked failures pass through unwrapped so their type is kept; only the checked
            // ones that Callable permits are wrapped.
            process = action.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Launcher.awaitCompletion(process);
    }
}
