/*
 * Shared one-way cancel flag for a group of jobs; nothing here clears it once set.
 */
package ch.jaldania.client.services.backup.transmission.queue;

/**
 * Represents the current state of a collection of <tt>DataTransmissionJobResponseExpectation</tt> and <tt>DataTransmissionJobExecutable</tt>.
 */
public class JobState {
    /**
     * Volatile so a cancel set on one thread is seen by others; with no equals override, each
     * instance is a distinct FairQueue key.
     */
    private volatile boolean isWholeJobCanceled = false;

    public void markWholeJobCanceled() {
        isWholeJobCanceled = true;
    }

    public boolean isWholeJobCanceled() {
        return isWholeJobCanceled;
    }

    @Override
    public String toString() {
        return "JobState{" +
                "isWholeJobCanceled=" + isWholeJobCanceled +
                '}';
    }
}
