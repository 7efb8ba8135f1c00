/*
 * Implements ThreadFactory for executors that must not hold up JVM shutdown. Each unstarted
 * virtual thread is named through a caller-supplied function of a counter. The counter is atomic,
 * so concurrent newThread calls always receive distinct numbers.
 */
package ch.jaldania.common.clients.services;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntFunction;

/**
 * Creates virtual threads, which are always daemon threads, so they never keep the JVM alive. Each
 * thread is named from a number that counts the threads of this factory, starting at 1.
 */
public class DaemonThreadFactory implements ThreadFactory {
    private final IntFunction<String> nameForThreadNumber;
    private final AtomicInteger threadCounter = new AtomicInteger(1);

    public DaemonThreadFactory(final IntFunction<String> nameForThreadNumber) {
        this.nameForThreadNumber = nameForThreadNumber;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        // Returned unstarted, as ThreadFactory requires, so the executor starts it; with i ->
        // "worker-" + i the first thread is named worker-1.
        return Thread.ofVirtual()
                .name(nameForThreadNumber.apply(threadCounter.getAndIncrement()))
                .unstarted(runnable);
    }

    @Override
    public String toString() {
        return "DaemonThreadFactory{" +
                "threadCounter=" + threadCounter +
                '}';
    }
}
