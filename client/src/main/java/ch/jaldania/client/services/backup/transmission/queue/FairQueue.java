/*
 * Holds pending executable jobs in one FIFO deque per JobState and hands them out round-robin
 * across states, so one large job group cannot hold back the others. Every method synchronizes on
 * the instance. A state's deque is dropped as soon as it empties, which lets isEmpty be a plain
 * map check.
 */
package ch.jaldania.client.services.backup.transmission.queue;

import ch.jaldania.architecture.GuardedBy;
import ch.jaldania.architecture.GuardedByLock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Supports fair round-robin access of the states <tt>JobState</tt>.
 */
class FairQueue {

    /**
     * Keys are JobState instances compared by identity, since JobState keeps Object's equals;
     * insertion order fixes the rotation order.
     */
    @GuardedBy(lock = GuardedByLock.THIS)
    private final LinkedHashMap<JobState, Deque<DataTransmissionJobExecutable>> queuesByJobState = new LinkedHashMap<>();
    /**
     * Position, in the map's iteration order, of the state to serve next; it may point past the
     * end after removals and is wrapped before use.
     */
    @GuardedBy(lock = GuardedByLock.THIS)
    private int nextIndex = 0;

    synchronized void add(DataTransmissionJobExecutable job) {
        queuesByJobState
                .computeIfAbsent(job.getJobState(), state -> new ArrayDeque<>())
                .add(job);
    }

    synchronized DataTransmissionJobExecutable removeNext() {
        if (queuesByJobState.isEmpty()) {
            throw new NoSuchElementException();
        }

        if (nextIndex >= queuesByJobState.size()) {
            nextIndex = 0;
        }

        Iterator<Map.Entry<JobState, Deque<DataTransmissionJobExecutable>>> iterator = queuesByJobState.entrySet().iterator();
        // LinkedHashMap has no index access, so the iterator is stepped nextIndex times, which is
        // linear in the number of states.
        for (int i = 0; i < nextIndex; i++) {
            iterator.next();
        }

        Map.Entry<JobState, Deque<DataTransmissionJobExecutable>> entry = iterator.next();
        Deque<DataTransmissionJobExecutable> deque = entry.getValue();
        DataTransmissionJobExecutable job = deque.removeFirst();

        if (deque.isEmpty()) {
            iterator.remove();
            // After removal the following state slides into nextIndex, so the index only needs
            // wrapping. Example: A holds two jobs and B holds one; calls return A (index 1), then
            // B (B removed, index wraps to 0), then A.
            if (!queuesByJobState.isEmpty() && nextIndex >= queuesByJobState.size()) {
                nextIndex = 0;
            }
        } else {
            nextIndex = (nextIndex + 1) % queuesByJobState.size();
        }

        return job;
    }

    synchronized int size() {
        return queuesByJobState.values().stream().mapToInt(Deque::size).sum();
    }

    synchronized boolean isEmpty() {
        return queuesByJobState.isEmpty();
    }

    @Override
    public synchronized String toString() {
        return "FairQueue{" + size() + " jobs across " + queuesByJobState.size() + " states}";
    }

    synchronized List<DataTransmissionJobExecutable> snapshot() {
        List<DataTransmissionJobExecutable> result = new ArrayList<>();
        for (Deque<DataTransmissionJobExecutable> deque : queuesByJobState.values()) {
            result.addAll(deque);
        }
        return result;
    }
}
