/*
 * Creates named executors and registers each one by name in a shared map, which a background
 * scheduler inspects to log pools that look overloaded. Every factory method passes its new
 * executor through enablePerformanceLogging, which accepts only ThreadPoolExecutor instances or
 * executors whose class declares a threads method. The logging scheduler checks every minute at
 * debug level and every 30 minutes at info level, and reports only pools over a threshold.
 */
package ch.jaldania.client.services.helpers;

import ch.jaldania.architecture.ActualValueIsThreadSafe;
import ch.jaldania.common.clients.services.DaemonThreadFactory;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.TestOnly;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadPoolHelper {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Keyed by queue name; creating a second executor with the same name replaces the first in the
     * map, so only the newer one is logged.
     */
    @ActualValueIsThreadSafe
    private static final Map<String, ExecutorService> allThreadPoolsByName = new ConcurrentHashMap<>();
    /**
     * Built during class initialization and not put in the map, so its own thread is never
     * reported.
     */
    private static final ScheduledExecutorService performanceLogger = createPerformanceLogger();

    private ThreadPoolHelper() {
    }

    /**
     * Creates a thread pool with a single, daemonized thread.
     *
     * @param queueName to produce meaningful thread names
     * @return The single-threaded pool
     */
    public static ExecutorService newSingleThreadExecutor(String queueName) {
        // One daemon thread named "crow-<queueName>-single-queue"; tasks beyond the running one
        // wait in the pool's queue, which the logger measures.
        return enablePerformanceLogging(
                Executors.newFixedThreadPool(1, createDaemonThreadFactory(queueName, false)),
                queueName
        );
    }

    public static ExecutorService newVirtualThreadExecutor(String queueName) {
        // One new virtual thread per task. Pressure would be measured by counting live threads, but
        // the JDK does not let them be read (see getThreadsFromThreadPerTaskExecutor).
        return enablePerformanceLogging(
                Executors.newThreadPerTaskExecutor(createDaemonThreadFactory(queueName, true)),
                queueName
        );
    }

    @TestOnly
    public static ExecutorService newVirtualThreadExecutorForTests() {
        return newVirtualThreadExecutor("test");
    }

    /**
     * Creates a scheduler with a single daemon thread.
     *
     * @param name for thread names and logging purposes; "-scheduler" is appended
     * @return The newly created scheduler.
     */
    public static ScheduledExecutorService newScheduler(String name) {
        // The suffix is added before registering, so both the map key and the thread name carry
        // it.
        name += "-scheduler";
        return enablePerformanceLogging(
                Executors.newScheduledThreadPool(1, createDaemonThreadFactory(name, false)),
                name
        );
    }

    public static ScheduledExecutorService newNonDaemonScheduler(String name) {
        // Registered under the plain name, while its thread is named "crow-<name>-scheduler"; its
        // factory is not a DaemonThreadFactory.
        return enablePerformanceLogging(
                Executors.newScheduledThreadPool(
                        1,
                        runnable -> Thread.ofPlatform().name("crow-" + name + "-scheduler").factory().newThread(runnable)
                ),
                name
        );
    }

    private static ThreadFactory createDaemonThreadFactory(String queueName, boolean appendThreadNumber) {
        // With appendThreadNumber, queue "io" and thread number 3 give "crow-io-queue-3"; without
        // it, each thread of the queue is named "crow-io-single-queue".
        return new DaemonThreadFactory(threadNumber -> "crow-" + queueName + (appendThreadNumber ? "-queue-" + threadNumber : "-single-queue"));
    }

    private static <E extends ExecutorService> E enablePerformanceLogging(E executorService, String queueName) {
        // Scheduled pools from Executors.newScheduledThreadPool pass as ThreadPoolExecutor
        // subclasses; anything else throws before the executor is registered.
        if (!(executorService instanceof ThreadPoolExecutor) && !isThreadPerTaskExecutor(executorService)) {
            throw new IllegalArgumentException("Unknown executor service type: " + executorService.getClass());
        }

        allThreadPoolsByName.put(queueName, executorService);
        return executorService;
    }

    private static boolean isThreadPerTaskExecutor(ExecutorService executorService) {
        // Detects a thread-per-task executor by whether its class itself declares a method named
        // threads; getDeclaredMethod does not search superclasses.
        try {
            getThreadsMethod(executorService);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static Method getThreadsMethod(ExecutorService executorService) throws NoSuchMethodException {
        return executorService.getClass().getDeclaredMethod("threads");
    }

    private static Stream<Thread> getThreadsFromThreadPerTaskExecutor(ExecutorService executorService) {
        try {
            return (Stream<Thread>) getThreadsMethod(executorService).invoke(executorService);
        } catch (IllegalAccessException e) {
            // The JDK's thread-per-task executor class is not public, so the call is refused and
            // its threads are not counted.
            return Stream.empty();
        } catch (InvocationTargetException | NoSuchMethodException e) {
            // This exception escapes the scheduled logging task, and scheduleAtFixedRate then runs
            // that task no more.
            throw new RuntimeException(e);
        }
    }

    private static ScheduledExecutorService createPerformanceLogger() {
        var performanceLogger = Executors.newSingleThreadScheduledExecutor(createDaemonThreadFactory("thread-pool-performance-logging", false));
        // Both schedules share the single logger thread, so the two reports never run at the same
        // time.
        performanceLogger.scheduleAtFixedRate(() -> {
            getPerformanceLogStatement().ifPresent(logger::debug);
        }, 1, 1, TimeUnit.MINUTES);
        performanceLogger.scheduleAtFixedRate(() -> {
            getPerformanceLogStatement().ifPresent(logger::info);
        }, 30, 30, TimeUnit.MINUTES);
        return performanceLogger;
    }

    private static Optional<String> getPerformanceLogStatement() {
        String poolsUnderPressure = allThreadPoolsByName.entrySet().stream()
                .flatMap(threadPoolWithName -> {
                    var executorService = threadPoolWithName.getValue();
                    if (executorService instanceof ThreadPoolExecutor tpe) {
                        // Counts queued tasks only, not running ones; a queue of 0 or 1 is not
                        // reported, while a pool named "db" with 3 waiting tasks yields "db has 3
                        // open tasks".
                        int numberOfOpenTasks = tpe.getQueue().size();
                        return numberOfOpenTasks <= 1 ? Stream.empty() : Stream.of(threadPoolWithName.getKey() + " has " + numberOfOpenTasks + " open tasks");
                    } else {
                        // Thread-per-task executors are reported only above 10 live threads.
                        long numberOfAliveTasks = getThreadsFromThreadPerTaskExecutor(executorService).count();
                        return numberOfAliveTasks <= 10 ? Stream.empty() : Stream.of(threadPoolWithName.getKey() + " has " + numberOfAliveTasks + " alive tasks");
                    }
                })
                .collect(Collectors.joining(", "));
        // Nothing is logged when no pool passed its threshold.
        if (poolsUnderPressure.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of("Pools under pressure: " + poolsUnderPressure);
    }
}
